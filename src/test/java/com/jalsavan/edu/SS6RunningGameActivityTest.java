/*
 * Robolectric tests for the running-game screen SS6RunningGameActivity. The static helpers play
 * the other side over the stub server with games, questions, play and game, and read the screen
 * with open, yes, image and text. annaAndBob prepares anna, logged in, and bob. The tests check
 * the turn and score display and the wait toast, polling and "gameEvent" refreshes. They also
 * cover giving up and replaying, adding and removing the opponent as a friend, and answers stored
 * locally but not yet sent.
 */
package com.jalsavan.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsavan.edu.dbutil.DB_PlayerAnswerDataSource;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class SS6RunningGameActivityTest {

	/** The emptied server with anna (logged in here) and bob. */
	static GameServer annaAndBob() {
		GameServer server = TestSupport.server();
		TestSupport.loggedInAs(server, "anna");
		// bob gets the same password as anna, which lets games() log in as either player with
		// TestSupport.PASSWORD.
		server.createUser("bob@example.com", WebApi.sha1Hash(TestSupport.PASSWORD), "bob", LocalStorage.USER_GENDER_FEMALE);
		return server;
	}

	/** A games.php call as the given player, made the way the other player's device would make it. */
	static JSONObject games(String user, String query) throws Exception {
		// Each call logs in as that player, so it does not touch the app's stored login for anna.
		return TestSupport.asPlayer(user, TestSupport.PASSWORD, "games.php?" + query, null);
	}

	/** The round's questions for the player, choosing categories 1 and 2 when the round has none yet. */
	static JSONObject questions(String user, int gameId, int round) throws Exception {
		JSONObject reply = games(user, "action=getQuestions&gameId=" + gameId + "&round=" + round);
		// A round that already has questions answers with success 1. Otherwise chooseCategories
		// with categories 1 and 2 creates them; on a fresh game round 1 takes that second path.
		if (reply.optInt("success") == 1) return reply.getJSONObject("questions");
		return games(user, "action=chooseCategories&gameId=" + gameId + "&category1=1&category2=2").getJSONObject("questions");
	}

	/** The player answers a round over the server, every answer right. */
	static void play(String user, int gameId, int round) throws Exception {
		JSONObject qs = questions(user, gameId, round);
		StringBuilder answers = new StringBuilder();
		// The round has four questions, q1 to q4. If their correct answers were 2, 0, 3 and 1, the
		// string would be "&a1=2&a2=0&a3=3&a4=1".
		for (int i = 1; i <= 4; i++) answers.append("&a").append(i).append('=').append(qs.getJSONObject("q" + i).getInt("correctAnswer"));
		games(user, "action=sendAnswers&gameId=" + gameId + "&round=" + round + answers);
	}

	/** SS6 for the game, once the server's game is shown. */
	static SS6RunningGameActivity open(int gameId) {
		Intent intent = new Intent().putExtra("gameId", String.valueOf(gameId));
		SS6RunningGameActivity ss6 = Robolectric.buildActivity(SS6RunningGameActivity.class, intent).setup().get();
		// Waits until the opponent's name shows, which means the server's game has been loaded
		// into the screen.
		TestSupport.until(() -> text(ss6, R.id.username).equals("bob"));
		return ss6;
	}

	/** Taps "yes" in the dialog the screen shows and returns the dialog's text. */
	static String yes() {
		// Takes the most recent dialog and assumes it has a txt text and a yes button, as the
		// screen's confirmation dialogs do.
		Dialog dialog = ShadowDialog.getLatestDialog();
		String text = ((TextView) dialog.findViewById(R.id.txt)).getText().toString();
		dialog.findViewById(R.id.dialogButtonYes).performClick();
		return text;
	}

	/** The player's game as the server holds it. */
	static JSONObject game(String user, int gameId) throws Exception {
		return games(user, "action=getGame&gameId=" + gameId).getJSONObject("game");
	}

	/** The resource an ImageView's picture was loaded from. */
	static int image(android.app.Activity activity, int id) {
		// Compares pictures by the resource id the drawable was created from, not by the bitmap.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheGameAndPlayOpensTheTopicChoice() {
		int gameId = annaAndBob().startGame("anna", "bob");
		SS6RunningGameActivity ss6 = open(gameId);
		assertEquals("Your turn", text(ss6, R.id.own_turn));
		// A fresh game has no answers yet, so the score starts at 0 - 0.
		assertEquals("0 - 0", text(ss6, R.id.score));

		// On the player's own turn, button_right starts the topic choice for this game.
		ss6.findViewById(R.id.button_right).performClick();
		Intent next = TestSupport.nextStarted(ss6);
		assertEquals(SS7ChooseTopicsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(String.valueOf(gameId), next.getStringExtra("gameId"));
	}

	@Test
	public void onTheOpponentsTurnWaitToastsAndPollAndPushShowTheOpponentsPlay() throws Exception {
		int gameId = annaAndBob().startGame("anna", "bob");
		play("anna", gameId, 1);
		SS6RunningGameActivity ss6 = open(gameId);
		// anna answered all four questions of round 1 right before the screen opened, so she
		// already leads 4 - 0.
		assertEquals("4 - 0", text(ss6, R.id.score));
		ss6.findViewById(R.id.button_right).performClick();
		// After anna's round it is bob's turn, so button_right only toasts.
		assertEquals(ss6.getString(R.string.ss6_wait_button), TestSupport.toast());

		play("bob", gameId, 1);
		// bob plays after the screen opened. Advancing the clock by 30 s lets the screen's polling
		// pick up his round and show 4 - 4.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		TestSupport.until(() -> text(ss6, R.id.score).equals("4 - 4"));

		play("bob", gameId, 2);
		// The broadcast makes the screen reload at once, without waiting for the next poll, after
		// bob's second round.
		LocalBroadcastManager.getInstance(ss6).sendBroadcast(new Intent("gameEvent"));
		TestSupport.until(() -> text(ss6, R.id.own_turn).equals("Your turn"));
	}

	@Test
	public void cancelAsksThenGivesUpAndReplayStartsANewGameAgainstTheOpponent() throws Exception {
		int gameId = annaAndBob().startGame("anna", "bob");
		SS6RunningGameActivity ss6 = open(gameId);
		ss6.findViewById(R.id.button_cancel).performClick();
		// The cancel button asks first, and yes() returns the dialog's text so it can be compared
		// with ss6_cancel_button.
		assertEquals(ss6.getString(R.string.ss6_cancel_button), yes());
		TestSupport.until(() -> ss6.findViewById(R.id.transparentOverlayLost).getVisibility() == View.VISIBLE);
		assertEquals("You gave up!", text(ss6, R.id.textGameLost));

		// After giving up, button_right starts a new game against the same opponent, with a
		// different id.
		ss6.findViewById(R.id.button_right).performClick();
		Intent next = TestSupport.nextStarted(ss6);
		assertEquals(SS7ChooseTopicsActivity.class.getName(), next.getComponent().getClassName());
		assertNotEquals(String.valueOf(gameId), next.getStringExtra("gameId"));
		assertEquals("bob", game("anna", Integer.parseInt(next.getStringExtra("gameId"))).getString("opponentUsername"));
	}

	@Test
	public void addsAndDeletesTheOpponentAsFriendAndChatOpensTheChat() throws Exception {
		int gameId = annaAndBob().startGame("anna", "bob");
		SS6RunningGameActivity ss6 = open(gameId);
		ss6.findViewById(R.id.friend).performClick();
		assertEquals("Add bob to your friends?", yes());
		TestSupport.until(() -> image(ss6, R.id.friend) == R.drawable.ss6_button_is_friend_state);
		// The icon change alone does not prove the server was told, so isOpponentFriend is read
		// back from the server's game.
		assertEquals("1", game("anna", gameId).getString("isOpponentFriend"));

		ss6.findViewById(R.id.friend).performClick();
		assertEquals("Remove bob from your friends?", yes());
		TestSupport.until(() -> image(ss6, R.id.friend) == R.drawable.ss6_button_plus_friend_state);
		assertEquals("0", game("anna", gameId).getString("isOpponentFriend"));

		// buttonRight opens the chat and is not the same view as button_right, which plays.
		ss6.findViewById(R.id.buttonRight).performClick();
		Intent next = TestSupport.nextStarted(ss6);
		assertEquals(SS9ChatActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("bob", next.getStringExtra("opponentUsername"));
	}

	@Test
	public void storedAnswersShowAsNotSentPlayGoesOnWithTheQuestionsAndAReadyRoundIsSent() throws Exception {
		int gameId = annaAndBob().startGame("anna", "bob");
		// Creates round 1's questions on the server, so that play leads to answering rather than
		// to the topic choice.
		questions("anna", gameId, 1);
		String id = String.valueOf(gameId);
		DB_PlayerAnswerDataSource answers = new DB_PlayerAnswerDataSource(RuntimeEnvironment.getApplication());
		answers.open();
		answers.createGameAnswers(id, 1);
		// Stores an answer for question 1 of round 1 only locally.
		answers.setGameAnswers(id, 1, 1, 5, 0);
		SS6RunningGameActivity ss6 = open(gameId);
		ss6.findViewById(R.id.player_ball_1_1).performClick();
		// An answer that is only stored locally counts as not sent, so tapping its ball shows this
		// toast.
		assertEquals(ss6.getString(R.string.ss6_not_answered_yet), TestSupport.toast());
		ss6.findViewById(R.id.button_right).performClick();
		Intent next = TestSupport.nextStarted(ss6);
		assertEquals(SS8AnswerQuestionsActivity.class.getName(), next.getComponent().getClassName());
		// Since the round's questions already exist, play goes to SS8 with round "1" instead of
		// SS7.
		assertEquals("1", next.getStringExtra("round"));

		// the round as SS8 leaves it when its own send did not get through
		for (int q = 2; q <= 4; q++) answers.setGameAnswers(id, 1, q, 5, 0);
		// Marks the round as finished but unsent, the state the reopened screen is expected to act
		// on.
		answers.setSubmitted(id, 1, DB_PlayerAnswerDataSource.statusReadyToSubmit);
		assertEquals(DB_PlayerAnswerDataSource.statusReadyToSubmit, answers.getGameAnswers(id).getSubmitted());
		answers.close();
		// Opening the screen again sends the ready round: the turn passes to bob, and the four
		// stored answers reach the server as [0,0,0,0].
		SS6RunningGameActivity again = open(gameId);
		TestSupport.until(() -> text(again, R.id.own_turn).equals("Waiting"));
		assertEquals("[0,0,0,0]", game("anna", gameId).getJSONObject("round1").getJSONArray("user").toString());
	}
}
