/*
 * Plain JUnit tests, without Robolectric, for three network helpers: MetricsInterceptor reporting
 * to an InterceptorListener, NetworkUtils.getContentLength, and CountingInputStream progress
 * events. Recorder and the stream listener turn each callback into a string in one list, so each
 * test compares the whole sequence, order included, with a single assertion.
 */
package com.tapsdk.tapad.internal.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tapsdk.tapad.internal.network.interpreter.InterceptorListener;
import com.tapsdk.tapad.internal.network.stream.CountingInputStream;
import com.tapsdk.tapad.internal.network.stream.StreamProgressListener;
import com.tapsdk.tapad.internal.network.util.NetworkUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;

public class NetworkTest {

    static class Recorder implements InterceptorListener {
        final List<String> events = new ArrayList<>();

        @Override
        public Response recordResponse(int requestId, MetricsInterceptor.RequestTiming timing, Request request, Response response) {
            // Every response report must carry a positive start and an end not earlier than it.
            assertTrue(timing.startTime > 0 && timing.endTime >= timing.startTime);
            events.add(requestId + " " + response.code());
            return response;
        }

        @Override
        public void recordFailure(int requestId, MetricsInterceptor.RequestTiming timing, Request request, IOException e) {
            assertTrue(timing.startTime > 0);
            events.add(requestId + " failed");
        }
    }

    /**
     * Builds a client whose only application interceptor is the one the given builder produces.
     */
    private static OkHttpClient client(MetricsInterceptor.Builder builder) {
        return new OkHttpClient.Builder().addInterceptor(builder.build()).build();
    }

    @Test
    public void metricsReportEachRequestAndFailure() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setResponseCode(201));
        server.enqueue(new MockResponse().setBody("x"));
        Recorder recorder = new Recorder();
        OkHttpClient client = client(new MetricsInterceptor.Builder().setInterpreter(recorder));

        // Closing each response releases its connection before the next call.
        client.newCall(new Request.Builder().url(server.url("/1")).build()).execute().close();
        client.newCall(new Request.Builder().url(server.url("/2")).build()).execute().close();
        // Shutting the server down makes the third call fail with an IOException.
        server.shutdown();
        try {
            client.newCall(new Request.Builder().url(server.url("/3")).build()).execute();
            fail();
        } catch (IOException expected) {
        }
        // Request ids count up from 1 across the three calls, and the failed call is reported
        // through recordFailure rather than recordResponse.
        assertEquals("[1 201, 2 200, 3 failed]", recorder.events.toString());
    }

    @Test
    public void disabledMetricsReportNothing() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse());
        Recorder recorder = new Recorder();
        // setEnabled(false) keeps the listener from being called at all, even for a successful
        // request.
        OkHttpClient client = client(new MetricsInterceptor.Builder().setInterpreter(recorder).setEnabled(false));

        client.newCall(new Request.Builder().url(server.url("/")).build()).execute().close();
        server.shutdown();
        assertTrue(recorder.events.isEmpty());
    }

    @Test
    public void contentLengthFromHeaders() {
        // A numeric header is returned as its number; a non-numeric value or a missing header both
        // give -1.
        assertEquals(42, NetworkUtils.getContentLength(Headers.of("Content-Length", "42")));
        assertEquals(-1, NetworkUtils.getContentLength(Headers.of("Content-Length", "abc")));
        assertEquals(-1, NetworkUtils.getContentLength(Headers.of()));
    }

    @Test
    public void countingStreamReportsRunningCountAndEnd() throws Exception {
        final List<String> events = new ArrayList<>();
        StreamProgressListener listener = new StreamProgressListener() {
            @Override
            public void onProgress(int count) {
                events.add(String.valueOf(count));
            }

            @Override
            public void onEnd() {
                events.add("end");
            }
        };
        // Five bytes are read through a three-byte buffer. Trace: read() takes 1 byte (count 1),
        // then 3 bytes (4), then the last 1 (5); the read at the end returns -1 and emits end and
        // then 5 again, giving [1, 4, 5, end, 5].
        CountingInputStream in = new CountingInputStream(new ByteArrayInputStream(new byte[5]), listener);
        byte[] buffer = new byte[3];

        // assertSame holds because small boxed Integers are cached; the single-byte read of a
        // zeroed array returns 0.
        assertSame(0, in.read());
        in.read(buffer);
        in.read(buffer);
        assertEquals(-1, in.read(buffer));
        assertEquals("[1, 4, 5, end, 5]", events.toString());

        // A source whose read always throws; both the single-byte and the array read must pass the
        // IOException on.
        CountingInputStream broken = new CountingInputStream(new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        }, listener);
        try {
            broken.read();
            fail();
        } catch (IOException expected) {
        }
        try {
            broken.read(buffer);
            fail();
        } catch (IOException expected) {
        }
    }
}
