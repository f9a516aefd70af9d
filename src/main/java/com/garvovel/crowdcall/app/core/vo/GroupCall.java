/*
 * Holds one group call: a local row id, a call id, the group it belongs to, a bridge number, a
 * creation time, and integer call and read statuses whose known values are the CALLSTATUS_ and
 * READSTATUS_ constants. Three constructors cover a stored row with its id, a new call without an
 * id, and a new call without a call id either.
 */
package com.garvovel.crowdcall.app.core.vo;

public class GroupCall {

	long _id;
	String callId;				// group call ID
	long groupId;				// group ID
	String bridgeNumber;		// bridge number
	long timeCreate = -1;		// call time in epoch

	public static final int CALLSTATUS_CALLER_CONNECTED = 0;
	public static final int CALLSTATUS_CALLER_DIALED = 1;
	/**
	 * All three constructors assign callStatus, so this -1 initializer and the one on timeCreate
	 * are always replaced.
	 */
	int callStatus = -1;               

	public static final int READSTATUS_UNREAD = 0;
	public static final int READSTATUS_READ = 1;

	int readStatus = READSTATUS_UNREAD;

	public GroupCall(long id, String callId, long groupId, long timeCreate, String bridgeNumber, 
			int callStatus, int readStatus) {
		
		this._id = id;
		this.callId = callId;
		this.groupId = groupId;
		this.bridgeNumber = bridgeNumber;
		this.timeCreate = timeCreate;
		this.callStatus = callStatus;
		this.readStatus = readStatus;
	}
	
	/**
	 * Leaves _id at its default of 0 until setId is called.
	 */
	public GroupCall(String callId, long groupId, long timeCreate, String bridgeNumber, int callStatus, int readStatus) {
		
		this.callId = callId;
		this.groupId = groupId;
		this.bridgeNumber = bridgeNumber;
		this.timeCreate = timeCreate;
		this.callStatus = callStatus;
		this.readStatus = readStatus;
	}
	
	public GroupCall(long groupId, long timeCreate, String bridgeNumber, int callStatus, int readStatus) {
		// Delegates with a null callId, so _id is 0 and callId is null until they are set.
		this(null, groupId, timeCreate, bridgeNumber, callStatus, readStatus );
	}

	public long getId() {
		return _id;
	}

	public void setId(long _id) {
		this._id = _id;
	}

	public String getCallId() {
		return callId;
	}

	public void setCallId(String callId) {
		this.callId = callId;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public String getBridgeNumber() {
		return bridgeNumber;
	}

	public void setBridgeNumber(String bridgeNumber) {
		this.bridgeNumber = bridgeNumber;
	}

	public long getTimeCreate() {
		return timeCreate;
	}

	public void setTimeCreate(long timeCreate) {
		this.timeCreate = timeCreate;
	}
	
	public int getCallStatus() {
		return callStatus;
	}
	
	public void setCallStatus(int callStatus) {
		this.callStatus = callStatus;
	}

	public int getReadStatus() {
		return readStatus;
	}
	
	public void setReadStatus(int readStatus) {
		this.readStatus = readStatus;
	}
	
	/**
	 * Prints only the id, the call id and the two statuses, e.g. [_id=5, callId=null,
	 * callStatus=1, read=0]; group, bridge number and time are left out.
	 */
	public String toString() {
		
		String output = "";
		output += "[_id=" + _id + ", ";
		output += "callId=" + this.callId + ", ";
		output += "callStatus=" + this.callStatus + ", ";
		output += "read=" + this.readStatus + "]";
		
		return output;
		
	}
}
