/*
 * Robolectric tests for the terms screen SS17Terms, run against the stub GameServer that
 * TestSupport provides. The first test checks that opening the screen reports "termsShown" for
 * anna, that submitting is refused until the check box is ticked, and that a ticked submit starts
 * the screen named in the "destination" extra and reports "termsAccepted". The second test stores
 * a login whose password hash no longer matches the server's account. It then checks that the
 * screen falls back to MainActivity, clears the login flag and removes the push channels.
 */
package com.jalsavan.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.parse.ParseInstallation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class SS17TermsTest {

	@Test
	public void termsAreReportedAndMustBeTickedBeforeTheDestination() {
		GameServer server = TestSupport.server();
		TestSupport.loggedInAs(server, "anna");
		SS17Terms terms = termsScreen();
		// The report is sent asynchronously, so it is polled for; asserting on it at once would
		// race the request.
		TestSupport.until(() -> received(server, "termsShown"));

		// The box is still unticked, so this first submit only toasts the approval message and
		// starts nothing.
		terms.findViewById(R.id.submitx).performClick();
		assertEquals(terms.getString(R.string.ss17_approve_terms), TestSupport.toast());
		terms.findViewById(R.id.termsCheck).performClick();
		terms.findViewById(R.id.submitx).performClick();

		// termsScreen passes ActivityLoader.ss3 as the destination, and that resolves to
		// SS3GamesUpdatedActivity.
		assertEquals(SS3GamesUpdatedActivity.class.getName(), TestSupport.nextStarted(terms).getComponent().getClassName());
		// The acceptance can reach the server after the next screen has started, so it is polled
		// for as well.
		TestSupport.until(() -> received(server, "termsAccepted"));
	}

	@Test
	public void loginRefusedByTheServerLogsOutAndOpensTheLoginScreen() {
		GameServer server = TestSupport.server();
		// the password was changed elsewhere: the stored one is stale
		server.createUser("anna@example.com", WebApi.sha1Hash("changed1"), "anna", LocalStorage.USER_GENDER_FEMALE);
		// The stored hash is of TestSupport.PASSWORD while the server holds the hash of
		// "changed1", so the server refuses this login.
		LocalStorage.setEmailLogin("anna@example.com", WebApi.sha1Hash(TestSupport.PASSWORD), "anna", "");
		LocalStorage.setUserLogin(true);
		// Subscribing first means the null channels asserted at the end show that the logout
		// unsubscribed.
		Parse.subscribeToPush();

		// termsShown answers psg-03; SS17 hands the reply to WebInterface with the application context
		Intent next = TestSupport.nextStarted(termsScreen());
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// An activity started from the application context rather than from an activity needs
		// FLAG_ACTIVITY_NEW_TASK, so the bit is tested on its own.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertFalse(LocalStorage.getUserLogin());
		assertNull(ParseInstallation.getCurrentInstallation().get("channels"));
	}

	private static SS17Terms termsScreen() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SS17Terms.class).putExtra("destination", ActivityLoader.ss3);
		return Robolectric.buildActivity(SS17Terms.class, intent).setup().get();
	}

	private static boolean received(GameServer server, String type) {
		// A request counts only if both its type and its username match, so a report for another
		// player does not satisfy the wait.
		return server.received().stream().anyMatch(r -> r.get("type").equals(type) && r.get("username").equals("anna"));
	}
}
