/*
 * Checks the chat screen between anna, logged in on this device, and bob, who talks to the
 * GameServer over HTTP through chat.php. It covers fetching, sending and storing messages,
 * refreshes by timer and by push, deleting the history, where the back button leads, and two quick
 * sends. The shared helpers annaAndBob, bob and open are static, so other test classes can reuse
 * them.
 */
package com.jalsavan.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsavan.edu.dbutil.DB_ChatsDataSource;

import java.net.URLEncoder;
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
public class SS9ChatActivityTest {

	/** anna logged in, bob (female, password "other1") on the server. */
	static GameServer annaAndBob() {
		GameServer server = TestSupport.server();
		TestSupport.loggedInAs(server, "anna");
		// bob's password is hashed with the same WebApi.sha1Hash the app uses, so
		// TestSupport.asPlayer can log in with the plain "other1".
		server.createUser("bob@example.com", WebApi.sha1Hash("other1"), "bob", LocalStorage.USER_GENDER_FEMALE);
		return server;
	}

	/** A chat.php call made by bob over HTTP, as his own app would. */
	static JSONObject bob(String action, String text) throws Exception {
		// The text is URL-encoded, so spaces and "?" in messages such as "Are you there?" survive
		// in the query. No body is passed, so the call is a plain GET.
		return TestSupport.asPlayer("bob", "other1", "chat.php?action=" + action + "&opponentUsername=anna&gameId=0&chatMessage="
				+ URLEncoder.encode(text, "UTF-8"), null);
	}

	static SS9ChatActivity open(String gameId, String returnTo) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SS9ChatActivity.class).putExtra("opponentUsername", "bob")
				.putExtra("gameId", gameId).putExtra("returnTo", returnTo).putExtra("returnToProfile", "SS15ChatPartnerActivity")
				.putExtra("gender", "2");
		// setup() runs the screen through create, start and resume, so its first fetch begins at
		// once.
		return Robolectric.buildActivity(SS9ChatActivity.class, intent).setup().get();
	}

	/** Text and bubble of a chat line as the list draws it. */
	private static String line(ListView list, int i) {
		// getView with a null convertView builds a fresh row each time, so reading one line does
		// not disturb another.
		TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.message_text);
		// Only the yellow right bubble counts as one of anna's lines; any other background is
		// labelled bob's.
		boolean mine = shadowOf(text.getBackground()).getCreatedFromResId() == R.drawable.ss9_chat_bubble_yellow_right;
		return (mine ? "me: " : "bob: ") + text.getText();
	}

	@Test
	public void showsFetchedMessagesSendsAndStoresOwnAndFetchesOnTimerAndPush() throws Exception {
		annaAndBob();
		bob("postChat", "Hi anna");
		SS9ChatActivity chat = open("0", "SS15");
		ListView list = (ListView) chat.findViewById(R.id.chatList);
		TestSupport.until(() -> list.getAdapter().getCount() == 1);
		assertEquals("bob: Hi anna", line(list, 0));

		EditText edit = (EditText) chat.findViewById(R.id.chatEdit);
		View send = chat.findViewById(R.id.chatOk);
		// The send button is clickable only while the edit box holds text, here before typing and
		// again once a send has cleared the box.
		assertFalse(send.isClickable());
		edit.setText("Hello bob");
		assertTrue(send.isClickable());
		send.performClick();
		TestSupport.until(() -> edit.getText().length() == 0);
		assertFalse(send.isClickable());
		assertEquals("me: Hello bob", line(list, 1));
		// bob's getChat returns both messages, and index 1 holds the one anna just sent after his
		// "Hi anna".
		assertEquals("Hello bob", bob("getChat", "").getJSONArray("results").getJSONObject(1).getString("message"));
		DB_ChatsDataSource db = new DB_ChatsDataSource(chat);
		db.open();
		// Two rows show that the local table keeps the fetched message as well as anna's own.
		assertEquals(2, db.getAllChatMessages("bob").size());
		db.close();

		bob("postChat", "Are you there?");
		// 30 s of looper time lets the screen's refresh timer fire. No push is sent here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		TestSupport.until(() -> list.getAdapter().getCount() == 3);
		assertEquals("bob: Are you there?", line(list, 2));

		bob("postChat", "Push!");
		// The push is delivered without idling the looper's clock, so the new line comes from the
		// push and not the timer.
		PushBroadcastReceiverTest.push("chat", "0", "bob");
		TestSupport.until(() -> list.getAdapter().getCount() == 4);
		assertEquals("bob: Push!", line(list, 3));
	}

	@Test
	public void deleteAsksAndThenEmptiesTheHistory() throws Exception {
		annaAndBob();
		bob("postChat", "Hi anna");
		SS9ChatActivity chat = open("0", "SS15");
		ListView list = (ListView) chat.findViewById(R.id.chatList);
		TestSupport.until(() -> list.getAdapter().getCount() == 1);

		chat.findViewById(R.id.buttonRight).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("Delete the whole chat with bob?", ((TextView) ask.findViewById(R.id.txt)).getText().toString());
		ask.findViewById(R.id.dialogButtonYes).performClick();
		TestSupport.until(() -> list.getAdapter().getCount() == 0);
		DB_ChatsDataSource db = new DB_ChatsDataSource(chat);
		db.open();
		assertEquals(0, db.getAllChatMessages("bob").size());
		db.close();
	}

	@Test
	public void backGoesOnlyToTheFirstScreenThatApplies() throws Exception {
		annaAndBob();
		// Each case pairs a gameId and a returnTo value with the screen that back must open. The
		// "7" / "SS6" case is the only one with a non-zero game.
		String[][] cases = { { "0", "SS16", SS16ProfilesActivity.class.getName() }, { "7", "SS6", SS6RunningGameActivity.class.getName() },
				{ "0", "SS15", SS15ChatPartnerActivity.class.getName() } };
		for (String[] c : cases) {
			SS9ChatActivity chat = open(c[0], c[1]);
			chat.findViewById(R.id.buttonLeft).performClick();
			assertEquals(c[2], shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
			// A second getNextStartedActivity that is null shows that back started exactly one
			// screen.
			assertNull(shadowOf(chat).getNextStartedActivity());
		}
	}

	@Test
	public void aSecondSendBeforeTheFirstAnswerStoresBothTexts() {
		GameServer server = annaAndBob();
		SS9ChatActivity chat = open("0", "SS15");
		EditText edit = (EditText) chat.findViewById(R.id.chatEdit);
		// Both sends are clicked while this thread holds the server object's monitor. Server code
		// that synchronizes on it therefore waits until both clicks have been made.
		synchronized (server) {
			edit.setText("One");
			chat.findViewById(R.id.chatOk).performClick();
			edit.setText("Two");
			chat.findViewById(R.id.chatOk).performClick();
		}
		DB_ChatsDataSource db = new DB_ChatsDataSource(chat);
		db.open();
		TestSupport.until(() -> db.getAllChatMessages("bob").size() == 2);
		// The stored order must match the click order, "One" before "Two".
		assertEquals("One Two", db.getAllChatMessages("bob").get(0).getMessage() + " " + db.getAllChatMessages("bob").get(1).getMessage());
		db.close();
	}
}
