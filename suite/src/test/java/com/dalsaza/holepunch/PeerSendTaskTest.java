/*
 * Checks that PeerSendTask, reading HolePunch.stdin with the one line "bye", sends it as
 * "@CHATbye" from the manager's socket to the phone's port, and that its thread ends when the
 * input runs out without sending "@CHATnull" for the end.
 */
package com.dalsaza.holepunch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The chat sender of a punched connection, on input that ends. */
public class PeerSendTaskTest {

	@Test
	public void sendsUntilTheEndOfTheTypedInput() throws Exception {
		// stdin is static, so this test's input replaces whatever was there.
		HolePunch.stdin = new DataInputStream(new ByteArrayInputStream("bye\n".getBytes()));
		try (DatagramSocket pc = new DatagramSocket(); DatagramSocket phone = new DatagramSocket()) {
			HolePunch manager = new HolePunch();
			manager.socket = pc;
			Thread sender = new Thread(new PeerSendTask(manager, InetAddress.getLoopbackAddress(), phone.getLocalPort()));
			sender.start();
			// Up to five seconds for the sender to reach the end of its input and end.
			sender.join(5000);
			assertFalse(sender.isAlive());
			// Packets are drained until a second passes with none.
			phone.setSoTimeout(1000);
			List<String> chat = new ArrayList<String>();
			try {
				while (true) {
					DatagramPacket packet = new DatagramPacket(new byte[100], 100);
					phone.receive(packet);
					chat.add(new String(packet.getData(), 0, packet.getLength()));
				}
			} catch (SocketTimeoutException end) {
				// all sent
			}
			assertTrue(chat.toString(), chat.contains("@CHATbye") && !chat.contains("@CHATnull"));
		}
	}
}
