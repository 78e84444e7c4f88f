/*
 * Runs one TCP connection on its own thread and reports through callbacks. run connects with a
 * 10-second timeout, calls connectCallback, then passes each read of up to 8192 chars to
 * readCallback until end of stream, an error or close; any exit from run closes the socket and
 * streams, then calls dropCallback.
 */
package io.aldaza.outbox;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

class AsyncSocket extends Thread {

	private String host;
	private int port;
	private int timeout = 10000;
	private DropCallback dropCallback;
	private ReadCallback readCallback;

	private BufferedReader in;
	private BufferedWriter out;
	private Socket socket;
	private boolean running = true;

	private ConnectCallback connectCallback;
	
	void connect(String host, int port, ConnectCallback connectCallback, DropCallback dropCallback, ReadCallback readCallback) {
		this.host = host;
		this.port = port;
		this.connectCallback = connectCallback;
		this.dropCallback = dropCallback;
		this.readCallback = readCallback;
		// Thread.start, so each instance can connect only once.
		start();
	}

	@Override
	public void run() {
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), timeout);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

			connectCallback.call(null);
			
			while (running) {
				char[] cbuf = new char[4096 * 2];
	
				int length = in.read(cbuf, 0, 4096 * 2);
				if (length == -1) {
					throw new Exception("End of stream.");
				}
	            // One chunk is whatever one read returned, so it may hold part of a frame or
	            // several frames.
	            String bytes = new String(Arrays.copyOfRange(cbuf, 0, length));

				readCallback.call(null, bytes);
			}
		} catch (Exception e) {
			// Drop
		} finally {
			try {
				socket.close();
				out.close();
				in.close();
			} catch (Exception e) {

			}
		}

		dropCallback.call(null);

	}

	void write(String data, WriteCallback callback) {
		try {
			out.write(data);
			out.flush();
			callback.call(null);
		} catch (Exception e) {
			callback.call(e);
		}
	}

	void close() {
		try {
			// Closing the socket makes a blocked read throw, which ends run and fires the drop
			// callback; clearing running alone would not wake the read.
			running = false;
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {

		}
	}

	interface ConnectCallback {
		public void call(Throwable error, Object...args);
	}
	
	interface DropCallback {
		public void call(final Throwable ex, Object...args);
	}

	interface ReadCallback {
		public void call(final Throwable ex, Object...args);
	}
	
	interface WriteCallback {
		public void call(Throwable error, Object...args);
	}
	
}
