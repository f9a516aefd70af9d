/*
 * Holds one scheduled group call: an id, a schedule time, a topic, repeat and notify integers, and
 * a list of callees as name-number pairs. Instances compare by schedule time alone, so a sorted
 * list runs from earliest to latest.
 */
package com.garvovel.crowdcall.app.core.vo;

import java.util.ArrayList;

public class CrowdCallReservation implements Comparable {

	String reservationId;
	
	/**
	 * Starts at -1, but the only constructor always overwrites it with its argument.
	 */
	long scheduleTime = -1;
	
	String topic;
	
	int repeat;
	
	int notify;
	
	/**
	 * The constructor and setCallees keep the caller's list reference, so later changes to that
	 * list show here.
	 */
	ArrayList<SimpleNameNumberPair> callees;
			
	public CrowdCallReservation(String reservationId, long scheduleTime, String topic,
								int repeat, int notify, ArrayList<SimpleNameNumberPair> callees) {
		
		this.reservationId = reservationId;
		this.scheduleTime = scheduleTime;
		this.topic = topic;
		this.repeat = repeat;
		this.notify = notify;
		this.callees = callees;
	}
	
	public String getReservationId() {
		return reservationId;
	}

	public void setReservationId(String reservationId) {
		this.reservationId = reservationId;
	}

	public long getScheduleTime() {
		return scheduleTime;
	}

	public void setScheduleTime(long scheduleTime) {
		this.scheduleTime = scheduleTime;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public int getRepeat() {
		return repeat;
	}

	public void setRepeat(int repeat) {
		this.repeat = repeat;
	}

	public int getNotify() {
		return notify;
	}

	public void setNotify(int notify) {
		this.notify = notify;
	}

	public ArrayList<SimpleNameNumberPair>	getCallees() {
		return callees;
	}
	
	public void setCallees(ArrayList<SimpleNameNumberPair> callees) {
		this.callees = callees;
	}
	
	/**
	 * Orders by scheduleTime ascending, using comparisons rather than subtraction so the long
	 * difference never has to fit in an int; for times 1000 and 2000 this returns -1, and equal
	 * times return 0 whatever the other fields hold.
	 */
	@Override
	public int compareTo(Object arg) {
		if (arg instanceof CrowdCallReservation == false) {
			
			throw new ClassCastException("Not a valid CrowdCallReservation object for comparison");
		}
		
		CrowdCallReservation tempReservation = (CrowdCallReservation) arg;
		
		if (scheduleTime > tempReservation.getScheduleTime()) {
			
			return 1;
		}
		else if (scheduleTime < tempReservation.getScheduleTime()) { 
			
			return -1;
		}
		else {
			
			return 0;
		}
	}
	
	
}
