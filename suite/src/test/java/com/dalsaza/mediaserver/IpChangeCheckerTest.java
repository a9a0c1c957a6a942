package com.dalsaza.mediaserver;

import static org.junit.Assert.assertEquals;

import com.dalsaza.TestSupport;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** The check that registers the server again when the saved IPs no longer match. */
public class IpChangeCheckerTest {
	private static final String EMAIL = "ann@example.com";

	@Test
	public void registersAgainWhenEitherSavedIpNoLongerMatches() throws Exception {
		ByteArrayOutputStream webService = TestSupport.startWebService(EMAIL, "secret1");
		String password = AesEncryptor.toHex(new AesEncryptor().encrypt("secret1"));
		MediaServer server = new MediaServer(EMAIL, password, true);
		String local = server.getLocalIp();
		String external = server.getExternalIp();
		IpChangeChecker checker = new IpChangeChecker(server, EMAIL, password);

		// With both saved IPs matching, nothing is sent. The log is never cleared, so each later
		// mismatch raises the running count by one.
		assertEquals(0, registrationsAfterCheck(checker, webService, local, external));
		assertEquals(1, registrationsAfterCheck(checker, webService, "10.9.9.9", external));
		assertEquals(2, registrationsAfterCheck(checker, webService, local, "10.9.9.8"));
	}

	private static int registrationsAfterCheck(IpChangeChecker checker, ByteArrayOutputStream webService, String local,
			String external) throws Exception {
		FileUtils2.writeTextFile(local, MediaServer.getDataPath());
		FileUtils2.writeTextFileUtf8(external, MediaServer.getExtrnDataPath());
		checker.run();
		// Splitting on the request text gives one piece more than there are matches. For example,
		// two registrations give three pieces, and 3 - 1 = 2.
		return webService.toString().split("update ip " + EMAIL).length - 1;
	}
}
