/*
 * Robolectric tests of the profile screen, using native graphics so that bitmaps are really
 * encoded, decoded and scaled. asPlayer calls the stub server directly as any player to seed or
 * read profile data and requires success on every call; ownProfile uses it to read anna's profile.
 * open starts the screen with username, gameId and returnTo extras and waits until the profile has
 * loaded. answerYes confirms the latest dialog, and answerPicker answers the picture request the
 * screen started for a result. png and pictureFile produce PNG images in memory or in a cache
 * file.
 */
package com.jalsavan.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.GameServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SS16ProfilesActivityTest {

	@Test
	public void showsTheProfileAndBackReturnsToTheOpener() {
		GameServer server = TestSupport.server();
		TestSupport.loggedInAs(server, "anna");
		// ben gets TestSupport.PASSWORD so that asPlayer can log in as him.
		server.createUser("ben@example.com", WebApi.sha1Hash(TestSupport.PASSWORD), "ben", LocalStorage.USER_GENDER_FEMALE);
		asPlayer("ben", "profile.php?action=sendDescription&description=I+love+maths", null);
		asPlayer("ben", "fileHandler.php?action=uploadProfilePic", png(40, 40));

		// The returnTo and gameId given here decide where the left button goes: the running game
		// with id "5".
		SS16ProfilesActivity profile = open("ben", ActivityLoader.ss6, "5");
		assertEquals("I love maths", ((TextView) profile.findViewById(R.id.description)).getText().toString());
		ImageView photo = (ImageView) profile.findViewById(R.id.photo2);
		ImageView avatarPic = (ImageView) profile.findViewById(R.id.avatarProfilePic);
		// Both pictures load asynchronously, so the test waits until each view has a drawable.
		TestSupport.until(() -> photo.getDrawable() != null && avatarPic.getDrawable() != null);
		assertEquals(View.GONE, profile.findViewById(R.id.photo3).getVisibility());

		profile.findViewById(R.id.buttonLeft).performClick();
		Intent back = TestSupport.nextStarted(profile);
		assertEquals(SS6RunningGameActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("5", back.getStringExtra("gameId"));
	}

	@Test
	public void anotherPlayersProfileOpensTheChatReportsAndBlocks() {
		GameServer server = TestSupport.server();
		TestSupport.loggedInAs(server, "anna");
		server.createUser("ben@example.com", WebApi.sha1Hash(TestSupport.PASSWORD), "ben", LocalStorage.USER_GENDER_MALE);
		// The extra picture gives photo2 something to tap, which the image report below needs.
		asPlayer("ben", "fileHandler.php?action=uploadExtraPic", png(40, 40));
		SS16ProfilesActivity profile = open("ben", ActivityLoader.ss15, "0");

		View chat = profile.findViewById(R.id.buttonRight);
		assertEquals(View.VISIBLE, chat.getVisibility());
		chat.performClick();
		Intent intent = TestSupport.nextStarted(profile);
		assertEquals(SS9ChatActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("ben", intent.getStringExtra("opponentUsername"));
		// The chat is told to return here, and the opener this profile came from is passed on as
		// returnToProfile.
		assertEquals("SS16", intent.getStringExtra("returnTo"));
		assertEquals(ActivityLoader.ss15, intent.getStringExtra("returnToProfile"));

		profile.findViewById(R.id.report_profile).performClick();
		answerYes();
		assertEquals("Thank you, we will check it.", TestSupport.toast());
		// Clears the first report's toast so that the image report's toast is read on its own.
		ShadowToast.reset();
		profile.findViewById(R.id.photo2).performClick();
		profile.findViewById(R.id.reportImage).performClick();
		answerYes();
		assertEquals("Thank you, we will check it.", TestSupport.toast());

		profile.findViewById(R.id.block_player).performClick();
		answerYes();
		// Blocking finishes asynchronously; the chat button becomes unclickable once it is done.
		TestSupport.until(() -> !chat.isClickable());
		assertEquals("ben is blocked.", TestSupport.toast());
	}

	@Test
	public void ownProfileSavesTheDescriptionAndAddsChoosesAndDeletesPictures() throws IOException {
		TestSupport.loggedInAs(TestSupport.server(), "anna");
		SS16ProfilesActivity profile = open("anna", ActivityLoader.ss10, "0");

		profile.findViewById(R.id.editText).performClick();
		((EditText) profile.findViewById(R.id.editDescription)).setText("Quiz fan & cook");
		profile.findViewById(R.id.submitText).performClick();
		TextView description = (TextView) profile.findViewById(R.id.description);
		TestSupport.until(() -> description.getText().toString().equals("Quiz fan & cook"));

		profile.findViewById(R.id.addphoto2).performClick();
		Dialog choose = ShadowDialog.getLatestDialog();
		// No camera is registered in this test, so the take-photo button is hidden. The camera
		// test below registers one.
		assertEquals(View.GONE, choose.findViewById(R.id.dialogButtonTakePhoto).getVisibility());
		choose.findViewById(R.id.dialogButtonLibrary).performClick();
		// A 2000 by 1000 picture is uploaded, and the stored copy comes back 500 pixels wide, so
		// the screen scales it down before upload.
		answerPicker(profile, Intent.ACTION_GET_CONTENT, new Intent().setData(pictureFile(2000, 1000)));
		assertEquals(profile.getString(R.string.ss16_upload_complete), TestSupport.toast());
		String name = ownProfile().optJSONArray("pics").optString(0);
		// Downloads the stored picture through the URL from WebApi.getPic to check its real size.
		Bitmap uploaded = BitmapFactory.decodeStream(new URL(WebApi.getPic(name)).openStream());
		assertEquals(500, uploaded.getWidth());

		ImageView photo = (ImageView) profile.findViewById(R.id.photo2);
		TestSupport.until(() -> photo.getDrawable() != null);
		// Tapping the photo opens its options; choosing profilImage makes it the profile picture
		// on the server.
		photo.performClick();
		profile.findViewById(R.id.profilImage).performClick();
		answerYes();
		TestSupport.until(() -> ownProfile().optString("profilePic").equals(name));

		// Deleting hides the photo view and leaves the server's pics list empty.
		photo.performClick();
		profile.findViewById(R.id.deleteImage).performClick();
		answerYes();
		TestSupport.until(() -> photo.getVisibility() == View.GONE);
		assertEquals(0, ownProfile().optJSONArray("pics").length());
	}

	@Test
	public void aCameraPhotoBecomesTheProfilePictureAndAFailedUploadShowsTheError() {
		// Registering one camera makes the dialog offer the take-photo button.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		TestSupport.loggedInAs(TestSupport.server(), "anna");
		SS16ProfilesActivity profile = open("anna", ActivityLoader.ss10, "0");

		profile.findViewById(R.id.editPhoto1).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonTakePhoto).performClick();
		// A camera result carries its bitmap in the "data" extra, not as a file URI.
		Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888));
		answerPicker(profile, MediaStore.ACTION_IMAGE_CAPTURE, photo);
		assertEquals(profile.getString(R.string.ss16_upload_complete), TestSupport.toast());
		assertFalse(ownProfile().optString("profilePic").isEmpty());

		ShadowToast.reset();
		// Stopping the server makes the next upload fail, so the upload error toast is expected.
		GameServer.stop();
		profile.findViewById(R.id.editPhoto1).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonLibrary).performClick();
		answerPicker(profile, Intent.ACTION_GET_CONTENT, new Intent().setData(pictureFile(100, 100)));
		assertEquals(profile.getString(R.string.ss16_picture_upload_error), TestSupport.toast());
	}

	private static SS16ProfilesActivity open(String username, String returnTo, String gameId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SS16ProfilesActivity.class).putExtra("username", username)
				.putExtra("gameId", gameId).putExtra("returnTo", returnTo);
		SS16ProfilesActivity profile = Robolectric.buildActivity(SS16ProfilesActivity.class, intent).setup().get();
		TextView name = (TextView) profile.findViewById(R.id.userName);
		// The username appears only after the profile has loaded from the server, so every test
		// starts from a loaded screen.
		TestSupport.until(() -> name.getText().toString().equals(username));
		return profile;
	}

	private static void answerYes() {
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonYes).performClick();
	}

	/** Checks that the screen asked for a picture with this action, and answers with data. */
	private static void answerPicker(Activity activity, String action, Intent data) {
		// Takes the next request the screen started for a result and checks its action. The result
		// is then delivered back with that same intent.
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(action, asked.intent.getAction());
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, data);
	}

	private static JSONObject ownProfile() {
		return asPlayer("anna", "profile.php?action=getProfile&profileName=anna", null);
	}

	/** Calls the server as this player (a plain query; with a body, a POST of it). */
	private static JSONObject asPlayer(String username, String query, byte[] body) {
		try {
			JSONObject reply = TestSupport.asPlayer(username, TestSupport.PASSWORD, query, body);
			// The whole reply is used as the failure message, so an unsuccessful call shows what
			// the server answered.
			assertEquals(reply.toString(), 1, reply.getInt("success"));
			return reply;
		} catch (IOException | JSONException e) {
			// Checked exceptions are rethrown as AssertionError, so a failed call fails the test.
			throw new AssertionError(e);
		}
	}

	private static byte[] png(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect on the bytes.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static Uri pictureFile(int width, int height) {
		try {
			// The file is written to the app's cache directory and passed as a file URI, as a
			// gallery result would pass it.
			File file = File.createTempFile("picture", ".png", RuntimeEnvironment.getApplication().getCacheDir());
			Files.write(file.toPath(), png(width, height));
			return Uri.fromFile(file);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
}
