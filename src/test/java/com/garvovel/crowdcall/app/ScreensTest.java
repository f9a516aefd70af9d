/*
 * Robolectric tests of the secondary screens: settings preferences and their summaries, the
 * action-bar menu items, the More list's pages, the popup menu's social and share items, and the
 * debug list's actions. startedClass and chosen read the next started activity, unwrapping a
 * chooser where the action goes through one. Each test asserts the intents started, the values
 * StateManager holds or the requests that reached the API.
 */
package com.garvovel.crowdcall.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.garvovel.crowdcall.app.billing.ActivityPurchase;
import com.garvovel.crowdcall.app.db.DBAdapterHelper;
import com.garvovel.crowdcall.app.debug.DebugActivity;
import com.garvovel.crowdcall.app.helper.EnterPhoneNumberActivity;
import com.garvovel.crowdcall.app.helper.IntroActivity;
import com.garvovel.crowdcall.app.util.IdFactory;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Job 12, settings; job 13, the menu, More and the popup items; job 15, the debug screen.
 */
public class ScreensTest extends AppTestBase {

	String startedClass() {
		return nextStartedActivity().getComponent().getClassName();
	}

	/**
	 * Share and contact actions go through a chooser; this asserts that and returns the intent
	 * inside it.
	 */
	Intent chosen() {
		Intent chooser = nextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void settingsSummariesFollowEditsAndTheDeviceIsRegisteredAgain() {
		registered();
		launchMain();
		waitForRequest("/sd/device/registercc2");
		ActivitySetting settings = launch(ActivitySetting.class, new Intent(app, ActivitySetting.class));
		// Each summary shows the current value; editing the number updates its summary, stores it
		// and triggers a new device registration.
		EditTextPreference number = (EditTextPreference) settings.findPreference("MyOwnPhoneNumber");
		assertEquals("Tap to change. Current: 2025550123", number.getSummary());
		assertEquals("Tap to change. Current: 1", settings.findPreference("MyOwnCountryCode").getSummary());
		assertEquals("1.0 (10)", settings.findPreference("CrowdCallVersionBuildInfo").getSummary());

		number.setText("4155550123");
		assertEquals("Tap to change. Current: 4155550123", number.getSummary());
		assertEquals("4155550123", app.getStateManager().getLastReportedPhoneNumber());
		// number=14155550123 is country code 1 followed by the edited number.
		waitFor("the new registration", () -> lastRequest("/sd/device/registercc2").contains("number=14155550123"));

		((ListPreference) settings.findPreference("NameDisplayFormat")).setValue("2");
		// The list value "2" is stored as the integer 2.
		assertEquals(2, app.getStateManager().getContactNameDisplayFormat());
	}

	@Test
	public void menuItemsDoTheirActions() {
		registered();
		MainTabActivity main = launchMain();
		// clickMenuItem fires each action-bar item by its id without opening the menu.
		shadowOf(main).clickMenuItem(MainTabActivity.ACTIONBAR_ITEM_ID_SHARE);
		assertEquals("Try CrowdCall", chosen().getStringExtra(Intent.EXTRA_SUBJECT));
		shadowOf(main).clickMenuItem(MainTabActivity.ACTIONBAR_ITEM_ID_CONTACT_US);
		assertEquals("support@vendor.example", chosen().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		shadowOf(main).clickMenuItem(MainTabActivity.ACTIONBAR_ITEM_ID_BUY);
		assertEquals(ActivityPurchase.class.getName(), startedClass());
		shadowOf(main).clickMenuItem(MainTabActivity.ACTIONBAR_ITEM_ID_SETTING);
		assertEquals(ActivitySetting.class.getName(), startedClass());
		shadowOf(main).clickMenuItem(MainTabActivity.ACTIONBAR_ITEM_ID_MORE_FEATURE);
		assertEquals(MoreFeatureActivity.class.getName(), startedClass());
	}

	@Test
	public void moreEntriesOpenTheirPages() {
		MoreFeatureActivity more = launch(MoreFeatureActivity.class, new Intent(app, MoreFeatureActivity.class));
		ListView list = (ListView) more.findViewById(R.id.moreFeatureList);
		// Rows 0 to 3 map in order to these page names; each started intent is launched as a
		// WebViewActivity to read the URL its WebView loaded.
		String[] pages = { "about", "faq", "tos", "privacy" };
		for (int i = 0; i < pages.length; i++) {
			clickRow(list, i);
			Intent page = nextStartedActivity();
			WebViewActivity web = launch(WebViewActivity.class, page);
			// The WebView is expected as the first child of the content view.
			assertEquals("http://crowdapp.example/cc/" + pages[i] + ".php",
					shadowOf((WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0))
							.getLastLoadedUrl());
		}
		// Row 4, after the four pages, is the development entry and opens the debug screen.
		assertEquals("Development", text(row(list, 4), R.id.txtFeatureName));
		clickRow(list, 4);
		assertEquals(DebugActivity.class.getName(), startedClass());
	}

	@Test
	public void popupItemsOpenSocialPagesOrTheShareEmail() {
		registered();
		MainTabActivity main = launchMain();
		String[] pages = { "facebook", "twitter", "linkedin" };
		for (int i = 0; i < pages.length; i++) {
			// PopupMenuItem ids 1 to 3 open these pages in WebViewActivity with the address in the
			// url extra; id 4 shares through a chooser.
			main.onItemSelected(new PopupMenuItem(i + 1));
			Intent page = nextStartedActivity();
			assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
			assertEquals("http://www.vendor.example/cc/" + pages[i] + ".php", page.getStringExtra("url"));
		}
		main.onItemSelected(new PopupMenuItem(4));
		assertEquals("Try CrowdCall", chosen().getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void debugItemsDoTheirActions() throws Exception {
		registered();
		DebugActivity debug = launch(DebugActivity.class, new Intent(app, DebugActivity.class));
		ListView list = (ListView) debug.findViewById(R.id.listView1);
		// Row 0 shows the device UUID.
		assertEquals(IdFactory.getDeviceUuid(app), text(row(list, 0), R.id.txt_description));

		// Row 1 copies the database file to external storage; the copy must be as long as the
		// original and not empty.
		clickRow(list, 1);
		File copy = new File(Environment.getExternalStorageDirectory(), "GarvoVel/crowdcall.db");
		assertEquals(new File(DBAdapterHelper.DB_FILEPATH).length(), copy.length());
		assertTrue(copy.length() > 0);
		assertEquals("Success! Database file is copied to /sdcard/GarvoVel/crowdcall.db", ShadowToast.getTextOfLatestToast());

		clickRow(list, 2);
		assertEquals(IntroActivity.class.getName(), startedClass());
		clickRow(list, 3);
		assertEquals(EnterPhoneNumberActivity.class.getName(), startedClass());

		// The live connect mode is set to 1 first, so the 2 read after re-registering through row
		// 4 shows that the registration changed it.
		app.getStateManager().setGroupCallCallerConnectModeLive(1);
		clickRow(list, 4);
		assertTrue(waitForRequest("/sd/device/registercc2").contains("number=12025550123"));
		waitFor("the toast", () -> "Successfully registered device and phone number!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, app.getStateManager().getGroupCallCallerConnectModeLive());

		// Row 5 toggles the debug call-create mode from call-back to call-in, storing 1.
		assertEquals("Call Create Mode: Call-back", text(row(list, 5), R.id.txt_name));
		clickRow(list, 5);
		assertEquals("Call Create Mode: Call-in", text(row(list, 5), R.id.txt_name));
		assertEquals(1, app.getStateManager().getGroupCallCallerConnectModeDebug());
	}
}
