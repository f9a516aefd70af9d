/*
 * Gives each Robolectric test the real application, talking over HTTP to an ApiServerStandIn on
 * the loopback address. The server's URL reaches the app through the
 * HttpConnection.PROPERTY_API_URL system property. startApi runs before every test and stopApi
 * after it, and the use* methods swap in another server between the two. stopApi closes whatever
 * those methods opened and clears the property, so no test inherits another's address. The other
 * helpers act as a user would, then run the main looper with idle, settle or waitFor, so that
 * posted work and answers from network threads reach the screen before anything is asserted.
 */
package com.garvovel.crowdcall.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.garvovel.crowdcall.apiserver.ApiServerStandIn;
import com.garvovel.crowdcall.app.core.StateManager;
import com.garvovel.crowdcall.app.http.HttpConnection;
import com.garvovel.crowdcall.app.util.TimeUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The app as a user meets it: the real application under Robolectric, with the API stand-in on
 * 127.0.0.1 and the app pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Replaced by useApi; lastRequest and waitForRequest read its recorded requests.
	 */
	protected ApiServerStandIn api;
	/**
	 * server and silent stay null unless useApiAnswering or useApiThatNeverAnswers ran, hence the
	 * null checks in stopApi.
	 */
	private HttpServer server;
	private ServerSocket silent;
	protected MainApplication app;

	@Before
	public void startApi() throws Exception {
		// Every test starts against a server whose devices begin with a balance of 5.
		api = new ApiServerStandIn(5);
		System.setProperty(HttpConnection.PROPERTY_API_URL, api.getUrl());
		app = (MainApplication) RuntimeEnvironment.getApplication();
		// Clearing the log keeps messages from earlier tests out of this one.
		ShadowLog.clear();
		// location on, as on most phones
		ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		location.setLocationEnabled(true);
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	@After
	public void stopApi() throws Exception {
		api.stop();
		if (server != null) {
			server.stop(0);
		}
		if (silent != null) {
			silent.close();
		}
		System.clearProperty(HttpConnection.PROPERTY_API_URL);
		// The paid answer is set through a static call, so it would outlive the test unless it is
		// reset here.
		BillingStandIn.setAnswerPaid(false);
	}

	/** A fresh API stand-in whose devices start with this balance. */
	protected void useApi(int startingBalance) throws Exception {
		// The previous server is stopped before the property points at the new one.
		api.stop();
		api = new ApiServerStandIn(startingBalance);
		System.setProperty(HttpConnection.PROPERTY_API_URL, api.getUrl());
	}

	/** The API's address points at a port of 127.0.0.1 where nothing listens: every request fails. */
	protected void useApiThatIsDown() throws Exception {
		// Port 0 lets the system pick a free port. Closing the socket right away leaves that port
		// with no listener, so the app's connections are refused.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		socket.close();
		System.setProperty(HttpConnection.PROPERTY_API_URL, "http://127.0.0.1:" + socket.getLocalPort());
	}

	/** A port of 127.0.0.1 that takes each request and never answers it. */
	protected void useApiThatNeverAnswers() throws Exception {
		// accept is never called, so connections wait in the backlog of up to 50 and no byte is
		// ever read or written. Each request hangs until the client gives up.
		silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		System.setProperty(HttpConnection.PROPERTY_API_URL, "http://127.0.0.1:" + silent.getLocalPort());
	}

	/** A server on 127.0.0.1 in place of the API that answers every request with this body. */
	protected void useApiAnswering(final String body) throws Exception {
		// Port 0 picks a free port and backlog 0 takes the system default; the real port is read
		// back from getAddress below.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] bytes = body.getBytes("UTF-8");
			// The length sent is the UTF-8 byte count, not the character count, so a body with
			// non-ASCII text still matches its header.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		System.setProperty(HttpConnection.PROPERTY_API_URL, "http://127.0.0.1:" + server.getAddress().getPort());
	}

	/** Lets views lay out and frames run, as a moment on screen does. */
	protected void settle() {
		// idleFor advances the looper clock by 200 ms, running delayed tasks that plain idle would
		// leave queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/** The state a user has once past the intro and number entry. */
	protected StateManager registered() {
		StateManager state = app.getStateManager();
		state.setIntroDisplayed(true);
		state.setLastReportedPhoneCountryCode("1");
		state.setLastReportedPhoneNumber("2025550123");
		return state;
	}

	protected ActivityController<MainTabActivity> mainController;

	protected MainTabActivity launchMain() {
		// setup runs create, start, postCreate, resume and visible; idle then drains whatever
		// those steps posted.
		mainController = Robolectric.buildActivity(MainTabActivity.class).setup();
		idle();
		return mainController.get();
	}

	/**
	 * The screen the main activity started for a result: it comes to the front, the user acts on it,
	 * and its result goes back as Android hands it over (restart, result, resume).
	 */
	protected <T extends Activity> T forResult(Class<T> type, Consumer<T> user) {
		// Takes the oldest recorded start-for-result from main. If none was started, started is
		// null and the next line throws.
		IntentForResult started = shadowOf(mainController.get()).getNextStartedActivityForResult();
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		// main is paused and stopped first, as it would be behind the new screen.
		mainController.pause().stop();
		T screen = Robolectric.buildActivity(type, started.intent).setup().get();
		user.accept(screen);
		idle();
		// The result is delivered after restart and before resume, so the activity handles it
		// before it is resumed.
		mainController.restart();
		shadowOf(mainController.get()).receiveResult(started.intent, shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
		mainController.resume();
		idle();
		return screen;
	}

	/**
	 * Groups and calls are told apart by their creation second (DBAdapter's duplicate rule), as a
	 * user's steps are: wait for the next second.
	 */
	protected void nextSecond() {
		long now = TimeUtil.getNowEpochTime();
		// Polls every 20 ms, so it returns within about 20 ms of the second changing, and at most
		// about one second after the call.
		while (TimeUtil.getNowEpochTime() == now) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static ListView callees(Activity main) {
		return (ListView) main.findViewById(R.id.listview_callee);
	}

	/** Keypad: a new row opens for editing in place; the number is typed there and confirmed. */
	protected void addByKeypad(MainTabActivity main, String number) {
		click(main.getWindow().getDecorView(), R.id.button_keypad);
		ListView list = callees(main);
		// The keypad row is appended, so it is the last one, at getCount() - 1.
		View row = row(list, list.getCount() - 1);
		((EditText) row.findViewById(R.id.edit_phone_number)).setText(number);
		row.findViewById(R.id.button_edit_number_ok).performClick();
		idle();
	}

	protected void addFromAddressBook(MainTabActivity main, final int entry) {
		ProviderInfo info = new ProviderInfo();
		info.authority = ContactsContract.AUTHORITY;
		// Registers AddressBook under the contacts authority, so queries on Phone.CONTENT_URI
		// reach it.
		Robolectric.buildContentProvider(CallListTest.AddressBook.class).create(info);
		// The count and dialog are taken before the pick so that waitFor can tell either outcome
		// apart: a new row, or a new refusal dialog, compared by identity.
		final int before = callees(main).getCount();
		final Dialog dialogBefore = latestDialog();
		click(main.getWindow().getDecorView(), R.id.button_address_book);
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The entry number becomes the last path segment, which AddressBook.query reads: entry 1
		// has a number and entry 2 has none.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, Integer.toString(entry))));
		waitFor("the picked contact", () -> callees(main).getCount() > before || latestDialog() != dialogBefore);
	}

	/** The row at this position of a list, laid out as on screen. */
	protected View row(ListView list, int position) {
		// Children exist only after measure and layout, and 480 by 1600 px leaves room for every
		// row the tests create. A position outside the laid-out rows yields null.
		list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(1600, MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	protected void clickRow(ListView list, int position) {
		// The item id comes from the adapter through getItemIdAtPosition, as a real tap would pass
		// it.
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
		idle();
	}

	protected <T extends Activity> T launch(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Runs the main looper until the condition holds: answers come from other threads. */
	protected void waitFor(String what, BooleanSupplier condition) {
		// A ten-second deadline; fail throws an AssertionError that ends the test.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			// Each round drains the main looper so that results posted from network threads get
			// handled, then sleeps 10 ms to let those threads run.
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The request that reached the API stand-in at this path (the last one). */
	protected String waitForRequest(final String path) {
		waitFor("a request to " + path, () -> lastRequest(path) != null);
		return lastRequest(path);
	}

	protected String lastRequest(String path) {
		String found = null;
		for (String request : api.getRequests()) {
			// The trailing "?" keeps paths apart: "/sd/call/crowdCall" matches
			// "/sd/call/crowdCall?..." but not "/sd/call/crowdCall7?...". A request with no query
			// string never matches.
			if (request.startsWith(path + "?")) {
				// There is no break, so a later match overwrites an earlier one and the last
				// request wins; the result is null if none matched.
				found = request;
			}
		}
		return found;
	}

	protected Intent nextStartedActivity() {
		return shadowOf(app).getNextStartedActivity();
	}

	protected Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Title and message of the latest alert dialog. */
	protected String alertText() {
		// The cast fails with ClassCastException if the latest dialog is some other kind of
		// Dialog.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		return shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage();
	}

	/** Presses a button of the latest alert dialog, AlertDialog.BUTTON_POSITIVE and so on. */
	protected void press(int button) {
		((AlertDialog) latestDialog()).getButton(button).performClick();
		idle();
	}

	protected void click(View root, int id) {
		// findViewById returns null when the id is not under root, and performClick then throws.
		root.findViewById(id).performClick();
		idle();
	}

	protected String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
