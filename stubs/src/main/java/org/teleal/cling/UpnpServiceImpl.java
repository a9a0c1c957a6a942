// Stand-in for the Cling UPnP library, which no registry serves. Nothing in the suite creates a
// service, so this is the type alone.
package org.teleal.cling;

public class UpnpServiceImpl {

	public void shutdown() {
	}
}
