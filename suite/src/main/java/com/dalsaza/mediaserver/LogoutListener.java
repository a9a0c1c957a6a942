/*
 * Ends a session from the tray menu. With default credentials, only the local teardown in
 * performLogout runs. Otherwise the server logout comes first, then the local teardown. Unless
 * offline, the hole-punch timers are then cancelled and the session for the last email cleared,
 * and up to three attempts remove the router port mappings.
 */
package com.dalsaza.mediaserver;

import com.net.session.SessionClearer;
import com.evdelix.UpnpPortMapper;
import com.dalsaza.airstream.httpserver.MediaHttpServer;
import com.dalsaza.holepunch.HolePunch;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.teleal.cling.UpnpServiceImpl;

/** Handles everything required to handle logouts. */
final class LogoutListener implements ActionListener {

	/** Main frame */
	private TrayManager mainFrame;

	/**
	 * Construct the object.
	 *
	 * @param mainFrame1 Parent main frame
	 */
	LogoutListener(final TrayManager mainFrame1) {
		this.mainFrame = mainFrame1;
	}

	@Override
	public final void actionPerformed(final ActionEvent actionEvent) {
		if (AirstreamWeb.useDefaultCredentials) {
			performLogout();
		} else if (!AirstreamWeb.useDefaultCredentials) {
			final ServerClient oServerClient = ServerClient.getInstance();
			oServerClient.logout();
			performLogout();
			if (!AirstreamWeb.offlineMode) {
				new HolePunch();
				try
				{
					HolePunch.punchTimer.cancel();
				}
				catch(final Exception exception)
				{
					exception.printStackTrace();
					Log.recordPair("HP","mTimerForUDPAlive cancel error.\n");
				}
				// Each timer is cancelled in its own try, so a failure cancelling the first still
				// lets this one be cancelled.
				try
				{
					HolePunch.keepAliveTimer.cancel();
				}
				catch(final Exception exception)
				{
					exception.printStackTrace();
					Log.recordPair("HP","mTimerForHttpAlive cancel error.\n");
				}

				SessionClearer.clearSession(AirstreamWeb.lastEmail);
			}
			if (!AirstreamWeb.useDefaultCredentials) {
				Log.logWarning();
				// Stops at the first successful removal. Each failure sleeps 100 ms, so three
				// failures take about 300 ms before it gives up.
				for (int loop_var = 3; loop_var > 0 && !UpnpPortMapper.getInstance().removeMappings(); loop_var--) {
					try {
						Thread.sleep(100);
					} catch (final InterruptedException exception) {
						exception.printStackTrace();
					}
				}
				Log.addEntry("Logout Stopping Cling...");
				// No UPnP service is held at this point, so this shutdown always fails quietly
				final UpnpServiceImpl upnpService = null;
				try {
					upnpService.shutdown();
				} catch (final Exception exception) {
				}
			}
		}
	}

	/** What to do when the user decides to log out. */
	private void performLogout() {
		if (OsDetector.isWindows()) {
			this.mainFrame.disableStandby();
		}
		this.mainFrame.logoutItem.setEnabled(false);

		// The HTTP server is stopped only when an instance exists.
		if (MediaHttpServer.instance
				!= null) {
			MediaHttpServer.instance.stop();
			Log.logWarning();
		}
		// Any exception from the reset, the dialog or the restart is swallowed, which silently
		// skips the remaining steps.
		try
		{
			final ServerController oServerController = ServerController.getInstance();
			oServerController.resetState();
			// The message dialog is modal, so restartIfPending runs only after the user dismisses
			// it.
			JOptionPane.showMessageDialog(null, "Logged Out Successfully", "Airstream", JOptionPane.INFORMATION_MESSAGE, new ImageIcon(this.mainFrame.getClass().getResource("/com/dalsaza/mediaserver/res/alert.png")));
			ServerController.getInstance().restartIfPending();
		}
		catch(final Exception exception)
		{

		}
	}
}
