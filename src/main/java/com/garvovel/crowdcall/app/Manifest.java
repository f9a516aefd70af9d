/*
 * Holds one permission-name string constant inside a nested permission class.
 */
package com.garvovel.crowdcall.app;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.garvovel.crowdcall.app.permission.C2D_MESSAGE";
	}
}
