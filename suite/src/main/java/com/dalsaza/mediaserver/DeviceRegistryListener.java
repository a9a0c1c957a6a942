/*
 * Logs events from the Cling UPnP registry. Discovery start, failure, newly available remote
 * devices and registry shutdown are written with Log.addEntry using the device display string or
 * the device count. Remote removals and local device changes only call Log.reset, and updates are
 * ignored. The server passed to the constructor is not kept.
 */
package com.dalsaza.mediaserver;

import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.registry.RegistryListener;

final class DeviceRegistryListener implements RegistryListener
{
	DeviceRegistryListener(MediaServer server) {}

	public final void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
		Log.addEntry("Discovery started: " + device.getDisplayString());
	}

	public final void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception exception) {
		// The exception is appended through its toString, so the message includes its class and
		// text.
		Log.addEntry("Discovery failed: " + device.getDisplayString() + " => " + exception);
	}

	public final void remoteDeviceAdded(Registry registry, RemoteDevice device) {
		Log.addEntry("Remote device available: " + device.getDisplayString());
	}

	public final void remoteDeviceUpdated(Registry registry, RemoteDevice device) {}

	public final void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
		Log.reset();
	}

	public final void localDeviceAdded(Registry registry, LocalDevice device) {
		Log.reset();
	}

	public final void localDeviceRemoved(Registry registry, LocalDevice device) {
		Log.reset();
	}

	public final void beforeShutdown(Registry registry) {
		Log.addEntry("Before shutdown, the registry has devices: " + registry.getDevices().size());
	}

	public final void afterShutdown() {
		Log.addEntry("Shutdown of registry complete!");
	}
}
