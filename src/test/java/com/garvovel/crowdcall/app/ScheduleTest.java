/*
 * Robolectric tests of scheduling calls from the Call tab, and of the Scheduled tab's list and
 * detail dialog. mainWith registers, marks a fresh location report and adds callees by keypad;
 * schedule drives the schedule screen through date, time, repeat, notify and topic, then waits for
 * the confirmation. Other tests open the schedule screen directly for the group in progress and
 * check refusals, error answers, a midnight-hour time and a timeout.
 */
package com.garvovel.crowdcall.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.garvovel.crowdcall.app.util.TimeUtil;

import org.junit.Test;

import java.time.Duration;
import java.util.Calendar;

/**
 * Job 8, scheduling a call; job 9, the Scheduled tab.
 */
public class ScheduleTest extends AppTestBase {

	MainTabActivity mainWith(String... numbers) {
		// A location report time of now passes the schedule screen's location check;
		// scheduleRefusalsAndFailures sets it back to 0 to get the refusal.
		registered().setLastLocationReportTime(TimeUtil.getNowEpochTime());
		MainTabActivity main = launchMain();
		for (String number : numbers) {
			addByKeypad(main, number);
		}
		return main;
	}

	/** From the Call tab: the schedule screen, a date and a time, the options, Schedule, OK. */
	ActivityScheduleCall schedule(MainTabActivity main, final int day, final String topic) {
		// The Call tab is selected and the UI idled first so its schedule button can be clicked,
		// even when another tab was showing.
		main.mCallTab.select();
		idle();
		click(main.getWindow().getDecorView(), R.id.button_schedule_call);
		return forResult(ActivityScheduleCall.class, screen -> {
			View view = screen.getWindow().getDecorView();
			click(view, R.id.button_date);
			((DatePickerDialog) latestDialog()).updateDate(2030, Calendar.MARCH, day);
			press(AlertDialog.BUTTON_POSITIVE);
			click(view, R.id.button_time);
			((TimePickerDialog) latestDialog()).updateTime(14, 7);
			press(AlertDialog.BUTTON_POSITIVE);
			assertEquals("2:10 PM", text(view, R.id.txt_time)); // rounded up to 5 minutes
			((Spinner) screen.findViewById(R.id.spinner_repeat)).setSelection(2);
			((Spinner) screen.findViewById(R.id.spinner_notify)).setSelection(1);
			settle();
			((EditText) screen.findViewById(R.id.edittext_topic)).setText(topic);
			click(view, R.id.button_topic_ok);
			click(view, R.id.button_schedule);
			// The confirmation is told apart from other dialogs by its title, and OK is pressed
			// only then.
			waitFor("the scheduling answer", () -> latestDialog() instanceof AlertDialog
					&& String.valueOf(shadowOf((AlertDialog) latestDialog()).getTitle()).equals("Call scheduled"));
			press(AlertDialog.BUTTON_POSITIVE);
		});
	}

	ListView reservations(MainTabActivity main) {
		return (ListView) main.findViewById(R.id.reservation_list);
	}

	@Test
	public void twoScheduledCallsAreListedWithTheirOwnCallees() {
		MainTabActivity main = mainWith("2025550188", "4155550199");
		schedule(main, 21, "Standup");
		String request = lastRequest("/sd/call/scheduleCall");
		Calendar at = Calendar.getInstance();
		at.set(2030, Calendar.MARCH, 21, 14, 10, 0);
		// scheduleTime is in seconds: 21 March 2030 14:10 in local time, milliseconds divided by
		// 1000 (which drops the milliseconds Calendar.set keeps). repeat=2 and notify=1 match the
		// spinner positions chosen in schedule.
		assertTrue(request, request.contains("&scheduleTime=" + at.getTimeInMillis() / 1000 + "&repeat=2&notify=1&name=Standup"));

		// Scheduling switches to the Scheduled tab, so the test goes back to the Call tab and
		// clears the callees before the second call.
		assertEquals(main.mScheduleTab, main.getSupportActionBar().getSelectedTab());
		main.mCallTab.select();
		idle();
		click(main.getWindow().getDecorView(), R.id.button_clear);
		addByKeypad(main, "6175550111");
		schedule(main, 20, "Review");

		waitFor("both calls", () -> reservations(main).getCount() == 2);
		View first = row(reservations(main), 0);
		assertEquals("Review", text(first, R.id.txt_topic)); // earlier first
		// Callees are listed with country code 1 in front: 6175550111 becomes 16175550111.
		assertEquals("16175550111", text(first, R.id.txt_callees));
		assertEquals("Thu, Mar 21, 2030 2:10 PM", text(row(reservations(main), 1), R.id.txt_schedule_time));
		assertEquals("12025550188, 14155550199", text(row(reservations(main), 1), R.id.txt_callees));
	}

	@Test
	public void scheduledCallDetailDeletesTheCall() {
		MainTabActivity main = mainWith("2025550188", "4155550199", "6175550111");
		ActivityScheduleCall screen = schedule(main, 21, "Standup");
		// On the schedule screen, three callees are summarised as the first two plus a count of
		// the rest; the detail dialog below lists all three.
		assertEquals("2025550188, 4155550199 and 1 others",
				text(screen.getWindow().getDecorView(), R.id.txt_participants_summary));
		waitFor("the call", () -> reservations(main).getCount() == 1);
		clickRow(reservations(main), 0);
		Dialog detail = latestDialog();
		View view = detail.getWindow().getDecorView();
		assertEquals("Weekly", text(view, R.id.txt_repeat));
		assertEquals("Notify participants", text(view, R.id.txt_notify));
		assertEquals("12025550188, 14155550199 and 16175550111", text(view, R.id.txt_participants_summary));

		click(view, R.id.button_delete);
		waitForRequest("/sd/call/deleteSchedule");
		waitFor("the reloaded list", () -> reservations(main).getCount() == 0);
	}

	@Test
	public void scheduleFetchFailureShowsItsDialog() throws Exception {
		// With every API answer being status 500, opening the Scheduled tab fails to load the
		// list.
		useApiAnswering("{\"status\":500}");
		MainTabActivity main = mainWith();
		main.mScheduleTab.select();
		waitFor("the failure", () -> latestDialog() != null);
		assertEquals("Scheduled calls unavailable | Your scheduled calls could not be loaded.", alertText());
	}

	ActivityScheduleCall scheduleScreen(MainTabActivity main) {
		return launch(ActivityScheduleCall.class, new Intent(app, ActivityScheduleCall.class)
				.putExtra("groupId", main.getGroupNewInProgress().getId()));
	}

	@Test
	public void scheduleRefusalsAndFailures() throws Exception {
		MainTabActivity main = mainWith("2025550188");
		// Clearing the location report time makes the first Schedule press refuse for location;
		// removing the active network then makes the second press refuse for connectivity.
		app.getStateManager().setLastLocationReportTime(0);
		ActivityScheduleCall screen = scheduleScreen(main);
		click(screen.getWindow().getDecorView(), R.id.button_schedule);
		assertEquals("Location needed | Please turn on location services so we can route your call.", alertText());

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(screen.getWindow().getDecorView(), R.id.button_schedule);
		assertEquals("No Internet connection | Please check your Internet connection and try again.", alertText());
	}

	@Test
	public void scheduleAnswerOtherThanScheduledFails() throws Exception {
		// Status 200 alone does not count as the call being scheduled, so the screen reports
		// failure.
		useApiAnswering("{\"status\":200}");
		ActivityScheduleCall screen = scheduleScreen(mainWith("2025550188"));
		click(screen.getWindow().getDecorView(), R.id.button_schedule);
		waitFor("the answer", () -> latestDialog() instanceof AlertDialog);
		assertEquals("Scheduling failed | The call could not be scheduled. Please try again.", alertText());
	}

	@Test
	public void midnightHourCanBeScheduled() {
		ActivityScheduleCall screen = scheduleScreen(mainWith("2025550188"));
		click(screen.getWindow().getDecorView(), R.id.button_time);
		((TimePickerDialog) latestDialog()).updateTime(0, 30);
		press(AlertDialog.BUTTON_POSITIVE);
		click(screen.getWindow().getDecorView(), R.id.button_schedule);
		waitForRequest("/sd/call/scheduleCall");
	}

	@Test
	public void scheduleWithNoAnswerTimesOut() throws Exception {
		useApiThatNeverAnswers();
		ActivityScheduleCall screen = scheduleScreen(mainWith("2025550188"));
		click(screen.getWindow().getDecorView(), R.id.button_schedule);
		// Moves the looper clock 20 seconds ahead with no answer so the scheduling timeout fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals("Timeout | Scheduling the call timed out. Would you like to report it?", alertText());
	}
}
