/*
 * Robolectric tests for the new-game screen SS4NewGameActivity. setUp logs anna in, adds ben and
 * carl and makes ben anna's friend. open waits until the friends section shows. The tests start
 * games from the friend list, from a random pick and from a typed name, delete a friend, and run
 * the pro-only level search. They also send invitations through messaging apps, a chooser and
 * Facebook. tapWhileTheServerIsBusy holds the stub server's monitor on another thread to show that
 * a tap does not wait for the server. assertTopicChoiceFor checks the SS7ChooseTopicsActivity
 * start and the game cached for it.
 */
package com.jalsavan.edu;

import static com.jalsavan.edu.SS3GamesUpdatedActivityTest.alert;
import static com.jalsavan.edu.SS3GamesUpdatedActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class SS4NewGameActivityTest {

	/**
	 * Also the monitor tapWhileTheServerIsBusy locks, so it must be the same object the stub
	 * server synchronizes on.
	 */
	private GameServer server;

	@Before
	public void setUp() {
		server = TestSupport.server();
		TestSupport.loggedInAs(server, "anna");
		server.createUser("ben@example.com", WebApi.sha1Hash("other1"), "ben", LocalStorage.USER_GENDER_MALE);
		server.createUser("carl@example.com", WebApi.sha1Hash("other2"), "carl", LocalStorage.USER_GENDER_MALE);
		// Runs as the stored login anna, so ben is listed among her friends when the screen loads.
		WebApi.addFriend("ben");
	}

	@Test
	public void listedPlayersAndRandomGamesOpenTheTopicChoiceWithTheGameCached() throws Exception {
		// The past opponents are read from this local cache, so carl is listed without any game
		// having been played.
		LocalStorage.cacheJSONArray(new JSONArray("[{\"opponentUsername\":\"carl\",\"avatarIdOpponent\":101}]"), "prefs_user_past_opponents");
		SS4NewGameActivity ss4 = open();
		ListView friends = ss4.findViewById(R.id.listFriends), past = ss4.findViewById(R.id.listPastPlayers);
		assertEquals("ben", row(friends, 0));
		assertEquals("carl", row(past, 0));

		// Clicking position 0 asks for confirmation first; no game starts until the dialog's yes
		// button is tapped.
		friends.performItemClick(null, 0, 0);
		alert("Start a new game against ben?").findViewById(R.id.dialogButtonYes).performClick();
		assertTopicChoiceFor(TestSupport.nextStarted(ss4), "ben");

		// The first screen has already started SS7, so a fresh screen is opened for the random
		// game.
		ss4 = open();
		ss4.findViewById(R.id.random).performClick();
		tapWhileTheServerIsBusy(alert("Start a new game against a random opponent?").findViewById(R.id.dialogButtonYes));
		assertEquals("Your opponent is carl.", TestSupport.toast());
		// A random game is cached with an empty opponent name.
		assertTopicChoiceFor(TestSupport.nextStarted(ss4), "");
	}

	@Test
	public void typedUsernameStartsAGameAndAFailedAnswerShowsTheServersMessage() throws Exception {
		SS4NewGameActivity ss4 = open();
		EditText username = ss4.findViewById(R.id.username);
		View go = ss4.findViewById(R.id.usernameGame);
		// The start button stays unclickable while the name field is empty.
		assertFalse(go.isClickable());

		username.setText("nobody");
		go.performClick();
		alert("Start a new game against nobody?").findViewById(R.id.dialogButtonYes).performClick();
		// The name is unknown to the server, so the toast carries its message and no screen
		// starts.
		assertEquals("There is no player with this name.", TestSupport.toast());
		assertNull(shadowOf(ss4).getNextStartedActivity());

		username.setText("carl");
		go.performClick();
		alert("Start a new game against carl?").findViewById(R.id.dialogButtonYes).performClick();
		assertTopicChoiceFor(TestSupport.nextStarted(ss4), "carl");
	}

	@Test
	public void deletingAFriendAsksAndDropsTheRow() throws Exception {
		SS4NewGameActivity ss4 = open();
		ListView friends = ss4.findViewById(R.id.listFriends);
		// getView builds a fresh row for position 0, and its delete button is tapped directly
		// rather than through the list's own child views.
		friends.getAdapter().getView(0, null, friends).findViewById(R.id.delete).performClick();
		tapWhileTheServerIsBusy(alert("Remove ben from your friends?").findViewById(R.id.dialogButtonYes));

		assertEquals("ben is no longer your friend.", TestSupport.toast());
		// The removal has to reach the adapter, the section's visibility and the server's friend
		// list, so all three are checked.
		assertEquals(0, friends.getAdapter().getCount());
		assertEquals(View.GONE, ss4.findViewById(R.id.listfriends).getVisibility());
		assertEquals(0, WebInterface.executeWeb(WebApi.getFriends()).getJSONArray("friends").length());
	}

	@Test
	public void levelSearchListsOnlinePlayersForProAccountsOnly() {
		SS4NewGameActivity ss4 = open();
		ss4.findViewById(R.id.searchLevel).performClick();
		// Without a pro account the search shows the ss4_no_pro dialog; "no" just closes it.
		alert(ss4.getString(R.string.ss4_no_pro)).findViewById(R.id.dialogButtonNo).performClick();

		LocalStorage.setIsProUser(1);
		ss4.findViewById(R.id.searchLevel).performClick();
		ListView players = ss4.findViewById(R.id.listPlayers);
		// Results show in section3 and hide section1, and they arrive asynchronously, hence the
		// wait.
		TestSupport.until(() -> ss4.findViewById(R.id.section3).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, ss4.findViewById(R.id.section1).getVisibility());
		// The order of ben and carl is not fixed, so both rows are joined and searched; the joined
		// text doubles as the failure message.
		String listed = row(players, 0) + " " + row(players, 1);
		assertTrue(listed, listed.contains("ben") && listed.contains("carl"));
	}

	@Test
	public void invitationsGoToTheMessagingAppOrAChooserAndFacebookNeedsAFacebookLogin() throws Exception {
		SS4NewGameActivity ss4 = open();
		// No app resolves this button's send, so it toasts instead of starting anything.
		tapWhileTheServerIsBusy(ss4.findViewById(R.id.whatsapp));
		assertEquals("WhatsApp is not installed on this device.", TestSupport.toast());

		// A fake app registered for plain-text ACTION_SEND lets the second invite button find its
		// target. The started intent must name that package and carry the invite text with anna's
		// username.
		ResolveInfo viber = new ResolveInfo();
		viber.activityInfo = new ActivityInfo();
		viber.activityInfo.packageName = "com.viber.voip";
		viber.activityInfo.name = "com.viber.voip.Share";
		viber.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
		viber.activityInfo.applicationInfo.packageName = "com.viber.voip";
		shadowOf(ss4.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), viber);
		ss4.findViewById(R.id.vyber).performClick();
		// This send is started through the application context and after the click, so it is
		// polled for on the application's shadow.
		TestSupport.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.viber.voip", sent.getComponent().getPackageName());
		assertEquals("Play trivia against me! Install the app and challenge anna.", sent.getStringExtra(Intent.EXTRA_TEXT));

		// A width above zero means the button was laid out as shown rather than left hidden.
		assertTrue("the fourth invite button shows", ss4.findViewById(R.id.extra).getWidth() > 0);
		tapWhileTheServerIsBusy(ss4.findViewById(R.id.extra));
		// With no target app of its own, this button wraps the same invite text in an
		// ACTION_CHOOSER, carried in EXTRA_INTENT.
		Intent chooser = TestSupport.nextStarted(ss4);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(sent.getStringExtra(Intent.EXTRA_TEXT),
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		ShadowToast.reset();
		ss4.findViewById(R.id.facebook).performClick();
		// Without a stored Facebook login this button only toasts; after setFbLogin the same tap
		// opens SS5FacebookFriendsActivity.
		assertEquals(ss4.getString(R.string.ss4_facebook_missing), TestSupport.toast());
		LocalStorage.setFbLogin("1001", "anna@example.com", "anna", "female", "token-1");
		ss4.findViewById(R.id.facebook).performClick();
		assertEquals(SS5FacebookFriendsActivity.class.getName(), TestSupport.nextStarted(ss4).getComponent().getClassName());
	}

	/** Taps the view while the server holds back its answers (5 s at most), and checks that the tap did not wait for them. */
	private void tapWhileTheServerIsBusy(View view) throws Exception {
		// busy tells the test that the holder owns the server's monitor, and tapped tells the
		// holder that the click has returned.
		CountDownLatch busy = new CountDownLatch(1), tapped = new CountDownLatch(1);
		// A one-element array, because the lambda can only capture an effectively final local.
		boolean[] waited = { false };
		Thread holder = new Thread(() -> {
			synchronized (server) {
				busy.countDown();
				try {
					// If the click blocked on the server's monitor, tapped could not be counted
					// while the holder waits. The await would then time out after 5 s, waited[0]
					// would be true, and the click would go on only once the lock is released.
					waited[0] = !tapped.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		});
		holder.start();
		// Waiting for busy ensures the lock is held before the click, or the check would prove
		// nothing.
		busy.await();
		view.performClick();
		tapped.countDown();
		// join makes the holder's write to waited[0] visible before it is read.
		holder.join();
		assertFalse("the tap waited for the server", waited[0]);
	}

	/** The new-game screen once the friends from the server are listed. */
	private static SS4NewGameActivity open() {
		SS4NewGameActivity ss4 = Robolectric.buildActivity(SS4NewGameActivity.class).setup().get();
		TestSupport.until(() -> ss4.findViewById(R.id.listfriends).getVisibility() == View.VISIBLE);
		return ss4;
	}

	/** The text the list shows in the given row. */
	static String row(ListView list, int position) {
		// Rows can contain non-breaking spaces, so they are turned into plain spaces before
		// trimming to get text such as "ben".
		return texts(list.getAdapter().getView(position, null, list)).replace('\u00a0', ' ').trim();
	}

	private static void assertTopicChoiceFor(Intent next, String opponent) throws Exception {
		assertEquals(SS7ChooseTopicsActivity.class.getName(), next.getComponent().getClassName());
		// The topics extra is a JSON array that must hold at least one topic.
		assertTrue(new JSONArray(next.getStringExtra("topics")).length() > 0);
		// The gameId extra is a string, so it is parsed; retrieveGame returns the game stored
		// locally under that id, and its opponent is compared.
		JSONObject cached = LocalStorage.retrieveGame(Integer.parseInt(next.getStringExtra("gameId")));
		assertEquals(opponent, cached.getJSONObject("game").getString("opponentUsername"));
	}
}
