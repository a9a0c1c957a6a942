package com.dalsaza.airstream.httpserver;

/**
 * One HTTP header: its name as sent, and its value.
 */
public final class Header {
	private final String name;
	private final String value;

	Header(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public final String getName() {
		return name;
	}

	public final String getValue() {
		return value;
	}
}
