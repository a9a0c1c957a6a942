package com.dalsaza.mediaserver;

import static com.dalsaza.TestSupport.answerMessage;
import static com.dalsaza.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalsaza.TestSupport;

import java.awt.Component;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.UpnpGatewayStandIn;

/**
 * Logging in through the login window, the server start that follows, and the tray's Logout, with
 * the web service and gateway stand-ins (inside the test network namespace, under Xvfb).
 */
public class LoginTest {
	private static final String EMAIL = "ann@example.com";
	private static ByteArrayOutputStream webService;
	private static UpnpGatewayStandIn gateway;

	@BeforeClass
	public static void startTheSuite() throws Exception {
		webService = TestSupport.startWebService(EMAIL, "secret1");
		gateway = new UpnpGatewayStandIn(InetAddress.getByName("192.0.2.2"), System.out);
		// The gateway is answering before the application starts, so the server start that follows
		// a login can map its ports on it.
		gateway.start(49152);
		ServerController.resetState(); // no keys saved by an earlier test
		// Runs the application inside this JVM. It shows the frame titled AirStream-Suite that
		// loginWindow looks for.
		AirstreamWeb.main(new String[0]);
	}

	/** Types the credentials in the login window and clicks Login. */
	static void login(String email, String password) throws Exception {
		// The fields are filled on the event thread and waited for, so the click queued next sees
		// the typed text.
		SwingUtilities.invokeAndWait(() -> {
			JFrame window = loginWindow();
			TestSupport.find(window, PlaceholderTextField.class).setText(email);
			TestSupport.find(window, PlaceholderPasswordField.class).setText(password);
		});
		click("Login");
	}

	static JFrame loginWindow() {
		for (Window window : Window.getWindows()) {
			if (window.isShowing() && window instanceof JFrame && "AirStream-Suite".equals(((JFrame) window).getTitle())) {
				return (JFrame) window;
			}
		}
		// Returns null when no showing frame has that title, as after a successful login.
		return null;
	}

	/** Clicks the login window's button with the text. */
	static void click(String text) {
		// The click is queued with invokeLater and not awaited, so the caller is not held while a
		// modal message opened by the click is showing. The caller reads that message with
		// answerMessage or polls with waitFor.
		SwingUtilities.invokeLater(() -> {
			for (javax.swing.JButton button : TestSupport.findAll(loginWindow(), javax.swing.JButton.class)) {
				if (text.equals(button.getText())) {
					// Every button carrying that text is clicked, not only the first one.
					button.doClick();
				}
			}
		});
	}

	@Test
	public void showsWhatIsWrongWithTheCredentials() throws Exception {
		login("", "secret1");
		assertEquals("Enter email-id to login.", answerMessage(10));
		login("ann@example", "secret1");
		assertEquals("email-id type not correct.", answerMessage(10));
		login(EMAIL, "");
		assertEquals("Enter password to login.", answerMessage(10));
		login(EMAIL, "short");
		assertEquals("Password too short(should be 6 chars min.)", answerMessage(10));
		login(EMAIL, "wrong-password");
		assertEquals("Invalid username or password \nPlease register from mobile app first", answerMessage(20));
	}

	@Test
	public void logsInStartsTheServerOnTheMappedPortAndLogsOut() throws Exception {
		login(EMAIL, "secret1");
		// The success text may show as a frame title or as a label in a LoginPopup, and shown
		// accepts either.
		assertTrue(waitFor(20, () -> shown("Login successful")));
		assertTrue(UserGuide.frame.isShowing());
		File savedIp = new File(MediaServer.getDataPath());
		// The saved IP file appears only once the server has started. The service log is the
		// failure message, which shows how far registration got.
		assertTrue(webService.toString(), waitFor(60, () -> savedIp.exists()));

		String local = MediaServer.findIpv4Address(true, false).getHostAddress();
		// The file must hold the machine's local IPv4 address; trim drops any surrounding
		// whitespace.
		assertEquals(local, new String(Files.readAllBytes(savedIp.toPath())).trim());
		String registration = "update ip " + EMAIL + " PC:" + local + ":";
		assertTrue(webService.toString(), webService.toString().contains(registration + "8082:Unix:" + MediaServer.macAddress));
		assertTrue(webService.toString(), webService.toString().contains(registration + "8083:Unix:" + MediaServer.macAddress
				+ " external PC:127.0.0.1:8083:Unix:" + MediaServer.macAddress + " router_port_fwd 1"));
		// The server ends up on 8083, and the gateway holds two mappings for it.
		assertEquals(8083, MediaServer.httpPort);
		assertEquals(2, gateway.mappings().size());
		assertTrue(TestSupport.get(8083, "/").isEmpty());
		assertTrue(new File(KeyFiles.getPriPath()).exists());

		// Logout is run directly on the event thread with a new TrayManager, as the tray menu item
		// would run it.
		SwingUtilities.invokeLater(() -> new LogoutListener(new TrayManager()).actionPerformed(null));
		assertEquals("Logged Out Successfully", answerMessage(20));
		// After logout, the web service sees both the P2P logout and the plain logout, the gateway
		// mappings are removed and both key files are deleted.
		assertTrue(waitFor(20, () -> webService.toString().contains("P2P logout " + EMAIL)));
		assertTrue(webService.toString().contains("\nlogout " + EMAIL));
		assertTrue(waitFor(10, () -> gateway.mappings().isEmpty()));
		assertFalse(new File(KeyFiles.getPriPath()).exists());
		assertFalse(new File(KeyFiles.getAirStreamPath()).exists());
		// Only a ConnectException passes; any answer from port 8083 fails the test.
		try {
			TestSupport.get(8083, "/");
			throw new AssertionError("the server still answers");
		} catch (ConnectException stopped) {
			// stopped
		}
		// The login window is shown again once logout completes.
		assertTrue(waitFor(10, () -> shown("AirStream-Suite")));
	}

	/** Whether a shown window has the title, or a label with the text. */
	private static boolean shown(String text) throws Exception {
		// The one-element array lets the event-thread lambda hand its result back to this thread.
		final boolean[] found = new boolean[1];
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows()) {
				// A window matches if it is a JFrame with that title or a LoginPopup with that
				// label text. Because && binds tighter than ||, each instanceof guards its own
				// cast.
				if (window.isShowing() && (window instanceof JFrame && text.equals(((JFrame) window).getTitle())
						|| window instanceof LoginPopup && hasLabel((LoginPopup) window, text))) {
					found[0] = true;
				}
			}
		});
		return found[0];
	}

	private static boolean hasLabel(LoginPopup popup, String text) {
		// Only the direct children of the content pane are searched, so a label nested in an inner
		// panel is not found.
		for (Component component : popup.getContentPane().getComponents()) {
			if (component instanceof JLabel && text.equals(((JLabel) component).getText())) {
				return true;
			}
		}
		return false;
	}
}
