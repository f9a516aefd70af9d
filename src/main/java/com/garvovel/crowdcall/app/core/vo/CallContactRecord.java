/*
 * Holds one group member's name parts, phone number, source and call statistics as plain fields.
 * The full constructor fills every field; the short one is for records not yet stored.
 * getDisplayName joins the name parts in the order a display-format preference asks for. copy
 * gives an independent record that callers can change without touching the original.
 */
package com.garvovel.crowdcall.app.core.vo;

import com.garvovel.crowdcall.app.core.Constant;

/**
 * One person of a group: a row of the personrecords table.
 */
public class CallContactRecord {

	/**
	 * Left 0 by the constructor that takes no id, until setId is called.
	 */
	long _id;
	int sourceType;				// one of Constant.CallContactRecordSource
	String sourceId;
	String firstname;
	String lastname;
	String middlename;
	String fullname;
	long groupId;
	String phoneNumber;
	String phoneNumberCountryCode;
	String headline;
	boolean favorite;
	/**
	 * The three times are set only through the constructors and setters; nothing in this class
	 * reads a clock.
	 */
	long timeCreate;
	long timeUpdate;
	long timeLastCall;
	/**
	 * Changed only by incrementCallCount, which leaves timeLastCall alone; a caller recording a
	 * call must set that time separately.
	 */
	int countCall;

	public CallContactRecord(long id, int sourceType, String sourceId, String firstname, String lastname,
			String middlename, String fullname, long groupId, String phoneNumber, String phoneNumberCountryCode,
			String headline, boolean favorite, long timeCreate, long timeUpdate, long timeLastCall, int countCall) {

		this._id = id;
		this.sourceType = sourceType;
		this.sourceId = sourceId;
		this.firstname = firstname;
		this.lastname = lastname;
		this.middlename = middlename;
		this.fullname = fullname;
		this.groupId = groupId;
		this.phoneNumber = phoneNumber;
		this.phoneNumberCountryCode = phoneNumberCountryCode;
		this.headline = headline;
		this.favorite = favorite;
		this.timeCreate = timeCreate;
		this.timeUpdate = timeUpdate;
		this.timeLastCall = timeLastCall;
		this.countCall = countCall;
	}

	/**
	 * A new record, not called yet and not favorite; it is updated at its creation time.
	 */
	public CallContactRecord(int sourceType, String sourceId, String firstname, String lastname, String middlename,
			String fullname, long groupId, String phoneNumber, String phoneNumberCountryCode, long timeCreate) {

		this(0, sourceType, sourceId, firstname, lastname, middlename, fullname, groupId, phoneNumber,
				phoneNumberCountryCode, null, false, timeCreate, timeCreate, 0, 0);
	}

	/**
	 * A separate record with the same values, id included.
	 */
	public CallContactRecord copy() {
		// The copy shares the String objects, which cannot change; setting a field of the copy
		// leaves the original as it was.
		return new CallContactRecord(_id, sourceType, sourceId, firstname, lastname, middlename, fullname, groupId,
				phoneNumber, phoneNumberCountryCode, headline, favorite, timeCreate, timeUpdate, timeLastCall, countCall);
	}

	public void incrementCallCount() {
		countCall++;
	}

	public String getDisplayName(int format) {
		return getDisplayName(format, firstname, lastname, middlename, fullname);
	}

	/**
	 * The name parts in the order the format gives (Constant.Preference.Contact.DisplayFormat), else
	 * the full name, else "". Never null.
	 */
	public static String getDisplayName(int format, String first, String last, String middle, String full) {
		// Any format other than NAME_START_LASTNAME gives the order first, middle, last.
		String[] parts = (format == Constant.Preference.Contact.DisplayFormat.NAME_START_LASTNAME)
				? new String[] { last, first, middle }
				: new String[] { first, middle, last };
		String name = "";
		// Null and empty parts are skipped, so no doubled or edge spaces appear: with
		// NAME_START_LASTNAME, last "Lee", first "Ann" and middle null give "Lee Ann"; the other
		// order with middle "" gives "Ann Lee".
		for (String part : parts) {
			if (part != null && part.length() > 0) {
				name += (name.length() > 0 ? " " : "") + part;
			}
		}
		// full is used only when every part is empty; with all parts empty and full null the
		// result is "".
		if (name.length() == 0 && full != null) {
			name = full;
		}
		return name;
	}

	public long getId() {
		return _id;
	}

	public void setId(long _id) {
		this._id = _id;
	}

	public int getSourceType() {
		return sourceType;
	}

	public String getSourceId() {
		return sourceId;
	}

	public String getFirstname() {
		return firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public String getMiddlename() {
		return middlename;
	}

	public String getFullname() {
		return fullname;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getPhoneNumberCountryCode() {
		return phoneNumberCountryCode;
	}

	public String getHeadline() {
		return headline;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public long getTimeCreate() {
		return timeCreate;
	}

	public void setTimeCreate(long timeCreate) {
		this.timeCreate = timeCreate;
	}

	public long getTimeUpdate() {
		return timeUpdate;
	}

	public void setTimeUpdate(long timeUpdate) {
		this.timeUpdate = timeUpdate;
	}

	public long getTimeLastCall() {
		return timeLastCall;
	}

	public void setTimeLastCall(long timeLastCall) {
		this.timeLastCall = timeLastCall;
	}

	public int getCountCall() {
		return countCall;
	}
}
