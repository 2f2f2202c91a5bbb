/*
 * Loads a player's profile as JSON through AsyncApiCall and fills the avatar, name, description
 * and six picture slots from it. Each change call (description, profile picture, deletion, report,
 * block) goes through a yes/no question where needed, and a validated reply triggers a reload of
 * the profile. Whether the profile is the player's own is decided once in onCreate and picks which
 * buttons are shown. Picture uploads take a separate path: choosePicture records whether the
 * picture is for the profile, then onActivityResult scales the picture and posts it off the UI
 * thread before reloading.
 */
package com.jalsavan.edu;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsavan.edu.util.ApiCrypter;
import com.jalsavan.edu.util.CustomAlertDialog;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile of a player (extras username, gameId, returnTo): avatar, name, description and up to six
 * pictures from the server. Another player's profile offers the chat, reporting the profile or a
 * picture and blocking the player; the own profile edits the description, adds pictures from the
 * library or the camera, chooses the profile picture and deletes pictures. Back returns to returnTo.
 */
public class SS16ProfilesActivity extends ActivityJalsaVan implements AsyncApiCallOnTaskCompleted {

	/**
	 * PHOTOS and ADD_PHOTOS are parallel: index i is the same slot's picture and its add button.
	 */
	private static final int[] PHOTOS = { R.id.photo2, R.id.photo3, R.id.photo4, R.id.photo5, R.id.photo6, R.id.photo7 };
	private static final int[] ADD_PHOTOS = { R.id.addphoto2, R.id.addphoto3, R.id.addphoto4, R.id.addphoto5, R.id.addphoto6,
			R.id.addphoto7 };
	/** Shown only on the own profile, or only on another player's. */
	private static final int[] OWN_VIEWS = { R.id.editPhoto1, R.id.editText, R.id.profilImage, R.id.deleteImage };
	private static final int[] OTHER_VIEWS = { R.id.section4, R.id.reportImage };
	/** Longest side of an uploaded picture, in pixels. */
	private static final int MAX_PICTURE_SIZE = 800;
	/**
	 * The camera and the library both use this code; onActivityResult tells them apart by whether
	 * the reply carries a data Uri.
	 */
	private static final int REQUEST_PICTURE = 1;

	/**
	 * Request ids handed to AsyncApiCall and read back in onTaskCompleted, where they choose
	 * between showing the profile and reloading it.
	 */
	private final int ASyncGetProfile = 0;
	/** Every other call (description, profile picture, deletion, reports, block): the profile is reloaded after it. */
	private final int ASyncChange = 1;

	private String username;
	private String gameId;
	private String returnTo;
	/**
	 * Empty until showProfile sets it to the first digit of the avatar id; the chat listener is
	 * passed to fixTopLayout only after that.
	 */
	private String gender = "";
	private boolean ownProfile;
	/** Whether the picture being picked becomes the profile picture (or an extra picture). */
	private boolean uploadAsProfilePic;

	final View.OnClickListener backButton = new View.OnClickListener() {
		public void onClick(View v) {
			Sounds.buttonClick();
			returnActivity();
		}
	};

	final View.OnClickListener chatButton = new View.OnClickListener() {
		public void onClick(View v) {
			Sounds.buttonClick();
			Tools.startChatActivity(SS16ProfilesActivity.this, username, gameId, "SS16", returnTo, gender);
		}
	};

	/** The buttons of the own profile and of the overlays. */
	final View.OnClickListener buttons = new View.OnClickListener() {
		public void onClick(View v) {
			Sounds.buttonClick();
			View editOverlay = findViewById(R.id.transparentOverlayEditDescription);
			EditText editDescription = (EditText) findViewById(R.id.editDescription);
			if (v.getId() == R.id.editPhoto1) {
				choosePicture(true);
			} else if (v.getId() == R.id.editText) {
				// The shown description is copied into the editor so that editing starts from the
				// current text.
				editDescription.setText(((TextView) findViewById(R.id.description)).getText());
				editOverlay.setVisibility(View.VISIBLE);
			} else if (v.getId() == R.id.submitText) {
				editOverlay.setVisibility(View.GONE);
				try {
					// The text is URL-encoded before WebApi builds the query; a reply that
					// validates reloads the profile.
					String description = URLEncoder.encode(editDescription.getText().toString(), "UTF-8");
					new AsyncApiCall(ASyncChange, SS16ProfilesActivity.this, true).execute(WebApi.sendProfileDescription(description));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else if (v.getId() == R.id.cancelImage2) {
				editOverlay.setVisibility(View.GONE);
			} else if (v.getId() == R.id.cancelImage) {
				findViewById(R.id.transparentOverlayImagePreview).setVisibility(View.GONE);
			} else { // the add button of an empty picture slot
				choosePicture(false);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ss16_profiles);
		doAfterSetContentView();

		Bundle extras = getIntent().getExtras();
		username = extras.getString("username");
		// gameId defaults to "0" and returnTo to ActivityLoader.ss3, while username has no default
		// and must be present.
		gameId = extras.getString("gameId", "0");
		returnTo = extras.getString("returnTo", ActivityLoader.ss3);
		// ownProfile is fixed here and decides which views and buttons appear for the life of the
		// screen.
		ownProfile = username.equals(LocalStorage.getUsername());

		// This first setup passes no chat listener; showProfile calls fixTopLayout again with it
		// once the profile says whether chat is active.
		Tools.fixTopLayout(findViewById(R.id.topLayout), backButton, null, this.getClass().getSimpleName());

		Typeface tf = Fonts.returnFont(getApplicationContext(), "fonts/roboto_medium.ttf");
		((TextView) findViewById(R.id.userName)).setTypeface(tf);
		((TextView) findViewById(R.id.description)).setTypeface(tf);

		// Only the set for this case is made visible here; the other set keeps the visibility
		// given by the layout.
		for (int id : ownProfile ? OWN_VIEWS : OTHER_VIEWS) {
			findViewById(id).setVisibility(View.VISIBLE);
		}
		for (int id : new int[] { R.id.editPhoto1, R.id.editText, R.id.submitText, R.id.cancelImage2, R.id.cancelImage }) {
			findViewById(id).setOnClickListener(buttons);
		}
		for (int id : ADD_PHOTOS) {
			findViewById(id).setOnClickListener(buttons);
		}
		// The report and block URLs depend only on username, so they are built once here.
		findViewById(R.id.report_profile).setOnClickListener(question(
				getString(R.string.ss16_question_report_profile).replace("%username", username), WebApi.reportProfile(username)));
		findViewById(R.id.block_player).setOnClickListener(question(
				getString(R.string.ss10_block_user).replace("%username", username), WebApi.blockUserASync(username)));

		loadProfile();
	}

	private void loadProfile() {
		new AsyncApiCall(ASyncGetProfile, this, true).execute(WebApi.getProfile(username));
	}

	private void showProfile(JSONObject profile) {
		int avatarId = profile.optInt("avatarId");
		// For example, avatarId 207 gives gender "2".
		gender = String.valueOf(avatarId).substring(0, 1);
		Avatar avatar = new Avatar(this, findViewById(R.id.photo1));
		avatar.setAvatar(avatarId);
		avatar.setBadge(profile.optInt("avatarBadgeId"));
		avatar.setProfilePic(profile.optString("profilePic"), username);
		((TextView) findViewById(R.id.userName)).setText(profile.optString("username"));
		((TextView) findViewById(R.id.description)).setText(profile.optString("description"));

		if (!ownProfile) {
			// For another player the name handed to fixTopLayout gets "Chat" or "NoChat" appended,
			// e.g. SS16ProfilesActivityChat when activateChatButton is 1.
			String chat = profile.optInt("activateChatButton") == 1 ? "Chat" : "NoChat";
			Tools.fixTopLayout(findViewById(R.id.topLayout), backButton, chatButton, this.getClass().getSimpleName() + chat);
		}

		JSONArray pics = profile.optJSONArray("pics");
		for (int i = 0; i < PHOTOS.length; i++) {
			ImageView photo = (ImageView) findViewById(PHOTOS[i]);
			// With two pictures, slots 0 and 1 show them, slot 2 shows the add button on the own
			// profile, and slots 3 to 5 are hidden; with six pictures no add button appears
			// because i never reaches 6.
			photo.setVisibility(i < pics.length() ? View.VISIBLE : View.GONE);
			findViewById(ADD_PHOTOS[i]).setVisibility(ownProfile && i == pics.length() ? View.VISIBLE : View.GONE);
			if (i < pics.length()) {
				// filename is final and local to the loop, so each slot's listener keeps its own
				// picture name.
				final String filename = pics.optString(i);
				Picasso.with(this).load(WebApi.getPic(filename)).into(photo);
				photo.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Sounds.buttonClick();
						showPreview(filename);
					}
				});
			}
		}
	}

	/** The picture large, with the buttons for it (profile picture and delete, or report). */
	private void showPreview(String filename) {
		Picasso.with(this).load(WebApi.getPic(filename)).into((ImageView) findViewById(R.id.previewImage));
		// These listeners are rebound at every preview so the buttons act on the picture being
		// shown; which of the buttons are visible was set in onCreate.
		findViewById(R.id.profilImage).setOnClickListener(question(getString(R.string.ss16_question_choose_profile),
				WebApi.setProfilePic(filename)));
		findViewById(R.id.deleteImage).setOnClickListener(question(getString(R.string.ss16_question_delete), WebApi.deletePic(filename)));
		findViewById(R.id.reportImage).setOnClickListener(question(getString(R.string.ss16_question_report_picture),
				WebApi.reportPic(username, filename)));
		findViewById(R.id.transparentOverlayImagePreview).setVisibility(View.VISIBLE);
	}

	/** A button that asks the question and, on yes, closes the preview and calls the url. */
	private View.OnClickListener question(final String question, final String url) {
		// The url is captured when the listener is built; tapping no only closes the dialog and
		// sends nothing.
		return new View.OnClickListener() {
			public void onClick(View v) {
				Sounds.buttonClick();
				final CustomAlertDialog alert = new CustomAlertDialog(SS16ProfilesActivity.this);
				alert.setText(question);
				alert.setCancelable(false);
				alert.setYes(new View.OnClickListener() {
					public void onClick(View v) {
						Sounds.buttonClick();
						alert.dismiss();
						findViewById(R.id.transparentOverlayImagePreview).setVisibility(View.GONE);
						// The reply comes back under ASyncChange, so a validated reply reloads the
						// profile.
						new AsyncApiCall(ASyncChange, SS16ProfilesActivity.this, true).execute(url);
					}
				});
				alert.setNo(new View.OnClickListener() {
					public void onClick(View v) {
						Sounds.buttonClick();
						alert.dismiss();
					}
				});
				alert.show();
			}
		};
	}

	/** _custom_choose_picture_dialog: take a photo (where there is a camera) or pick one from the library. */
	private void choosePicture(boolean asProfilePic) {
		// Set before the dialog opens and read in onActivityResult, which has no other way to know
		// where the picture goes.
		uploadAsProfilePic = asProfilePic;
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout._custom_choose_picture_dialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		View.OnClickListener choice = new View.OnClickListener() {
			public void onClick(View v) {
				Sounds.buttonClick();
				dialog.dismiss();
				if (v.getId() == R.id.dialogButtonTakePhoto) {
					startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_PICTURE);
				} else if (v.getId() == R.id.dialogButtonLibrary) {
					startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICTURE);
				}
			}
		};
		// Without a camera only the library and cancel buttons show; cancel just closes the dialog
		// because neither branch matches it.
		dialog.findViewById(R.id.dialogButtonTakePhoto).setVisibility(Tools.isCameraAvailable() ? View.VISIBLE : View.GONE);
		for (int id : new int[] { R.id.dialogButtonTakePhoto, R.id.dialogButtonLibrary, R.id.dialogButtonCancel }) {
			dialog.findViewById(id).setOnClickListener(choice);
		}
		dialog.show();
	}

	/** The picked picture (a Uri, or the camera's small picture) is scaled and uploaded. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, another request code or a missing Intent leaves the profile as it is.
		if (requestCode != REQUEST_PICTURE || resultCode != RESULT_OK || data == null) {
			return;
		}
		// The upload URL is chosen on the UI thread before the task starts, from the flag set in
		// choosePicture.
		final String url = uploadAsProfilePic ? WebApi.uploadProfilePicEncUrl() : WebApi.uploadExtraPicEncUrl();
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				Bitmap picture = data.getData() != null ? scaledPicture(data.getData()) : (Bitmap) data.getExtras().get("data");
				// Decoding and uploading both run off the UI thread; null here means no picture
				// could be read.
				return picture == null ? null : upload(url, picture);
			}

			@Override
			protected void onPostExecute(String result) {
				// Null only when no bitmap was obtained; an upload that hit an IOException returns
				// "", which fails JSON parsing below and ends at the upload error toast.
				if (result == null) {
					Tools.toast(getApplicationContext(), getString(R.string.ss16_picture_not_found));
					return;
				}
				try {
					// Only a success value of 1 counts; any other value and any parse error fall
					// through to the error toast.
					if (new JSONObject(result).optInt("success") == 1) {
						Tools.toast(getApplicationContext(), getString(R.string.ss16_upload_complete));
						loadProfile();
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Tools.toast(getApplicationContext(), getString(R.string.ss16_picture_upload_error));
			}
		}.execute();
	}

	/** The picture at uri, decoded at a size whose longest side is at most MAX_PICTURE_SIZE; null if unreadable. */
	private Bitmap scaledPicture(Uri uri) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the width and height, without allocating pixels.
			options.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			options.inSampleSize = 1;
			// The sample size doubles until the longest side fits: a 3000x2000 picture gives 3000,
			// then 1500, then 750 at size 4, so it decodes at about 750x500.
			while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_PICTURE_SIZE) {
				options.inSampleSize *= 2;
			}
			// The bounds pass used up the first stream, so the Uri is opened again for the real
			// decode.
			options.inJustDecodeBounds = false;
			in = getContentResolver().openInputStream(uri);
			Bitmap picture = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return picture;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Posts the picture as JPEG (multipart/form-data) and returns the reply, decrypted where it is cipher text; "" on failure. */
	private static String upload(String url, Bitmap picture) {
		// The timestamp makes the boundary differ per upload; the same string opens the file part
		// and, with trailing dashes, closes the body.
		String boundary = "jalsavan" + System.currentTimeMillis();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = connection.getOutputStream();
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"picture.jpg\"\r\n"
					+ "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
			// JPEG at quality 85 is streamed straight into the request body, between the part
			// header and the closing boundary.
			picture.compress(Bitmap.CompressFormat.JPEG, 85, out);
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();
			// The \A delimiter matches only the start of input, so next() returns the whole reply
			// as one string.
			String result = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
			try {
				result = new String(new ApiCrypter().decrypt(result), "UTF-8");
			} catch (Exception e) {
				L.debug("SS16", "reply not encrypted");
			}
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	private void returnActivity() {
		// Going back to the running game goes through Tools with the game id; any other target is
		// started by name with the backward slide, and this screen finishes.
		if (returnTo.equals(ActivityLoader.ss6)) {
			Tools.goBackGameActivity(this, gameId);
		} else {
			ActivityLoader.load(this, returnTo, ActivityLoader.actionGoBack);
		}
	}

	@Override
	public void onBackPressed() {
		returnActivity();
	}

	@Override
	public void onTaskCompleted(int id, String answer) {
		// When validateJSON gives null, nothing is shown or reloaded.
		JSONObject json = WebInterface.validateJSON(getApplicationContext(), answer);
		if (json == null) {
			return;
		}
		if (id == ASyncGetProfile) {
			showProfile(json);
		} else {
			// Every change call reloads the profile so the screen shows the server's state.
			loadProfile();
		}
	}

	/**
	 * Every AsyncApiCall here is built without a Bundle, so replies arrive through the
	 * two-argument method and this one stays empty.
	 */
	@Override
	public void onTaskCompleted(int id, Bundle bundle, String answer) {

	}
}
