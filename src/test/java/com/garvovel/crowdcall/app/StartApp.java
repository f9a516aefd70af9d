/*
 * Runs the app under Robolectric against a local API server, follows the screens it opens on its
 * own, and prints where it ends. The API URL goes into a system property before any activity
 * starts, and an optional number property presets the state a first run would leave. The loop
 * builds each started activity in turn for as long as the previous one finished itself; then it
 * idles and prints the last screen's title, tabs and visible texts.
 */
package com.garvovel.crowdcall.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.garvovel.crowdcall.apiserver.ApiServerStandIn;
import com.garvovel.crowdcall.app.core.StateManager;
import com.garvovel.crowdcall.app.http.HttpConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app (not a test; run by "mvn test -Pstart", see README): the launcher intent under
 * Robolectric, with the API stand-in on 127.0.0.1, following the screens the app opens by itself,
 * and prints the screen it reaches. With -Dcrowdcall.start.number=CODE:NUMBER the intro is marked
 * displayed and that own number is stored first, as after a first run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		ApiServerStandIn api = new ApiServerStandIn(5);
		// The URL has to be set before the first activity is built so every request goes to this
		// server.
		System.setProperty(HttpConnection.PROPERTY_API_URL, api.getUrl());
		String number = System.getProperty("crowdcall.start.number", "");
		// A value is used only if it has a colon: "1:2025550123" stores code 1 and number
		// 2025550123, and anything after a second colon is ignored.
		if (number.contains(":")) {
			StateManager state = ((MainApplication) RuntimeEnvironment.getApplication()).getStateManager();
			state.setIntroDisplayed(true);
			state.setLastReportedPhoneCountryCode(number.split(":")[0]);
			state.setLastReportedPhoneNumber(number.split(":")[1]);
		}

		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = null;
		// A screen that finishes during setup is taken to have handed off to the next started
		// activity; the loop stops at the first screen that stays open or starts nothing.
		while (intent != null) {
			System.out.println("START: launching " + intent.getComponent().getClassName());
			activity = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			intent = activity.isFinishing() ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() : null;
		}
		// The half-second pause lets background work post its results before the main looper runs
		// them.
		Thread.sleep(500);
		shadowOf(android.os.Looper.getMainLooper()).idle();

		System.out.println("START: screen " + activity.getClass().getName() + ", title \"" + activity.getTitle() + "\"");
		if (activity instanceof SherlockFragmentActivity) {
			com.actionbarsherlock.app.ActionBar bar = ((SherlockFragmentActivity) activity).getSupportActionBar();
			for (int i = 0; i < bar.getTabCount(); i++) {
				System.out.println("START: tab " + bar.getTabAt(i).getText());
			}
		}
		printTexts(activity.getWindow().getDecorView());
		api.stop();
	}

	/**
	 * Walks the view tree depth first, skipping hidden subtrees, and prints every non-empty
	 * TextView text, including those of buttons, which are TextViews.
	 */
	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("START: text \"" + ((TextView) view).getText() + "\"");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
