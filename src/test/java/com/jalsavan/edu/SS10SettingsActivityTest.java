/*
 * Exercises the settings screen for a user logged in as anna on the stub server. The first test
 * covers the sound and notification switches, blocking a user, changing the password and logging
 * out. The second follows each entry to the screen, URL or text it opens, and checks the contact
 * form. The third covers every password rule and shows that a Facebook login hides the password
 * section. The type, toastAfterClick and next helpers wrap the repeated focus-and-type,
 * click-and-read-toast and click-and-get-intent steps.
 */
package com.jalsavan.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class SS10SettingsActivityTest {

	@Test
	public void switchesBlockingPasswordChangeAndLogout() {
		GameServer server = TestSupport.server();
		TestSupport.loggedInAs(server, "anna");
		// bob must exist on the server for the block below to succeed.
		server.createUser("bob@example.com", WebApi.sha1Hash("other1"), "bob", LocalStorage.USER_GENDER_MALE);
		SS10SettingsActivity settings = Robolectric.buildActivity(SS10SettingsActivity.class).setup().get();

		// One click turns each switch off, so both start on for a fresh login.
		assertEquals("Sounds are off.", toastAfterClick(settings, R.id.sound_button));
		assertEquals("Notifications are off.", toastAfterClick(settings, R.id.notifications_button));
		assertFalse(LocalStorage.getEnabledSound() || LocalStorage.getEnabledNotifications());
		// A second activity reads the stored settings. Its off icon shows the switch was saved,
		// not just redrawn on the first screen.
		SS10SettingsActivity again = Robolectric.buildActivity(SS10SettingsActivity.class).setup().get();
		ImageView sound = again.findViewById(R.id.sound_button);
		assertEquals(R.drawable.ss10_button_sounds_off_state, shadowOf(sound.getDrawable()).getCreatedFromResId());

		type(settings, R.id.usernameBlock, "bob");
		// Blocking asks for confirmation first. The toast is reset after that click so the
		// assertion sees only the one that follows Yes.
		settings.findViewById(R.id.block).performClick();
		ShadowToast.reset();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonYes).performClick();
		assertEquals("bob is blocked.", TestSupport.toast());

		type(settings, R.id.oldPassword, TestSupport.PASSWORD);
		type(settings, R.id.newPassword, "secret2");
		type(settings, R.id.newPasswordAgain, "secret2");
		settings.findViewById(R.id.changePasswordOk).performClick();
		// The change finishes asynchronously. The screen empties the new-password field when it is
		// done, so the test waits for that before reading the stored hash.
		TestSupport.until(() -> ((EditText) settings.findViewById(R.id.newPassword)).getText().length() == 0);
		assertEquals(WebApi.sha1Hash("secret2"), LocalStorage.getUserPassword());
		// A request made after the change still gets success 1 from the server.
		assertEquals(1, WebInterface.executeWeb(WebApi.getFAQ()).optInt("success"));

		// Logout also needs Yes in its dialog. It then returns to the login screen and clears the
		// stored login.
		settings.findViewById(R.id.logout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonYes).performClick();
		assertEquals(MainActivity.class.getName(), TestSupport.nextStarted(settings).getComponent().getClassName());
		assertFalse(LocalStorage.getUserLogin());
	}

	@Test
	public void entriesOpenTheirScreensAndTexts() {
		GameServer server = TestSupport.server();
		TestSupport.loggedInAs(server, "anna");
		SS10SettingsActivity settings = Robolectric.buildActivity(SS10SettingsActivity.class).setup().get();

		// The right header button opens the profile of the own username.
		assertEquals("anna", next(settings, R.id.buttonRight, SS16ProfilesActivity.class).getStringExtra("username"));
		next(settings, R.id.whatsup, SS18CompetitionActivity.class);
		// The in-app screen is told, through returnTo, to come back to the settings screen, ss10.
		assertEquals("ss10", next(settings, R.id.iabView, SS12InAppActivity.class).getStringExtra("returnTo"));
		next(settings, R.id.ownQuestion, SS14SuggestQuestionsActivity.class);
		next(settings, R.id.buttonLeft, SS3GamesUpdatedActivity.class);

		settings.findViewById(R.id.terms).performClick();
		// Terms load the URL from resources into the web view.
		assertEquals(settings.getString(R.string.terms_main), ((WebView) settings.findViewById(R.id.view2_web)).getUrl());
		// Back closes the text view, and the header button shows again.
		settings.onBackPressed();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.buttonRight).getVisibility());
		settings.findViewById(R.id.rules).performClick();
		// Rules show a plain text instead of the web view, which stays hidden.
		assertEquals(View.VISIBLE, settings.findViewById(R.id.view2).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.view2_web).getVisibility());
		assertTrue(((TextView) settings.findViewById(R.id.view2_text)).getText().toString().startsWith("How to play"));

		// contact: the FAQ offer, then the typed message goes to the server
		settings.onBackPressed();
		settings.findViewById(R.id.contact).performClick();
		// The contact dialog appears asynchronously, so the test waits until it is showing.
		TestSupport.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonNo).performClick();
		type(settings, R.id.emailText, "Hello & thanks");
		assertEquals("Thank you for your message, anna!", toastAfterClick(settings, R.id.emailOk));
		// The message is the first request the server recorded in this test.
		Map<String, Object> message = server.received().get(0);
		assertEquals("message", message.get("type"));
		assertEquals("Hello & thanks", message.get("data"));
		// A chooser has no screen class of its own, so null skips the screen check and only the
		// action is checked.
		Intent chooser = next(settings, R.id.emailSendOther, null);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
	}

	@Test
	public void passwordRulesAndFacebookLogin() {
		GameServer server = TestSupport.server();
		TestSupport.loggedInAs(server, "anna");
		SS10SettingsActivity settings = Robolectric.buildActivity(SS10SettingsActivity.class).setup().get();

		// With all three fields empty, the missing-fields rule answers first.
		assertEquals("Please fill in all three password fields.", toastAfterClick(settings, R.id.changePasswordOk));
		type(settings, R.id.oldPassword, "wrong1");
		type(settings, R.id.newPassword, "secret2");
		type(settings, R.id.newPasswordAgain, "secret2");
		// With a wrong old password and two matching new ones, the old-password rule fails.
		assertEquals("The old password is wrong.", toastAfterClick(settings, R.id.changePasswordOk));
		type(settings, R.id.oldPassword, TestSupport.PASSWORD);
		type(settings, R.id.newPasswordAgain, "secret3");
		// The old password is now right, but the two new ones differ.
		assertEquals("The new passwords are not the same.", toastAfterClick(settings, R.id.changePasswordOk));
		// short has five characters, one under the minimum of 6.
		type(settings, R.id.newPassword, "short");
		type(settings, R.id.newPasswordAgain, "short");
		assertEquals("The password needs at least 6 characters.", toastAfterClick(settings, R.id.changePasswordOk));
		// None of the rejected attempts changed the stored hash.
		assertEquals(WebApi.sha1Hash(TestSupport.PASSWORD), LocalStorage.getUserPassword());

		// After a Facebook login, a fresh settings screen hides the password-change section.
		LocalStorage.setFbLogin("1001", "anna@example.com", "anna", LocalStorage.USER_GENDER_FEMALE, "token");
		SS10SettingsActivity facebook = Robolectric.buildActivity(SS10SettingsActivity.class).setup().get();
		assertEquals(View.GONE, facebook.findViewById(R.id.layout_changepassword).getVisibility());
	}

	private static void type(Activity activity, int id, String text) {
		EditText field = activity.findViewById(id);
		// The field gets focus before its text is set, as it would when a user types into it.
		shadowOf(activity).setCurrentFocus(field);
		field.setText(text);
	}

	private static String toastAfterClick(Activity activity, int id) {
		ShadowToast.reset();
		activity.findViewById(id).performClick();
		return TestSupport.toast();
	}

	/** Clicks the view and returns the intent it starts, checking its screen when one is given. */
	private static Intent next(Activity activity, int id, Class<?> screen) {
		activity.findViewById(id).performClick();
		Intent intent = TestSupport.nextStarted(activity);
		// When screen is null, only the intent is returned and no screen is checked.
		if (screen != null) {
			assertEquals(screen.getName(), intent.getComponent().getClassName());
		}
		return intent;
	}
}
