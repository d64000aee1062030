/*
 * start runs the accept loop on a daemon thread, so it does not keep the process alive. run binds
 * the fixed port and serves one connection at a time. serve reads a single line, writes at most
 * one line back, and then the socket is closed. A request that starts with neither prefix gets no
 * reply and the connection closes empty.
 */
package com.valretix.android.service.local;

import android.util.Log;

import com.valretix.android.service.ServiceConfig;
import com.valretix.android.service.ServiceDatabase;

import org.json.JSONArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 本地数据服务: 在127.0.0.1:10000上回答广告端的同步请求 (ad/socket/SocketRequest).
 * 一行请求为 KEY + 值, 一行回答以相同的KEY开头.
 */
public final class LocalServer implements Runnable {
	private static final String TAG = "LocalServer";

	private static final int PORT = 10000;

	private static final String PAYMENT_PREFIX = "PaymentRecord:";

	private static final String SORT_PREFIX = "SortAd:";

	public void start() {
		Thread thread = new Thread(this, TAG);
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void run() {
		ServerSocket server;
		try {
			server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
		} catch (IOException e) {
			// 端口已被占用: 另一个应用的服务在回答
			Log.i(TAG, "port " + PORT + " in use: " + e.getMessage());
			// The thread ends here and binding is never retried, so this instance answers nothing.
			return;
		}
		while (true) {
			try {
				// Connections are handled one after another, so a client that stalls before
				// sending its line holds up every other client.
				Socket socket = server.accept();
				try {
					serve(socket);
				} finally {
					socket.close();
				}
			} catch (Exception e) {
				// Any failure in one connection is caught, so the loop goes on to accept the next
				// one.
				if (ServiceConfig.debug) {
					e.printStackTrace();
				}
			}
		}
	}

	private static void serve(Socket socket) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		// Auto-flush makes println send the reply before the finally block closes the socket.
		PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
		String line = reader.readLine();
		if (line == null) {
			return;
		}
		if (line.startsWith(PAYMENT_PREFIX)) {
			writer.println(PAYMENT_PREFIX + ServiceDatabase.getTotalPaymentMoney());
		} else if (line.startsWith(SORT_PREFIX)) {
			String value = line.substring(SORT_PREFIX.length());
			// The value must be JSON array text such as "SortAd:[3,1]"; anything else throws, is
			// caught in run, and the client gets no reply.
			writer.println(SORT_PREFIX + ServiceDatabase.getSortedAdIds(new JSONArray(value)));
		}
	}
}
