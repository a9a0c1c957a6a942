package com.evdelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalsaza.mediaserver.MediaServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;

import net.sbbi.upnp.impls.InternetGatewayDevice;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.UpnpGatewayStandIn;

/**
 * Port mapping on the gateway stand-in. Discovery is multicast: these tests run inside the network
 * namespace that run-tests.sh makes, where the stand-in has the address 192.0.2.2.
 */
public class UpnpPortMapperTest {
	private static UpnpGatewayStandIn gateway;

	@BeforeClass
	public static void startGateway() throws Exception {
		gateway = new UpnpGatewayStandIn(InetAddress.getByName("192.0.2.2"), System.out);
		gateway.start(49152);
	}

	@AfterClass
	public static void stopGateway() {
		gateway.stop();
	}

	private static String mapping(int index) {
		Map<String, String> entry = gateway.mappings().get(index);
		return entry.get("NewProtocol") + " " + entry.get("NewExternalPort") + " " + entry.get("NewInternalClient") + ":"
				+ entry.get("NewInternalPort");
	}

	@Test
	public void mapsAFreePortForTcpAndUdpAndRemovesBoth() throws Exception {
		String local = MediaServer.findIpv4Address(true, false).getHostAddress();
		assertEquals(8082, UpnpPortMapper.getInstance().mapPort());
		assertEquals(2, gateway.mappings().size());
		assertEquals("TCP 8082 " + local + ":8082", mapping(0));
		assertEquals("UDP 8082 " + local + ":8082", mapping(1));

		assertTrue(UpnpPortMapper.getInstance().removeMappings());
		assertEquals(0, gateway.mappings().size());
	}

	@Test
	public void skipsPortsMappedOnTheGatewayAndPortsTakenHere() throws Exception {
		// The gateway is found by discovery within 5000 ms, and a TCP 8082 mapping is added for
		// another client.
		InternetGatewayDevice device = InternetGatewayDevice.getDevices(5000)[0];
		device.addPortMapping("other", "TCP", null, 8082, "192.0.2.9", 8082, 0);
		try (ServerSocket taken = new ServerSocket(8083)) {
			// 8082 is taken on the gateway and 8083 is bound here, so 8084 is chosen. Its UDP
			// entry is at index 2, after the other client's mapping and the mapper's TCP one.
			assertEquals(8084, UpnpPortMapper.getInstance().mapPort());
			assertEquals("UDP 8084 " + MediaServer.findIpv4Address(true, false).getHostAddress() + ":8084", mapping(2));
		} finally {
			UpnpPortMapper.getInstance().removeMappings();
			device.deletePortMapping(null, 8082, "TCP");
		}
	}
}
