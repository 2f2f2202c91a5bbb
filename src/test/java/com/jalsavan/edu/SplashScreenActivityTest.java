package com.jalsavan.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

	@Test
	public void withoutSavedLoginOpensLoginScreenAfterDelay() {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(shadowOf(splash).peekNextStartedActivity());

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
		int gameId = server.startGame("anna", "ben");

		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		Intent next = TestSupport.nextStarted(splash);
		assertEquals(SS3GamesUpdatedActivity.class.getName(), next.getComponent().getClassName());
		JSONObject running = new JSONObject(next.getStringExtra("games")).getJSONArray("running").getJSONObject(0);
		assertEquals(gameId, running.getInt("gameId"));
		assertEquals("ben", running.getString("opponentUsername"));
	}
}
