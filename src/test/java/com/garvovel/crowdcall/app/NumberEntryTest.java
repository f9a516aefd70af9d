/*
 * Robolectric tests of the first-run screens: the intro's start button, own-number entry with the
 * country taken from the network or typed, validation with a confirm-anyway path, the contact-us
 * email, and the access code screen. numberEntry sets the emulated network country before opening
 * the screen, and submit fills its fields and presses Submit. Each test then checks stored
 * StateManager values, started activities or services, dialogs and API requests.
 */
package com.garvovel.crowdcall.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.garvovel.crowdcall.app.contact.local.LocalContactIntentService;
import com.garvovel.crowdcall.app.core.Constant;
import com.garvovel.crowdcall.app.core.StateManager;
import com.garvovel.crowdcall.app.helper.EnterAccessCodeActivity;
import com.garvovel.crowdcall.app.helper.EnterPhoneNumberActivity;
import com.garvovel.crowdcall.app.helper.IntroActivity;
import com.garvovel.crowdcall.app.util.IdFactory;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Job 2, the intro; job 3, own number entry; job 4, the access code.
 */
public class NumberEntryTest extends AppTestBase {

	/**
	 * The network country is set before launch because the screen reads it at creation: the tests
	 * show "us" gives a visible spinner preselected to the United States, while an empty country
	 * hides the spinner.
	 */
	EnterPhoneNumberActivity numberEntry(String networkCountry) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(networkCountry);
		EnterPhoneNumberActivity screen = launch(EnterPhoneNumberActivity.class,
				new Intent(app, EnterPhoneNumberActivity.class));
		settle();
		return screen;
	}

	/**
	 * A null code leaves the country-code box as it is, which is how the spinner path is tested;
	 * the number box is always overwritten before Submit is clicked.
	 */
	void submit(EnterPhoneNumberActivity screen, String code, String number) {
		if (code != null) {
			((EditText) screen.findViewById(R.id.inputBoxCountryCode)).setText(code);
		}
		((EditText) screen.findViewById(R.id.phoneNumberInputBox)).setText(number);
		click(screen.getWindow().getDecorView(), R.id.btnSubmit);
	}

	@Test
	public void introShowsOnceThenNumberEntry() {
		IntroActivity intro = launch(IntroActivity.class, new Intent(app, IntroActivity.class));
		click(intro.getWindow().getDecorView(), R.id.btn_get_started);
		assertTrue(app.getStateManager().isIntroDisplayed());
		assertTrue(intro.isFinishing());
		assertEquals(EnterPhoneNumberActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void countryFromTheListAndNumberAreStoredAndTheTabsOpen() {
		// Registers the test's AddressBook provider under the real contacts authority so the
		// reserved contact the app writes ends up in INSERTED, which is emptied first so row
		// indexes start fresh.
		ProviderInfo info = new ProviderInfo();
		info.authority = ContactsContract.AUTHORITY;
		Robolectric.buildContentProvider(CallListTest.AddressBook.class).create(info);
		CallListTest.AddressBook.INSERTED.clear();

		EnterPhoneNumberActivity screen = numberEntry("us");
		Spinner country = (Spinner) screen.findViewById(R.id.spinnerCountry);
		assertEquals(View.VISIBLE, country.getVisibility());
		assertEquals("United States (+1)", country.getSelectedItem());
		// Formatting is stripped: "(202) 555-0123" is stored as 2025550123, and the country code 1
		// comes from the selected spinner entry.
		submit(screen, null, "(202) 555-0123");

		StateManager state = app.getStateManager();
		assertEquals("1", state.getLastReportedPhoneCountryCode());
		assertEquals("2025550123", state.getLastReportedPhoneNumber());
		assertTrue(screen.isFinishing());
		assertEquals(MainTabActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

		// Finishing number entry also starts LocalContactIntentService; Robolectric only records
		// started services, so the test runs it by hand and waits until the reserved number is
		// stored.
		Intent contact = shadowOf(app).getNextStartedService();
		assertEquals(LocalContactIntentService.class.getName(), contact.getComponent().getClassName());
		Robolectric.buildIntentService(LocalContactIntentService.class, contact).create().startCommand(0, 1);
		waitFor("the reserved contact", () -> state.getCrowdCallReservedPhoneNumber() != null);
		String reserved = Constant.Settings.Contact.CrowdCallReserved.CONTACT_NUMBER;
		assertEquals(reserved, state.getCrowdCallReservedPhoneNumber());
		assertEquals(1, state.getCrowdCallReservedPhoneNumberContactId());
		// The phone number is expected in the third inserted row (index 2), with the new contact's
		// id being 1.
		assertEquals(reserved, CallListTest.AddressBook.INSERTED.get(2).getAsString(
				ContactsContract.CommonDataKinds.Phone.NUMBER));
	}

	@Test
	public void typedCodeAndNumberLoseTheLeadingCode() {
		EnterPhoneNumberActivity screen = numberEntry("");
		assertEquals(View.GONE, screen.findViewById(R.id.spinnerCountry).getVisibility());
		// The typed number repeats the country code: with code 44, "44 20 7946 0000" is stored as
		// 2079460000, the leading 44 dropped.
		submit(screen, "44", "44 20 7946 0000");
		assertEquals("44", app.getStateManager().getLastReportedPhoneCountryCode());
		assertEquals("2079460000", app.getStateManager().getLastReportedPhoneNumber());
	}

	@Test
	public void emptyAndInvalidInputIsRefusedThenConfirmed() {
		EnterPhoneNumberActivity screen = numberEntry("");
		View view = screen.getWindow().getDecorView();
		// Each refusal shows its message and stores nothing: first an empty code, then an empty
		// number, then a number too short to be valid.
		submit(screen, "", "2025550123");
		assertEquals("Please enter a valid country code.", text(view, R.id.textResponseMessage));
		submit(screen, "1", "");
		assertEquals("Please enter your phone number.", text(view, R.id.textResponseMessage));
		submit(screen, "1", "555 01");
		assertEquals("Invalid phone number: +1 555 01", text(view, R.id.textResponseMessage));
		assertEquals(null, app.getStateManager().getLastReportedPhoneNumber());

		// Sending the same invalid number a second time asks for confirmation instead of repeating
		// the message; accepting stores only its digits, 55501.
		submit(screen, "1", "555 01");
		assertEquals("Invalid phone number | This number still looks invalid. Submit it anyway?", alertText());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("55501", app.getStateManager().getLastReportedPhoneNumber());
	}

	@Test
	public void contactUsSendsAnEmail() {
		EnterPhoneNumberActivity screen = numberEntry("");
		click(screen.getWindow().getDecorView(), R.id.btn_contact_us);
		// The email comes wrapped in a chooser, so the send intent is read from the chooser's
		// EXTRA_INTENT.
		Intent email = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("support@appvendor.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void accessCodeIsSentAndBackReturnsToNumberEntry() {
		registered();
		EnterAccessCodeActivity screen = launch(EnterAccessCodeActivity.class,
				new Intent(app, EnterAccessCodeActivity.class));
		View view = screen.getWindow().getDecorView();
		assertTrue(text(view, R.id.textResponseMessage).contains("sent to your phone number 2025550123."));
		((EditText) screen.findViewById(R.id.accessCodeInputBox)).setText("4711");
		click(view, R.id.btnSubmit);
		// The request carries exactly the device UUID as authToken and the typed code.
		String request = waitForRequest("/sd/device/update_accesscode");
		assertEquals("/sd/device/update_accesscode?authToken=" + IdFactory.getDeviceUuid(app) + "&accessCode=4711", request);
		// Back stays hidden while the code is being sent; clicking it anyway still finishes the
		// screen and reopens number entry.
		assertEquals(View.GONE, view.findViewById(R.id.btnBack).getVisibility());

		screen.findViewById(R.id.btnBack).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(EnterPhoneNumberActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void accessCodeThatCannotBeSentShowsMessageAndBack() throws Exception {
		registered();
		useApiThatIsDown();
		EnterAccessCodeActivity screen = launch(EnterAccessCodeActivity.class,
				new Intent(app, EnterAccessCodeActivity.class));
		View view = screen.getWindow().getDecorView();
		((EditText) screen.findViewById(R.id.accessCodeInputBox)).setText("4711");
		click(view, R.id.btnSubmit);
		// With the API down, the failure is detected by Back becoming visible, and the screen then
		// shows the generic error text.
		waitFor("the failure", () -> view.findViewById(R.id.btnBack).getVisibility() == View.VISIBLE);
		assertEquals("An unknown error occurred.", text(view, R.id.textResponseMessage));
	}
}
