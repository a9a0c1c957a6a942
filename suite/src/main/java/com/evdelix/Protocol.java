/*
 * Enumerates the two transport protocols, TCP and UDP.
 */
package com.evdelix;

public enum Protocol {
	TCP("TCP"), UDP("UDP");

	Protocol(String n) {

	}
}
