/*
 * Checks the question screen's round of four timed questions. Answers are clicked and the main
 * looper's clock is run forward so that timers fire. Results are read back from the GameServer, as
 * anna sees the game, and from the local answer table. Some cases stop or rebuild the screen
 * partway through a round to check that it picks up at the right question and keeps an answer
 * given just before leaving.
 */
package com.jalsavan.edu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.jalsavan.edu.dbutil.DB_PlayerAnswerDataSource;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SS8AnswerQuestionsActivityTest {

	/**
	 * Index 0 is a filler, so an answer number from the server indexes directly. For example, a
	 * correctAnswer of 3 gives R.id.answer_3.
	 */
	private static final int[] ANSWERS = { 0, R.id.answer_1, R.id.answer_2, R.id.answer_3, R.id.answer_4 };
	private static final int[] BOXES = { 0, R.id.answer_1_box, R.id.answer_2_box, R.id.answer_3_box, R.id.answer_4_box };
	private static final int[] NAMES = { 0, R.id.answer_1_username, R.id.answer_2_username, R.id.answer_3_username, R.id.answer_4_username };

	private static Intent intent(int gameId, JSONObject questions) {
		// A null questions object puts a null questions extra in the intent; only the first test
		// uses it.
		return new Intent().putExtra("gameId", String.valueOf(gameId)).putExtra("round", "1").putExtra("opponentUsername", "bob")
				.putExtra("questions", questions == null ? null : questions.toString()).putExtra("adid", "0");
	}

	/** Answers round 1's first question, leaves the screen, and opens the round again on a new one. */
	private static SS8AnswerQuestionsActivity reopenedAfterTheFirstAnswer(int gameId, JSONObject questions) {
		ActivityController<SS8AnswerQuestionsActivity> first = Robolectric.buildActivity(SS8AnswerQuestionsActivity.class, intent(gameId, questions)).setup();
		first.get().findViewById(R.id.category).performClick();
		first.get().findViewById(R.id.answer_1).performClick();
		// 1100 ms is past the 1000 ms after which the first test already sees the clicked answer
		// marked. The screen is torn down only after that.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		first.pause().stop().destroy();
		return Robolectric.buildActivity(SS8AnswerQuestionsActivity.class, intent(gameId, questions)).setup().get();
	}

	/** Lets the clock of each of the given number of questions run out. */
	private static void timeRunsOut(int questions) {
		// 22 s per question is run as one idleFor call each, so every question's timeout and the
		// step to the next one fire in turn.
		for (int i = 0; i < questions; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(22));
	}

	@Test
	public void answersTheRoundWithItsClockAndGoesOnToTheNextRound() throws Exception {
		// bob starts and plays round 1 first, so anna meets a round the opponent has already
		// answered.
		int gameId = SS6RunningGameActivityTest.annaAndBob().startGame("bob", "anna");
		SS6RunningGameActivityTest.play("bob", gameId, 1);
		JSONObject q1 = SS6RunningGameActivityTest.questions("anna", gameId, 1).getJSONObject("q1");
		SS8AnswerQuestionsActivity ss8 = Robolectric.buildActivity(SS8AnswerQuestionsActivity.class, intent(gameId, null)).setup().get();
		View splash = ss8.findViewById(R.id.transparentOverlay);
		TestSupport.until(() -> splash.getVisibility() == View.VISIBLE);
		ss8.findViewById(R.id.category).performClick();
		assertEquals(q1.getString("questionStr"), SS6RunningGameActivityTest.text(ss8, R.id.question));

		int right = q1.getInt("correctAnswer");
		ss8.findViewById(ANSWERS[right]).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// Odd answer numbers sit in left boxes and even ones in right boxes. For example, right =
		// 3 gives 3 % 2 == 1, so the left green box.
		assertEquals(right % 2 == 1 ? R.drawable.ss8_box_answer_left_green : R.drawable.ss8_box_answer_right_green,
				SS6RunningGameActivityTest.image(ss8, BOXES[right]));
		// The opponent's name is expected at the box of the right answer.
		assertEquals("bob", SS6RunningGameActivityTest.text(ss8, NAMES[right]));

		// q2 to q4 time out. The four-entry user array below then holds 1 for the right first
		// answer and 0 for each timed-out question.
		timeRunsOut(3);
		TestSupport.until(() -> splash.getVisibility() == View.VISIBLE);
		assertEquals("[1,0,0,0]", SS6RunningGameActivityTest.game("anna", gameId).getJSONObject("round1").getJSONArray("user").toString());
	}

	@Test
	public void aStoppedRoundResumesAtItsNextQuestionAndTheLastAnswerOpensTheGame() throws Exception {
		int gameId = SS6RunningGameActivityTest.annaAndBob().startGame("anna", "bob");
		JSONObject questions = SS6RunningGameActivityTest.questions("anna", gameId, 1);
		SS8AnswerQuestionsActivity ss8 = reopenedAfterTheFirstAnswer(gameId, questions);
		ss8.findViewById(R.id.category).performClick();
		assertEquals(questions.getJSONObject("q2").getString("questionStr"), SS6RunningGameActivityTest.text(ss8, R.id.question));

		timeRunsOut(3);
		Intent next = TestSupport.nextStarted(ss8);
		assertEquals(SS6RunningGameActivity.class.getName(), next.getComponent().getClassName());
		// The helper always clicked answer 1, so q1 scores only when 1 is right. For example, a
		// correctAnswer of 3 expects "[0,0,0,0]".
		int first1 = questions.getJSONObject("q1").getInt("correctAnswer") == 1 ? 1 : 0;
		assertEquals("[" + first1 + ",0,0,0]", SS6RunningGameActivityTest.game("anna", gameId).getJSONObject("round1").getJSONArray("user").toString());
	}

	@Test
	public void anAnswerGivenJustBeforeLeavingIsKeptOnReturn() throws Exception {
		int gameId = SS6RunningGameActivityTest.annaAndBob().startGame("anna", "bob");
		JSONObject questions = SS6RunningGameActivityTest.questions("anna", gameId, 1);
		ActivityController<SS8AnswerQuestionsActivity> ss8 = Robolectric.buildActivity(SS8AnswerQuestionsActivity.class, intent(gameId, questions)).setup();
		ss8.get().findViewById(R.id.category).performClick();
		ss8.get().findViewById(R.id.answer_2).performClick();
		// The screen is stopped at once after the click, so the 1100 ms that follows passes while
		// it is not showing.
		ss8.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		ss8.start().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(questions.getJSONObject("q2").getString("questionStr"), SS6RunningGameActivityTest.text(ss8.get(), R.id.question));
		DB_PlayerAnswerDataSource db = new DB_PlayerAnswerDataSource(ss8.get());
		db.open();
		// The stored value is the answer number clicked (2), not whether it was right.
		assertEquals(2, db.getGameAnswers(String.valueOf(gameId)).getAnswer1());
		db.close();
	}

	@Test
	public void aResumedRoundsTopicStartsItsNextQuestionOnce() throws Exception {
		int gameId = SS6RunningGameActivityTest.annaAndBob().startGame("anna", "bob");
		JSONObject questions = SS6RunningGameActivityTest.questions("anna", gameId, 1);
		SS8AnswerQuestionsActivity ss8 = reopenedAfterTheFirstAnswer(gameId, questions);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// If the resumed round moved on twice, the text would be q3's rather than q2's.
		assertEquals(questions.getJSONObject("q2").getString("questionStr"), SS6RunningGameActivityTest.text(ss8, R.id.question));
	}
}
