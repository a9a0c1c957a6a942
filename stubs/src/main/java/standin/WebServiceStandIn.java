// Stand-in for the suite's web service and its UDP relay servers, which can't be had here: one
// program on this machine. HTTP: login, logout, update IP, ping and P2P logout, and the two outside
// addresses the suite checks (www.google.com, checkip.amazonaws.com; map them to 127.0.0.1 with
// -Djdk.net.hosts.file). UDP: the pre-relay answers the sender's address; the relay records the PC
// (device_type 1) and the phone (2) of each login and answers each with the other's address, and
// "ping" with "ping_ok".
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class WebServiceStandIn implements HttpHandler {

	/** The AES key and IV the suite encrypts passwords with (AES/CBC, padded with spaces). */
	static final String AES_KEY = System.getProperty("standin.aesKey", "YOUR_AES_KEY_16B");
	static final String AES_IV = System.getProperty("standin.aesIv", "YOUR_AES_IV_16BY");

	private final Map<String, String> users = new ConcurrentHashMap<String, String>();
	/** Per login, the relay addresses of the PC and of the phone. */
	private final Map<String, SocketAddress> pcs = new ConcurrentHashMap<String, SocketAddress>();
	private final Map<String, SocketAddress> phones = new ConcurrentHashMap<String, SocketAddress>();
	private final PrintStream log;
	private HttpServer http;
	private DatagramSocket preRelay;
	private DatagramSocket relay;

	public WebServiceStandIn(PrintStream log) {
		this.log = log;
	}

	/** Registers a user of the mobile app: email and password. */
	public void addUser(String email, String password) {
		users.put(email, password);
	}

	public void start(int httpPort, int relayPort, int preRelayPort) throws IOException {
		http = HttpServer.create(new InetSocketAddress(httpPort), 50);
		http.createContext("/", this);
		http.start();
		relay = serveUdp(relayPort, true);
		preRelay = serveUdp(preRelayPort, false);
		log.println("web service stand-in: HTTP " + httpPort + ", relay " + relayPort + ", pre-relay " + preRelayPort);
	}

	public void stop() {
		http.stop(0);
		relay.close();
		preRelay.close();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = readForm(exchange.getRequestBody());
		String email = form.get("user_email_id");
		String answer;
		String type = "application/json";
		if (host.equals("www.google.com")) {
			answer = "<html><body>ok</body></html>";
			type = "text/html";
		} else if (host.equals("checkip.amazonaws.com")) {
			answer = exchange.getRemoteAddress().getAddress().getHostAddress() + "\n";
			type = "text/plain";
		} else if (path.endsWith("/pc_login_webservice.php")) {
			String password = users.get(String.valueOf(email));
			boolean valid = password != null && encrypt(password).equals(form.get("user_password"));
			log.println("login " + email + (valid ? " accepted" : " refused"));
			answer = "{\"errorCode\":" + (valid ? 0 : 4) + "}";
		} else if (path.endsWith("/pc_logout_webservice.php")) {
			log.println("logout " + email);
			answer = "{\"errorCode\":0}";
		} else if (path.endsWith("/pc_update_ip_webservice.php")) {
			log.println("update ip " + email + " " + form.get("user_ip_address") + " external "
					+ form.get("external_ip_address") + " router_port_fwd " + form.get("router_port_fwd"));
			answer = "{\"errorCode\":0}";
		} else if (path.endsWith("/pc_ping_webservice.php")) {
			answer = "{\"value\":" + (phones.containsKey(String.valueOf(email)) ? 1 : 5) + "}";
		} else if (path.endsWith("/p2p_logout_service.php")) {
			log.println("P2P logout " + email);
			pcs.remove(String.valueOf(email));
			phones.remove(String.valueOf(email));
			answer = "{\"errorCode\":0}";
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> readForm(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			bytes.write(buffer, 0, n);
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : bytes.toString("UTF-8").split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return form;
	}

	/** The hex the suite sends for a password. */
	static String encrypt(String password) {
		try {
			StringBuilder padded = new StringBuilder(password);
			do {
				padded.append(' ');
			} while (padded.toString().getBytes().length % 16 != 0);
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(), "AES"), new IvParameterSpec(AES_IV.getBytes()));
			StringBuilder hex = new StringBuilder();
			for (byte b : cipher.doFinal(padded.toString().getBytes())) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private DatagramSocket serveUdp(int port, final boolean isRelay) throws IOException {
		final DatagramSocket socket = new DatagramSocket(port);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[1500];
				while (!socket.isClosed()) {
					try {
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						socket.receive(packet);
						String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim();
						String answer = isRelay ? relay(message, packet.getSocketAddress()) : preRelay(packet);
						byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
						socket.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
					} catch (Exception e) {
						if (!socket.isClosed()) {
							log.println("UDP " + port + ": " + e);
						}
					}
				}
			}
		}, "standin-udp-" + port);
		thread.setDaemon(true);
		thread.start();
		return socket;
	}

	private String preRelay(DatagramPacket packet) {
		JSONObject answer = new JSONObject();
		answer.put("NAT_IP", packet.getAddress().getHostAddress());
		answer.put("NAT_PORT", String.valueOf(packet.getPort()));
		return answer.toString();
	}

	private String relay(String message, SocketAddress sender) {
		if (message.equals("ping")) {
			log.println("relay: ping from " + sender + ", answered ping_ok");
			return "ping_ok";
		}
		JSONObject request = new JSONObject(message);
		String email = request.getString("login");
		boolean isPc = "1".equals(request.optString("device_type"));
		(isPc ? pcs : phones).put(email, sender);
		log.println("relay: " + (isPc ? "PC" : "phone") + " " + email + " at " + sender);
		InetSocketAddress other = (InetSocketAddress) (isPc ? phones : pcs).get(email);
		JSONObject answer = new JSONObject();
		answer.put("nat_ip", other == null ? "null" : other.getAddress().getHostAddress());
		answer.put("nat_port", other == null ? "null" : String.valueOf(other.getPort()));
		return answer.toString();
	}

	/**
	 * WebServiceStandIn [--http PORT] [--relay PORT] [--pre-relay PORT] [--user EMAIL:PASSWORD]...
	 */
	public static void main(String[] args) throws IOException {
		int httpPort = 80;
		int relayPort = 23456;
		int preRelayPort = 23457;
		WebServiceStandIn standIn = new WebServiceStandIn(System.out);
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--http")) {
				httpPort = Integer.parseInt(args[i + 1]);
			} else if (args[i].equals("--relay")) {
				relayPort = Integer.parseInt(args[i + 1]);
			} else if (args[i].equals("--pre-relay")) {
				preRelayPort = Integer.parseInt(args[i + 1]);
			} else if (args[i].equals("--user")) {
				String[] user = args[i + 1].split(":", 2);
				standIn.addUser(user[0], user[1]);
			}
		}
		standIn.start(httpPort, relayPort, preRelayPort);
	}
}
