package com.dalsaza.mediaserver;

/**
 * Paths relative to the com/dalsaza/mediaserver resource folder. Callers add that prefix.
 */
public final class IconPaths {

	public static String trayIcon = "res/tray.png";
	public static String windowIcon = "res/window_icon_45x.png";
	public static String macIcon = "res/mac_icon_45x1.png";
}
