/*
 * Runs the hole punch against a local web service from TestSupport.startWebService, whose printed
 * "relay:" log the tests search, while the test's DatagramSocket plays the phone. connectThePhone
 * registers the phone, reads its NAT answer and waits for the PC's first "@CHAT:PC" greeting,
 * whose source address becomes pc for every later send. System.in is replaced by a pipe so chat
 * lines can be typed in. A request sent as KEYDATA plus a URL makes the PC fetch from the media
 * server and answer with a listing split into numbered KEY packets, or with KEYFILE_REQ followed
 * by a segment exchange.
 */
package com.dalsaza.holepunch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalsaza.TestSupport;
import com.dalsaza.airstream.httpserver.MediaHttpServer;
import com.dalsaza.holepunch.filetransfer.segment.SegmentPacket;
import com.dalsaza.mediaserver.FileHashUtil;
import com.dalsaza.mediaserver.MediaServer;
import com.shared.bytes.ByteConverter;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The hole punch of the suite, with the web service stand-in as relay and this test as the phone.
 */
public class HolePunchTest {
	private static final String EMAIL = "ann@example.com";
	private static final String TOKEN = EMAIL + "token";
	/**
	 * Everything the web service prints; the tests look for its "relay:" lines in it.
	 */
	private static ByteArrayOutputStream relayLog;
	/**
	 * Writes into the pipe set as System.in, flushing on each println so a line reaches the PC at
	 * once.
	 */
	private static PrintStream typed;
	private static DatagramSocket phone;
	private static SocketAddress pc;
	private static File folder;

	@BeforeClass
	public static void connectThePhone() throws Exception {
		relayLog = TestSupport.startWebService(EMAIL, "secret1");
		folder = TestSupport.folder("punch");
		// Forty files with long names make the listing long enough to need more than two
		// 1000-character packets.
		for (int i = 0; i < 40; i++) {
			Files.write(new File(folder, "a file with a long name, number " + i + ".bin").toPath(), new byte[] { (byte) i });
		}
		MediaHttpServer.startServer(TestSupport.freePort(), new String[0], new String[0]);
		MediaHttpServer.setAuthToken(TOKEN);
		PipedInputStream keyboard = new PipedInputStream();
		typed = new PrintStream(new PipedOutputStream(keyboard), true);
		System.setIn(keyboard);

		HolePunch.start(EMAIL);
		assertTrue(relayLog.toString(), relayLog.toString().contains("relay: PC " + EMAIL + " at /127.0.0.1:"));
		phone = new DatagramSocket();
		phone.setSoTimeout(20000);
		// The phone registers with device_type "2"; the relay's answer reports the address it saw,
		// here loopback.
		send("{\"device_type\":\"2\",\"login\":\"" + EMAIL + "\"}", new InetSocketAddress("127.0.0.1", ServerConfig.holePunchPort));
		assertTrue(receive().contains("\"nat_ip\":\"127.0.0.1\""));
		// The PC's first greeting comes from the punched socket, and its source address is kept as
		// the PC's address.
		pc = receivePacket("@CHAT:PC").getSocketAddress();
	}

	private static void send(String text, SocketAddress to) throws Exception {
		phone.send(new DatagramPacket(text.getBytes(), text.length(), to));
	}

	private static void send(byte[] bytes) throws Exception {
		phone.send(new DatagramPacket(bytes, bytes.length, pc));
	}

	private static String receive() throws Exception {
		DatagramPacket packet = receivePacket("");
		return new String(packet.getData(), 0, packet.getLength());
	}

	/** The next packet that starts with the prefix, skipping the PC's "@CHAT:PC" greetings. */
	private static DatagramPacket receivePacket(String prefix) throws Exception {
		while (true) {
			// A 2000-byte buffer holds a 1000-character listing part with its header.
			DatagramPacket packet = new DatagramPacket(new byte[2000], 2000);
			phone.receive(packet);
			String text = new String(packet.getData(), 0, packet.getLength(), "ISO8859_1");
			// A packet matches when it starts with the prefix. The PC's greetings are skipped
			// unless the prefix is the greeting itself, so an empty prefix takes the next packet
			// that is not a greeting.
			if (text.startsWith(prefix) && (prefix.equals("@CHAT:PC") || !text.equals("@CHAT:PC"))) {
				return packet;
			}
		}
	}

	@Test
	public void thePcRegisteredOnThePreRelayAndTheRelayAndConnectsToThePhone() {
		assertEquals(InetAddress.getLoopbackAddress(), ((InetSocketAddress) pc).getAddress());
		assertTrue(relayLog.toString().contains("relay: phone " + EMAIL + " at /127.0.0.1:" + phone.getLocalPort()));
	}

	@Test
	public void answersAFolderRequestWithItsListingInNumberedKeyPackets() throws Exception {
		// The PC fetches the listing from the media server; the test fetches it too, with the iOS
		// header, to compare.
		send(("KEYDATAhttp://pc:" + MediaServer.httpPort + folder.getPath() + "/?AuthToken=" + TOKEN).getBytes());
		String listing = TestSupport.body(TestSupport.get(MediaServer.httpPort, folder.getPath() + "/?AuthToken=" + TOKEN, "OS: iOS"));
		// The listing is cut into 1000-character parts, rounding up: 2345 characters would give 3
		// packets. Each part starts with the count, the total length and its index.
		int count = (listing.length() + 999) / 1000;
		StringBuilder joined = new StringBuilder();
		for (int i = 0; i < count; i++) {
			String part = receive();
			String header = "KEY" + count + "pktcnt" + listing.length() + "len**" + i + "$$";
			assertTrue(part, part.startsWith(header));
			joined.append(part.substring(header.length()));
		}
		assertTrue(count > 2);
		assertEquals(listing, joined.toString());
	}

	@Test
	public void sendsARequestedFileInChecksummedSegments() throws Exception {
		// 4500 random bytes from a fixed seed, so the file's content is the same on every run.
		byte[] content = new byte[4500];
		new java.util.Random(1).nextBytes(content);
		File file = new File(TestSupport.folder("punched-file"), "clip.bin");
		Files.write(file.toPath(), content);
		send(("KEYDATAhttp://pc:" + MediaServer.httpPort + file.getPath() + "?AuthToken=" + TOKEN).getBytes());
		assertEquals("KEYFILE_REQ", receive());

		// After KEYFILE_REQ, an empty packet asks for the 36-byte information packet, which has
		// sequence -1.
		send(new byte[0]);
		DatagramPacket info = receivePacket("");
		assertEquals(36, info.getLength());
		SegmentPacket information = new SegmentPacket(Arrays.copyOf(info.getData(), 36));
		assertEquals(-1, information.getSequence());
		// The information payload holds the segment size as a little-endian int and the file
		// length as a long from offset 4.
		int segmentSize = ByteBuffer.wrap(information.getPayload()).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
		assertEquals(content.length, ByteConverter.toLong(information.getPayload(), 4));

		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		// Each segment is asked for by its sequence as 8 big-endian bytes (ByteBuffer's default
		// order). The loop runs while the segment starts inside the file: with a size of 1000 it
		// asks for 0 to 4.
		for (long segment = 0; segment * segmentSize < content.length; segment++) {
			send(ByteBuffer.allocate(8).putLong(segment).array());
			DatagramPacket packet = receivePacket("");
			SegmentPacket received = new SegmentPacket(Arrays.copyOf(packet.getData(), packet.getLength()));
			assertEquals(segment, received.getSequence());
			joined.write(received.getPayload());
		}
		assertArrayEquals(content, joined.toByteArray());

		// segments run from 0 to count - 1
		send(ByteBuffer.allocate(8).putLong(content.length / segmentSize + 1).array());
		// A short timeout, since no answer is expected; finally restores the longer one for the
		// other tests.
		phone.setSoTimeout(2000);
		try {
			receivePacket("");
			// Thrown outside the catch, so a packet that does arrive fails the test.
			throw new AssertionError("a segment past the last one was sent");
		} catch (SocketTimeoutException none) {
			// none
		} finally {
			phone.setSoTimeout(20000);
		}
	}

	@Test
	public void aMissingFileOrAFailedFolderFetchLeavesThePcAnsweringTheNextRequest() throws Exception {
		// httpPort is pointed at a socket that accepts and closes at once, so the PC's folder
		// fetch fails; the real port is restored in finally.
		int port = MediaServer.httpPort;
		try (ServerSocket down = new ServerSocket(0)) {
			MediaServer.httpPort = down.getLocalPort();
			send(("KEYDATAhttp://pc:" + MediaServer.httpPort + folder.getPath() + "/?AuthToken=" + TOKEN).getBytes());
			// accept blocks until the PC connects, so the failed fetch has been attempted before
			// the port is restored.
			down.accept().close();
		} finally {
			MediaServer.httpPort = port;
		}
		// A file that does not exist, and then a small folder whose listing must still come back.
		send(("KEYDATAhttp://pc:" + port + folder.getPath() + "/none.bin?AuthToken=" + TOKEN).getBytes());
		File small = TestSupport.folder("punch-small");
		Files.write(new File(small, "one.bin").toPath(), new byte[] { 1 });
		send(("KEYDATAhttp://pc:" + port + small.getPath() + "/?AuthToken=" + TOKEN).getBytes());
		String listing = receive();
		// A listing short enough for one packet has no numbering header, only KEY before the JSON.
		assertTrue(listing, listing.startsWith("KEY{") && listing.contains("\"name\":\"one.bin\""));
	}

	@Test
	public void aTextWithoutTheSoughtPartIsKeptWhole() {
		// When the separator is absent, both helpers return the whole text.
		assertEquals("DATA/a/b", FileHashUtil.getStringAfter("DATA/a/b", "//"));
		assertEquals("DATA/a/b", FileHashUtil.getStringBefore("DATA/a/b", "?"));
	}

	@Test
	public void pingsTheRelayAndSendsEveryTypedLineAsAChatLine() throws Exception {
		// The relay logs pings from the PC's punched port.
		assertTrue(relayLog.toString(), relayLog.toString().contains("relay: ping from /127.0.0.1:" + ((InetSocketAddress) pc).getPort()));
		typed.println("hello");
		typed.println("world");
		// Each typed line arrives as its own packet, with @CHAT before it, in the order typed.
		assertEquals("@CHAThello", receive());
		assertEquals("@CHATworld", receive());
	}

	@Test
	public void aPollAnswerOfFourStopsThePunchTimer() throws Exception {
		// An HTTP server answers {"value":4} on every path, and pingUrl points at it while one
		// PollTask runs in this thread.
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 5);
		web.createContext("/", exchange -> {
			byte[] answer = "{\"value\":4}".getBytes();
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		web.start();
		String pingUrl = ServerConfig.pingUrl;
		ServerConfig.pingUrl = "http://127.0.0.1:" + web.getAddress().getPort() + "/";
		try {
			new PollTask(new HolePunch()).run();
		} finally {
			ServerConfig.pingUrl = pingUrl;
			web.stop(0);
		}
		// Value 4 marks the peer connected, clears timerStarted and cancels punchTimer, which
		// java.util.Timer shows by refusing to schedule with IllegalStateException.
		assertFalse(HolePunch.timerStarted);
		assertTrue(HolePunch.peerConnected);
		try {
			HolePunch.punchTimer.schedule(new TimerTask() {
				@Override
				public void run() {
				}
			}, 1);
			throw new AssertionError("the punch timer still runs");
		} catch (IllegalStateException cancelled) {
			// cancelled
		}
		// These are static, so they are reset for the other tests; a cancelled Timer cannot be
		// reused, so a new one is made.
		HolePunch.peerConnected = false;
		HolePunch.punchTimer = new Timer();
	}
}
