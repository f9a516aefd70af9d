/*
 * Drives the call list on the main screen through keypad and address-book additions, in-place
 * editing, removal and clearing. Each test checks both the rows on screen and the person records
 * in the database. AddressBook answers the contact picks that AppTestBase.addFromAddressBook
 * makes, and alertText compares the title and message of each refusal.
 */
package com.garvovel.crowdcall.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

/**
 * Job 5, the call list: keypad, address book, edit, remove, clear, count and the row formats.
 */
public class CallListTest extends AppTestBase {

	/**
	 * The device's address book, standing in for the contacts provider: phone entries 1 and 2; rows
	 * inserted are kept in INSERTED.
	 */
	public static class AddressBook extends ContentProvider {
		/**
		 * Static, so every AddressBook instance the tests build shares the same list.
		 */
		static final java.util.List<ContentValues> INSERTED = new java.util.ArrayList<ContentValues>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Each row carries two values, so the caller's projection must have two columns;
			// MatrixCursor rejects a row of any other length.
			MatrixCursor cursor = new MatrixCursor(projection);
			// The URI ends in the picked entry: "1" and "2" pick the rows below, and any other id
			// gives an empty cursor.
			String id = uri.getLastPathSegment();
			if (id.equals("1")) {
				cursor.addRow(new Object[] { "Ann Smith", "+1 415 555 0101" });
			} else if (id.equals("2")) {
				cursor.addRow(new Object[] { "No Number", null });
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			INSERTED.add(values);
			// The returned id is the list size after adding, so the first insert answers id 1.
			return android.content.ContentUris.withAppendedId(uri, INSERTED.size());
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void buildEditAndClearTheCallList() {
		registered();
		MainTabActivity main = launchMain();
		View screen = main.getWindow().getDecorView();
		// The note shows while the list is empty.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_alt_note).getVisibility());

		addByKeypad(main, "2025550188");
		addByKeypad(main, "+44 20 7946 0000");
		addFromAddressBook(main, 1);

		ListView list = callees(main);
		// The count shown covers all three additions, from both sources.
		assertEquals("3", text(screen, R.id.txt_participants_number));
		// A US number typed without a plus is shown in national format, and its layout_secondary
		// is hidden.
		assertEquals("(202) 555-0188", text(row(list, 0), R.id.txt_number));
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.layout_secondary).getVisibility());
		assertEquals("+44 20 7946 0000", text(row(list, 1), R.id.txt_number));
		assertEquals("United Kingdom", text(row(list, 1), R.id.txt_country));
		// An international number shows its country and a local time of day such as "3:05 PM".
		assertTrue(text(row(list, 1), R.id.txt_time).matches("\\d+:\\d\\d [AP]M"));
		assertEquals("Ann Smith", text(row(list, 2), R.id.txt_name));
		assertEquals(3, main.database.getPersonRecords(main.getGroupNewInProgress().getId()).size());

		// a row tapped opens for editing; its number can be changed or the row removed
		row(list, 0).performClick();
		idle();
		// Removing row 0 moves the UK number up to position 0.
		row(list, 0).findViewById(R.id.button_edit_number_remove).performClick();
		idle();
		assertEquals("2", text(screen, R.id.txt_participants_number));
		assertEquals("+44 20 7946 0000", text(row(list, 0), R.id.txt_number));

		click(screen, R.id.button_clear);
		assertEquals(0, list.getCount());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_alt_note).getVisibility());
		// Clearing also empties the database rows of the in-progress group, not only the view.
		assertEquals(0, main.database.getPersonRecords(main.getGroupNewInProgress().getId()).size());
	}

	@Test
	public void rowsMarkInvalidNumbersAndAddTheMissingPlus() {
		registered();
		MainTabActivity main = launchMain();
		addByKeypad(main, "12");
		addByKeypad(main, "442079460000");
		ListView list = callees(main);
		// "12" is too short to parse, so it stays as typed and is labelled invalid.
		assertEquals("12", text(row(list, 0), R.id.txt_number));
		assertEquals("Invalid number", text(row(list, 0), R.id.txt_country));
		// Twelve digits starting with 44 get the missing plus and UK formatting.
		assertEquals("+44 20 7946 0000", text(row(list, 1), R.id.txt_number));
	}

	@Test
	public void refusalsShowTheirDialogs() {
		// A limit of two people makes the third addition the one refused.
		registered().setSettingMaxCalleeAllowed(2);
		MainTabActivity main = launchMain();

		addFromAddressBook(main, 2);
		assertEquals("Cannot add contact | This contact has no phone number.", alertText());
		press(AlertDialog.BUTTON_POSITIVE);

		// a second keypad row while one is still empty is the same number twice in the group
		click(main.getWindow().getDecorView(), R.id.button_keypad);
		click(main.getWindow().getDecorView(), R.id.button_keypad);
		assertEquals("Cannot add contact | A number is already being entered.", alertText());
		press(AlertDialog.BUTTON_POSITIVE);

		// The empty row is removed so that the limit counts only the two numbers added next.
		row(callees(main), 0).findViewById(R.id.button_edit_number_remove).performClick();
		addByKeypad(main, "2025550188");
		addByKeypad(main, "2025550199");
		click(main.getWindow().getDecorView(), R.id.button_keypad);
		assertEquals("Cannot add contact | The list already holds the most people allowed.", alertText());
		// Neither the screen nor the database gains a row from the refused addition.
		assertEquals(2, callees(main).getCount());
		long group = main.getGroupNewInProgress().getId();
		assertEquals(2, main.database.getPersonRecords(group).size());

		// dismissed with Back, the dialog makes way for the next error's own text
		latestDialog().cancel();
		idle();
		// With the list full, a contact with no number still gets its own no-number refusal rather
		// than the limit message.
		addFromAddressBook(main, 2);
		assertEquals("Cannot add contact | This contact has no phone number.", alertText());
		press(AlertDialog.BUTTON_POSITIVE);
		addFromAddressBook(main, 1);
		assertEquals("Cannot add contact | The list already holds the most people allowed.", alertText());
		assertEquals(2, main.database.getPersonRecords(group).size());
	}
}
