/*
 * Makes blocking requests to a local socket server for a payment record and a sorted ad list. Each
 * call wraps a prefix in a one-shot SocketRequest, runs it on a shared fixed pool, and waits on
 * the calling thread for about one second at most.
 */
package com.valretix.android.ad.socket;

import android.util.Log;

import com.valretix.android.ad.AdConfig;
import com.valretix.android.ad.AdReceiverManager;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class DataRequester {
    ///  统一发起同步请求.
    
    private static DataRequester instance;

    public static synchronized DataRequester getInstance() {
        if (instance == null)
            instance = new DataRequester();

        return instance;
    }

    private DataRequester() {
    }
    
    private static final String PAYMENT_PREFIX = "PaymentRecord:";
    private static final String SORT_PREFIX = "SortAd:";

    public final float getPaymentRecord() {
        final float defaultValue = 0.0f;
        SocketRequest request = new SocketRequest(PAYMENT_PREFIX);
        executor.execute(request);
        String value = request.getResult();
        // Null, empty or unparseable replies and timeouts all give 0.0f; the stack trace prints
        // only when AdConfig.debugEnabled.
        try {
            if (value != null && !"".equals(value)) {
                return Float.parseFloat(value);
            }
        } catch (Exception e) {
            if (AdConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }

    public final ArrayList<String> getSortedAds(String adInfoJson) {
        SocketRequest request = new SocketRequest(SORT_PREFIX);
        // The JSON goes after the sort prefix; on timeout parseList receives null.
        request.setValue(adInfoJson);
        executor.execute(request);
        String value = request.getResult();
        return AdReceiverManager.parseList(value);
    }
    
    /**
     * Ten fixed threads with an unbounded queue, so a task is rejected only after shutdown; the
     * handler just logs, and getResult then waits out its timeout and returns null.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 10, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            Log.w("RequestExecutor", "reject runnable " + r);
        }
    });
}
