/*
 * OkHttp interceptor that numbers each request, times the call down the rest of the chain and
 * hands the outcome to an InterceptorListener. A Builder collects the listener, an on/off switch
 * and a log flag, and build requires the listener. When enabled, a successful call returns
 * whatever Response the listener gives back. A failed call is reported to the listener before its
 * IOException is rethrown.
 */
package com.tapsdk.tapad.internal.network;

import com.tapsdk.tapad.internal.network.interpreter.InterceptorListener;
import com.tapsdk.tapad.internal.network.util.NetworkUtils;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class MetricsInterceptor implements Interceptor {

    /**
     * Ids start at 1 and are unique only within one interceptor instance.
     */
    private final AtomicInteger requestCounter = new AtomicInteger(1);

    private final boolean enabled;
    private final InterceptorListener interpreter;


    MetricsInterceptor(Builder builder) {
        this.enabled = builder.enabled;

        if (builder.interpreter == null) {
            throw new IllegalStateException("NetworkInterpreter cannot be null");
        }
        this.interpreter = builder.interpreter;

        // Writes a static flag that every user of NetworkUtils shares, so the most recently built
        // interceptor decides it for all of them.
        NetworkUtils.logEnabled = builder.logEnabled;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        int requestId = requestCounter.getAndIncrement();

        Request request = chain.request();
        RequestTiming timing = new RequestTiming();
        Response response;
        try {
            timing.startTime = System.currentTimeMillis();
            response = chain.proceed(request);
            // endTime is set only on success; on an IOException it is still 0 when the listener
            // receives the timing.
            timing.endTime = System.currentTimeMillis();
        } catch (IOException e) {
            if (enabled) {
                interpreter.recordFailure(requestId, timing, request, e);
            }

            throw e;
        }

        return enabled ? interpreter.recordResponse(requestId, timing, request, response) : response;
    }

    public static class RequestTiming {
        public long startTime;
        public long endTime;
    }

    public static class Builder {
        boolean enabled = true;
        InterceptorListener interpreter;
        boolean logEnabled = false;


        public Builder setInterpreter(InterceptorListener interpreter) {
            this.interpreter = interpreter;
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public MetricsInterceptor build() {
            return new MetricsInterceptor(this);
        }

        public Builder setLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }
    }
}
