/*
 * Robolectric tests for the tournament screen SS18CompetitionActivity. The first test walks the
 * info view, the ranking web page and the way back. It then submits a typed pin and finally leaves
 * for settings. The other two tests reach the screen through the custom-scheme deep link handled
 * by ParseDeepLinkActivity. With sendPin=1 the linked pin is registered without a tap. With
 * sendPin=0 the pin is not sent, and the pin button stays usable.
 */
package com.jalsavan.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SS18CompetitionActivityTest {

	/**
	 * Casts to TextView, so it fails with a ClassCastException if the id names some other kind of
	 * view.
	 */
	private static String text(SS18CompetitionActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheInfoOpensItsLinksSendsATypedPinAndGoesBackToSettings() {
		TestSupport.loggedInAs(TestSupport.server(), "anna");
		SS18CompetitionActivity a = Robolectric.buildActivity(SS18CompetitionActivity.class).setup().get();
		View view1 = a.findViewById(R.id.view1);
		// The info view is filled from the server asynchronously, so the test waits for it to show
		// before reading its texts.
		TestSupport.until(() -> view1.getVisibility() == View.VISIBLE);
		assertEquals("\u2022 Play as many games as you like\n\u2022 Every right answer and every win counts\n\u2022 The best players win",
				text(a, R.id.description1));
		// layout_3 holds the pin entry; it shows while the player is not registered and is hidden
		// after a successful registration.
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_3).getVisibility());

		// The rank button hides the info view and loads the statistics page into the web view; the
		// shadow records the last URL it was asked to load.
		a.findViewById(R.id.ss18_button_rank).performClick();
		assertEquals(View.GONE, view1.getVisibility());
		assertEquals("http://b.triviaservice.example/tournament/stats", shadowOf((WebView) a.findViewById(R.id.view2_web)).getLastLoadedUrl());
		// While the web view shows, buttonLeft returns to the info view. Once the info view shows,
		// the same button leaves the screen for settings.
		a.findViewById(R.id.buttonLeft).performClick();
		assertEquals(View.VISIBLE, view1.getVisibility());

		EditText pin = (EditText) a.findViewById(R.id.pin);
		shadowOf(a).setCurrentFocus(pin); // the user taps the field
		pin.setText("2468");
		a.findViewById(R.id.pinSubmit).performClick();
		// The toast appears right after the click, but description4 is updated later from the
		// server's reply, so that text is polled.
		assertEquals("You are registered for the tournament.", TestSupport.toast());
		TestSupport.until(() -> text(a, R.id.description4).startsWith("You are registered."));
		assertEquals(View.GONE, a.findViewById(R.id.layout_3).getVisibility());

		// The info view is showing again here, so this tap leaves for SS10SettingsActivity rather
		// than switching views.
		a.findViewById(R.id.buttonLeft).performClick();
		assertEquals(SS10SettingsActivity.class.getName(), TestSupport.nextStarted(a).getComponent().getClassName());
	}

	@Test
	public void linkWithSendPinOpensTheTournamentAndSendsItsPin() {
		TestSupport.loggedInAs(TestSupport.server(), "anna");
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("jalsavan://ssTournament?pin=2468&sendPin=1"));
		// This checks that the manifest routes the scheme and host to ParseDeepLinkActivity. If
		// nothing matched, resolveActivity would return null and the test would fail with a
		// NullPointerException.
		assertEquals(ParseDeepLinkActivity.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);

		ParseDeepLinkActivity deep = Robolectric.buildActivity(ParseDeepLinkActivity.class, link).setup().get();
		// The intent the deep-link activity starts is handed straight to SS18, so the pin and
		// sendPin flag travel in its extras.
		Intent open = shadowOf(deep).getNextStartedActivity();
		SS18CompetitionActivity a = Robolectric.buildActivity(SS18CompetitionActivity.class, open).setup().get();
		// No button is tapped in this test, so this toast can only come from the screen sending
		// the linked pin itself.
		assertEquals("You are registered for the tournament.", TestSupport.toast());
		TestSupport.until(() -> text(a, R.id.description4).startsWith("You are registered."));
	}

	@Test
	public void aLinkedPinThatIsNotSentCanBeSubmitted() {
		TestSupport.loggedInAs(TestSupport.server(), "anna");
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("jalsavan://ssTournament?pin=2468&sendPin=0"));
		ParseDeepLinkActivity deep = Robolectric.buildActivity(ParseDeepLinkActivity.class, link).setup().get();
		SS18CompetitionActivity a = Robolectric.buildActivity(SS18CompetitionActivity.class, shadowOf(deep).getNextStartedActivity()).setup().get();
		TestSupport.until(() -> a.findViewById(R.id.view1).getVisibility() == View.VISIBLE);
		// With sendPin=0 the screen waits for the player, so the submit button must still take
		// taps.
		assertTrue(a.findViewById(R.id.pinSubmit).isClickable());
	}
}
