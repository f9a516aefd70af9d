/*
 * Wraps the app's SQLite database in one shared adapter that stores and reads three tables:
 * contacts belonging to a group, the groups themselves, and group calls. getInstance builds a
 * single adapter on the application context, and open() must run before any other method because
 * every query uses the handle it sets. Each add method first queries for a matching row and
 * returns -1 instead of inserting a duplicate. Readers either hand back a Cursor that the caller
 * must close, or copy rows into value objects by fixed column index, so the order of each
 * projection is part of the contract.
 */
package com.garvovel.crowdcall.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garvovel.crowdcall.app.core.vo.CallContactRecord;
import com.garvovel.crowdcall.app.core.vo.GroupCall;
import com.garvovel.crowdcall.app.core.vo.GroupRecord;

import java.util.ArrayList;

public class DBAdapter {

	protected static final String PASSWORD_SECRET = "YOUR_PASSWORD_SECRET";

	/**
	 * These table names must match the ones created by the CREATE TABLE statements in
	 * DBAdapterHelper.
	 */
	protected static final String PERSONRECORD_TABLE = "personrecords";
	protected static final String GROUPRECORD_TABLE = "grouprecords";
	protected static final String GROUPCALL_TABLE = "groupcalls";
	
	/**
	 * Created lazily by getInstance and then reused for the rest of the process.
	 */
	private static DBAdapter singleton = null;
	
	/**
	 * Builds the adapter from the application context on the first call, so a short-lived Context
	 * passed in is not held by the static field. A newly built adapter is not yet open; open()
	 * sets the database handle.
	 */
	public static DBAdapter getInstance(Context ctx) {
		if (singleton == null) {
			singleton = new DBAdapter(ctx.getApplicationContext());
		}
		return singleton;
	}
	
	// db fields
	private DBAdapterHelper dbHelper;
	/**
	 * Null until open() runs. Every data method dereferences it, so calling one before open()
	 * throws NullPointerException.
	 */
	private SQLiteDatabase db;
	
	/**
	 * Builds only the helper; creating a SQLiteOpenHelper does not open the database file until
	 * open() asks for it.
	 */
	public DBAdapter(Context ctx) {
		this.dbHelper = new DBAdapterHelper(ctx);
	}

	/**
	 * Opens the database for use.
	 * 
	 * @return a DBAdapter object instance
	 * @throws SQLException
	 *             If the database cannot be opened/created
	 */
	public DBAdapter open() throws SQLException {
		// On first use, getWritableDatabase creates the file through onCreate or upgrades it
		// through onUpgrade. The handle it returns is kept for all later queries. Returning this
		// lets a caller chain open() onto getInstance.
		db = this.dbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Close DB session
	 */
	public void close() {
		// Closing the helper also closes the database it opened, so db must not be used again
		// until open() is called.
		if (dbHelper != null) {
			dbHelper.close();
		}
	}

	/**
	 * Used to create a person record (c.f. getPersonRecords)
	 * 
	 * @param record
	 *            The contact record to be saved
	 */
    public long addPersonRecord(CallContactRecord record) {
        // check if it already exists
        Cursor personRecordCursor = this.db.query(PERSONRECORD_TABLE, new String[]{"firstname", "lastname"},
                "groupId=? AND phoneNumber=? AND phoneNumberCountryCode=?",
                new String[]{Long.toString(record.getGroupId()), record.getPhoneNumber(),
                        record.getPhoneNumberCountryCode()}, null, null, null);
        // A row counts as a duplicate when group, phone number and country code all match. Names
        // are not compared, so the same number added twice to one group is rejected even under a
        // different name.
        try {
            int numRows = personRecordCursor.getCount();
            if (numRows != 0) {
                Log.e("CrowdCall", this.getClass().getSimpleName()
                        + " failed to add person record: already exists in the database");
                // SQLiteDatabase.insert also returns -1 when it fails, so from the result alone a
                // caller cannot tell a duplicate from an insert error.
                return -1L;
            }

            // _id is left out so that SQLite assigns the next autoincrement value, which insert
            // returns. The imageLocalPath and imageRemoteUrl columns are not written here and stay
            // null.
            ContentValues initialValues = new ContentValues();
            initialValues.put("firstname", record.getFirstname());
            initialValues.put("lastname", record.getLastname());
            initialValues.put("middlename", record.getMiddlename());
            initialValues.put("fullname", record.getFullname());
            initialValues.put("headline", record.getHeadline());
            initialValues.put("phoneNumber", record.getPhoneNumber());
            initialValues.put("phoneNumberCountryCode", record.getPhoneNumberCountryCode());
            initialValues.put("timeCreate", record.getTimeCreate());
            initialValues.put("timeUpdate", record.getTimeUpdate());
            initialValues.put("groupId", record.getGroupId());
            initialValues.put("sourceType", record.getSourceType());
            initialValues.put("sourceId", record.getSourceId());
            // SQLite stores the boolean as 1 or 0. The readers turn it back into a boolean with
            // getInt(...) > 0.
            initialValues.put("favorite", record.isFavorite());
            initialValues.put("timeLastCall", record.getTimeLastCall());
            initialValues.put("countCall", record.getCountCall());
            return db.insert(PERSONRECORD_TABLE, null, initialValues);
        } finally {
            // Runs on every path, including the early return for a duplicate, so the lookup cursor
            // is always closed.
            personRecordCursor.close();
        }
    }

	/**
	 * Used to update contact's phone number
	 * 
	 * @param id
	 * @param phoneNumber
	 * @return true if at least one row was updated
	 */
	public boolean updatePersonRecordPhoneNumber(long id, String phoneNumber) {
		// Only phoneNumber changes. Because _id is the primary key, at most one row is touched, so
		// false means no row has that id.
		ContentValues cv = new ContentValues();
		cv.put("phoneNumber", phoneNumber);
		return db.update(PERSONRECORD_TABLE, cv, "_id=?",
                new String[]{Long.toString(id)}) > 0;
	}
	
	/**
	 * Used to update contact's call count.
	 *
	 * @param contact
	 * @return true if at least one row was updated
	 */
	public boolean updatePersonRecordCallCount(CallContactRecord contact) {
		// Writes the count the object already holds rather than incrementing it in SQL, so the
		// caller must raise countCall before calling. For example, an object holding 5 stores 5
		// whatever the row held before.
		ContentValues cv = new ContentValues();
		cv.put("countCall", contact.getCountCall());
		return db.update(PERSONRECORD_TABLE, cv, "_id=?",
                new String[]{Long.toString(contact.getId())}) > 0;
	}

	/**
     * Update the favorite flag on the person's record.
     * 
     * @param contactRecord
     * @return true if at least one row was updated
     */
    public boolean updateContactFavorite(CallContactRecord contactRecord) {
        // Uses the same single-row update by _id as the other updaters and writes only the
        // favorite column.
        ContentValues cv = new ContentValues();
        cv.put("favorite", contactRecord.isFavorite());
        return db.update(PERSONRECORD_TABLE, cv, "_id=?",
                new String[]{Long.toString(contactRecord.getId())}) > 0;
    }
    
	/**
	 * Used to return a cursor of all contacts in a group
	 * 
	 * @param groupId
	 * @return Cursor of all person records
	 */
	public Cursor getPersonRecordsCursor(long groupId) {
		// The caller owns the returned cursor and must close it. The projection lists the same
		// columns, in the same order, that getPersonRecords reads by index.
		return db.query(PERSONRECORD_TABLE, 
				new String[] { "_id", "firstname", "lastname", "middlename", "fullname", "headline", 
				"phoneNumber", "phoneNumberCountryCode", "timeCreate", "timeUpdate", "groupId", "sourceType", "sourceId",
				"favorite", "timeLastCall", "countCall" }, "groupId=?",
                new String[]{Long.toString(groupId)}, null,
				null, null);
	}
	
	/**
	 * Used to return an ArrayList of person records for group
	 * 
	 * @param groupId
	 * @return ArrayList of person records
	 */
	public ArrayList<CallContactRecord> getPersonRecords(long groupId) {

		// The positions in this projection fix the indexes read below; inserting or reordering a
		// name shifts every getXxx call after it.
		Cursor oCursor = db.query(PERSONRECORD_TABLE, new String[] { "_id", "firstname", 
				"lastname", "middlename", "fullname", "headline", "phoneNumber", 
				"phoneNumberCountryCode", "timeCreate", "timeUpdate", "groupId", "sourceType", "sourceId",
				"favorite", "timeLastCall", "countCall" }, "groupId=?",
                new String[]{Long.toString(groupId)}, null, null,
				null);

		// Looping by count means an empty result skips the loop, even though moveToFirst returns
		// false in that case.
		int numRows = oCursor.getCount();
		oCursor.moveToFirst();
		ArrayList<CallContactRecord> records = new ArrayList<CallContactRecord>();
		for (int i = 0; i < numRows; ++i) {
			long id = oCursor.getLong(0);
			String firstname = oCursor.getString(1);
			String lastname = oCursor.getString(2);
			String middlename = oCursor.getString(3);
			String fullname = oCursor.getString(4);
			String headline = oCursor.getString(5);
			String phoneNumber = oCursor.getString(6);
			String phoneNumberCountryCode = oCursor.getString(7);
			long timeCreate = oCursor.getLong(8);
			long timeUpdate = oCursor.getLong(9);
			// Index 10 (groupId) is not read because the WHERE clause makes it equal to the
			// groupId argument, which goes to the constructor instead.
			int sourceType = oCursor.getInt(11);
			String sourceId = oCursor.getString(12);
			boolean favorite = oCursor.getInt(13) > 0;
			long timeLastCall= oCursor.getLong(14);
	        int countCall = oCursor.getInt(15);
			CallContactRecord personRecord = new CallContactRecord(id, sourceType, sourceId, firstname, lastname, 
					middlename, fullname, groupId, phoneNumber, phoneNumberCountryCode, headline, favorite, timeCreate, timeUpdate,
					timeLastCall, countCall);
			records.add(personRecord);
			
			oCursor.moveToNext();
		}
		oCursor.close();

		return records;
	}
	
	/**
	 * Used to return a single contact record
	 * 
	 * @param id
	 * @return single contact record
	 */
	public CallContactRecord getPersonRecord(long id) {

		Cursor oCursor = db.query(PERSONRECORD_TABLE, new String[] { "_id", "firstname", 
				"lastname", "middlename", "fullname", "headline", "phoneNumber", 
				"phoneNumberCountryCode", "timeCreate", "timeUpdate", "groupId", "sourceType", "sourceId",
				"favorite", "timeLastCall", "countCall" }, "_id=?",
                new String[]{Long.toString(id)}, null, null, null);
		
        // _id is the primary key, so the cursor holds zero or one row. Zero rows returns null,
        // which callers must check for.
        try {
            int numRows = oCursor.getCount();
            if (numRows == 0) {
                return null;
            }
            oCursor.moveToFirst();
            String firstname = oCursor.getString(1);
            String lastname = oCursor.getString(2);
            String middlename = oCursor.getString(3);
            String fullname = oCursor.getString(4);
            String headline = oCursor.getString(5);
            String phoneNumber = oCursor.getString(6);
            String phoneNumberCountryCode = oCursor.getString(7);
            long timeCreate = oCursor.getLong(8);
            long timeUpdate = oCursor.getLong(9);
            // Unlike the group listing, groupId is read from column 10 here, because only the
            // row's _id is known.
            long groupId = oCursor.getLong(10);
            int sourceType = oCursor.getInt(11);
            String sourceId = oCursor.getString(12);
            boolean favorite = oCursor.getInt(13) > 0;
            long timeLastCall = oCursor.getLong(14);
            int countCall = oCursor.getInt(15);
            CallContactRecord personRecord = new CallContactRecord(id, sourceType, sourceId, firstname, lastname, middlename,
                    fullname, groupId, phoneNumber, phoneNumberCountryCode, headline, favorite, timeCreate,
                    timeUpdate, timeLastCall, countCall);
            return personRecord;
        } finally {
            // Also runs on the early null return, so the cursor is closed on both paths.
            oCursor.close();
        }
	}
	
	/**
	 * Used to batch remove contact records
	 * 
	 * @param ids
	 * @return number of rows deleted
	 */
	public int deletePersonRecords(long[] ids) {
		// Each id is deleted in its own statement. Since _id is unique, each delete removes 0 or 1
		// rows, so count is the number of ids that existed. For example, ids {3, 7, 9} with no row
		// 7 gives 2.
		int count = 0;
		for (long id : ids) {
			int num = db.delete(PERSONRECORD_TABLE, "_id=?",
                    new String[]{Long.toString(id)});
			if (num == 1) {
				count++;
			}
		}
		return count;
	}
	
    /**
     * Delete all person records for a group.
     * 
     * @param groupId
     * @return number of rows deleted
     */
    public int deletePersonRecordsByGroupId(long groupId) {
        // Removes every contact in the group in one statement and returns how many rows went; the
        // result is 0 when the group has no contacts.
        return db.delete(PERSONRECORD_TABLE, "groupId=?",
                new String[] { Long.toString(groupId) });
    }
    
	/**
	 * Used to create a group record (c.f. getGroupRecords)
	 * 
	 * @param groupRecord
	 *            The GroupRecord record to be saved
	 */
    public long addGroupRecord(GroupRecord groupRecord) {
        // check if it already exists
        Cursor groupRecordCursor = this.db.query(GROUPRECORD_TABLE, new String[] { "name" },
                "timeCreate=?", new String[] { Long.toString(groupRecord.getTimeCreate()) }, null, null, null);
        // Duplicates are detected by timeCreate alone, so a second group carrying the same
        // creation timestamp as an existing one returns -1 and is not stored.
        try {
            int numRows = groupRecordCursor.getCount();
            if (numRows != 0) {
                Log.e("CrowdCall", this.getClass().getSimpleName()
                        + " failed to add group record: already exists in the database");
                return -1L;
            }

            // _id is left to SQLite. Elsewhere this generated id is what the groupId arguments and
            // the contacts' groupId column refer to.
            ContentValues initialValues = new ContentValues();
            initialValues.put("groupExtUid", groupRecord.getGroupExtUid());
            initialValues.put("name", groupRecord.getName());
            initialValues.put("createdBy", groupRecord.getCreatedBy());
            initialValues.put("favorite", groupRecord.isFavorite());
            initialValues.put("timeCreate", groupRecord.getTimeCreate());
            initialValues.put("timeLastCall", groupRecord.getTimeLastCall());
            initialValues.put("countCall", groupRecord.getCountCall());
            return db.insert(GROUPRECORD_TABLE, null, initialValues);
        } finally {
            groupRecordCursor.close();
        }
    }
    
    /**
     * Used to return an ArrayList of group records
     * 
     * @return ArrayList of group records created by the given creator
     */
    public ArrayList<GroupRecord> getGroupRecords(int createdBy) {
        // Returns only groups whose createdBy equals the argument. There is no ORDER BY, so no
        // order is specified.
        Cursor oCursor = db.query(GROUPRECORD_TABLE,
                new String[] { "_id", "groupExtUid", "name", "createdBy", "favorite", "timeCreate",
                        "timeLastCall", "countCall" }, "createdBy=?",
                new String[]{Integer.toString(createdBy)}, null, null, null);

        int numRows = oCursor.getCount();
        oCursor.moveToFirst();
        ArrayList<GroupRecord> groupRecords = new ArrayList<GroupRecord>();
        for (int i = 0; i < numRows; ++i) {
            long id = oCursor.getLong(0);
            String groupExtUid = oCursor.getString(1);
            String name = oCursor.getString(2);
            // Index 3 (createdBy) is skipped because the WHERE clause makes it equal to the
            // argument, which the constructor receives instead.
            boolean favorite = oCursor.getInt(4) > 0;
            long timeCreate = oCursor.getLong(5);
            long timeLastCall = oCursor.getLong(6);
            int countCall = oCursor.getInt(7);
            GroupRecord groupRecord = new GroupRecord(id, groupExtUid, name, createdBy, favorite, timeCreate, timeLastCall,
                    countCall);
            groupRecords.add(groupRecord);

            oCursor.moveToNext();
        }
        oCursor.close();

        return groupRecords;
    }
    
    /**
     * Used to return a single group record
     * 
     * @param groupId
     * @return single group record
     */
    public GroupRecord getGroupRecord(long groupId) {
        Cursor oCursor = db.query(GROUPRECORD_TABLE, new String[] { "_id",
                "groupExtUid", "name", "createdBy", "favorite", "timeCreate", "timeLastCall", "countCall" }, "_id=?",
                new String[]{Long.toString(groupId)}, null, null, null);
        
        // Zero or one row, because _id is the primary key; null means no such group.
        try {
            int numRows = oCursor.getCount();
            if (numRows == 0) {
                return null;
            }
            oCursor.moveToFirst();
            long id = oCursor.getLong(0);
            String groupExtUid = oCursor.getString(1);
            String name = oCursor.getString(2);
            int createdBy = oCursor.getInt(3);
            boolean favorite = oCursor.getInt(4) > 0;
            long timeCreate = oCursor.getLong(5);
            long timeLastCall = oCursor.getLong(6);
            int countCall = oCursor.getInt(7);
            GroupRecord groupRecord = new GroupRecord(id, groupExtUid, name, createdBy, favorite, timeCreate, timeLastCall,
                    countCall);
            return groupRecord;
        } finally {
            oCursor.close();
        }
    }
    
    /**
     * Used to return a cursor of all favorite groups, sorted by name
     * 
     * @return Cursor of all favorite group records
     */
    public Cursor getFavoriteGroupRecordsCursor() {
        // favorite is compared with the string "1". The INTEGER affinity of the column makes
        // SQLite compare it as a number, so rows stored as true match. Results are ordered by
        // name, and the caller must close the cursor.
        return db.query(GROUPRECORD_TABLE, new String[] { "_id", "groupExtUid",
                "name", "createdBy", "favorite", "timeCreate", "timeLastCall", "countCall" }, "favorite=?",
                new String[]{Integer.toString(1)}, null, null,
                "name ASC");
    }
    
    /**
     * Used to batch remove group records
     * 
     * @param ids
     * @return number of rows deleted
     */
    public int deleteGroupRecords(long[] ids) {
        // Counts only the ids that matched a row, as in deletePersonRecords. Contacts pointing at
        // these groups are not removed here; deletePersonRecordsByGroupId removes them.
        int count = 0;
        for (long id : ids) {
            int num = db.delete(GROUPRECORD_TABLE, "_id=?",
                    new String[]{Long.toString(id)});
            if (num == 1) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Delete a group record
     * @param groupId
     * @return number of rows deleted
     */
    public int deleteGroupRecord(long groupId) {
        // Returns 0 or 1. Contacts in the group must be removed separately with
        // deletePersonRecordsByGroupId.
        return db.delete(GROUPRECORD_TABLE, "_id=?",
                new String[]{Long.toString(groupId)});
    }
    
	/**
	 * Used to create a group call record (c.f. getGroupCalls)
	 * 
	 * @param callData
	 *            The GroupCall record to be saved
	 */
    public long addGroupCall(GroupCall callData) {
        // check if it already exists
        Cursor callCursor = this.db.query(GROUPCALL_TABLE, new String[] { "_id" },
                "timeCreate=?", new String[] { Long.toString(callData.getTimeCreate()) },
                null, null, null);
        // As with groups, a call is a duplicate when another row has the same timeCreate; in that
        // case -1 is returned and nothing is inserted.
        try {
            int numRows = callCursor.getCount();
            if (numRows != 0) {
                Log.e("CrowdCall", this.getClass().getSimpleName()
                        + " failed to add call record: already exists in the database");
                return -1;
            }

            // The text callId column holds the call's own identifier, which is separate from the
            // generated _id that insert returns.
            ContentValues initialValues = new ContentValues();
            initialValues.put("callId", callData.getCallId());
            initialValues.put("groupId", callData.getGroupId());
            initialValues.put("bridgeNumber", callData.getBridgeNumber());
            initialValues.put("timeCreate", callData.getTimeCreate());
            initialValues.put("callStatus", callData.getCallStatus());
            initialValues.put("readStatus", callData.getReadStatus());
            return db.insert(GROUPCALL_TABLE, null, initialValues);
        } finally {
            callCursor.close();
        }
    }
    
    /**
     * Used to return a cursor of all call history
     * 
     * @return Cursor of all call history records
     */
    public Cursor getGroupCallsCursor() {
        // Has no WHERE clause, so every call is included, newest first by timeCreate. The caller
        // must close the cursor.
        return db.query(GROUPCALL_TABLE, 
                new String[] { "_id", "callId", "groupId", "bridgeNumber", "timeCreate", "callStatus", "readStatus" },
                null, null, null, null,
                "timeCreate DESC");
    }
    
    /**
     * Used to return an ArrayList of call history records
     * 
     * @return ArrayList of call history records
     */
    public ArrayList<GroupCall> getGroupCalls() {

        // Uses the same projection and order as getGroupCallsCursor, so the list and the cursor
        // show calls in the same sequence.
        Cursor oCursor = db.query(GROUPCALL_TABLE, new String[] { "_id", "callId",
                "groupId", "bridgeNumber", "timeCreate", "callStatus", "readStatus" }, null, null, null, null,
                "timeCreate DESC");

        int numRows = oCursor.getCount();
        oCursor.moveToFirst();
        ArrayList<GroupCall> callHistories = new ArrayList<GroupCall>();
        for (int i = 0; i < numRows; ++i) {
            long id = oCursor.getLong(0);
            String callId = oCursor.getString(1);
            long groupId = oCursor.getLong(2);
            String bridgeNumber = oCursor.getString(3);
            long timeCreate = oCursor.getLong(4);
            int callStatus = oCursor.getInt(5);
            int readStatus = oCursor.getInt(6);
            // The constructor takes timeCreate before bridgeNumber, which differs from the order
            // of the projection.
            GroupCall callHistory = new GroupCall(id, callId, groupId, timeCreate, bridgeNumber, callStatus, readStatus);
            callHistories.add(callHistory);
            
            oCursor.moveToNext();
        }
        oCursor.close();

        return callHistories;
    }
    
    /**
     * Used to return a single call history record
     * 
     * @param callId
     * @return single call history record
     */
	public GroupCall getGroupCall(long callId) {
		// The callId parameter is matched against _id, not against the callId column; that text
		// column is read back as callExtUid.
		Cursor oCursor = db.query(GROUPCALL_TABLE, new String[] { "_id",
                "callId", "groupId", "bridgeNumber", "timeCreate", "callStatus", "readStatus" }, "_id=?",
                new String[]{Long.toString(callId)}, null, null, null);
        
        try {
            int numRows = oCursor.getCount();
            if (numRows == 0) {
                return null;
            }
            oCursor.moveToFirst();
            String callExtUid = oCursor.getString(1);
            long groupId = oCursor.getLong(2);
            String bridgeNumber = oCursor.getString(3);
            long timeCreate = oCursor.getLong(4);
            int callStatus = oCursor.getInt(5);
            int readStatus = oCursor.getInt(6);
            // The argument is passed as the row id because the WHERE clause makes it equal to
            // column 0.
            GroupCall callHistory = new GroupCall(callId, callExtUid, groupId, timeCreate, bridgeNumber, callStatus, readStatus);
            return callHistory;
        } finally {
            oCursor.close();
        }
	}
	
	/**
	 * Delete a call record
	 * 
	 * @param id
	 * @return number of rows deleted
	 */
	public int deleteGroupCall(long id) {
        // Removes only the call row; the group and contacts it refers to stay unless they are
        // deleted separately, as DBIntentService does.
        return db.delete(GROUPCALL_TABLE, "_id=?",
                new String[]{Long.toString(id)});
	}
}
