/*
 * Imitates Parse pushes by broadcasting the Parse receive action with a JSON payload, then idles
 * the main looper so the app's receiver handles it at once. The tests read back the stored
 * notification rows and the posted system notifications. They show that each push is stored, and
 * that a push is posted under an id equal to its game id. Its tap intent opens the chat or game
 * screen, and dismissing it deletes the stored row. A push for the open game, or one arriving
 * while a game is running, is stored but not posted. A last test checks the push channel that
 * login sets and logout removes.
 */
package com.jalsavan.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.jalsavan.edu.dbutil.DB_NotificationDataSource;
import com.parse.ParseInstallation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import stubserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class PushBroadcastReceiverTest {

	/** A push as Parse delivers it to the app: type t, game g, opponent o. */
	static void push(String type, String gameId, String opponent) throws Exception {
		// t, g and o carry the type, game and opponent. alertMessage becomes the notification
		// text, checked below as EXTRA_TEXT.
		JSONObject data = new JSONObject().put("t", type).put("g", gameId).put("o", opponent)
				.put("alertMessage", "News from " + opponent).put("push_hash", "h" + gameId).put("action", "com.jalsavan.Push");
		Context app = RuntimeEnvironment.getApplication();
		// The broadcast is limited to the app's package, so only its own receiver gets it. The
		// channel matches the one login subscribes to.
		app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("com.parse.Data", data.toString()).putExtra("com.parse.Channel", "push_anna"));
		// Idling runs the receiver before the caller reads the database or the notifications.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Reduces each stored row to type plus game, for example chat and 0 give chat0, so a whole
	 * list can be compared in one assertion.
	 */
	private static List<String> storedGames() {
		DB_NotificationDataSource db = new DB_NotificationDataSource(RuntimeEnvironment.getApplication());
		db.open();
		List<String> games = new ArrayList<String>();
		for (com.jalsavan.edu.dbutil.DB_Notifications n : db.getAllNotifications()) games.add(n.getType() + n.getGame());
		db.close();
		return games;
	}

	@Test
	public void pushesAreStoredAndPostedAsNotificationsThatOpenTheirChatOrGame() throws Exception {
		push("chat", "0", "bob");
		push("game", "12", "carl");
		assertEquals(Arrays.asList("chat0", "game12"), storedGames());

		// The chat push had game id 0 and is posted under id 0. Its intent carries the opponent
		// the chat screen opens with.
		Intent chat = shadowOf(notifications().getNotification(0).contentIntent).getSavedIntent();
		assertEquals(SS9ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("bob", chat.getStringExtra("opponentUsername"));
		Notification game = notifications().getNotification(12);
		assertEquals("News from carl", game.extras.getString(Notification.EXTRA_TEXT));
		Intent open = shadowOf(game.contentIntent).getSavedIntent();
		assertEquals(SS6RunningGameActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("12", open.getStringExtra("gameId"));

		// Dismissing the game notification fires its delete intent, which removes only game 12's
		// row. The chat row stays.
		game.deleteIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("chat0"), storedGames());
	}

	@Test
	public void pushForTheOpenGameOrDuringPlayIsStoredButNotPosted() throws Exception {
		// Collects the gameId of every local gameEvent broadcast the app sends.
		List<String> events = new ArrayList<String>();
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				events.add(intent.getStringExtra("gameId"));
			}
		}, new IntentFilter("gameEvent"));
		// Game 12 is the open game, so its push is stored and announced locally instead of posted.
		LocalStorage.setActiveGame("12");
		push("game", "12", "carl");
		// While a game is running, a push for another game, 13, is stored but neither posted nor
		// announced, so events holds only 12.
		LocalStorage.setGameRunning(true);
		push("game", "13", "dora");

		assertEquals(Arrays.asList("game12", "game13"), storedGames());
		assertEquals(0, notifications().size());
		assertEquals(Arrays.asList("12"), events);
	}

	@Test
	public void loginSubscribesToTheUsersChannelAndLogoutClearsIt() {
		GameServer server = TestSupport.server();
		server.createUser("anna@example.com", WebApi.sha1Hash(TestSupport.PASSWORD), "anna", LocalStorage.USER_GENDER_FEMALE);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) main.findViewById(R.id.email)).setText("anna@example.com");
		((EditText) main.findViewById(R.id.password)).setText(TestSupport.PASSWORD);
		main.findViewById(R.id.mainOk).performClick();
		TestSupport.nextStarted(main);
		// The channel is push_ plus the username, the same channel the push helper sends on.
		assertEquals(Arrays.asList("push_anna"), ParseInstallation.getCurrentInstallation().getList("channels"));

		Tools.logout(main.getApplicationContext());
		// Logout leaves no channel list at all: null, not an empty list.
		assertNull(ParseInstallation.getCurrentInstallation().getList("channels"));
	}
}
