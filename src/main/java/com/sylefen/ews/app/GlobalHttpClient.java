package com.sylefen.ews.app;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Gives every caller a builder from one shared client, so all calls share its timeouts, connection
 * pool and threads.
 */
public class GlobalHttpClient {
    private static final OkHttpClient sClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    public OkHttpClient.Builder getHttpClient() {
        return sClient.newBuilder();
    }
}
