/*
 * Robolectric test of the question-result screen reached from a running game.
 * SS6RunningGameActivityTest helpers create anna and bob, start a game in which both play round 1,
 * and open the running-game screen. Tapping a ball there yields the intent that builds this
 * screen. The test compares the screen with the question fetched from the server, checks which
 * answer each player's name sits at, sends a report, and checks that back returns to the same
 * game.
 */
package com.jalsavan.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SS13ShowQuestionResultActivityTest {

	@Test
	public void tappedPointShowsThePlayedQuestionWhichCanBeReported() throws Exception {
		int gameId = SS6RunningGameActivityTest.annaAndBob().startGame("bob", "anna");
		SS6RunningGameActivityTest.play("bob", gameId, 1);
		SS6RunningGameActivityTest.play("anna", gameId, 1);
		SS6RunningGameActivity ss6 = SS6RunningGameActivityTest.open(gameId);
		// Ball 1_2 is round 1, question 2, the same question the getQuestion query below asks for.
		ss6.findViewById(R.id.player_ball_1_2).performClick();
		Intent intent = TestSupport.nextStarted(ss6);

		SS13ShowQuestionResultActivity ss13 = Robolectric.buildActivity(SS13ShowQuestionResultActivity.class, intent).setup().get();
		JSONObject q = SS6RunningGameActivityTest.games("anna", "action=getQuestion&gameId=" + gameId + "&round=1&questionNumber=2").getJSONObject("question");
		assertEquals(q.getString("questionStr"), SS6RunningGameActivityTest.text(ss13, R.id.question));
		int right = q.getInt("correctAnswer");
		// Index 0 is a filler, so the 1-based correctAnswer indexes these arrays directly.
		int[] boxes = { 0, R.id.answer_1_box, R.id.answer_2_box, R.id.answer_3_box, R.id.answer_4_box };
		// Odd answers use the left green box and even answers the right one; for example,
		// correctAnswer 3 expects ss8_box_answer_left_green.
		assertEquals(right % 2 == 1 ? R.drawable.ss8_box_answer_left_green : R.drawable.ss8_box_answer_right_green,
				SS6RunningGameActivityTest.image(ss13, boxes[right]));
		int[] own = { 0, R.id.answer_1_username2, R.id.answer_2_username2, R.id.answer_3_username2, R.id.answer_4_username2 };
		int[] opponent = { 0, R.id.answer_1_username, R.id.answer_2_username, R.id.answer_3_username, R.id.answer_4_username };
		// Both names must sit at the right answer: anna in the own-name column and bob in the
		// opponent column.
		assertEquals("anna", SS6RunningGameActivityTest.text(ss13, own[right]));
		assertEquals("bob", SS6RunningGameActivityTest.text(ss13, opponent[right]));

		// Tapping the clock opens the report form, and its send button stays unclickable until
		// text is typed.
		ss13.findViewById(R.id.clock).performClick();
		View send = ss13.findViewById(R.id.emailOk);
		assertFalse(send.isClickable());
		EditText text = ss13.findViewById(R.id.emailText);
		shadowOf(ss13).setCurrentFocus(text); // Robolectric's activity does not follow the window's focus
		text.setText("Two answers are right.");
		assertTrue(send.isClickable());
		send.performClick();
		assertEquals("Thank you for your report.", TestSupport.toast());

		ss13.onBackPressed();
		// Back starts the running-game screen again with the game id passed as a string.
		Intent back = TestSupport.nextStarted(ss13);
		assertEquals(SS6RunningGameActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(String.valueOf(gameId), back.getStringExtra("gameId"));
	}
}
