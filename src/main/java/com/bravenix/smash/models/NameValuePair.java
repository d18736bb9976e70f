package com.bravenix.smash.models;

/*
 * One field of a form POST: its name and its value
 */
public class NameValuePair {

	// VARIABLES
	private final String name, value;

	// CONSTRUCTOR
	public NameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	// FUNCTIONS

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
