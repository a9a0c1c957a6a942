/*
 * Installs the system tray icon and its popup menu when constructed. The menu has two greyed
 * header rows, the suite version and the local IP with the HTTP port, followed by block, logout
 * and exit items. Each item is wired to a listener object built with this manager. An undecorated
 * dialog placed at 0,0 is shown and passed to the mouse listener along with the popup. When the
 * platform has no system tray nothing is installed, and trayIcon and logoutItem stay null.
 */
package com.dalsaza.mediaserver;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;
import java.util.Properties;

import javax.swing.JDialog;

public final class TrayManager {

    /** The tray icon. */
    private TrayIcon trayIcon;

    /**
     * Field initializers run before the constructor body, so these listeners already exist when
     * setupTrayIcon wires them to menu items.
     */
    private ActionListener exitListener = new ExitListener(this);
    private ActionListener blockListener = new FirstRunListener(this);
    private ActionListener logoutListener = new LogoutListener(this);
    private ActionListener optionsListener = new NoOpListener(this);

    /**
     * Assigned only in setupTrayIcon; it stays null when the tray is unsupported.
     */
    MenuItem logoutItem;

    /**
     * Instantiates a new tray manager for the tray icon and its menu.
     */
    public TrayManager() {
        setupTrayIcon();
    }

    /**
     * Sets up the tray icon, adds it and the menu to the tray.
     *
     * @return true, if successful
     */
    private boolean setupTrayIcon() {

        // Created before the tray check but made visible only on the supported-tray path below.
        JDialog jDialog = new JDialog();
        jDialog.setUndecorated(true);


        if (SystemTray.isSupported()) {

            // get the SystemTray instance and set a tray icon
            final SystemTray tray = SystemTray.getSystemTray();
            URL systemTrayIcon = null;
            try {
                // Windows uses the tray icon resource and every other OS uses the Mac icon.
                // getResource returns null rather than throwing when a resource is missing.
                if (OsDetector.isWindows()) {
                    systemTrayIcon = this.getClass().getResource(
                            IconPaths.trayIcon);
                } else {
                    systemTrayIcon = this.getClass().getResource(
                            IconPaths.macIcon);
                }
            } catch (final Exception e) {
                // Ignore failure to find file
            }

            final Image image = Toolkit.getDefaultToolkit().getImage(
                    systemTrayIcon);
            trayIcon = new TrayIcon(image, "Click for more options");
            Log.reset();

            // Fires when the tray icon itself is activated, separately from the popup's menu
            // items.
            trayIcon.addActionListener(optionsListener);

            final PopupMenu popup = new PopupMenu();

            // Create menu items
            final MenuItem blockItem = new MenuItem("Block files & folders");
            final MenuItem exitItem = new MenuItem("Exit");
            logoutItem = new MenuItem("Logout");

            // Add action listeners to menu items
            blockItem.addActionListener(blockListener);
            exitItem.addActionListener(exitListener);

            logoutItem.addActionListener(logoutListener);

            // Build the first 2 rows of the tray menu, non-active
            final MenuItem suite = new MenuItem(getSuiteVersionLabel());
            suite.setFont(AirstreamWeb.createTitleFont(13));
            // Greys out the two header rows so they act as labels, not commands.
            suite.enable(false);
            popup.add(suite);

            int port = MediaServer.httpPort;
            final MenuItem portMenu = new MenuItem(getLocalIpLabel());
            portMenu.setFont(AirstreamWeb.createTitleFont(12));
            portMenu.enable(false);
            popup.add(portMenu);
            popup.addSeparator();

            // Add active menu items
            popup.add(blockItem);
            popup.addSeparator();
            popup.add(logoutItem);
            popup.addSeparator();
            popup.add(exitItem);

            // Only on Linux the menu ends with an extra separator and an item with an empty label.
            if (OsDetector.isLinux()) {
                popup.addSeparator();
                popup.add(new MenuItem(""));
            }

            trayIcon.setPopupMenu(popup);
            // Scales the loaded image to the size of the tray slot.
            trayIcon.setImageAutoSize(true);

            final PopupMenuListener mouseListener = new PopupMenuListener(this, jDialog, popup);
            trayIcon.addMouseListener(mouseListener);

            try {
                jDialog.setResizable(false);
                jDialog.setLocation(0, 0);
                jDialog.setVisible(true);
                // tray.add throws AWTException when no tray is present, which leads to the false
                // return below.
                tray.add(trayIcon);
                return true;
            } catch (final AWTException e) {
                Log.logError();
            }
            return false;

        }

        return false;
    }

    /**
     * Removes the tray icon from tray.
     */
    public final void removeTrayIcon() {
        // SystemTray.getSystemTray throws UnsupportedOperationException on platforms without a
        // tray.
        final SystemTray tray = SystemTray.getSystemTray();
        tray.remove(trayIcon);
    }

    /**
     * Disable standby.
     */
    public static void disableStandby() {
        final Runtime runtime = Runtime.getRuntime();
        try {
            // The process is started but never waited on; only a failure to launch it, as an
            // IOException, is caught, and its exit status is not checked.
            runtime.exec("POWERCFG -change -standby-timeout-ac 30");
        } catch (final IOException ex) {
            return;
        }
    }

    /**
     * Gets the suite version label.
     *
     * @return the suite version label
     */
    private static String getSuiteVersionLabel() {
        final Properties urlConfig = new Properties();
        InputStream resourceAsStream = null;
        String temp;
        try {
            String fileName = "urlConfig.properties";
            resourceAsStream = ClassLoader.getSystemResourceAsStream(fileName);
            urlConfig.load(resourceAsStream);
            resourceAsStream.close();
            temp = urlConfig.getProperty("AIRSTREAM_SUITE_VERSION");

            Log.reset();
        } catch (final IOException e) {
            // The fixed fallback label is used only when loading throws IOException; an absent key
            // yields null.
            temp = "AirStream 5.0";
        }
        return temp;
    }

    /**
     * Gets the local ip label.
     *
     * @return the local ip label
     */
    private static String getLocalIpLabel() {
        String ipLocal = "";
        InetAddress ip = null;

        try {
            ip = MediaServer.findIpv4Address(true, false);

        } catch (SocketException e) {

            e.printStackTrace();
        }

        // Discover ip; without one the label shows none
        if (ip != null) {
            ipLocal = ip.getHostAddress().trim();
        }
        Log.reset();
        return "IP: " + ipLocal + ":"
                + MediaServer.httpPort;
    }

}
