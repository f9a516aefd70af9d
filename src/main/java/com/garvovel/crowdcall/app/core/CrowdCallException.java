/*
 * Carries an integer error code with an optional message between layers. The no-argument
 * constructor falls back to Constant.ErrorCode.UNKNOWN.
 */
package com.garvovel.crowdcall.app.core;

/**
 * Exception used to communicate error condition/states between layers in a complex function calls.
 */
public class CrowdCallException extends Exception {
	private static final long serialVersionUID = 2791279282676935177L;
	
	int errorCode;
	String errorMessage;
	
	
	public CrowdCallException(int errorCode, String err)
	{
		super(err);
		this.errorCode = errorCode;
		errorMessage = err;
	}
	
	/**
	 * errorMessage stays null here, so getErrorMessage returns null unless the two-argument
	 * constructor was used.
	 */
	public CrowdCallException(int errorCode) {
		super();
		this.errorCode = errorCode;
	}
	
	public CrowdCallException() {
		super();
		errorCode = Constant.ErrorCode.UNKNOWN;
	}
	
	public int getErrorCode() {
		return errorCode;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
}
