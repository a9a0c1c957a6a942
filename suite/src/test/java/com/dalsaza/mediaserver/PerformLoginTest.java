package com.dalsaza.mediaserver;

import static com.dalsaza.TestSupport.answerMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The branches of a login: online with each answer of the web service, and offline. */
public class PerformLoginTest {
	/**
	 * Both fields are volatile because the server's handler thread reads them while tests change
	 * them.
	 */
	private static volatile boolean online = true;
	private static volatile int errorCode;
	private static AirstreamWeb web;

	@BeforeClass
	public static void startWebService() throws Exception {
		HttpServer service = HttpServer.create(new InetSocketAddress(80), 5);
		service.createContext("/", exchange -> {
			boolean check = "www.google.com".equals(exchange.getRequestHeaders().getFirst("Host"));
			byte[] answer = (check ? "<html></html>" : "{\"errorCode\":" + errorCode + "}").getBytes();
			exchange.getResponseHeaders().set("Content-Type", check ? "text/html" : "application/json");
			// The connectivity check gets 503 only while offline; every other answer is 200 with
			// the JSON body.
			exchange.sendResponseHeaders(check && !online ? 503 : 200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		service.start();
		ServerController.resetState(); // no keys saved by an earlier test
		SwingUtilities.invokeAndWait(() -> web = new AirstreamWeb());
		AirstreamWeb.userEmail = "ann@example.com";
		AirstreamWeb.userPassword = "secret1";
	}

	private static String loginAnswered(int code) throws Exception {
		errorCode = code;
		// performLogin runs on its own thread, leaving this thread free to read the message the
		// login shows within 20 seconds.
		new Thread(() -> AirstreamWeb.performLogin(web)).start();
		return answerMessage(20);
	}

	@Test
	public void anUnknownUserOfARegisteredSuiteLosesTheSavedKeys() throws Exception {
		// With saved keys and registered set, errorCode 4 deletes the private key and the config
		// file. registered is reset afterwards for the other tests.
		AirstreamWeb.saveKeys();
		AirstreamWeb.registered = true;
		assertTrue(new File(KeyFiles.getPriPath()).exists());
		assertEquals("Invalid username or password \nPlease register from mobile app first", loginAnswered(4));
		assertFalse(new File(KeyFiles.getPriPath()).exists());
		assertFalse(new File(AirstreamWeb.getConfigPath()).exists());
		AirstreamWeb.registered = false;
	}

	@Test
	public void anyOtherAnswerAsksToTryLater() throws Exception {
		// errorCode 2 is taken here as any answer other than 4.
		assertEquals("Cannot login try again later..", loginAnswered(2));
	}

	@Test
	public void aPasswordBeyondAsciiReachesTheService() throws Exception {
		AirstreamWeb.userPassword = "pässwort";
		try {
			assertEquals("Invalid username or password \nPlease register from mobile app first", loginAnswered(4));
			// The encrypted password the suite sent must equal the hex of the same non-ASCII
			// password encrypted here.
			assertEquals(AesEncryptor.toHex(new AesEncryptor().encrypt("pässwort")), AirstreamWeb.encryptedPassword);
		} finally {
			AirstreamWeb.userPassword = "secret1";
		}
	}

	@Test
	public void aLoginThatFailsHereShowsTheLoginButtonsAgain() throws Exception {
		// The empty password and the hidden login button set up a failure before any answer.
		// errorCode 0 then gives the try-later message with both buttons visible again.
		AirstreamWeb.userPassword = "";
		web.loginInProgress = false;
		SwingUtilities.invokeAndWait(() -> web.loginButton.setVisible(false));
		try {
			assertEquals("Cannot login try again later..", loginAnswered(0));
			assertTrue(web.loginButton.isVisible() && web.skipLoginButton.isVisible());
			assertTrue(web.loginInProgress);
		} finally {
			AirstreamWeb.userPassword = "secret1";
		}
	}

	@Test
	public void withoutInternetItGoesOnOffline() throws Exception {
		online = false;
		try {
			// Here performLogin runs on the test thread, with loginThread set to a new thread that
			// is never started.
			web.loginThread = new Thread();
			AirstreamWeb.performLogin(web);
			// No message is awaited offline. The suite switches to offline mode and still keeps
			// the encrypted password.
			assertTrue(AirstreamWeb.offlineMode);
			assertEquals(AesEncryptor.toHex(new AesEncryptor().encrypt("secret1")), AirstreamWeb.encryptedPassword);
			assertTrue(web.loginInProgress);
		} finally {
			online = true;
			// Online is restored and offline mode cleared so that later tests reach the JSON
			// answers.
			AirstreamWeb.offlineMode = false;
		}
	}
}
