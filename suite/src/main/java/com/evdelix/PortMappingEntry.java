package com.evdelix;

/**
 * One port mapping the gateway already holds.
 */
public final class PortMappingEntry {

	private final int port;

	PortMappingEntry(int port) {
		this.port = port;
	}

	/** The external port of the mapping. */
	public final int getPort() {
		return port;
	}
}
