/*
 * Builds a three-number call list, saves it as a favorite or calls it, then works the Favorites
 * and History tabs and their detail screens. Tapping a tab row starts a detail activity for a
 * result, and forResult runs it. What the user does there comes back to the main screen, which
 * either loads the group into the Call tab or drops the deleted record from the tab's list.
 */
package com.garvovel.crowdcall.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.garvovel.crowdcall.app.db.DBIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Job 7, save as favorite; job 10, the History tab; job 11, the Favorites tab.
 */
public class GroupsTest extends AppTestBase {

	MainTabActivity listOfThree() {
		registered();
		MainTabActivity main = launchMain();
		addByKeypad(main, "2025550188");
		addByKeypad(main, "4155550199");
		addByKeypad(main, "6175550111");
		// A new second keeps the group saved or called next apart from earlier ones.
		nextSecond();
		return main;
	}

	ListView tabList(MainTabActivity main) {
		// Both tabs show their groups in this one list.
		return (ListView) main.findViewById(R.id.call_list);
	}

	void saveAsFavorite(MainTabActivity main, String name) {
		click(main.getWindow().getDecorView(), R.id.button_favorite);
		Dialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.edit_favorite_name)).setText(name);
		click(dialog.getWindow().getDecorView(), R.id.button_ok);
		assertEquals("Favorite group created.", text(dialog.getWindow().getDecorView(), R.id.txt_result));
		// Advances the looper a second so that delayed work from the favorite dialog runs before
		// the test moves on.
		shadowOf(main.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	@Test
	public void savedFavoriteOpensOnTheFavoritesTab() {
		MainTabActivity main = listOfThree();
		addFromAddressBook(main, 1);
		saveAsFavorite(main, "Team");
		assertEquals(main.mFavoriteTab, main.getSupportActionBar().getSelectedTab());
		View row = row(tabList(main), 0);
		assertEquals("Team", text(row, R.id.txt_name));
		// Ann Smith was added last but is listed first; of the four members, one number is named
		// and the other 2 are counted.
		assertEquals("Ann Smith, 2025550188 and 2 others", text(row, R.id.txt_description)); // names first
	}

	@Test
	public void favoriteGroupDetailRemovesAMemberAndCallsTheGroup() {
		MainTabActivity main = listOfThree();
		saveAsFavorite(main, "Team");

		clickRow(tabList(main), 0);
		forResult(ActivityFavoriteGroupDetail.class, detail -> {
			assertEquals("Team", text(detail.getWindow().getDecorView(), R.id.txt_group_title));
			ListView members = (ListView) detail.findViewById(R.id.listview_contact);
			assertEquals("(202) 555-0188", text(row(members, 0), R.id.txt_name));
			click(row(members, 0), R.id.button_delete);
			// Two members remain, and only those two go to the Call tab, so the 415 number comes
			// first there.
			assertEquals(2, members.getCount());
			click(detail.getWindow().getDecorView(), R.id.button_call);
		});
		assertEquals(main.mCallTab, main.getSupportActionBar().getSelectedTab());
		ListView callees = callees(main);
		assertEquals(2, callees.getCount());
		assertEquals("(415) 555-0199", text(row(callees, 0), R.id.txt_number));
	}

	@Test
	public void deletedFavoriteGroupLeavesTheTab() {
		MainTabActivity main = listOfThree();
		saveAsFavorite(main, "Team");
		clickRow(tabList(main), 0);
		forResult(ActivityFavoriteGroupDetail.class, detail -> detail.buttonDeleteGroup.performClick());
		assertEquals(0, tabList(main).getCount());
		// The group is gone from the database, not only from the tab.
		assertEquals(0, main.database.getGroupRecords(3).size());
	}

	@Test
	public void historyShowsCallsAndCallsAGroupAgain() {
		MainTabActivity main = listOfThree();
		click(main.getWindow().getDecorView(), R.id.button_call);
		main.mHistoryTab.select();
		idle();
		View row = row(tabList(main), 0);
		// A called group is titled by its head count; the first two numbers are named and the rest
		// counted.
		assertEquals("3 people", text(row, R.id.txt_name));
		assertEquals("2025550188, 4155550199 and 1 others", text(row, R.id.txt_description));
		assertTrue(text(row, R.id.txt_time).length() > 0);

		clickRow(tabList(main), 0);
		forResult(ActivityCallHistoryGroupDetail.class, detail -> {
			ListView members = (ListView) detail.findViewById(R.id.listview_contact);
			assertEquals(3, members.getCount());
			assertEquals("(617) 555-0111", text(row(members, 2), R.id.txt_name));
			click(detail.getWindow().getDecorView(), R.id.button_call);
		});
		assertEquals(main.mCallTab, main.getSupportActionBar().getSelectedTab());
		assertEquals(3, callees(main).getCount());
	}

	@Test
	public void historyRecordIsDeletedAndHistoryCleared() {
		MainTabActivity main = listOfThree();
		click(main.getWindow().getDecorView(), R.id.button_call);
		// Waiting a second makes the second call a history record of its own.
		nextSecond();
		click(main.getWindow().getDecorView(), R.id.button_call);
		main.mHistoryTab.select();
		idle();
		assertEquals(2, tabList(main).getCount());

		clickRow(tabList(main), 0);
		forResult(ActivityCallHistoryGroupDetail.class, detail -> detail.buttonDeleteGroup.performClick());
		assertEquals(1, tabList(main).getCount());
		assertEquals(1, main.database.getGroupCalls().size());

		shadowOf(main).clickMenuItem(MainTabActivity.ACTIONBAR_ITEM_ID_CLEAR_CALL_HISTORY);
		// The menu item only starts DBIntentService; Robolectric records the start without running
		// it, so the test runs the service itself.
		Intent clear = shadowOf(app).getNextStartedService();
		assertEquals(DBIntentService.class.getName(), clear.getComponent().getClassName());
		// startCommand with flags 0 and start id 1 runs the clearing; the list updates afterwards,
		// hence the waitFor.
		Robolectric.buildIntentService(DBIntentService.class, clear).create().startCommand(0, 1);
		waitFor("the cleared history", () -> tabList(main).getCount() == 0);
		assertEquals(0, main.database.getGroupCalls().size());
		assertEquals(0, main.database.getGroupRecords(2).size());
	}
}
