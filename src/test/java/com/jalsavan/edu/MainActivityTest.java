/*
 * Drives the login screen under Robolectric against the stub game server that TestSupport.server()
 * provides. Each test registers any users it needs on that server and builds a fresh MainActivity.
 * It then types into the fields and clicks, as a user would, and checks the toast, the next
 * started intent, the stored login or the requests the server recorded. The logIn helper fills
 * email and password and taps the login button.
 */
package com.jalsavan.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void goodCredentialsStoreTheLoginAndOpenTheGamesList() {
		GameServer server = TestSupport.server();
		// The server keeps the SHA-1 hash of the password. Because this login succeeds, an address
		// with a plus sign in its local part must pass the app's email check.
		server.createUser("anna+quiz@example.com", WebApi.sha1Hash(TestSupport.PASSWORD), "anna", LocalStorage.USER_GENDER_FEMALE);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) main.findViewById(R.id.groupName)).setText("class 5b");
		logIn(main, "anna+quiz@example.com", TestSupport.PASSWORD);

		Intent next = TestSupport.nextStarted(main);
		assertEquals(SS3GamesUpdatedActivity.class.getName(), next.getComponent().getClassName());
		// After a good login the stored password is the hash, not the typed text.
		assertTrue(LocalStorage.getUserLogin());
		assertEquals("anna", LocalStorage.getUsername());
		assertEquals(WebApi.sha1Hash(TestSupport.PASSWORD), LocalStorage.getUserPassword());
	}

	@Test
	public void malformedEmailOrShortPasswordToastsItsMessage() {
		TestSupport.server();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		// The address has no @ and is rejected with the email message.
		logIn(main, "anna.example.com", TestSupport.PASSWORD);
		assertEquals(main.getString(R.string.ss1_email_not_valid), TestSupport.toast());
		// Clears the first toast so the next assertion sees only the password message.
		ShadowToast.reset();
		// abc12 is a well-formed address with a five-character password, which is rejected.
		logIn(main, "anna@example.com", "abc12");
		assertEquals(main.getString(R.string.ss1_password_not_valid), TestSupport.toast());
	}

	@Test
	public void wrongPasswordToastsTheServersMessageAndStays() {
		GameServer server = TestSupport.server();
		server.createUser("anna@example.com", WebApi.sha1Hash(TestSupport.PASSWORD), "anna", LocalStorage.USER_GENDER_FEMALE);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		logIn(main, "anna@example.com", "wrong-password");

		// The toast shows the server's reply text, not a string from the app's resources.
		assertEquals("Wrong password for anna@example.com.", TestSupport.toast());
		// A failed login starts no screen and leaves the stored login off.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(LocalStorage.getUserLogin());
	}

	@Test
	public void forgotPasswordShowsTheServersMessageAndNoAccountOpensTheBrowser() {
		GameServer server = TestSupport.server();
		server.createUser("anna@example.com", WebApi.sha1Hash(TestSupport.PASSWORD), "anna", LocalStorage.USER_GENDER_FEMALE);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) main.findViewById(R.id.email)).setText("anna@example.com");
		// The forgot-password link sends the typed address to the server and shows the reply in a
		// dialog.
		main.findViewById(R.id.ss1_text2).performClick();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(((TextView) dialog.findViewById(R.id.txt)).getText().toString().contains("new password to anna@example.com"));
		// newPassword is the first request the server recorded in this test.
		assertEquals("newPassword", server.received().get(0).get("type"));

		// The no-account link opens the account URL from resources with a view intent. It makes no
		// server call.
		main.findViewById(R.id.ss1_text3).performClick();
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(main.getString(R.string.edu_no_account_url), browser.getDataString());
	}

	/** Types email and password and taps the login button. */
	static void logIn(MainActivity main, String email, String password) {
		((EditText) main.findViewById(R.id.email)).setText(email);
		((EditText) main.findViewById(R.id.password)).setText(password);
		main.findViewById(R.id.mainOk).performClick();
	}
}
