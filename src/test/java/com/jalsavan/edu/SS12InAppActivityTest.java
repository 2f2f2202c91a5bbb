/*
 * Robolectric tests of the in-app purchase screen against the stub server, with the purchase
 * helper's price set through IabHelper.setTestPrice. Each test logs anna in, opens the screen
 * through open, waits for the first product's price text and then taps that product's picture. The
 * first test checks that nothing is reported and that anna stays non-pro. The second changes the
 * test price and expects a deniedPurchase report. The @After method restores the default price
 * pair so that a changed price does not carry into the next test.
 */
package com.jalsavan.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.jalsavan.edu.iabutil.IabHelper;

import stubserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class SS12InAppActivityTest {

	@After
	public void normalPrice() {
		// Restores the price pair that the first test expects to see shown as "$0.99".
		IabHelper.setTestPrice("$0.99", "990000");
	}

	@Test
	public void productsAreShownAndAnUnpaidPurchaseLeavesTheAccountNotPro() {
		GameServer server = TestSupport.server();
		TestSupport.loggedInAs(server, "anna");
		SS12InAppActivity screen = open(server);

		View pack = screen.findViewById(R.id.iab1);
		TestSupport.until(() -> ((TextView) pack.findViewById(R.id.iabText2)).getText().length() > 0);
		assertEquals("$0.99", ((TextView) pack.findViewById(R.id.iabText2)).getText().toString());
		assertEquals("Pro players play without ads and find opponents by level.",
				((TextView) screen.findViewById(R.id.longDescription)).getText().toString().replace("\n", ""));
		assertEquals("0", ((TextView) screen.findViewById(R.id.noProGamesLeft)).getText().toString());

		pack.findViewById(R.id.iabPic).performClick();
		// Idles the main looper so that any work posted by the tap has run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, LocalStorage.getIsProUser());
		// An unpaid purchase sends nothing to the server and leaves noProGamesLeft at "0".
		assertTrue(server.received().isEmpty());
		assertEquals("0", WebInterface.executeWeb(WebApi.getInAppProducts()).optString("noProGamesLeft"));
	}

	@Test
	public void aProductAtThePriceToDisableIsRefused() throws Exception {
		GameServer server = TestSupport.server();
		TestSupport.loggedInAs(server, "anna");
		// The second price value is "99" followed by the server's priceAtWhich2Disable, so the
		// screen must refuse the product.
		IabHelper.setTestPrice("$0.99", "99" + WebInterface.executeWeb(WebApi.getInAppProducts()).getString("priceAtWhich2Disable"));
		SS12InAppActivity screen = open(server);

		View pack = screen.findViewById(R.id.iab1);
		TestSupport.until(() -> ((TextView) pack.findViewById(R.id.iabText2)).getText().length() > 0);
		pack.findViewById(R.id.iabPic).performClick();
		// The refusal reaches the server asynchronously, so the test waits for the first received
		// message.
		TestSupport.until(() -> !server.received().isEmpty());
		Map<String, Object> refused = server.received().get(0);
		assertEquals("deniedPurchase", refused.get("type"));
		assertEquals("com.jalsavan.edu.pro10", refused.get("productInfo"));
		assertEquals(0, LocalStorage.getIsProUser());
	}

	/** The screen, set up while the server holds back its replies: as on a device, they come once it shows. */
	private static SS12InAppActivity open(GameServer server) {
		synchronized (server) {
			return Robolectric.buildActivity(SS12InAppActivity.class).setup().get();
		}
	}
}
