package com.garvovel.crowdcall.app.core.vo;

import android.content.Context;

import com.garvovel.crowdcall.app.core.Constant;
import com.garvovel.crowdcall.app.core.CrowdCallException;
import com.garvovel.crowdcall.app.util.DeviceUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds call contact records in insertion order, capped at maxSize entries; both add and
 * setCallContactRecords throw CrowdCallException 4001 when the cap would be passed.
 */
public class CallContactRecordSet {

	private int maxSize;
	
	/** List of CallContactRecord */
	protected ArrayList<CallContactRecord> callContactRecords;
	
	public CallContactRecordSet (int maxSize) {
		
		this.maxSize = maxSize;
		this.callContactRecords = new ArrayList<CallContactRecord>();
	}
	
	/**
	 * Add a CallContactRecord at the end of the list.
	 * 
	 * @param callContactRecord
	 * @throws CrowdCallException 
	 */
	public boolean add(CallContactRecord callContactRecord) throws CrowdCallException {
		
		// Each add grows the list by one, so reaching exactly maxSize is where the cap applies.
		if (callContactRecords.size() == maxSize) 
			throw new CrowdCallException(Constant.ErrorCode.Callee.EXCCEED_MAX_CALLEE_ALLOWED);
		
		return	callContactRecords.add(callContactRecord);
		
	}
	
	/**
	 * Removes a CallContactRecord from the list. The specified "CallContactRecord"
	 * must be an exact match of the intended "CallContactRecord" object.
	 * @param callContactRecord
	 * @return boolean
	 */
	public boolean remove(CallContactRecord callContactRecord) {
		
		return callContactRecords.remove(callContactRecord);
		
	}
	
	/**
	 * Removes a CallContactRecord from the list.
	 * 
	 * @param contactId
	 * @return boolean
	 */
	public boolean remove(long contactId) {
		
		boolean bRemoved = false;
		int index = 0;
		
		for(CallContactRecord contactRecord : callContactRecords) {
			
			if (contactId == contactRecord.getId())
				break;
			
			index++;
		}
			
		// When no id matches, index ends equal to size, so nothing is removed; only the first
		// match is removed.
		if (index < callContactRecords.size()) {
			
			callContactRecords.remove(index);
			bRemoved = true;
		}
		
		return bRemoved;
	}
	
	
	/**
	 * Clear the whole list.
	 */
	public void clear() {
		
		callContactRecords.clear();
	}
	
	/**
	 * Get a list of phone numbers
	 * @param cxt
	 * @return String[]
	 */
	public String[] getPhoneNumbers(Context cxt, int format) {
		
		String[] phones = new String[callContactRecords.size()];
		int i = 0;
		
		for (CallContactRecord contactRecord : callContactRecords) {
			
			// One entry per record, in list order; an empty set yields an empty array.
			phones[i++] = DeviceUtil.getFullPhoneNumberWithCountryCode(cxt, contactRecord.getPhoneNumber(), format);
		}
		
		return phones;
		
	}
	
	/**
	 * Get the list of CallContactRecords.
	 * @return ArrayList<CallContactRecord>
	 */
	public ArrayList<CallContactRecord> getRecordArrayList() {
		
		// Returns the backing list itself, so changes made through it show up in this set.
		return callContactRecords;
	}
	
	/**
	 * Set all the CallContactRecords into this object.
	 * @param callContactRecords
	 * #throws CrowdCallException
	 */
	public void	setCallContactRecords( ArrayList<CallContactRecord> callContactRecords) throws CrowdCallException {
		
		if (callContactRecords.size() > maxSize)
			throw new CrowdCallException(Constant.ErrorCode.Callee.EXCCEED_MAX_CALLEE_ALLOWED);

		// Keeps the caller's list rather than a copy.
		this.callContactRecords = callContactRecords;
	}
	
	
	/**
	 * Returns the first record with this id, or null when none matches.
	 */
	public CallContactRecord getCallContactRecord(long contactId)  {
		
		Iterator<CallContactRecord> iterator = callContactRecords.iterator();
		CallContactRecord targetContactRecord = null;
		
		while(iterator.hasNext()) {
			
			CallContactRecord contactRecord = iterator.next();
			
			if(contactRecord.getId() == (contactId) ) {
				
				targetContactRecord = contactRecord;
				break;
			}
		}
		
		return targetContactRecord;
		
	}
	
	/**
	 * Remove the latest call contact record if there's no phone number.
	 */
	public CallContactRecord removeUnCommittedRecord() {
		
		if (callContactRecords.size() > 0) {
			
			CallContactRecord latestContactRecord = callContactRecords.get(callContactRecords.size() - 1);
			
			String phoneNumber = latestContactRecord.getPhoneNumber();
			
			// A number with no digits, such as "( ) -", counts as missing; only the last record is
			// checked, and it is returned when removed.
			if (phoneNumber == null || phoneNumber.replaceAll("\\D", "").length() == 0) {
				
				return callContactRecords.remove(callContactRecords.size() - 1);
			}
		}
		
		return null;
	}

}
