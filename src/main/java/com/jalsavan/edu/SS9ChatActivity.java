/*
 * Shows one chat with an opponent user, keeps it in a local database and syncs it with a web API.
 * On create or a new intent, extras set the opponent and game, and handleIntent clears this game's
 * chat notifications, fills the list from the database and asks the server for messages newer than
 * the last stored date. Fetches are also started by a "chatEvent" local broadcast and a repeating
 * 30-second runnable, both active only between onResume and onPause. Every network reply lands in
 * onTaskCompleted, which tells post, fetch and delete apart by the integer id each call was
 * started with and drops replies once aSyncKilled is set.
 */
package com.jalsavan.edu;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.jalsavan.edu.dbutil.DB_ChatsDataSource;
import com.jalsavan.edu.dbutil.DB_NotificationDataSource;
import com.jalsavan.edu.util.CustomAlertDialog;
import com.jalsavan.edu.util.RoundedTransformation;
import com.jalsavan.edu.util.Storage;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SS9ChatActivity extends ActivityJalsaVan implements AsyncApiCallOnTaskCompleted {
	/**
	 * Static, so these values outlive a single instance; each onCreate or onNewIntent overwrites
	 * them from the intent extras.
	 */
	private static String returnTo = "";
	private static String returnToProfile = "";
	private static String gender = "";
	private Pollfish pollfish;

	/**
	 * Backing list of the adapter; a sent message is appended at once, and after each fetch the
	 * list is cleared and refilled from the database.
	 */
	private ArrayList<SS9ChatRow> chatnew = new ArrayList<SS9ChatRow>();
	private SS9ChatAdapter adapter = null;
	private String opponentUsername = "";
	private String gameId = "";
	/**
	 * Polling period; onResume and the runnable post with timerSeconds * 1000, i.e. 30000 ms.
	 */
	private final int timerSeconds = 30;
	private Handler reloadChat = new Handler();
	/**
	 * These ids are passed to AsyncApiCall and come back as the thread argument of onTaskCompleted
	 * to pick the branch, so they must stay distinct.
	 */
	private int ASyncPostChat = 0;
	private int ASyncGetChat = 1;
	private int ASyncDeleteChat = 2;
	/**
	 * Text of the message being posted, read back when the post reply is stored and reset to empty
	 * afterwards.
	 */
	private String chatText = "";

	/**
	 * Set true in onPause, onStop and onDestroy, false again in onStart, onResume and
	 * handleIntent; while true, replies skip all database and view work.
	 */
	private boolean aSyncKilled = false;

	@Override
	protected void onStart() {
		super.onStart();
		aSyncKilled = false;
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	/**
	 * Top-bar back button, leaving through returnActivity like the hardware back key.
	 */
	final View.OnClickListener defaultBackButton = new View.OnClickListener() {
		public void onClick(View v) {
			Sounds.buttonClick();
			returnActivity();
		}
	};

	/**
	 * Top-bar right button, which asks before wiping the history with the current opponent.
	 */
	final View.OnClickListener rightButton = new View.OnClickListener() {
		public void onClick(View v) {
			Sounds.buttonClick();
			deleteChatDialogBox(opponentUsername);
		}
	};

	/**
	 * The string resource's %username placeholder is replaced by the opponent's name; only "yes"
	 * starts the server delete, whose reply clears the local rows in the ASyncDeleteChat branch.
	 */
	protected void deleteChatDialogBox(final String opponentUsername) {
		String text = getResources().getString(R.string.ss9_chat_delete);
		text = text.replace("%username", opponentUsername);

		final CustomAlertDialog alert = new CustomAlertDialog(this);
		alert.setText(text);
		alert.setNo(new View.OnClickListener() {
			public void onClick(View v) {
				Sounds.buttonClick();
				alert.dismiss();
			}
		});

		alert.setYes(new View.OnClickListener() {
			public void onClick(View v) {
				Sounds.buttonClick();
				alert.dismiss();
				new AsyncApiCall(ASyncDeleteChat, SS9ChatActivity.this, false)
						.execute(WebApi.deleteChatHistory(opponentUsername));
			}
		});
		alert.show();
	}

	@Override
	protected void onStop() {
		super.onStop();
		aSyncKilled = true;
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent comes first so the getIntent calls below read the new extras instead of the
		// ones the activity was first started with; handleIntent then rebuilds the screen for the
		// new opponent.
		setIntent(intent);
		opponentUsername = getIntent().getExtras().getString("opponentUsername");
		gameId = getIntent().getExtras().getString("gameId");
		returnTo = getIntent().getExtras().getString("returnTo");
		returnToProfile = getIntent().getExtras().getString("returnToProfile");
		gender = getIntent().getExtras().getString("gender");
		L.debug("ss9 new intent");
		L.debug("ss9 chat user" + opponentUsername);
		L.debug("ss9 chat gameid" + gameId);
		handleIntent();
	}

	/**
	 * Builds the screen for the current opponentUsername and gameId, so both callers read the
	 * extras into the fields before calling it.
	 */
	private void handleIntent() {
		aSyncKilled = false;
		View topLayout = findViewById(R.id.topLayout);
		// default top layout without the delete icon

		Tools.fixTopLayout(topLayout, defaultBackButton, rightButton,
				this.getClass().getSimpleName());

		Tools.setupGoogleAnalytics(this);

		// remove pending chat notifications for this game

		if (gameId != null && !gameId.isEmpty() && Integer.parseInt(gameId) > 0) {
			// gameId, e.g. "57", doubles as the notification id, so notification 57 is cancelled
			// only when at least one stored notification of type chat for game 57 was deleted.
			DB_NotificationDataSource datasourceNotification = new DB_NotificationDataSource(
					this);
			datasourceNotification.open();

			if (datasourceNotification.deleteNotificationType(
					Integer.parseInt(gameId), "chat") > 0) {
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(Integer.parseInt(gameId));
			}

			datasourceNotification.close();
		}

		// get the list view
		adapter = new SS9ChatAdapter(App.getContextOfApplication(), chatnew,
				Tools.returnMaxWithForChat(this));
		// get local last date, depending on opponent
		String lastCreatedAtValue = LocalStorage
				.getLastChatUpdate(opponentUsername);

		// fill list view here from DB
		DB_ChatsDataSource datasource = new DB_ChatsDataSource(this);
		// Local history is shown first; the server is then asked only for what came after the
		// newest stored row.
		datasource.open();
		chatnew.clear();
		ArrayList<SS9ChatRow> allChatMsges = datasource
				.getAllChatMessages(opponentUsername);
		// A non-empty history swaps in the top-bar variant named with the "Delete" suffix, which
		// carries the delete icon.
		if (allChatMsges.size() > 0) {
			Tools.fixTopLayout(topLayout, defaultBackButton, rightButton,
					this.getClass().getSimpleName() + "Delete");
		}
		chatnew.addAll(allChatMsges);
		adapter.notifyDataSetChanged();
		L.toast(getApplicationContext(),
				datasource.getLastDate(opponentUsername));
		// The database's newest date replaces the stored value read earlier, so the fetch below
		// starts after the newest row actually kept; an empty string means no rows.
		lastCreatedAtValue = datasource.getLastDate(opponentUsername);
		LocalStorage.setLastChatUpdate(opponentUsername, lastCreatedAtValue);
		datasource.close();

		ListView mylistview = (ListView) findViewById(R.id.chatList);
		mylistview.setAdapter(adapter);

		// With no last date the full history is requested, otherwise only messages after that
		// timestamp; the receiver and the runnable make the same choice.
		if (lastCreatedAtValue.length() == 0) {
			new AsyncApiCall(ASyncGetChat, SS9ChatActivity.this, false)
					.execute(WebApi.getChatASync(opponentUsername));
		} else {
			new AsyncApiCall(ASyncGetChat, SS9ChatActivity.this, false)
					.execute(WebApi.getChatFromTimeASync(opponentUsername,
							lastCreatedAtValue));
		}

		TextView tv1 = (TextView) findViewById(R.id.userOpponent);
		tv1.setText(opponentUsername);
		tv1 = Tools.fixUsernameForTextView(tv1, opponentUsername);
		Typeface tf = Fonts.returnFont(getApplicationContext(),
				"fonts/roboto_bold.ttf");
		tv1.setTypeface(tf);

		// Path of a cached avatar, e.g. jalsavan/<opponent>/profile.png; without it the gender
		// extra picks a stock avatar.
		String filenameForChat = "jalsavan" + File.separator + opponentUsername
				+ File.separator + "profile.png";
		// A null result means no cached picture, and the gender extra then picks a stock avatar;
		// if gender is null too, a later fetch reply may set it from avatarId.
		File profilePic = Storage.retrieveFileFromExternalStorage(filenameForChat);
		if (profilePic != null) {
			ImageView profilePicIV = (ImageView) findViewById(R.id.avatarProfilePic);
			// scale picture
			int avatarProfileMeasurements = (int) (getResources().getDimension(
					R.dimen.avatarProfileMedium) + 0.5f);
			// Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 63.6 becomes 64;
			// the picture is resized to a 64 by 64 square with a rounding radius of 32.
			Picasso.with(this).load(profilePic)
					.resize(avatarProfileMeasurements, avatarProfileMeasurements)
					.transform(
							new RoundedTransformation(
									avatarProfileMeasurements / 2, 0))
					.into(profilePicIV);
		} else if (gender != null) {
			// try to get gender / avatarID
			setProfilePicByGender(gender);
		}

		final EditText chatEdit = (EditText) findViewById(R.id.chatEdit);
		final ImageView chatOk = (ImageView) findViewById(R.id.chatOk);

		// Sending shows the row at once and disables the button until the post reply re-enables
		// it.
		chatOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sounds.buttonClick();
				chatText = chatEdit.getText().toString();
				if (chatText.length() > 0) {
					chatOk.setClickable(false);
					chatOk.setImageResource(R.drawable.ss99_button_go_middle_pushed);
					// eat white spaces
					chatText = chatText.trim();
					String newchatText = "";
					try {
						// Encoding applies only to the request, e.g. "hi there" becomes
						// "hi+there"; the list row and the Bundle keep the plain trimmed text.
						newchatText = URLEncoder.encode(chatText, "UTF-8");
						SS9ChatRow ss9ChatRow = new SS9ChatRow(
								LocalStorage.getUsername(), chatText);
						chatnew.add(ss9ChatRow);
						adapter.notifyDataSetChanged();
						Bundle vars = new Bundle();
						vars.putString("chatText", chatText);
						// Passing the Bundle routes the reply through onTaskCompleted(int, Bundle,
						// String), which restores chatText before the shared handler runs.
						new AsyncApiCall(ASyncPostChat, vars, SS9ChatActivity.this,
								false).execute(WebApi.postChatASync(
								opponentUsername, newchatText, gameId));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		});
		// Starts disabled; the watcher enables it once the field holds text.
		chatOk.setClickable(false);

		TextWatcher watcher = new TextWatcher() {
			// The button is clickable with the normal image only while the field has at least one
			// character; the setText("") after a post reply fires this and disables it again.
			public void afterTextChanged(Editable s) {
				// count length
				int textLength = chatEdit.getText().toString().length();
				// switch button on off

				if (textLength > 0) {
					chatOk.setImageResource(R.drawable.ss99_button_go_middle_state);
					chatOk.setClickable(true);
				} else {
					chatOk.setImageResource(R.drawable.ss99_button_go_middle_pushed);
					chatOk.setClickable(false);
				}

			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		};
		chatEdit.addTextChangedListener(watcher);

	}

	/**
	 * Only the value "2" selects the female stock drawable; anything else, including an empty
	 * string, gets the male one, with the same sizing and rounding as a cached picture.
	 */
	private void setProfilePicByGender(String gender) {
		L.debug("gender avatarId:" + gender);
		ImageView profilePicIV = (ImageView) findViewById(R.id.avatarProfilePic);
		// scale picture
		int avatarProfileMeasurements = (int) (getResources().getDimension(
				R.dimen.avatarProfileMedium) + 0.5f);
		if (gender.equals("2")) {
			Picasso.with(this).load(R.drawable.ss99_avatar_neutral_id_female2)
					.resize(avatarProfileMeasurements, avatarProfileMeasurements)
					.transform(
							new RoundedTransformation(
									avatarProfileMeasurements / 2, 0))
					.into(profilePicIV);
		} else {
			Picasso.with(this).load(R.drawable.ss99_avatar_neutral_id_male2)
					.resize(avatarProfileMeasurements, avatarProfileMeasurements)
					.transform(
							new RoundedTransformation(
									avatarProfileMeasurements / 2, 0))
					.into(profilePicIV);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Below API level 5 the framework does not route the back key to onBackPressed, so the
		// first press (repeat count 0) calls it directly; super still receives the key.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				onBackPressed();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// Back always leaves through returnActivity rather than just finishing.
		returnActivity();
	}

	// this is called for the first time when this activity starts
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ss9_chat);
		this.doAfterSetContentView();
		// get username and gameID for friendlist and set to global vars
		opponentUsername = getIntent().getExtras().getString("opponentUsername");
		gameId = getIntent().getExtras().getString("gameId");
		returnTo = getIntent().getExtras().getString("returnTo");
		returnToProfile = getIntent().getExtras().getString("returnToProfile");
		gender = getIntent().getExtras().getString("gender");
		L.debug("ss9 on create");
		L.debug("ss9 chat user" + opponentUsername);
		L.debug("ss9 chat gameid" + gameId);
		handleIntent();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks this opponent's chat as active until onPause clears it; the receiver and the poll
		// are registered here and removed in onPause, so no fetches start while paused.
		LocalStorage.setActiveChat(opponentUsername);
		if (pollfish == null) {
			pollfish = new Pollfish(this, Pollfish.MODE_SHOW_ICON);
		}
		aSyncKilled = false;
		LocalBroadcastManager.getInstance(this).registerReceiver(
				myChatReceiver, new IntentFilter("chatEvent"));
		// First poll comes 30000 ms after resume; the runnable then reposts itself.
		reloadChat.postDelayed(myRunnable, timerSeconds * 1000);

	}

	@Override
	protected void onPause() {
		super.onPause();
		aSyncKilled = true;
		L.debug("JalsaVan", "SS9 Pause");
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				myChatReceiver);
		// Dropping the pending post ends the self-rescheduling chain.
		reloadChat.removeCallbacks(myRunnable);
		LocalStorage.setActiveChat("");
	}

	@Override
	protected void onDestroy() {
		aSyncKilled = true;
		chatnew.clear();
		LocalStorage.setActiveChat("");
		// Drawables under the root view are released before super.onDestroy.
		Tools.unbindDrawables(findViewById(R.id.activityRoot));
		System.gc();
		super.onDestroy();
	}

	/**
	 * returnTo "SS16" goes to the profile screen; otherwise a positive numeric gameId, e.g. "12",
	 * goes back to that game; a null returnTo, or any other value without a positive gameId, falls
	 * through to the chat-partner list.
	 */
	private void returnActivity() {
		if (returnTo != null) {
			// check to where to return
			if (returnTo.equals("SS16")) { // to which profile

				Tools.goBackProfileActivity(this, opponentUsername, gameId,
						returnToProfile);
				return;

			} else if (gameId != null && !gameId.isEmpty()
					&& Integer.parseInt(gameId) > 0) {
				Tools.goBackGameActivity(this, gameId);
				return;
			}
		}

		Tools.goBackNewChatPartnersActivity(this);
	}

	@Override
	public void onTaskCompleted(int thread, Bundle vars, String result) {
		// A post hands back the text it sent, so its row is stored with that text.
		chatText = vars.getString("chatText");
		onTaskCompleted(thread, result);
	}

	/*
	 * broadcast received
	 */
	private BroadcastReceiver myChatReceiver = new BroadcastReceiver() {
		// A "chatEvent" broadcast starts an immediate fetch from the last stored update time; its
		// reply is handled like a poll reply.
		@Override
		public void onReceive(Context context, Intent intent) {
			String lastCreatedAtValue = LocalStorage
					.getLastChatUpdate(opponentUsername);
			if (lastCreatedAtValue.length() == 0) {
				new AsyncApiCall(ASyncGetChat, SS9ChatActivity.this, false)
						.execute(WebApi.getChatASync(opponentUsername));
			} else {
				new AsyncApiCall(ASyncGetChat, SS9ChatActivity.this, false)
						.execute(WebApi.getChatFromTimeASync(opponentUsername,
								lastCreatedAtValue));
			}
		}
	};

	/*
	 * chat update runnable, reschedules itself every timerSeconds
	 */
	private final Runnable myRunnable = new Runnable() {
		// Same fetch as the receiver, then it reposts itself, so polling goes on every 30 seconds
		// until onPause removes it.
		public void run() {
			String lastCreatedAtValue = LocalStorage
					.getLastChatUpdate(opponentUsername);
			if (lastCreatedAtValue.length() == 0) {
				new AsyncApiCall(ASyncGetChat, SS9ChatActivity.this, false)
						.execute(WebApi.getChatASync(opponentUsername));
			} else {
				new AsyncApiCall(ASyncGetChat, SS9ChatActivity.this, false)
						.execute(WebApi.getChatFromTimeASync(opponentUsername,
								lastCreatedAtValue));
			}

			reloadChat.postDelayed(myRunnable, timerSeconds * 1000);
		}
	};

	@Override
	public void onTaskCompleted(int thread, String result) {
		JSONObject jsonResult = WebInterface.validateJSON(
				this.getApplicationContext(), result);
		// Replies that validateJSON rejects return here without touching the views or the
		// database.
		if (jsonResult == null) {
			return;
		}
		String createdAtValue = "";
		// Replies that arrive after pause, stop or destroy change nothing.
		if (aSyncKilled == false) {
			// handle result here
			DB_ChatsDataSource datasource = new DB_ChatsDataSource(this);
			datasource.open();

			if (thread == ASyncPostChat) {

				/*
				 * changes UI back after posting chat message set button settings
				 * to normal
				 */

				final ImageView chatOk = (ImageView) findViewById(R.id.chatOk);
				chatOk.setClickable(true);
				chatOk.setImageResource(R.drawable.ss99_button_go_middle_state);
				final EditText chatEdit = (EditText) findViewById(R.id.chatEdit);
				chatEdit.setText("");

				// Built from the chatText field, which onTaskCompleted(int, Bundle, String) has just
				// set to the text this post sent.
				SS9ChatRow ss9ChatRow = new SS9ChatRow(
						LocalStorage.getUsername(), chatText);

				// The server's objectId and createdAt are stored with the row.
				createdAtValue = jsonResult.optString("createdAt");
				String objectId = jsonResult.optString("objectId");

				// write chat row to database
				// reset chatText
				if (createdAtValue != null && objectId != null) {
					datasource
							.createChatMessage(ss9ChatRow, opponentUsername,
									objectId, createdAtValue);

					// change settings to delete from infoicon to delete icon
					View topLayout = findViewById(R.id.topLayout);
					Tools.fixTopLayout(topLayout, defaultBackButton,
							rightButton, this.getClass().getSimpleName()
									+ "Delete");

				}
				// Cleared after every post reply, whether or not a row was written.
				chatText = "";
			} else if (thread == ASyncGetChat) {
				// convert result to list
				JSONArray jsonChatMessages = jsonResult
						.optJSONArray("results");
				// Only without a gender extra does the reply's avatarId set the avatar, by its
				// first character, e.g. "2..." picks the female drawable.
				if (gender == null) {
					// try to get gender / avatarID
					String avatarId = jsonResult.optString("avatarId", "");
					if (avatarId.length() > 0) {
						setProfilePicByGender(avatarId.substring(0, 1));
					}
				}

				if (jsonChatMessages != null) {
					for (int i = 0; i < jsonChatMessages.length(); i++) {
						JSONObject element = (JSONObject) jsonChatMessages
								.opt(i);
						String sender = element.optString("sender");
						String msg = element.optString("message");
						String objectId = element.optString("objectId");
						createdAtValue = element.optString("createdAt");

						if (sender != null && msg != null && objectId != null
								&& createdAtValue != null) {
							// Each message is written to the database and the stored update time
							// is set to its createdAt, so after the loop it holds the last
							// element's value, e.g. the third of three, and the next fetch starts
							// there.
							SS9ChatRow ss9ChatRow = new SS9ChatRow(sender,
									Tools.removeSlash(msg));
							// write it to db here!
							datasource.createChatMessage(ss9ChatRow,
									opponentUsername, objectId,
									createdAtValue);
							// update timestamp adapter for chat view
							LocalStorage.setLastChatUpdate(opponentUsername,
									createdAtValue);
						}
					}
				}

				// The list is rebuilt from the database rather than from the reply, so the rows
				// shown are the stored ones, replacing locally appended sent rows.
				chatnew.clear();
				ArrayList<SS9ChatRow> allChatMsges = datasource
						.getAllChatMessages(opponentUsername);
				if (allChatMsges.size() > 0) {
					View topLayout = findViewById(R.id.topLayout);
					Tools.fixTopLayout(topLayout, defaultBackButton,
							rightButton, this.getClass().getSimpleName()
									+ "Delete");
				}
				chatnew.addAll(allChatMsges);
				adapter.notifyDataSetChanged();
			} else if (thread == ASyncDeleteChat) {
				// A delete reply clears the local rows and the list and restores the top bar
				// without the delete icon.
				datasource.deleteChatMessages(opponentUsername);
				chatnew.clear();
				adapter.notifyDataSetChanged();
				View topLayout = findViewById(R.id.topLayout);
				Tools.fixTopLayout(topLayout, defaultBackButton, rightButton,
						this.getClass().getSimpleName());

			}
			// Closed once after whichever branch ran.
			datasource.close();
		}
	}
}
