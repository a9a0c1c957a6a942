package com.dalsaza;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import standin.WebServiceStandIn;

/** Helpers the tests share: ports, raw HTTP exchanges, waiting, and answering modal messages. */
public final class TestSupport {

	/** Starts the web service stand-in on port 80 with one registered user, and returns its log. */
	public static ByteArrayOutputStream startWebService(String email, String password) throws IOException {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		WebServiceStandIn standIn = new WebServiceStandIn(new PrintStream(log, true));
		standIn.addUser(email, password);
		standIn.start(80, 23456, 23457);
		return log;
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Waits until the port can be bound again after its server socket was closed. */
	public static void waitForFreePort(final int port) throws Exception {
		waitFor(5, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				try (ServerSocket socket = new ServerSocket(port)) {
					return true;
				} catch (IOException e) {
					return false;
				}
			}
		});
	}

	/** A fresh folder under target. */
	public static File folder(String name) {
		File folder = new File("target/test-files/" + name).getAbsoluteFile();
		delete(folder);
		folder.mkdirs();
		return folder;
	}

	public static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** Sends a raw request and returns all that comes back until the server closes or goes quiet. */
	public static String exchange(int port, String request, int quietMillis) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.setSoTimeout(quietMillis);
			socket.getOutputStream().write(request.getBytes("ISO8859_1"));
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			try {
				for (int n; (n = socket.getInputStream().read(buffer)) != -1;) {
					answer.write(buffer, 0, n);
				}
			} catch (SocketTimeoutException e) {
				// quiet
			}
			return answer.toString("ISO8859_1");
		}
	}

	/** A GET as the phone sends it, each header a "Name: value" line, on a connection then closed. */
	public static String get(int port, String target, String... headers) throws IOException {
		return exchange(port, "GET " + target + " HTTP/1.1\r\nHost: 127.0.0.1\r\n" + lines(headers) + "Connection: close\r\n\r\n", 30000);
	}

	public static String lines(String... headers) {
		StringBuilder lines = new StringBuilder();
		for (String header : headers) {
			lines.append(header).append("\r\n");
		}
		return lines.toString();
	}

	public static String body(String response) {
		return response.substring(response.indexOf("\r\n\r\n") + 4);
	}

	/** Waits up to the given seconds for the condition. */
	public static boolean waitFor(int seconds, Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(100)) {
			if (condition.call()) {
				return true;
			}
		}
		return condition.call();
	}

	/** The first component of the type in the container, searching nested containers too. */
	public static <T> T find(Container container, Class<T> type) {
		List<T> found = findAll(container, type);
		return found.isEmpty() ? null : found.get(0);
	}

	public static <T> List<T> findAll(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				found.addAll(findAll((Container) component, type));
			}
		}
		return found;
	}

	/** Waits for a modal message to show, closes it and returns its text. */
	public static String answerMessage(int seconds) throws Exception {
		final String[] message = new String[1];
		waitFor(seconds, new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						for (Window window : Window.getWindows()) {
							if (window instanceof JDialog && window.isShowing() && find((JDialog) window, JOptionPane.class) != null) {
								message[0] = String.valueOf(find((JDialog) window, JOptionPane.class).getMessage());
								window.dispose();
								return;
							}
						}
					}
				});
				return message[0] != null;
			}
		});
		return message[0];
	}
}
