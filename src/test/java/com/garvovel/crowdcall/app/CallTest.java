/*
 * Places group calls from a two-number list and checks what reaches the API server, the dialogs
 * shown and the calls kept in the database. listOfTwo builds the list and then waits for the next
 * second, so the call gets a creation second of its own. answer feeds a response body straight
 * into the activity's handler, for tests that need a particular server reply without going through
 * the network.
 */
package com.garvovel.crowdcall.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.garvovel.crowdcall.app.billing.ActivityPurchase;
import com.garvovel.crowdcall.app.core.StateManager;
import com.garvovel.crowdcall.app.core.vo.GroupCall;
import com.garvovel.crowdcall.app.http.HttpConnection;
import com.garvovel.crowdcall.app.util.TimeUtil;
import com.garvovel.crowdcall.app.webapi.WebAPI;
import com.garvovel.crowdcall.app.webapi.WebAPIResponseHandler;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;

/**
 * Job 6, placing the call: own-number check, offline, call-back and dial-in modes, history.
 */
public class CallTest extends AppTestBase {

	MainTabActivity listOfTwo() {
		MainTabActivity main = launchMain();
		addByKeypad(main, "2025550188");
		addByKeypad(main, "4155550199");
		nextSecond();
		return main;
	}

	void call(MainTabActivity main) {
		click(main.getWindow().getDecorView(), R.id.button_call);
	}

	/** An answer as HttpConnection hands it to the handler. */
	void answer(MainTabActivity main, int request, String body) {
		// The message carries the request code in arg1 and the body in obj; idle runs the handler
		// before the test reads the dialog.
		main.mHandler.sendMessage(main.mHandler.obtainMessage(2, request, 0, body));
		idle();
	}

	@Test
	public void callBackCallIsPlacedAndKept() {
		registered();
		MainTabActivity main = listOfTwo();
		call(main);
		String request = waitForRequest("/sd/call/crowdCall7");
		// Each callee gets a leading 1, so 2025550188 is sent as 12025550188; %5B and %5D are the
		// URL-encoded brackets of the indices.
		assertTrue(request, request.contains("callees=Xbleg_pstn%5B0%5D=12025550188Xbleg_pstn%5B1%5D=14155550199"));
		assertTrue(request, request.contains("greetinglang=en"));
		assertTrue(latestDialog().isShowing()); // stands by until the phone rings

		// The call and its two people are stored once the request is sent.
		ArrayList<GroupCall> calls = main.database.getGroupCalls();
		assertEquals(1, calls.size());
		assertEquals(2, main.database.getPersonRecords(calls.get(0).getGroupId()).size());
	}

	@Test
	public void lowBalanceOffersPurchaseWithTheServersKey() throws Exception {
		// With a balance of 1, a call for two people is refused.
		useApi(1);
		StateManager state = registered();
		MainTabActivity main = listOfTwo();
		call(main);
		// The purchase key is stored when the low-balance answer is handled, so its presence shows
		// that the dialog is up.
		waitFor("the low-balance answer", () -> state.getPurchaseKey() != null);
		assertEquals("Low balance | Your balance of 1 credits does not cover 2 people.", alertText());

		press(AlertDialog.BUTTON_POSITIVE);
		Intent purchase = nextStartedActivity();
		assertEquals(ActivityPurchase.class.getName(), purchase.getComponent().getClassName());
		// The key extra is the one the server gave.
		assertEquals(state.getPurchaseKey(), purchase.getStringExtra("key"));
	}

	@Test
	public void callBackAnswersOtherThanSuccessShowCallFailed() {
		registered();
		MainTabActivity main = listOfTwo();
		call(main);
		// Status 300 with alert fields shows the server's own title and message.
		answer(main, 112, "{\"status\":300,\"alerttitle\":\"Service\",\"alertmessage\":\"Down for maintenance.\"}");
		assertEquals("Service | Down for maintenance.", alertText());
		press(AlertDialog.BUTTON_POSITIVE);

		// An unknown status and a body that is not JSON both fall back to the generic failure
		// text.
		for (String body : new String[] { "{\"status\":404}", "not json" }) {
			answer(main, 112, body);
			assertEquals("Call failed | The call could not be connected. Please try again.", alertText());
			press(AlertDialog.BUTTON_POSITIVE);
		}
	}

	@Test
	public void callBackWithNoAnswerTimesOutThenAsksForAReport() throws Exception {
		registered();
		useApiThatIsDown();
		MainTabActivity main = listOfTwo();
		call(main);
		// With the server down, only the app's own timeout ends the wait; idleFor moves the looper
		// clock 25 seconds so that it fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
		assertEquals("Timeout | Creating the call took too long. Please try again.", alertText());
		press(AlertDialog.BUTTON_POSITIVE);

		// A new second keeps the second call apart from the first.
		nextSecond();
		call(main);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
		assertEquals("Timeout | Creating the call timed out again. Would you like to report it?", alertText());
		press(AlertDialog.BUTTON_POSITIVE);
		Intent report = nextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, report.getAction());
		assertTrue(((Intent) report.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT)
				.endsWith("(error 4302)"));
		// The timeout count is back at 0 once the report is offered.
		assertEquals(0, app.getStateManager().getCallCreateTimeoutCount());
	}

	@Test
	public void dialInCallConfirmsTheNumberAndDials() {
		StateManager state = registered();
		// Mode 1 leads to the dial-in confirmation asserted below.
		state.setGroupCallCallerConnectModeDebug(1);
		// A location report stored as of now keeps the app from asking for location first.
		state.setLastLocationReportTime(TimeUtil.getNowEpochTime());
		MainTabActivity main = listOfTwo();
		call(main);
		// Only the exact path "/sd/call/crowdCall" matches here; lastRequest does not count the
		// crowdCall7 path used for call-back.
		waitForRequest("/sd/call/crowdCall");
		waitFor("the dial-in number", () -> latestDialog() != null && latestDialog().findViewById(R.id.txt_dial_in_number) != null);
		Dialog confirm = latestDialog();
		String number = ((TextView) confirm.findViewById(R.id.txt_dial_in_number)).getText().toString();
		assertEquals("1-415-555-0001", number);

		confirm.findViewById(R.id.button_call).performClick();
		idle();
		Intent dial = nextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		// The displayed number has dashes, while the dialed URI and the stored bridge number have
		// digits only.
		assertEquals("tel:14155550001", dial.getDataString());
		assertEquals("14155550001", main.database.getGroupCalls().get(0).getBridgeNumber());
	}

	@Test
	public void dialInWithNoLocationAsksForIt() {
		registered().setGroupCallCallerConnectModeDebug(1);
		MainTabActivity main = listOfTwo();
		call(main);
		assertEquals("Location needed | Please turn on location services so we can route your call.", alertText());
		// Nothing is stored when the call stops to ask for location.
		assertEquals(0, main.database.getGroupCalls().size());
	}

	@Test
	public void invalidOwnNumberAsksFirstAndOfflineShowsItsDialog() {
		// A three-digit own number fails the check, so the dialog appears before any request is
		// made.
		registered().setLastReportedPhoneNumber("555");
		MainTabActivity main = listOfTwo();
		call(main);
		assertEquals("Invalid phone number \n+1  555 | Your own number looks invalid. Correct it in Settings, or call anyway.",
				alertText());
		assertEquals(null, lastRequest("/sd/call/crowdCall7"));

		// Removing the active network before "call anyway" makes the call stop at the connectivity
		// check.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		press(AlertDialog.BUTTON_NEUTRAL); // call anyway
		assertEquals("No Internet connection | Please check your Internet connection and try again.", alertText());
		assertEquals(0, main.database.getGroupCalls().size());
	}

	@Test
	public void directCallGoesToTheGatewayItIsGiven() {
		// With the property cleared, the request can only reach the server through the URL given
		// to the WebAPI constructor.
		System.clearProperty(HttpConnection.PROPERTY_API_URL);
		new WebAPI(app, new WebAPIResponseHandler(), api.getUrl()).createDirectCrowdCall("token-1",
				new String[] { "12025550188" }, "0", "0");
		waitForRequest("/temp/call/crowdCallDirect");
	}
}
