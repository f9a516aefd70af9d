/*
 * Declares only the callback through which a chosen popup menu item is delivered.
 */
package com.garvovel.crowdcall.app;

/**
 * A menu of PopupMenuItems; the chosen item goes to its OnItemSelectedListener.
 */
public class PopupMenu {

	public interface OnItemSelectedListener {
		public void onItemSelected(PopupMenuItem item);
	}
}
