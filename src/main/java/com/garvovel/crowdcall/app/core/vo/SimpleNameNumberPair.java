/*
 * Has no setters; the constructor sets both fields, though code in the same package can still
 * write them directly.
 */
package com.garvovel.crowdcall.app.core.vo;

/**
 * A callee of a scheduled call: a name, which may be null, and a phone number.
 */
public class SimpleNameNumberPair {

	String name;
	String number;

	public SimpleNameNumberPair(String name, String number) {
		this.name = name;
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}
}
