/*
 * Checks where the splash screen leads. With no saved login it leads to the login screen after a
 * delay. A saved login is checked with the GameServer: when it is accepted, the games list opens
 * with the account's games; when it is refused, the login is cleared. When there is no answer, a
 * closing dialog is shown.
 */
package com.jalsavan.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

	@Test
	public void withoutSavedLoginOpensLoginScreenAfterDelay() {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// 1900 ms is just short of the delay, so nothing may have been started yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(shadowOf(splash).peekNextStartedActivity());

		// The further 100 ms brings the clock to 2000 ms, by which time the login screen must have
		// been started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("existing_player", next.getStringExtra("action"));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void savedLoginIsCheckedAndOpensTheGamesListWithTheAccountsGames() throws Exception {
		GameServer server = TestSupport.server();
		TestSupport.loggedInAs(server, "anna");
		server.createUser("ben@example.com", WebApi.sha1Hash("other1"), "ben", LocalStorage.USER_GENDER_MALE);
		// A game against ben gives the running list one entry whose fields can be checked.
		int gameId = server.startGame("anna", "ben");

		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		Intent next = TestSupport.nextStarted(splash);
		assertEquals(SS3GamesUpdatedActivity.class.getName(), next.getComponent().getClassName());
		// The games extra is JSON text, and its running array is expected to hold the game with
		// ben at index 0.
		JSONObject running = new JSONObject(next.getStringExtra("games")).getJSONArray("running").getJSONObject(0);
		assertEquals(gameId, running.getInt("gameId"));
		assertEquals("ben", running.getString("opponentUsername"));
	}

	@Test
	public void refusedSavedLoginIsClearedAndOpensTheLoginScreen() {
		GameServer server = TestSupport.server();
		// anna's account on the server has a different password hash from the one stored on the
		// device, so the saved login is refused.
		server.createUser("anna@example.com", WebApi.sha1Hash("changed1"), "anna", LocalStorage.USER_GENDER_FEMALE);
		LocalStorage.setEmailLogin("anna@example.com", WebApi.sha1Hash(TestSupport.PASSWORD), "anna", "");
		LocalStorage.setUserLogin(true);

		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(), TestSupport.nextStarted(splash).getComponent().getClassName());
		// A refused login must clear both the login flag and the stored password.
		assertFalse(LocalStorage.getUserLogin());
		assertEquals("", LocalStorage.getUserPassword());
	}

	@Test
	public void savedLoginWithoutAnswerShowsTheNoConnectionDialog() {
		TestSupport.loggedInAs(TestSupport.server(), "anna");
		// With the server stopped, the login check gets no answer.
		GameServer.stop();
		try {
			SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
			TestSupport.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(splash.getString(R.string.no_internet_connection_close), shadowOf(dialog).getMessage().toString());
			// The positive button on that dialog closes the app's splash screen.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(splash.isFinishing());
		} finally {
			// The server is restarted in finally, so later tests still find it even when an assert
			// here fails.
			GameServer.start();
		}
	}
}
