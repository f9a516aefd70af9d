/*
 * Holds one contact group: a local row id, an external uid, a name, how it was created, a favorite
 * flag, creation and last-call times, and a call count. Constructors range from a full stored row
 * down to a new group with no uid, no last call and a zero count.
 */
package com.garvovel.crowdcall.app.core.vo;

public class GroupRecord {

	/**
	 * Values for createdBy; nothing here checks that createdBy is one of them.
	 */
	public static final int CREATED_BY_NEW_IN_PROGRESS = 1;
	public static final int CREATED_BY_GROUPCALL = 2;
	public static final int CREATED_BY_FAVORATE = 3;
	public static final int CREATED_BY_TAG = 4;
	
	long _id;
	String groupExtUid; 
	String name;
	int createdBy;		// how this group was created, one of CREATED_BY_*
	boolean favorite;
	long timeCreate;
	long timeLastCall;
	int countCall;
	
	public GroupRecord(long _id, String groupExtUid, String name, int createdBy, boolean favorite, long timeCreate,
						long timeLastCall, int countCall) {
		
		this._id = _id;
		this.groupExtUid = groupExtUid;
		this.name = name;
		this.createdBy = createdBy;
		this.favorite = favorite;
		this.timeCreate = timeCreate;
		this.timeLastCall = timeLastCall;
		this.countCall = countCall;
	}
	
	/**
	 * Takes name before groupExtUid, the reverse of the constructor above, and leaves _id at 0.
	 */
	public GroupRecord(String name, String groupExtUid, int createdBy, boolean favorite, long timeCreate, long timeLastCall, int countCall) {
		
		this.groupExtUid = groupExtUid;
		this.name = name;
		this.createdBy = createdBy;
		this.favorite = favorite;
		this.timeCreate = timeCreate;
		this.timeLastCall = timeLastCall;
		this.countCall = countCall;
	}
	
	public GroupRecord(String name, int createdBy, boolean favorite, long timeCreate) {
		
		// Passes a null uid, 0 for timeLastCall and 0 for countCall.
		this(name, null, createdBy, favorite, timeCreate, 0, 0);
	}
	
	
	public long getId() {
		return _id;
	}

	public void setId(long _id) {
		this._id = _id;
	}


	public String getGroupExtUid() {
		return groupExtUid;
	}


	public void setGroupExtUid(String groupExtUid) {
		this.groupExtUid = groupExtUid;
	}


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(int createdBy) {
		this.createdBy = createdBy;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public long getTimeCreate() {
		return timeCreate;
	}

	public void setTimeCreate(long timeCreate) {
		this.timeCreate = timeCreate;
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

	public void setCountCall(int countCall) {
		this.countCall = countCall;
	}

	/**
	 * Changes only countCall; timeLastCall has to be updated with its own setter.
	 */
	public void incrementCallCount() {
		
		countCall++;
	}
	
}
