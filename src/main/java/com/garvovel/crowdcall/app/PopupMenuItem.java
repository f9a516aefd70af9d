/*
 * A menu entry that carries just an integer id, fixed when the entry is built.
 */
package com.garvovel.crowdcall.app;

public class PopupMenuItem {

	private int itemId;

	public PopupMenuItem(int itemId) {
		this.itemId = itemId;
	}

	public int getItemId() {
		return itemId;
	}
}
