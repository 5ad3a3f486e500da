/*
 * report walks the given URLs and enqueues one GET per URL on a single OkHttpClient owned by the
 * one instance from getInstance; failures are only logged through TapADLogger and responses are
 * closed unread.
 */
package com.tapsdk.tapad.internal.monitor;

import com.tapsdk.tapad.internal.utils.TapADLogger;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends a GET to each monitor URL on OkHttp's own threads, so the caller never waits.
 */
public class MonitorReporter {

    private static final MonitorReporter INSTANCE = new MonitorReporter();

    private final OkHttpClient client = new OkHttpClient();

    public static MonitorReporter getInstance() {
        return INSTANCE;
    }

    public void report(List<String> urls) {
        // An empty list sends nothing.
        for (final String url : urls) {
            // url() throws for a string OkHttp cannot parse, which ends the loop.
            client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    TapADLogger.d("monitor failed " + url + ": " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Closing releases the connection for reuse.
                    response.close();
                }
            });
        }
    }
}
