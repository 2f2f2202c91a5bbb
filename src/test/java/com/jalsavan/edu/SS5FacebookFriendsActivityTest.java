/*
 * Robolectric tests for the Facebook friends screen SS5FacebookFriendsActivity. They use the
 * Facebook SDK test hooks Session.setTestUser, for the signed-in user and the invitable friends,
 * and WebDialog.setTestResult, for the answer to a request dialog. signOutOfFacebook clears both
 * hooks after each test. The first test destroys the screen before the friends reply is handled
 * and passes if nothing throws. The second registers two players through Facebook, checks both
 * lists, sends an invitable friend a request and starts a game against a listed player.
 */
package com.jalsavan.edu;

import static com.jalsavan.edu.SS4NewGameActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SS5FacebookFriendsActivityTest {

	@After
	public void signOutOfFacebook() {
		// Both hooks are static, so they are reset to keep later tests from seeing this test's
		// user or dialog result.
		Session.setTestUser(null, null, null);
		WebDialog.setTestResult(null);
	}

	@Test
	public void invitableFriendsArrivingAfterTheScreenIsGoneAreDropped() throws Exception {
		TestSupport.server();
		// One invitable friend, Gina, is offered to the screen through the test user.
		Session.setTestUser(new GraphUser(new JSONObject().put("id", "1001")), "token-1", Arrays.asList(new GraphObject(
				new JSONObject("{\"id\":\"2001\",\"name\":\"Gina\",\"picture\":{\"data\":{\"url\":\"http://pictures.invalid/gina.png\"}}}"))));
		ActivityController<SS5FacebookFriendsActivity> ss5 = Robolectric.buildActivity(SS5FacebookFriendsActivity.class);
		// runs after onCreate, before the request's reply that onCreate queues
		new Handler(Looper.getMainLooper()).post(() -> ss5.destroy());
		// Only create runs, not setup, so the posted destroy comes before anything else runs on
		// the main looper.
		ss5.create();
		// Runs the posted destroy and then the queued reply.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playersStartAGameAndAnInvitableFriendGetsARequest() throws Exception {
		TestSupport.server();
		Context app = RuntimeEnvironment.getApplication();
		// Both accounts are created through the Facebook sign-up call, which is how fiona can
		// appear among the Facebook players.
		WebApi.newUserFbType(app, "anna@example.com", "1001", "anna", "Anna", "female", "Anna", "1", "en_US", "18", "20", "token-1");
		WebApi.newUserFbType(app, "fiona@example.com", "1002", "fiona", "Fiona", "female", "Fiona", "1", "en_US", "18", "20", "token-2");
		// anna is stored as logged in by Facebook, the login this screen works from.
		LocalStorage.setFbLogin("1001", "anna@example.com", "anna", "female", "token-1");
		LocalStorage.setUserLogin(true);
		Session.setTestUser(new GraphUser(new JSONObject().put("id", "1001").put("name", "Anna")), "token-1", Arrays.asList(new GraphObject(
				new JSONObject("{\"id\":\"2001\",\"name\":\"Gina\",\"picture\":{\"data\":{\"url\":\"http://pictures.invalid/gina.png\"}}}"))));
		Bundle sent = new Bundle();
		sent.putString("request", "req-1");
		// The canned dialog result carries a request id, which is what leads to the "Request sent"
		// toast.
		WebDialog.setTestResult(sent);

		SS5FacebookFriendsActivity ss5 = Robolectric.buildActivity(SS5FacebookFriendsActivity.class).setup().get();
		ListView players = ss5.findViewById(R.id.listFacebookPlayers), friends = ss5.findViewById(R.id.listFacebookFriends);
		// Both lists are filled by separate asynchronous replies, so the wait covers both counts
		// at once.
		TestSupport.until(() -> players.getAdapter().getCount() == 1 && friends.getAdapter().getCount() == 1);
		assertEquals("fiona", row(players, 0));
		assertEquals("Gina", row(friends, 0));

		friends.performItemClick(null, 0, 0);
		// The request dialog's answer is handled later, so the toast text is polled rather than
		// read at once.
		TestSupport.until(() -> "Request sent".equals(ShadowToast.getTextOfLatestToast()));

		// A listed player starts a game straight away, without the confirmation dialog SS4 uses.
		players.performItemClick(null, 0, 0);
		Intent next = TestSupport.nextStarted(ss5);
		assertEquals(SS7ChooseTopicsActivity.class.getName(), next.getComponent().getClassName());
		JSONObject cached = LocalStorage.retrieveGame(Integer.parseInt(next.getStringExtra("gameId")));
		assertEquals("fiona", cached.getJSONObject("game").getString("opponentUsername"));
	}
}
