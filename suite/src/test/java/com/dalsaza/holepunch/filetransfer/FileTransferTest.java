/*
 * Runs SegmentServerExample and FileReceiverClient as separate JVMs with the test's class path.
 * Each run serves one of three random files (300 KiB plus 7 bytes, 100 bytes and 1 byte) and
 * compares the received copy byte for byte. fetch waits for the server's "Serving" line before
 * starting the client, and always ends the server afterwards. Other tests run SegmentServer in
 * this JVM to check the last segment, check that SegmentPacket rejects damaged or empty input, and
 * check the client's exit codes and messages.
 */
package com.dalsaza.holepunch.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalsaza.TestSupport;
import com.dalsaza.holepunch.filetransfer.segment.InvalidPacketException;
import com.dalsaza.holepunch.filetransfer.segment.SegmentFile;
import com.dalsaza.holepunch.filetransfer.segment.SegmentPacket;
import com.dalsaza.holepunch.filetransfer.segment.SegmentServer;
import com.shared.bytes.ByteConverter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** FileReceiverClient fetching files from the example segment server, each in its own process. */
public class FileTransferTest {
	private static File folder;
	private static File large;
	private static File small;
	private static File tiny;

	@BeforeClass
	public static void makeFiles() throws Exception {
		folder = TestSupport.folder("transfer");
		large = file("large.bin", 300 * 1024 + 7);
		small = file("small.bin", 100);
		tiny = file("tiny.bin", 1);
	}

	private static File file(String name, int length) throws Exception {
		byte[] content = new byte[length];
		// Seeding with the length makes each file's content the same on every run.
		new Random(length).nextBytes(content);
		File file = new File(folder, name);
		Files.write(file.toPath(), content);
		return file;
	}

	/**
	 * The child uses this JVM's java binary and class path, so it finds the test classes; its
	 * output is read through the returned Process.
	 */
	private static Process java(String main, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), main));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).start();
	}

	/** Serves the file, fetches it with the given burst, and returns the copy. */
	private static File fetch(File served, int burst) throws Exception {
		// All fetches share port 40000, which the client is given too.
		Process server = java(SegmentServerExample.class.getName(), served.getPath(), "1000", "40000");
		try {
			BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
			// Lines are skipped until "Serving", so the client starts only once the server says it
			// is ready.
			for (String line = output.readLine(); !line.startsWith("Serving"); line = output.readLine()) {
			}
			File copy = new File(folder, served.getName() + ".copy" + burst);
			// The arguments follow the client's usage: server, file to save to, port, segments on
			// the wire (the burst) and segment timeout.
			Process client = java(FileReceiverClient.class.getName(), "127.0.0.1", copy.getPath(), "40000", String.valueOf(burst), "3");
			assertTrue(client.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, client.exitValue());
			return copy;
		} finally {
			// The server is destroyed and waited for, so the next fetch does not start while this
			// one still runs.
			server.destroy();
			server.waitFor();
		}
	}

	@Test
	public void receivesAnIdenticalCopy() throws Exception {
		assertArrayEquals(Files.readAllBytes(large.toPath()), Files.readAllBytes(fetch(large, 1).toPath()));
	}

	@Test
	public void receivesWithSeveralSegmentsOnTheWireAndWithABurstBeyondTheFile() throws Exception {
		// A burst of 16 keeps many segments in flight; the 100-byte file is then fetched with a
		// burst of 5, more than its segments.
		assertArrayEquals(Files.readAllBytes(large.toPath()), Files.readAllBytes(fetch(large, 16).toPath()));
		assertArrayEquals(Files.readAllBytes(small.toPath()), Files.readAllBytes(fetch(small, 5).toPath()));
	}

	@Test
	public void receivesASmallFileWhole() throws Exception {
		assertArrayEquals(Files.readAllBytes(small.toPath()), Files.readAllBytes(fetch(small, 1).toPath()));
		assertArrayEquals(Files.readAllBytes(tiny.toPath()), Files.readAllBytes(fetch(tiny, 1).toPath()));
	}

	@Test
	public void theServerAnswersTheLastSegmentAndNothingPastIt() throws Exception {
		int port = TestSupport.freePort();
		// With 30-byte segments a 100-byte file has segments 0 to 3, and the last holds bytes 90
		// to 99: 3 × 30 = 90, leaving 10 bytes.
		new SegmentServer(port, new SegmentFile(small.getPath(), 30));
		try (DatagramSocket client = new DatagramSocket()) {
			client.setSoTimeout(2000);
			client.send(new DatagramPacket(ByteConverter.toBytes(3L), 8, InetAddress.getLoopbackAddress(), port));
			DatagramPacket answer = new DatagramPacket(new byte[100], 100);
			client.receive(answer);
			SegmentPacket last = new SegmentPacket(Arrays.copyOf(answer.getData(), answer.getLength()));
			assertEquals(3, last.getSequence());
			assertArrayEquals(Arrays.copyOfRange(Files.readAllBytes(small.toPath()), 90, 100), last.getPayload());

			// Sequence 4 would start at byte 120, past the end, so no answer may come within the
			// two-second timeout.
			client.send(new DatagramPacket(ByteConverter.toBytes(4L), 8, InetAddress.getLoopbackAddress(), port));
			try {
				client.receive(answer);
				throw new AssertionError("answered segment " + ByteConverter.toLong(answer.getData(), 16));
			} catch (SocketTimeoutException none) {
				// 4 segments: 0 to 3
			}
		}
	}

	@Test
	public void endsWithItsErrorWithoutAServerAndShowsItsUsageWithoutArguments() throws Exception {
		// Nothing serves port 34567, so the client must exit with 1 and report a timeout on
		// stderr; the "\A" delimiter reads the whole stream.
		Process client = java(FileReceiverClient.class.getName(), "127.0.0.1", new File(folder, "none").getPath(), "34567", "1", "3");
		assertEquals(1, client.waitFor());
		assertTrue(new Scanner(client.getErrorStream()).useDelimiter("\\A").next().contains("timed out"));

		// Without arguments the client prints its usage line and exits with 0.
		Process usage = java(FileReceiverClient.class.getName());
		assertEquals(0, usage.waitFor());
		assertEquals("FTC.jar server saveToFile port segmentsOnWire segmentTimeout",
				new BufferedReader(new InputStreamReader(usage.getInputStream())).readLine());
	}

	@Test(expected = InvalidPacketException.class)
	public void rejectsADamagedPacket() throws Exception {
		// A clone is parsed, so the original array can still be damaged after the intact packet
		// passes.
		byte[] packet = SegmentPacket.encode(3, new byte[] { 1, 2, 3 });
		SegmentPacket intact = new SegmentPacket(packet.clone());
		assertEquals(3, intact.getSequence());
		assertArrayEquals(new byte[] { 1, 2, 3 }, intact.getPayload());
		// One flipped bit must make the constructor throw; the expected exception applies to the
		// whole test, so the earlier parse must not throw.
		packet[25] ^= 1;
		new SegmentPacket(packet);
	}

	@Test(expected = InvalidPacketException.class)
	public void rejectsAnEmptyPacket() throws Exception {
		// An empty array cannot hold a packet and is rejected.
		new SegmentPacket(new byte[0]);
	}
}
