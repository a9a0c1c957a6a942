/*
 * Launches the application in this JVM and clicks Skip Login. It waits up to 30 seconds for port
 * 8082 to accept a connection, then requests /tmp/ with a token made of the default email and the
 * encrypted default password.
 */
package com.dalsaza.mediaserver;

import static com.dalsaza.TestSupport.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalsaza.TestSupport;

import java.io.ByteArrayOutputStream;
import java.net.Socket;

import org.junit.Test;

/** Skip Login: the server starts with the default credentials and registers nowhere. */
public class SkipLoginTest {

	@Test
	public void startsTheServerWithoutRegistering() throws Exception {
		ByteArrayOutputStream webService = TestSupport.startWebService("ann@example.com", "secret1");
		ServerController.resetState(); // no keys saved by an earlier test
		AirstreamWeb.main(new String[0]);
		LoginTest.click("Skip Login");
		assertTrue(waitFor(30, () -> {
			try (Socket server = new Socket("127.0.0.1", 8082)) {
				return true;
			} catch (java.io.IOException notYet) {
				return false;
			}
		}));
		String token = "default@mediaserver.example" + AesEncryptor.toHex(new AesEncryptor().encrypt("DEFAULT_PASSWORD_PLACEHOLDER"));
		assertTrue(TestSupport.get(8082, "/tmp/?AuthToken=" + token).startsWith("HTTP/1.1 200 OK"));
		// The three-second pause lets any late request reach the log before the checks that no
		// login and no IP update were sent.
		Thread.sleep(3000);
		assertFalse(webService.toString(), webService.toString().contains("login"));
		assertFalse(webService.toString(), webService.toString().contains("update ip"));
	}
}
