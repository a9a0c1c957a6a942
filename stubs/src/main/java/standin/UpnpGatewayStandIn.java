// Stand-in for a UPnP internet gateway device (a router), which can't be had here. It answers SSDP
// M-SEARCH, serves its device and WANIPConnection descriptions, and keeps a real port mapping table
// for AddPortMapping, DeletePortMapping, GetGenericPortMappingEntry and GetExternalIPAddress.
// Multicast must not leave the machine: run it, and whatever discovers it, inside a network
// namespace made for the run.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class UpnpGatewayStandIn implements HttpHandler {

	static final String SERVICE = "urn:schemas-upnp-org:service:WANIPConnection:1";
	static final String DEVICE = "urn:schemas-upnp-org:device:InternetGatewayDevice:1";
	private static final InetSocketAddress SSDP = new InetSocketAddress("239.255.255.250", 1900);
	private static final String[] ENTRY = { "NewRemoteHost", "NewExternalPort", "NewProtocol", "NewInternalPort",
			"NewInternalClient", "NewEnabled", "NewPortMappingDescription", "NewLeaseDuration" };

	/** The mapping table, each entry its ENTRY values, in the order added. */
	private final List<Map<String, String>> mappings = new ArrayList<Map<String, String>>();
	private final InetAddress address;
	private final PrintStream log;
	private HttpServer http;
	private MulticastSocket ssdp;

	public UpnpGatewayStandIn(InetAddress address, PrintStream log) {
		this.address = address;
		this.log = log;
	}

	public void start(int httpPort) throws IOException {
		http = HttpServer.create(new InetSocketAddress(address, httpPort), 20);
		http.createContext("/", this);
		http.start();
		ssdp = new MulticastSocket(SSDP.getPort());
		ssdp.joinGroup(SSDP, NetworkInterface.getByInetAddress(address));
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				answerSearches();
			}
		}, "standin-ssdp");
		thread.setDaemon(true);
		thread.start();
		log.println("gateway stand-in at " + location());
	}

	public void stop() {
		ssdp.close();
		http.stop(0);
	}

	/** A copy of the mapping table. */
	public synchronized List<Map<String, String>> mappings() {
		return new ArrayList<Map<String, String>>(mappings);
	}

	private String location() {
		return "http://" + address.getHostAddress() + ":" + http.getAddress().getPort() + "/";
	}

	private void answerSearches() {
		byte[] buffer = new byte[2048];
		while (!ssdp.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				ssdp.receive(packet);
				String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1);
				String target = request.replaceAll("(?is).*\r\nST:\\s*([^\r\n]*).*", "$1").trim();
				// Only the gateway device type, ssdp:all and upnp:rootdevice get an answer here; a
				// real gateway also answers searches for its uuid and for its embedded device and
				// service types.
				if (!request.startsWith("M-SEARCH") || !(target.equals(DEVICE) || target.equals("ssdp:all")
						|| target.equals("upnp:rootdevice"))) {
					continue;
				}
				byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + location()
						+ "desc.xml\r\nSERVER: Linux/1.0 UPnP/1.0 gateway-stand-in/1.0\r\nST: " + target
						+ "\r\nUSN: uuid:gateway-stand-in-1::" + target + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
				// a device answers within the MX seconds the search gives, once the searcher listens
				Thread.sleep(500);
				// A real device waits a random time within the MX the search gives and, for
				// ssdp:all, answers once per device and service; this one waits a fixed half
				// second and sends one answer.
				ssdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
			} catch (IOException | InterruptedException e) {
				if (!ssdp.isClosed()) {
					log.println("SSDP: " + e);
				}
			}
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		String answer;
		if (path.equals("/desc.xml")) {
			answer = description();
		} else if (path.equals("/wanip.xml")) {
			answer = serviceDescription();
		} else if (path.equals("/control")) {
			String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replaceAll(".*#|\"", "");
			Map<String, String> arguments = new LinkedHashMap<String, String>();
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				Element body = (Element) factory.newDocumentBuilder().parse(exchange.getRequestBody())
						.getDocumentElement().getElementsByTagNameNS("*", "Body").item(0);
				for (Node call = body.getFirstChild(); call != null; call = call.getNextSibling()) {
					for (Node argument = call.getFirstChild(); argument != null; argument = argument.getNextSibling()) {
						if (argument.getNodeType() == Node.ELEMENT_NODE) {
							arguments.put(argument.getLocalName(), argument.getTextContent().trim());
						}
					}
				}
				answer = envelope("<u:" + action + "Response xmlns:u=\"" + SERVICE + "\">" + control(action, arguments)
						+ "</u:" + action + "Response>");
			} catch (UpnpError e) {
				status = 500;
				answer = envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
						+ "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + e.code
						+ "</errorCode><errorDescription>" + e.getMessage() + "</errorDescription></UPnPError></detail></s:Fault>");
			} catch (Exception e) {
				status = 500;
				answer = envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>" + e + "</faultstring></s:Fault>");
			}
		} else {
			// Any other path, including the /event URL the description names, gets 404 here, where
			// a real gateway accepts event subscriptions; the request method is never checked on
			// any path.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Carries out one action on the table; the out arguments as XML. */
	private synchronized String control(String action, Map<String, String> in) throws UpnpError {
		StringBuilder out = new StringBuilder();
		if (action.equals("GetExternalIPAddress")) {
			// Answers this machine's own address, where a router answers the address of its WAN
			// side.
			out.append("<NewExternalIPAddress>").append(address.getHostAddress()).append("</NewExternalIPAddress>");
		} else if (action.equals("GetGenericPortMappingEntry")) {
			int index = Integer.parseInt(in.get("NewPortMappingIndex"));
			if (index < 0 || index >= mappings.size()) {
				throw new UpnpError(713, "SpecifiedArrayIndexInvalid");
			}
			for (Map.Entry<String, String> value : mappings.get(index).entrySet()) {
				out.append('<').append(value.getKey()).append('>').append(value.getValue()).append("</").append(value.getKey()).append('>');
			}
		} else if (action.equals("AddPortMapping")) {
			// An entry is found by external port and protocol alone; a real gateway also keys
			// mappings on NewRemoteHost, so mappings that differ only in remote host collide here.
			Map<String, String> entry = find(in);
			if (entry != null && !entry.get("NewInternalClient").equals(in.get("NewInternalClient"))) {
				throw new UpnpError(718, "ConflictInMappingEntry");
			}
			if (entry == null) {
				entry = new LinkedHashMap<String, String>();
				mappings.add(entry);
			}
			// Entries are only recorded: nothing is forwarded, NewEnabled has no effect, and the
			// lease duration is kept but never counts down, where a real gateway drops a mapping
			// once its lease ends.
			for (String name : ENTRY) {
				entry.put(name, in.containsKey(name) ? in.get(name) : "");
			}
			log.println("mapped " + in.get("NewProtocol") + " " + in.get("NewExternalPort") + " to "
					+ in.get("NewInternalClient") + ":" + in.get("NewInternalPort") + "; " + mappings.size() + " mappings");
		} else if (action.equals("DeletePortMapping")) {
			if (!mappings.remove(find(in))) {
				throw new UpnpError(714, "NoSuchEntryInArray");
			}
			log.println("unmapped " + in.get("NewProtocol") + " " + in.get("NewExternalPort") + "; " + mappings.size() + " mappings");
		} else {
			// Other WANIPConnection actions, such as GetSpecificPortMappingEntry and
			// GetStatusInfo, fail with 401 here, though a real gateway serves them.
			throw new UpnpError(401, "Invalid Action");
		}
		return out.toString();
	}

	private Map<String, String> find(Map<String, String> key) {
		for (Map<String, String> entry : mappings) {
			if (entry.get("NewExternalPort").equals(key.get("NewExternalPort"))
					&& entry.get("NewProtocol").equalsIgnoreCase(key.get("NewProtocol"))) {
				return entry;
			}
		}
		return null;
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\"?>\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>";
	}

	private String description() {
		return "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
				+ "<specVersion><major>1</major><minor>0</minor></specVersion><URLBase>" + location() + "</URLBase>"
				+ device(DEVICE, "1", "<serviceList/><deviceList>"
						+ device("urn:schemas-upnp-org:device:WANDevice:1", "2", "<serviceList/><deviceList>"
								+ device("urn:schemas-upnp-org:device:WANConnectionDevice:1", "3", "<serviceList><service>"
										+ "<serviceType>" + SERVICE + "</serviceType><serviceId>urn:upnp-org:serviceId:WANIPConn1</serviceId>"
										+ "<SCPDURL>/wanip.xml</SCPDURL><controlURL>/control</controlURL><eventSubURL>/event</eventSubURL>"
										+ "</service></serviceList>")
								+ "</deviceList>")
						+ "</deviceList>")
				+ "</root>";
	}

	private static String device(String type, String number, String content) {
		return "<device><deviceType>" + type + "</deviceType><friendlyName>gateway stand-in</friendlyName>"
				+ "<manufacturer>stand-in</manufacturer><modelName>stand-in</modelName>"
				+ "<UDN>uuid:gateway-stand-in-" + number + "</UDN>" + content + "</device>";
	}

	private static String serviceDescription() {
		StringBuilder scpd = new StringBuilder("<?xml version=\"1.0\"?>\n<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">"
				+ "<specVersion><major>1</major><minor>0</minor></specVersion><actionList>");
		String[] entryVariables = { "RemoteHost", "ExternalPort", "PortMappingProtocol", "InternalPort", "InternalClient",
				"PortMappingEnabled", "PortMappingDescription", "PortMappingLeaseDuration" };
		action(scpd, "AddPortMapping", ENTRY, entryVariables, new String[0], new String[0]);
		action(scpd, "DeletePortMapping", new String[] { ENTRY[0], ENTRY[1], ENTRY[2] },
				new String[] { entryVariables[0], entryVariables[1], entryVariables[2] }, new String[0], new String[0]);
		action(scpd, "GetGenericPortMappingEntry", new String[] { "NewPortMappingIndex" },
				new String[] { "PortMappingNumberOfEntries" }, ENTRY, entryVariables);
		action(scpd, "GetExternalIPAddress", new String[0], new String[0], new String[] { "NewExternalIPAddress" },
				new String[] { "ExternalIPAddress" });
		scpd.append("</actionList><serviceStateTable>");
		String[][] variables = { { "RemoteHost", "string" }, { "ExternalPort", "ui2" }, { "PortMappingProtocol", "string" },
				{ "InternalPort", "ui2" }, { "InternalClient", "string" }, { "PortMappingEnabled", "boolean" },
				{ "PortMappingDescription", "string" }, { "PortMappingLeaseDuration", "ui4" },
				{ "PortMappingNumberOfEntries", "ui2" }, { "ExternalIPAddress", "string" } };
		for (String[] variable : variables) {
			scpd.append("<stateVariable sendEvents=\"no\"><name>").append(variable[0]).append("</name><dataType>")
					.append(variable[1]).append("</dataType></stateVariable>");
		}
		return scpd.append("</serviceStateTable></scpd>").toString();
	}

	private static void action(StringBuilder scpd, String name, String[] in, String[] inVariables, String[] out,
			String[] outVariables) {
		scpd.append("<action><name>").append(name).append("</name><argumentList>");
		for (int i = 0; i < in.length + out.length; i++) {
			boolean isIn = i < in.length;
			scpd.append("<argument><name>").append(isIn ? in[i] : out[i - in.length]).append("</name><direction>")
					.append(isIn ? "in" : "out").append("</direction><relatedStateVariable>")
					.append(isIn ? inVariables[i] : outVariables[i - in.length]).append("</relatedStateVariable></argument>");
		}
		scpd.append("</argumentList></action>");
	}

	/** A UPnP error answered as a SOAP fault. */
	private static final class UpnpError extends Exception {
		final int code;

		UpnpError(int code, String description) {
			super(description);
			this.code = code;
		}
	}

	/** UpnpGatewayStandIn ADDRESS [HTTP_PORT]: ADDRESS is this machine's address in the namespace. */
	public static void main(String[] args) throws IOException {
		new UpnpGatewayStandIn(InetAddress.getByName(args[0]), System.out).start(args.length > 1 ? Integer.parseInt(args[1]) : 49152);
	}
}
