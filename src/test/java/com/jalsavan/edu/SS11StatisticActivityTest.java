/*
 * Robolectric tests drive the statistics screen against a stub game server in which the logged-in
 * anna has given up one game against bob. Each test seeds that state with annaLostAGameToBob,
 * builds the activity, and uses TestSupport.until to wait for the server's answer before checking
 * views. Holding the server's lock while the activity moves through its lifecycle keeps the
 * replies back until that block ends. The third test uses this to let a reply arrive while the
 * screen is paused. The text and rowText helpers read a TextView either from the activity or from
 * a list row built by the adapter.
 */
package com.jalsavan.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class SS11StatisticActivityTest {

	@Test
	public void overviewTopListsAndAGameAgainstAListedPlayer() throws Exception {
		GameServer server = annaLostAGameToBob();
		// Only create() runs here, so the rest of the lifecycle can run later inside the
		// synchronized block.
		ActivityController<SS11StatisticActivity> controller = Robolectric.buildActivity(SS11StatisticActivity.class).create();
		SS11StatisticActivity stats = controller.get();
		ListView day = stats.findViewById(R.id.listTopPlayers);
		// before the server's answer the cached defaults show the player's own row
		assertEquals("anna", rowText(day, 0, R.id.usernamePlayer));

		synchronized (server) { // the server's replies come once the screen shows, as on a device
			controller.start().postCreate(null).resume().visible();
		}
		// Waits for the rank line, which shows anna, who gave the game up, ranked behind bob among
		// the two players.
		TestSupport.until(() -> text(stats, R.id.ss11_rank_number).equals("No. 2 of 2 players"));
		// Joins four views with spaces so that one assertion checks all of them: anna's 0 points
		// and "Level: 1", then the two further counters.
		assertEquals("0 Level: 1 1 0", text(stats, R.id.ss11_pointsTop) + " " + text(stats, R.id.ss11_level) + " "
				+ text(stats, R.id.TextView02) + " " + text(stats, R.id.textView3));
		// Once the reply has arrived, the first day row is bob with 10 points, not the cached row
		// for anna.
		assertEquals("bob 10", rowText(day, 0, R.id.usernamePlayer) + " " + rowText(day, 0, R.id.pointsPlayer));
		controller.pause().resume();
		// The latest dialog must not be showing after the pause and resume; a showing dialog would
		// mean the resume started a new load.
		assertFalse("a resume loads again", ShadowDialog.getLatestDialog().isShowing());

		stats.findViewById(R.id.buttonAlltime).performClick();
		ListView allTime = stats.findViewById(R.id.listTopPlayers3);
		// The all-time list loads on demand, so the test waits for it to become visible and then
		// expects two rows, bob and anna.
		TestSupport.until(() -> allTime.getVisibility() == View.VISIBLE);
		assertEquals(2, allTime.getAdapter().getCount());
		// While anna is not pro, tapping a row shows the ss11_no_pro dialog, and its yes button
		// opens the shop with returnTo "ss11".
		allTime.performItemClick(null, 0, 0);
		Dialog upgrade = ShadowDialog.getLatestDialog();
		assertEquals(stats.getString(R.string.ss11_no_pro), ((TextView) upgrade.findViewById(R.id.txt)).getText().toString());
		upgrade.findViewById(R.id.dialogButtonYes).performClick();
		Intent iab = TestSupport.nextStarted(stats);
		assertEquals(SS12InAppActivity.class.getName(), iab.getComponent().getClassName());
		assertEquals("ss11", iab.getStringExtra("returnTo"));

		// With the pro flag set, the same row tap and yes start the topic chooser with a gameId
		// extra.
		LocalStorage.setIsProUser(1);
		allTime.performItemClick(null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonYes).performClick();
		Intent topics = TestSupport.nextStarted(stats);
		assertEquals(SS7ChooseTopicsActivity.class.getName(), topics.getComponent().getClassName());
		// Fetches that new game from the server to prove it was opened against bob, the first
		// all-time row.
		JSONObject game = WebInterface.executeWeb(WebApi.getGameASync(topics.getStringExtra("gameId"))).getJSONObject("game");
		assertEquals("bob user", game.getString("opponentUsername") + " " + game.getString("state"));
	}

	@Test
	public void categoriesOpponentsChallengesAndLevels() {
		GameServer server = annaLostAGameToBob();
		SS11StatisticActivity stats;
		synchronized (server) {
			stats = Robolectric.buildActivity(SS11StatisticActivity.class).setup().get();
		}
		TestSupport.until(() -> text(stats, R.id.ss11_rank_number).startsWith("No. 2"));

		stats.findViewById(R.id.ss11_button_categories).performClick();
		LinearLayout categories = stats.findViewById(R.id.layout_5x);
		// The category view fills asynchronously, so the test waits for all nine children to be
		// present.
		TestSupport.until(() -> categories.getChildCount() == 9);
		assertEquals("No. 1", text(categories.getChildAt(0), R.id.category_no) + " " + text(categories.getChildAt(1), R.id.category_no));

		// Back returns from each section to the overview before the next section's button is
		// pressed.
		stats.onBackPressed();
		stats.findViewById(R.id.ss11_button_againstothers).performClick();
		ListView opponents = stats.findViewById(R.id.listOppoStats);
		TestSupport.until(() -> opponents.getAdapter() != null);
		// bob's row shows "1/0" for games and wins and a "0 - 0" score for the one cancelled game.
		assertEquals("bob 1/0 0 - 0", rowText(opponents, 0, R.id.usernameOppo) + " " + rowText(opponents, 0, R.id.gamesWins)
				+ " " + rowText(opponents, 0, R.id.score));

		stats.onBackPressed();
		stats.findViewById(R.id.buttonRight).performClick();
		TestSupport.until(() -> stats.findViewById(R.id.layout_6).getVisibility() == View.VISIBLE);
		ListView challenges = stats.findViewById(R.id.listChallenges);
		assertEquals(6, challenges.getAdapter().getCount());
		assertEquals("First game", rowText(challenges, 0, R.id.text));
		// Resetting toasts first makes TestSupport.toast() return only the toast from this row
		// tap.
		ShadowToast.reset();
		challenges.performItemClick(null, 0, 0);
		assertEquals("Finish a game", TestSupport.toast());

		stats.onBackPressed();
		// The levels section needs no wait: layout_4 is visible right after the click, with 99
		// levels, and row 1 is level 2 at 50 points.
		stats.findViewById(R.id.ss11_bluearea).performClick();
		assertEquals(View.VISIBLE, stats.findViewById(R.id.layout_4).getVisibility());
		ListView levels = stats.findViewById(R.id.listRanksLevels);
		assertEquals("99 2 50", levels.getAdapter().getCount() + " " + rowText(levels, 1, R.id.level) + " "
				+ rowText(levels, 1, R.id.points));
	}

	@Test
	public void aRowOfTheShownDayListStillWorksWhenTheWeekListWasDropped() {
		GameServer server = annaLostAGameToBob();
		ActivityController<SS11StatisticActivity> controller = Robolectric.buildActivity(SS11StatisticActivity.class).setup();
		SS11StatisticActivity stats = controller.get();
		TestSupport.until(() -> text(stats, R.id.ss11_rank_number).startsWith("No. 2"));
		synchronized (server) {
			stats.findViewById(R.id.buttonWeeks).performClick();
			controller.pause();
		}
		// Waits until the loading dialog closes, which happens once the held-back reply has been
		// handled.
		TestSupport.until(() -> !ShadowDialog.getLatestDialog().isShowing());
		controller.resume();
		((ListView) stats.findViewById(R.id.listTopPlayers)).performItemClick(null, 0, 0);
		assertEquals(stats.getString(R.string.ss11_no_pro), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt)).getText().toString());
	}

	/** anna (logged in) and bob, and a game between them that anna gave up. */
	private static GameServer annaLostAGameToBob() {
		GameServer server = TestSupport.server();
		TestSupport.loggedInAs(server, "anna");
		// bob gets his own password hash. The game is then started with anna as the first player
		// and cancelled through the app's own web calls.
		server.createUser("bob@example.com", WebApi.sha1Hash("other1"), "bob", LocalStorage.USER_GENDER_MALE);
		WebInterface.executeWeb(WebApi.cancelGameASync(String.valueOf(server.startGame("anna", "bob"))));
		return server;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static String rowText(ListView list, int position, int id) {
		// Passing null as the convert view makes the adapter build a fresh row, so rows can be
		// read even when they are not laid out on screen.
		return text(list.getAdapter().getView(position, null, list), id);
	}
}
