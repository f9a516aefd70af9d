/*
 * Robolectric tests of buying credit: the purchase screen's product list, the billing answer
 * switched to paid or left unpaid, and the balance update request that follows. One test starts
 * from a call refused for low balance, pays from that dialog, and checks that the stored purchase
 * key goes with the update and that the repeated call proceeds. The others cover an unpaid answer
 * and a failed update.
 */
package com.garvovel.crowdcall.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListView;

import com.android.vending.billing.BillingStandIn;
import com.garvovel.crowdcall.app.billing.ActivityPurchase;
import com.garvovel.crowdcall.app.core.StateManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * Job 14, purchasing credit.
 */
public class PurchaseTest extends AppTestBase {

	/**
	 * Opens the purchase screen with the given intent and taps the product row at that index; the
	 * billing answer has to be set before this call.
	 */
	ActivityPurchase buy(Intent intent, int product) {
		ActivityPurchase purchase = launch(ActivityPurchase.class, intent);
		clickRow((ListView) purchase.findViewById(R.id.listview_product), product);
		return purchase;
	}

	@Test
	public void unpaidPurchaseCreditsNothing() {
		registered();
		ActivityPurchase purchase = buy(new Intent(app, ActivityPurchase.class), 0);
		assertEquals("The purchase was not completed; nothing was charged.",
				text(purchase.getWindow().getDecorView(), R.id.txt_result));
		// Without payment, no balance update request is ever made.
		assertNull(lastRequest("/sd/call/updateBalance"));
	}

	@Test
	public void paidPurchaseFromTheLowBalanceDialogLetsTheCallGoThrough() throws Exception {
		useApi(1);
		StateManager state = registered();
		MainTabActivity main = launchMain();
		addByKeypad(main, "2025550188");
		addByKeypad(main, "4155550199");
		nextSecond();
		click(main.getWindow().getDecorView(), R.id.button_call);
		// The low-balance dialog is recognised by a purchase key having been stored; the same key
		// must then appear in the update request.
		waitFor("the low-balance dialog", () -> state.getPurchaseKey() != null);
		String key = state.getPurchaseKey();
		press(AlertDialog.BUTTON_POSITIVE);

		BillingStandIn.setAnswerPaid(true);
		ActivityPurchase purchase = buy(nextStartedActivity(), 1);
		String request = waitForRequest("/sd/call/updateBalance");
		// Product row 1 sends amount=20 after the key, and the screen then reports a balance of
		// 21.
		assertTrue(request, request.endsWith("&key=" + key + "&amount=20"));
		waitFor("the new balance", () -> text(purchase.getWindow().getDecorView(), R.id.txt_result)
				.equals("Your balance is now 21 credits."));
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").toString().contains("event Action.PurchaseProduct"));

		// The clock moves on a second before the second call, as before the first; this time the
		// call gets a 200 answer, a progress dialog stays showing and the purchase key is
		// unchanged.
		nextSecond();
		click(main.getWindow().getDecorView(), R.id.button_call);
		waitFor("the call's answer", () -> ShadowLog.getLogsForTag("CrowdCall").stream()
				.anyMatch(log -> log.msg.equals("WebAPI Response (req type :112): {\"status\":200}")));
		assertEquals(key, state.getPurchaseKey());
		assertTrue(latestDialog() instanceof ProgressDialog && latestDialog().isShowing());
	}

	@Test
	public void failedBalanceUpdateShowsError4401() {
		registered();
		BillingStandIn.setAnswerPaid(true);
		buy(new Intent(app, ActivityPurchase.class), 2);
		waitForRequest("/sd/call/updateBalance");
		// The update for product row 2 is expected to end in an error dialog carrying code 4401
		// once the request has been seen.
		waitFor("the error", () -> latestDialog() != null);
		assertEquals("Error | Your credit could not be added (error 4401). Please contact us.", alertText());
	}
}
