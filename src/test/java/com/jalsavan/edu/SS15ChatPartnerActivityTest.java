/*
 * Robolectric tests of the chat partner list. SS9ChatActivityTest helpers create anna and bob and
 * have bob post a chat to anna. The first test waits for the single row and checks the padded name
 * and the unread badge. It then checks the activities started by a row tap, an avatar tap and the
 * left button. The second test holds the server's lock through setup and pause, so the list reply
 * arrives while the screen is paused. On resume the list must be asked for again.
 */
package com.jalsavan.edu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class SS15ChatPartnerActivityTest {

	@Test
	public void listsPartnersWithUnreadBadgeAndOpensChatProfileAndGamesList() throws Exception {
		SS9ChatActivityTest.annaAndBob();
		SS9ChatActivityTest.bob("postChat", "Hi anna");
		SS15ChatPartnerActivity partners = Robolectric.buildActivity(SS15ChatPartnerActivity.class).setup().get();
		ListView list = (ListView) partners.findViewById(R.id.listChatPartners);
		TestSupport.until(() -> list.getChildCount() == 1);
		View row = list.getChildAt(0);
		// The name is padded on both sides with a non-breaking space.
		assertEquals("\u00a0bob\u00a0", ((TextView) row.findViewById(R.id.username)).getText().toString());
		ImageView unread = (ImageView) row.findViewById(R.id.notification);
		// The unread badge must be built from the ss99_notification_id_1 drawable resource.
		assertEquals(R.drawable.ss99_notification_id_1, shadowOf(unread.getDrawable()).getCreatedFromResId());

		list.performItemClick(row, 0, 0);
		Intent chat = TestSupport.nextStarted(partners);
		assertEquals(SS9ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("bob", chat.getStringExtra("opponentUsername"));
		// bob's gender is passed to the chat as the string "2".
		assertEquals("2", chat.getStringExtra("gender"));

		// The avatar area has its own click handler, which opens bob's profile instead of the
		// chat.
		row.findViewById(R.id.avatarLayout).performClick();
		Intent profile = TestSupport.nextStarted(partners);
		assertEquals(SS16ProfilesActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("bob", profile.getStringExtra("username"));

		partners.findViewById(R.id.buttonLeft).performClick();
		assertEquals(SS3GamesUpdatedActivity.class.getName(), TestSupport.nextStarted(partners).getComponent().getClassName());
	}

	@Test
	public void aListThatArrivesWhilePausedIsAskedForAgainOnReturn() throws Exception {
		GameServer server = SS9ChatActivityTest.annaAndBob();
		SS9ChatActivityTest.bob("postChat", "Hi anna");
		ActivityController<SS15ChatPartnerActivity> controller;
		synchronized (server) {
			controller = Robolectric.buildActivity(SS15ChatPartnerActivity.class).setup().pause();
		}
		// Waits for the loading dialog to close; the reply came while the screen was paused, and
		// the rows appear only after the resume.
		TestSupport.until(() -> !ShadowDialog.getLatestDialog().isShowing());
		controller.resume();
		ListView list = (ListView) controller.get().findViewById(R.id.listChatPartners);
		TestSupport.until(() -> list.getChildCount() == 1);
	}
}
