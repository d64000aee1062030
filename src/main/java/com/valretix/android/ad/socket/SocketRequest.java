/*
 * Sends one line to a local socket server and keeps the matching reply line for a caller waiting
 * on another thread. run performs the exchange once, and getResult polls done for up to
 * TIMEOUT_MS.
 */
package com.valretix.android.ad.socket;

import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class SocketRequest implements Runnable {
    /// 向LocalServer发起同步通信请求的Runnable. 这是一个一次性的对象.
    private static final int    TIMEOUT_MS = 1000;
    
    private String key;
    private String value;
    /**
     * result is written before done is set in finally, so once the waiting thread sees done it
     * also sees result.
     */
    private volatile String result;
    private volatile boolean done;
    
    public SocketRequest(String key) {
        this.key = key;
    }
    
    private void request() {
        java.net.Socket socket = null;
        BufferedReader reader = null;
        PrintWriter writer = null;
        String readResult;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress("127.0.0.1", 10000), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            writer = new PrintWriter(socket.getOutputStream(), true);
            String key = this.key;
            String data = this.value;
            writer.append(key);
            writer.append(data);
            writer.append("\n");
            writer.flush();
            readResult = reader.readLine();

            // Only a reply starting with the key is accepted, with the key stripped; for example,
            // PaymentRecord:3.5 gives 3.5.
            if (readResult != null && readResult.startsWith(key)) {
                result = readResult.replace(key, "");
            }
        } catch (Exception e) {
            done = true;
            e.printStackTrace();
        } finally {
            // Set on every path so getResult stops waiting as soon as the exchange ends, even on
            // failure.
            done = true;
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (writer != null) {
                writer.close();
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public final void run() {
        request();
    }
    
    public final void setValue(String value) {
        this.value = value;
    }
    
    public final String getResult() {
        final long START = SystemClock.elapsedRealtime();
        long now;
        // Spins without sleeping; returns null if the exchange has not finished within TIMEOUT_MS
        // of this call or gave no matching reply.
        while (!done && (now = SystemClock.elapsedRealtime()) - START <= TIMEOUT_MS) {
        }
        return result;
    }
}
