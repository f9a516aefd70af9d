/*
 * Builds the intent that opens the system phone-number picker, then reads the picked entry's
 * display name and number from the returned URI with one content query. One shared instance is
 * made lazily and holds no other state.
 */
package com.garvovel.crowdcall.app.contact.local;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * Picks a phone number from the address book and reads the picked entry.
 */
public class ContactAccessor {

	private static ContactAccessor sInstance;

	public static ContactAccessor getInstance() {
		if (sInstance == null) {
			sInstance = new ContactAccessor();
		}
		return sInstance;
	}

	/**
	 * The picker lists phone numbers, so its result names one number of one contact.
	 */
	public Intent getPickContactIntent() {
		return new Intent(Intent.ACTION_PICK, Phone.CONTENT_URI);
	}

	/**
	 * The display name and number of the picked entry; both stay null when the entry is not found.
	 */
	public ContactInfo loadContact(ContentResolver contentResolver, Uri contactUri) {
		ContactInfo contactInfo = new ContactInfo();
		// The projection order fixes the column indexes read below: 0 is the display name and 1
		// the number.
		Cursor cursor = contentResolver.query(contactUri,
				new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, null);
		// query may give null, and the empty ContactInfo is then returned.
		if (cursor != null) {
			try {
				// Only the first row is read; any further rows are ignored.
				if (cursor.moveToFirst()) {
					contactInfo.setDisplayName(cursor.getString(0));
					contactInfo.setPhoneNumber(cursor.getString(1));
				}
			} finally {
				// Closed in finally, so a failing getString does not leave the cursor open.
				cursor.close();
			}
		}
		return contactInfo;
	}
}
