package com.dalsaza.airstream.httpserver;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts connections on the server socket until it is closed, each run through
 * handleConnection on the server's executor.
 */
final class ConnectionListener extends Thread {
	/** How long a connection may wait for its next request. */
	private static final int IDLE_TIMEOUT_MILLIS = 10000;

	private final MediaHttpServer server;
	private final ServerSocket serverSocket;

	ConnectionListener(MediaHttpServer server) {
		this.server = server;
		this.serverSocket = server.serverSocket;
		setName("ConnectionListener-" + server.port);
	}

	@Override
	public final void run() {
		while (!serverSocket.isClosed()) {
			final Socket socket;
			try {
				socket = serverSocket.accept();
				socket.setSoTimeout(IDLE_TIMEOUT_MILLIS);
			} catch (IOException e) {
				continue;
			}
			server.executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						server.handleConnection(socket);
					} catch (IOException e) {
						// the client went away
					} finally {
						try {
							socket.close();
						} catch (IOException e) {
						}
					}
				}
			});
		}
	}
}
