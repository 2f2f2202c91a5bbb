/*
 * Robolectric tests for the games list SS3GamesUpdatedActivity. setUp logs anna in on an emptied
 * stub server, adds ben and carl, and starts one game between anna and ben whose id stays in
 * running. The tests build the screen through open, which waits until ben's game is listed. The
 * helpers pause, texts and alert are package-visible statics that other screen tests import. The
 * tests cover the running and finished sections, stored notifications and the "gameEvent" reload,
 * the top-bar buttons and the review and quit dialogs. They also cover the social buttons and the
 * Facebook login that sharing needs.
 */
package com.jalsavan.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.jalsavan.edu.dbutil.DB_NotificationDataSource;
import com.jalsavan.edu.util.CustomAlertDialog;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class SS3GamesUpdatedActivityTest {

	private GameServer server;
	/**
	 * The game id of anna against ben; it serves both as the "gameId" extra SS6 gets and as the
	 * system notification id.
	 */
	private int running;

	@Before
	public void setUp() {
		server = TestSupport.server();
		TestSupport.loggedInAs(server, "anna");
		server.createUser("ben@example.com", WebApi.sha1Hash("other1"), "ben", LocalStorage.USER_GENDER_FEMALE);
		server.createUser("carl@example.com", WebApi.sha1Hash("other2"), "carl", LocalStorage.USER_GENDER_MALE);
		// Started with anna first, which is the game the first test shows as "Your turn: round 1".
		running = server.startGame("anna", "ben");
	}

	@Test
	public void listsRunningAndFinishedGamesAndOpensATappedGame() {
		// carl starts a game against anna and anna, still the stored login, cancels it, so it
		// lands among the finished games as "carl You gave up".
		WebInterface.executeWeb(WebApi.cancelGameASync(String.valueOf(server.startGame("carl", "anna"))));
		// WebApi calls here run as the stored login, so it is switched to ben to post his chat in
		// the running game and then back, so that the list loads as anna.
		LocalStorage.setEmailLogin("ben@example.com", WebApi.sha1Hash("other1"), "ben", "");
		WebApi.postChat("anna", "hi", String.valueOf(running));
		LocalStorage.setEmailLogin("anna@example.com", WebApi.sha1Hash(TestSupport.PASSWORD), "anna", "");

		SS3GamesUpdatedActivity ss3 = open(new Intent());
		// ll holds the sections, and the first child of the first section is the row for the
		// running game with ben.
		View game = ((ViewGroup) ((ViewGroup) ss3.findViewById(R.id.ll)).getChildAt(0)).getChildAt(0);
		assertEquals("ben Your turn: round 1", texts(game).trim());
		assertEquals(View.VISIBLE, game.findViewById(R.id.notification).getVisibility());
		assertEquals(View.VISIBLE, ss3.findViewById(R.id.fg).getVisibility());
		assertTrue(texts(ss3.findViewById(R.id.fg)).contains("carl You gave up"));

		// The tap must come after the screen's double-tap guard has run out, or it could be
		// swallowed; every tap in this class that must start a screen follows a pause.
		pause();
		game.performClick();
		Intent next = TestSupport.nextStarted(ss3);
		assertEquals(SS6RunningGameActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(String.valueOf(running), next.getStringExtra("gameId"));
	}

	@Test
	public void gamePushReloadsTheListAndTheNotificationsOfEveryRunningGame() throws Exception {
		// A stored push for the running game, saved in the local notification table under that
		// game's id, is expected to reappear as a system notification with the same id once the
		// list opens.
		DB_NotificationDataSource db = new DB_NotificationDataSource(RuntimeEnvironment.getApplication());
		db.open();
		db.createNotification(running, new JSONObject().put("g", String.valueOf(running)).put("o", "ben")
				.put("push_hash", "h1").put("t", "game").put("alertMessage", "ben played round 1"));
		db.close();

		SS3GamesUpdatedActivity ss3 = open(new Intent());
		assertNotNull(shadowOf(ss3.getSystemService(NotificationManager.class)).getNotification(running));

		// The new game exists only on the server; the "gameEvent" local broadcast is what makes
		// the open screen reload and show carl's row.
		server.startGame("carl", "anna");
		LocalBroadcastManager.getInstance(ss3).sendBroadcast(new Intent("gameEvent"));
		TestSupport.until(() -> texts(ss3.findViewById(R.id.ll)).contains("carl Waiting for carl"));
	}

	@Test
	public void topBarButtonsAndAvatarOpenTheirScreens() {
		SS3GamesUpdatedActivity ss3 = open(new Intent());
		// The two arrays are parallel: tapping views[i] must start screens[i], so they have to
		// stay the same length and order.
		int[] views = { R.id.buttonLeft, R.id.buttonRight, R.id.newGame, R.id.newChat, R.id.avatarLayout };
		Class<?>[] screens = { SS10SettingsActivity.class, SS11StatisticActivity.class, SS4NewGameActivity.class,
				SS15ChatPartnerActivity.class, SS16ProfilesActivity.class };
		Intent next = null;
		for (int i = 0; i < views.length; i++) {
			pause();
			ss3.findViewById(views[i]).performClick();
			next = TestSupport.nextStarted(ss3);
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
		}
		// next now holds the intent from the last tap, the avatar, which opens the profile screen
		// for ben.
		assertEquals("ben", next.getStringExtra("username"));
	}

	@Test
	public void reviewBoxShowsItsMessageAndBackAsksToQuit() {
		// The splash hands over its games reply as the "games" extra. showMsgReviewBox "1" makes
		// the screen show msgReview in a dialog whose yes button opens reviewLink.
		Intent fromSplash = new Intent().putExtra("games", "{\"success\":\"1\",\"running\":[],\"finished\":[],\"adid\":\"0\","
				+ "\"showMsgReviewBox\":\"1\",\"msgReview\":\"Do you like the game?\",\"reviewLink\":\"http://review.example/app\"}");
		SS3GamesUpdatedActivity ss3 = open(fromSplash);
		CustomAlertDialog review = alert("Do you like the game?");
		review.findViewById(R.id.dialogButtonYes).performClick();
		assertEquals(Uri.parse("http://review.example/app"), TestSupport.nextStarted(ss3).getData());

		// Back does not close the screen at once: it asks with the ss3_quit dialog, and yes starts
		// an intent flagged "Exit me" and finishes the screen.
		ss3.onBackPressed();
		alert(ss3.getString(R.string.ss3_quit)).findViewById(R.id.dialogButtonYes).performClick();
		Intent quit = TestSupport.nextStarted(ss3);
		assertTrue(quit.getBooleanExtra("Exit me", false));
		assertTrue(ss3.isFinishing());
	}

	@Test
	public void aSurveyOfferAmongTheSplashGamesOpensTheList() {
		// Here reviewLink is the app's pollfish_internal string; the only check is that open still
		// completes and lists ben's game.
		open(new Intent().putExtra("games", "{\"success\":\"1\",\"running\":[],\"finished\":[],\"adid\":\"0\",\"showMsgReviewBox\":\"1\","
				+ "\"msgReview\":\"Take a survey?\",\"reviewLink\":\"" + RuntimeEnvironment.getApplication().getString(R.string.pollfish_internal) + "\"}"));
	}

	@Test
	public void socialBarOpensItsPagesAndSharesAfterAFacebookLogin() throws Exception {
		// With no Facebook test user, the share tap below cannot open a session, so the active
		// session stays null.
		Session.setTestUser(null, null, null);
		SS3GamesUpdatedActivity ss3 = open(new Intent());
		ss3.findViewById(R.id.socialFbLike).performClick();
		assertEquals("https://www.facebook.com/ExampleQuizGame", TestSupport.nextStarted(ss3).getDataString());
		ss3.findViewById(R.id.socialTwitterTweet).performClick();
		Uri tweet = TestSupport.nextStarted(ss3).getData();
		assertEquals("/intent/tweet", tweet.getPath());
		assertEquals("I am playing Jalsa Van as anna. Challenge me!", tweet.getQueryParameter("text"));
		ss3.findViewById(R.id.socialTwitterFollow).performClick();
		assertEquals("https://twitter.com/ExampleQuizGame", TestSupport.nextStarted(ss3).getDataString());

		ss3.findViewById(R.id.socialFbShare).performClick();
		pause();
		assertNull(Session.getActiveSession());

		// Once a test user with a token is set and the old session is cleared, the same tap opens
		// a session.
		Session.setTestUser(new GraphUser(new JSONObject().put("id", "1001")), "token-1", null);
		Session.setActiveSession(null);
		ss3.findViewById(R.id.socialFbShare).performClick();
		pause();
		assertTrue(Session.getActiveSession().isOpened());
		// Clears the test user so that later tests do not start signed in to Facebook.
		Session.setTestUser(null, null, null);
	}

	/** The games list as the splash opens it, once the server's games are shown. */
	private static SS3GamesUpdatedActivity open(Intent intent) {
		SS3GamesUpdatedActivity ss3 = Robolectric.buildActivity(SS3GamesUpdatedActivity.class, intent).setup().get();
		TestSupport.until(() -> texts(ss3.findViewById(R.id.ll)).contains("ben"));
		return ss3;
	}

	/** Lets more than the screen's one-second double-tap guard pass. */
	static void pause() {
		// Advances the main looper's clock by 1100 ms and runs whatever fell due, which is 100 ms
		// past the guard.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	/** The texts shown under a view, space-separated. */
	static String texts(View view) {
		// An invisible view adds nothing, and neither do its children, so hidden sections drop out
		// of the text.
		if (view.getVisibility() != View.VISIBLE) return "";
		// Each visible TextView adds its trimmed text plus one space, so a row showing "ben" and
		// "Your turn: round 1" yields "ben Your turn: round 1 ", and callers trim the end.
		String s = view instanceof TextView ? ((TextView) view).getText().toString().trim() + " " : "";
		if (view instanceof ViewGroup) {
			// Children are walked depth-first in index order, so the words come out in layout
			// order.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) s += texts(((ViewGroup) view).getChildAt(i));
		}
		return s;
	}

	/** The open CustomAlertDialog, checked to show the given text. */
	static CustomAlertDialog alert(String text) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Walks from the most recently shown dialog backwards and takes the first
		// CustomAlertDialog still showing, so an older dismissed one is never matched.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof CustomAlertDialog && shown.get(i).isShowing()) {
				// The text is asserted before the dialog is returned, so a different dialog on top
				// fails here instead of being tapped.
				assertEquals(text, ((TextView) shown.get(i).findViewById(R.id.txt)).getText().toString());
				return (CustomAlertDialog) shown.get(i);
			}
		}
		throw new AssertionError("no dialog shown");
	}
}
