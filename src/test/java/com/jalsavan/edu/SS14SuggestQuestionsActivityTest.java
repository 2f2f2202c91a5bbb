/*
 * Robolectric tests of the question-suggestion form against the stub server. FIELDS lists the
 * question and its four answer fields in the order the form checks them. chooseCategory picks an
 * item from the dialog the spinner opens, type focuses and fills a field, and toastOfSubmit
 * submits and returns the toast that results. One test fills the whole form, then checks what the
 * server received and that the form resets. The other walks through each validation message and
 * checks that nothing was sent.
 */
package com.jalsavan.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class SS14SuggestQuestionsActivityTest {

	/**
	 * The order matters: the second test pairs FIELDS[i] with messages[i], and the first answer
	 * field is the right answer.
	 */
	private static final int[] FIELDS = { R.id.question, R.id.answer_1_text, R.id.answer_2_text, R.id.answer_3_text,
			R.id.answer_4_text };

	@Test
	public void aFullFormIsSentAndCleared() {
		GameServer server = TestSupport.server();
		TestSupport.loggedInAs(server, "anna");
		SS14SuggestQuestionsActivity screen = Robolectric.buildActivity(SS14SuggestQuestionsActivity.class).setup().get();

		chooseCategory(screen, 1);
		// Position 1 shows "History" and is later sent as category1 "2".
		assertEquals("History", ((TextView) screen.findViewById(R.id.spinner)).getText().toString());
		// The question contains "&" and "?", and the assertion below requires it to reach the
		// server unchanged.
		String[] texts = { "Who built the pyramids & why?", "Egyptians", "Romans", "Vikings", "Aztecs" };
		for (int i = 0; i < FIELDS.length; i++) {
			type(screen, FIELDS[i], texts[i]);
		}
		screen.findViewById(R.id.termsCheck).performClick();
		screen.findViewById(R.id.submitx).performClick();

		// The question field clears only after the submission finishes, so waiting for that makes
		// the server's first message available.
		TestSupport.until(() -> ((EditText) screen.findViewById(R.id.question)).getText().length() == 0);
		Map<String, Object> question = server.received().get(0);
		assertEquals("suggestedQuestion", question.get("type"));
		assertEquals("2", question.get("category1"));
		assertEquals(texts[0], question.get("questionStr"));
		assertEquals(texts[1] + texts[2] + texts[3] + texts[4],
				"" + question.get("a1") + question.get("a2") + question.get("a3") + question.get("a4"));
		assertEquals("Choose a category", ((TextView) screen.findViewById(R.id.spinner)).getText().toString());
		assertFalse(((CheckBox) screen.findViewById(R.id.termsCheck)).isChecked());
	}

	@Test
	public void eachMissingPartToastsItsMessage() {
		GameServer server = TestSupport.server();
		TestSupport.loggedInAs(server, "anna");
		SS14SuggestQuestionsActivity screen = Robolectric.buildActivity(SS14SuggestQuestionsActivity.class).setup().get();

		assertEquals("Please choose a category.", toastOfSubmit(screen));
		chooseCategory(screen, 0);
		String[] messages = { "Please write the question.", "Please write the right answer.",
				"Please write the first wrong answer.", "Please write the second wrong answer.",
				"Please write the third wrong answer." };
		// Each submit stops at the first empty field. Filling that field afterwards moves the next
		// submit on to the following message.
		for (int i = 0; i < FIELDS.length; i++) {
			assertEquals(messages[i], toastOfSubmit(screen));
			type(screen, FIELDS[i], "text " + i);
		}
		// With every field filled, the unchecked terms box is the last thing that blocks the
		// submit.
		assertEquals("Please accept the terms for questions.", toastOfSubmit(screen));
		assertTrue(server.received().isEmpty());
	}

	private static void chooseCategory(Activity screen, int position) {
		screen.findViewById(R.id.spinner).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
	}

	private static void type(Activity activity, int id, String text) {
		EditText field = activity.findViewById(id);
		// The focus is set by hand so that the screen's focus-dependent handling sees the field
		// being typed into.
		shadowOf(activity).setCurrentFocus(field);
		field.setText(text);
	}

	private static String toastOfSubmit(Activity screen) {
		// Resetting first makes TestSupport.toast() return this submit's toast, not an earlier
		// one.
		ShadowToast.reset();
		screen.findViewById(R.id.submitx).performClick();
		return TestSupport.toast();
	}
}
