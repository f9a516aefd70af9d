package com.garvovel.crowdcall.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.actionbarsherlock.app.ActionBar;
import com.garvovel.crowdcall.app.helper.EnterPhoneNumberActivity;
import com.garvovel.crowdcall.app.helper.IntroActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * Job 1, start and first-run routing; job 20, analytics.
 */
public class StartupTest extends AppTestBase {

	@Test
	public void firstRunGoesToIntro() {
		MainTabActivity main = launchMain();
		assertTrue(main.isFinishing());
		assertEquals(IntroActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void noOwnNumberGoesToNumberEntry() {
		app.getStateManager().setIntroDisplayed(true);
		MainTabActivity main = launchMain();
		assertTrue(main.isFinishing());
		assertEquals(EnterPhoneNumberActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registeredUserSeesFourTabsAndDeviceIsRegistered() {
		registered();
		MainTabActivity main = launchMain();
		ActionBar bar = main.getSupportActionBar();
		assertEquals(4, bar.getTabCount());
		String tabs = "";
		for (int i = 0; i < bar.getTabCount(); i++) {
			tabs += bar.getTabAt(i).getText() + ";";
		}
		assertEquals("Call;Scheduled;History;Favorites;", tabs);

		String request = waitForRequest("/sd/device/registercc2");
		assertTrue(request, request.contains("number=12025550123"));
		assertTrue(request, request.contains("deviceid=" + com.garvovel.crowdcall.app.util.IdFactory.getDeviceUuid(app)));
	}

	@Test
	public void eventsCarryTheDeviceToken() {
		registered();
		launchMain();
		String token = com.garvovel.crowdcall.app.util.IdFactory.getDeviceUuid(app);
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
			logged |= item.msg.equals("event Action.Register {DeviceToken=" + token + "}");
		}
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").toString(), logged);
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream()
				.anyMatch(log -> log.msg.startsWith("session start MainTabActivity")));
	}
}
