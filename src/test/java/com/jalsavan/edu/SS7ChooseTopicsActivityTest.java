/*
 * Checks the topic-choice screen against the local GameServer. A game anna started is opened by
 * its id, and clicks on the topic buttons pick round 1's questions and the topic stored for round
 * 2. A second case ends the screen before the server answers.
 */
package com.jalsavan.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SS7ChooseTopicsActivityTest {

	@Test
	public void showsTheGamesTopicsAndTwoPicksOpenTheRoundsQuestions() throws Exception {
		int gameId = SS6RunningGameActivityTest.annaAndBob().startGame("anna", "bob");
		Intent intent = new Intent().putExtra("gameId", String.valueOf(gameId));
		SS7ChooseTopicsActivity ss7 = Robolectric.buildActivity(SS7ChooseTopicsActivity.class, intent).setup().get();
		// A tag on category_8 is what the test takes as the sign that the topics have arrived, so
		// the clicks wait for it.
		TestSupport.until(() -> ss7.findViewById(R.id.category_8).getTag() != null);

		// Clicking category_3 twice must leave it unpicked. The asserts expect round 1 to be
		// category 4 and round 2 category 6, the two picks made after it.
		ss7.findViewById(R.id.category_3).performClick();
		ss7.findViewById(R.id.category_3).performClick();
		ss7.findViewById(R.id.category_4).performClick();
		ss7.findViewById(R.id.category_6).performClick();
		Intent next = TestSupport.nextStarted(ss7);
		assertEquals(SS8AnswerQuestionsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1", next.getStringExtra("round"));
		assertEquals(4, new JSONObject(next.getStringExtra("questions")).getJSONObject("q1").getInt("categoryId"));
		assertEquals(6, SS6RunningGameActivityTest.game("anna", gameId).getJSONObject("round2").getInt("categoryId"));
	}

	@Test
	public void aReplyAfterTheScreenIsGoneShowsNothing() {
		int gameId = SS6RunningGameActivityTest.annaAndBob().startGame("anna", "bob");
		SS7ChooseTopicsActivity ss7 = Robolectric.buildActivity(SS7ChooseTopicsActivity.class,
				new Intent().putExtra("gameId", String.valueOf(gameId))).create().destroy().get();
		Dialog progress = ShadowDialog.getLatestDialog();
		TestSupport.until(() -> !progress.isShowing());
		// The same latest dialog and no started screen mean the late reply only closed the
		// progress dialog.
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertNull(shadowOf(ss7).getNextStartedActivity());
	}
}
