package com.dalsaza.mediaserver;

import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.registry.RegistryListener;

final class DeviceRegistryListener implements RegistryListener
{
	DeviceRegistryListener(MediaServer paramMediaServer) {}

	public final void remoteDeviceDiscoveryStarted(Registry paramRegistry, RemoteDevice paramRemoteDevice) {
		Log.addEntry(new StringBuilder("Discovery started: ").append(paramRemoteDevice.getDisplayString()).toString());
	}

	public final void remoteDeviceDiscoveryFailed(Registry paramRegistry, RemoteDevice paramRemoteDevice, Exception paramException) {
		Log.addEntry(new StringBuilder("Discovery failed: ").append(paramRemoteDevice.getDisplayString()).append(" => ").append(paramException).toString());
	}

	public final void remoteDeviceAdded(Registry paramRegistry, RemoteDevice paramRemoteDevice) {
		Log.addEntry(new StringBuilder("Remote device available: ").append(paramRemoteDevice.getDisplayString()).toString());
	}

	public final void remoteDeviceUpdated(Registry paramRegistry, RemoteDevice paramRemoteDevice) {}

	public final void remoteDeviceRemoved(Registry paramRegistry, RemoteDevice paramRemoteDevice) {
		new StringBuilder("Remote device removed: ").append(paramRemoteDevice.getDisplayString());
		Log.reset();
	}

	public final void localDeviceAdded(Registry paramRegistry, LocalDevice paramLocalDevice) {
		new StringBuilder("Local device added: ").append(paramLocalDevice.getDisplayString());
		Log.reset();
	}

	public final void localDeviceRemoved(Registry paramRegistry, LocalDevice paramLocalDevice) {
		new StringBuilder("Local device removed: ").append(paramLocalDevice.getDisplayString());
		Log.reset();
	}

	public final void beforeShutdown(Registry paramRegistry) {
		Log.addEntry(new StringBuilder("Before shutdown, the registry has devices: ").append(paramRegistry.getDevices().size()).toString());
	}

	public final void afterShutdown() {
		Log.addEntry("Shutdown of registry complete!");
	}
}
