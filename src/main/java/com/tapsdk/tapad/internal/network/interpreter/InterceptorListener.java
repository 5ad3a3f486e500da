/*
 * Receives each request's id, timing and outcome from MetricsInterceptor; the Response returned by
 * recordResponse is what the interceptor passes back up the chain.
 */
package com.tapsdk.tapad.internal.network.interpreter;

import com.tapsdk.tapad.internal.network.MetricsInterceptor;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

public interface InterceptorListener {

    Response recordResponse(int requestId, MetricsInterceptor.RequestTiming timing, Request request, Response response);

    void recordFailure(int requestId, MetricsInterceptor.RequestTiming timing, Request request, IOException e);


}
