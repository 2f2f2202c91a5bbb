/*
 * Robolectric tests for the username screen SS2UsernameActivity, reached the way a player reaches
 * it. usernameScreen logs in on MainActivity with an email that has no player yet and builds SS2
 * from the intent MainActivity starts. The tests cover a successful registration, the two local
 * checks for an empty name and for a missing avatar, and two names the server refuses. A
 * successful registration stores the login and hands on to the terms screen with
 * ActivityLoader.ss3 as its destination.
 */
package com.jalsavan.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class SS2UsernameActivityTest {

	@Test
	public void registeringStoresTheLoginAndOpensTheTerms() {
		// Called for the emptied server it sets up; the returned GameServer is not needed in this
		// test.
		TestSupport.server();
		SS2UsernameActivity ss2 = usernameScreen();
		((EditText) ss2.findViewById(R.id.username)).setText("anna");
		// The girl avatar is what makes the server record the gender as "female", as checked
		// below.
		ss2.findViewById(R.id.avatarGirl).performClick();
		ss2.findViewById(R.id.mainOk).performClick();

		Intent next = TestSupport.nextStarted(ss2);
		assertEquals(SS17Terms.class.getName(), next.getComponent().getClassName());
		// SS2 passes the destination on to SS17Terms, which opens it once the terms are accepted.
		assertEquals(ActivityLoader.ss3, next.getStringExtra("destination"));
		assertTrue(LocalStorage.getUserLogin());
		assertEquals("anna", LocalStorage.getUsername());
		// Logging in again straight through WebApi shows that the server now holds a player for
		// this email, with the chosen name and gender.
		JSONObject login = WebApi.getUsernameTypeEmail(ss2, "anna@example.com", TestSupport.PASSWORD, "");
		assertEquals("1", login.optString("loginSuccess"));
		assertEquals("female", login.optString("gender"));
	}

	@Test
	public void emptyUsernameOrNoAvatarToastsItsMessage() {
		TestSupport.server();
		SS2UsernameActivity ss2 = usernameScreen();

		// Neither the name nor the avatar is set yet, and the empty-name message is the one shown,
		// so the name is checked before the avatar.
		ss2.findViewById(R.id.mainOk).performClick();
		assertEquals(ss2.getString(R.string.ss2_empty_username), TestSupport.toast());
		// Clears the recorded toasts so that the next check sees only the avatar message.
		ShadowToast.reset();
		((EditText) ss2.findViewById(R.id.username)).setText("anna");
		ss2.findViewById(R.id.mainOk).performClick();
		assertEquals(ss2.getString(R.string.ss2_select_avatar), TestSupport.toast());
	}

	@Test
	public void takenOrInvalidNameShowsTheServersMessage() {
		GameServer server = TestSupport.server();
		// ben's account already holds the username anna, so registering anna again is refused by
		// the server.
		server.createUser("ben@example.com", WebApi.sha1Hash("other1"), "anna", LocalStorage.USER_GENDER_MALE);
		SS2UsernameActivity ss2 = usernameScreen();
		((EditText) ss2.findViewById(R.id.username)).setText("anna");
		ss2.findViewById(R.id.avatarBoy).performClick();
		ss2.findViewById(R.id.mainOk).performClick();

		assertEquals("The username anna is taken already.", TestSupport.toast());
		// Besides the toast, the screen replaces the typed name with the suggestion anna1 from the
		// refusal.
		assertEquals("anna1", ((EditText) ss2.findViewById(R.id.username)).getText().toString());
		// A null next-started intent means the refused registration opened no screen.
		assertNull(shadowOf(ss2).getNextStartedActivity());

		ShadowToast.reset();
		((EditText) ss2.findViewById(R.id.username)).setText("Tom & Jerry");
		ss2.findViewById(R.id.mainOk).performClick();
		// The spaces and the ampersand break the allowed format, and the toast carries the message
		// from the reply.
		assertEquals("A username has 3 to 20 letters, digits, dots, dashes or underscores.", TestSupport.toast());
		assertNull(shadowOf(ss2).getNextStartedActivity());
	}

	/** Logs in on MainActivity with an email that has no player yet, and opens the username screen it leads to. */
	private static SS2UsernameActivity usernameScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainActivityTest.logIn(main, "anna@example.com", TestSupport.PASSWORD);
		Intent intent = TestSupport.nextStarted(main);
		// Asserted before building so that a wrong login route fails here, not as a cast or lookup
		// error in the test.
		assertEquals(SS2UsernameActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SS2UsernameActivity.class, intent).setup().get();
	}
}
