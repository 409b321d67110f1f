/*
 * Small stand-in for the outside library com.zhy.http.okhttp (OkHttpUtils), written for this app:
 * only the calls that Main12Activity makes. The work is handed to okhttp3.
 */
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;

/**
 * Entry point: get() starts a GET request builder. One OkHttpClient is shared; each request
 * derives its own client with the timeouts it asks for.
 */
public class OkHttpUtils {

    private static volatile OkHttpClient client;
    private static volatile Handler mainHandler;

    public static GetBuilder get() {
        return new GetBuilder();
    }

    static OkHttpClient client() {
        if (client == null) {
            synchronized (OkHttpUtils.class) {
                if (client == null) {
                    client = new OkHttpClient();
                }
            }
        }
        return client;
    }

    /** Callbacks are delivered on the Android main thread through this handler. */
    static void post(Runnable runnable) {
        if (mainHandler == null) {
            synchronized (OkHttpUtils.class) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        mainHandler.post(runnable);
    }
}
