/*
 * Holds one row of the debug menu: an action id matched against the int constants below, plus a
 * title, a description and a drawable resource id, all set by the constructor and changeable
 * through setters.
 */
package com.garvovel.crowdcall.app.debug;

public class DebugActionItem {
	/**
	 * The click handler in DebugActivity compares action ids by value, so each constant must stay
	 * distinct; the values need not be consecutive.
	 */
	public static final int VIEW_DEVICE_UUID = 1;
	public static final int VIEW_NOTIFICATION_STATUS = 2;
	public static final int VIEW_C2DM_REG_ID = 3;
	public static final int GET_DATABASE = 4;
	public static final int PROTOTYPE_UI = 99;
	public static final int VERIFY_PHONE_NUMBER = 98;
	public static final int REGISTER_PHONE_NUMBER = 97;
	public static final int CALL_CREATE_MODE = 96;
	
	int actionId;
	String title;
	String description;
	/**
	 * Read back through getImageResourceId, whose name differs from this field and from its
	 * setter.
	 */
	int imageResId;
	
	public DebugActionItem(int actionId, String title, String description, int imageResourceId){
		this.actionId = actionId;
		this.title = title;
		this.description = description;
		this.imageResId = imageResourceId;
	}
	
	public int getActionId() {
		return actionId;
	}
	public void setActionId(int actionId) {
		this.actionId = actionId;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public int getImageResourceId() {
		return imageResId;
	}
	public void setImageResId(int imageResId) {
		this.imageResId = imageResId;
	}
}
