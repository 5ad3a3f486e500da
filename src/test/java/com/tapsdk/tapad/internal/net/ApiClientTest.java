/*
 * Exercises ApiClient against a MockWebServer using a plain OkHttpClient with no interceptors and
 * the client-wide user agent "Ad/2". Each test queues replies, makes calls in the same order, then
 * reads the recorded requests back to check path, method, headers and body. Covered are text, JSON
 * and protobuf calls, their async forms, and how HTTP errors, transport failures and ad responses
 * without usable ads become ApiException codes.
 */
package com.tapsdk.tapad.internal.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tapsdk.tapad.internal.net.exception.ApiException;
import com.tapsdk.tapad.internal.net.util.JsonType;
import com.tapsdk.tapad.model.entities.TapAdReq;
import com.tapsdk.tapad.model.entities.TapAdResp;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ApiClientTest {

    /**
     * Gson target; the single field is filled from the JSON key "title".
     */
    static class Ad {
        String title;
    }

    private final MockWebServer server = new MockWebServer();
    private ApiClient client;

    @Before
    public void setUp() throws Exception {
        server.start();
        client = new ApiClient.Builder().setBaseUrl(server.url("").toString()).setUserAgent("Ad/2")
                .setClient(new OkHttpClient()).build();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static MockResponse protobuf(TapAdResp.AdResponse response) {
        // The client has no crypto interceptors, so the protobuf bytes go out raw as the body.
        return new MockResponse().setBody(new Buffer().write(response.toByteArray()));
    }

    private ApiException fetchAdFailure(TapAdResp.AdResponse response) throws Exception {
        server.enqueue(protobuf(response));
        try {
            client.fetchAd("ad", null, null, TapAdReq.AdRequest.getDefaultInstance().toByteArray());
        } catch (ApiException e) {
            return e;
        }
        // Reached only when fetchAd returned normally, which fails the test.
        throw new AssertionError("no ApiException");
    }

    @Test
    public void getTextSendsQueryAndMergedUserAgent() throws Exception {
        server.enqueue(new MockResponse().setBody("hello"));
        // The value holds a space and an ampersand, which form encoding turns into "+" and "%26".
        Map<String, String> query = Collections.singletonMap("q", "a b&c");
        String text = client.getText("text", query, Collections.singletonMap("User-Agent", "Foo/1"));

        assertEquals("hello", text);
        RecordedRequest request = server.takeRequest();
        assertEquals("/text?q=a+b%26c", request.getPath());
        // The per-call User-Agent comes first and the client's own is appended after a space:
        // "Foo/1" + " " + "Ad/2".
        assertEquals("Foo/1 Ad/2", request.getHeader("User-Agent"));
    }

    @Test
    public void nonSuccessStatusKeepsItsCodeMessageAndBody() throws Exception {
        // setStatus supplies the reason phrase "Not Found", which becomes the exception message
        // while the body is kept separately.
        server.enqueue(new MockResponse().setResponseCode(404).setStatus("HTTP/1.1 404 Not Found").setBody("gone"));
        try {
            client.postText("missing", new JSONObject().put("k", 1));
            fail();
        } catch (ApiException e) {
            assertEquals(404, e.getCode());
            assertEquals("Not Found", e.getMessage());
            assertEquals("gone", e.getBody());
        }
        assertEquals("application/json; charset=utf-8", server.takeRequest().getHeader("Content-Type"));
    }

    @Test
    public void transportFailureIs9999() throws Exception {
        // With the server down the call cannot connect; such transport failures get code 9999 and
        // an empty body.
        server.shutdown();
        try {
            client.getText("text");
            fail();
        } catch (ApiException e) {
            assertEquals(9999, e.getCode());
            assertEquals("", e.getBody());
        }
    }

    @Test
    public void getJsonParsesIntoClassAndGenericType() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"title\":\"one\"}"));
        server.enqueue(new MockResponse().setBody("[{\"title\":\"two\"}]"));

        // Passing a JSONObject makes getJson POST it, while the call without one uses GET, as the
        // two recorded methods show in order.
        assertEquals("one", client.getJson(Ad.class, "ad", new JSONObject()).title);
        // The anonymous JsonType subclass carries List<Ad> so Gson can build the generic list.
        List<Ad> ads = client.getJson(new JsonType<List<Ad>>() {}, "ads");
        assertEquals("two", ads.get(0).title);
        assertEquals("POST", server.takeRequest().getMethod());
        assertEquals("GET", server.takeRequest().getMethod());
    }

    @Test(expected = JSONException.class)
    public void badJsonIsJsonException() throws Exception {
        server.enqueue(new MockResponse().setBody("not json"));
        // The cast picks the Map overload; the body "not json" fails Gson parsing and surfaces as
        // JSONException.
        client.getJson(Ad.class, "ad", (Map<String, String>) null);
    }

    @Test
    public void asyncCallsEmitResultOrError() throws Exception {
        server.enqueue(new MockResponse().setBody("text"));
        server.enqueue(new MockResponse().setBody("{\"title\":\"t\"}"));
        server.enqueue(protobuf(TapAdResp.AdResponse.newBuilder().addAds(TapAdResp.Ad.newBuilder().setSpaceId(7)).build()));
        // Four replies for four calls, consumed in order; the last, a 500, is the one that fails.
        server.enqueue(new MockResponse().setResponseCode(500));

        assertEquals("text", client.getTextAsync("a").blockingFirst());
        assertEquals("t", client.getJsonAsync(Ad.class, "b").blockingFirst().title);
        TapAdReq.AdRequest request = TapAdReq.AdRequest.newBuilder().setSpaceId(7).build();
        assertEquals(7, client.fetchAdAsync("c", null, null, request).blockingFirst().getAds(0).getSpaceId());
        // materialize turns the error into a notification, so blockingFirst returns it instead of
        // throwing.
        Throwable error = client.getTextAsync("d").materialize().blockingFirst().getError();
        assertEquals(500, ((ApiException) error).getCode());
    }

    @Test
    public void fetchAdReturnsResponseWithAds() throws Exception {
        server.enqueue(protobuf(TapAdResp.AdResponse.newBuilder().addAds(TapAdResp.Ad.newBuilder().setSpaceId(9)).build()));
        byte[] request = TapAdReq.AdRequest.newBuilder().setSpaceId(9).build().toByteArray();

        assertEquals(9, client.fetchAd("ad", null, null, request).getAds(0).getSpaceId());
        RecordedRequest recorded = server.takeRequest();
        assertEquals("application/x-protobuf", recorded.getHeader("Content-Type"));
        // The request body is the raw protobuf, parsed back here to check its space id.
        assertEquals(9, TapAdReq.AdRequest.parseFrom(recorded.getBody().readByteArray()).getSpaceId());
    }

    @Test
    public void fetchAdFailures() throws Exception {
        // A response carrying code 1001 yields an ApiException with that same code and the fixed
        // message asserted next.
        ApiException coded = fetchAdFailure(TapAdResp.AdResponse.newBuilder().setCode(1001).build());
        assertEquals(1001, coded.getCode());
        assertEquals("未获取到广告素材:未知错误", coded.getMessage());

        // A message with an ad present still fails, with code 9999 and the message moved into the
        // body.
        ApiException message = fetchAdFailure(TapAdResp.AdResponse.newBuilder().setMessage("busy")
                .addAds(TapAdResp.Ad.getDefaultInstance()).build());
        assertEquals(9999, message.getCode());
        assertEquals("busy", message.getBody());

        // A default response, with no code and no ads, also gives 9999, with a message sharing the
        // same prefix.
        ApiException empty = fetchAdFailure(TapAdResp.AdResponse.getDefaultInstance());
        assertEquals(9999, empty.getCode());
        assertTrue(empty.getMessage().startsWith("未获取到广告素材"));
    }

    @Test
    public void postProtobufReturnsStatus() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(202).setBody("accepted"));
        server.enqueue(new MockResponse().setResponseCode(204));
        // postProtobuf returns the HTTP status, not the body: 202 and 204 here; the third argument
        // is sent as the X-Id header.
        assertEquals(202, client.postProtobuf("p", null, Collections.singletonMap("X-Id", "1"), new byte[] {1}));
        assertEquals(204, client.postProtobuf("p", null, null, new byte[] {1}));
        assertEquals("1", server.takeRequest().getHeader("X-Id"));
        // The first response was closed, so its connection went back to the pool and was reused.
        assertEquals(1, server.takeRequest().getSequenceNumber());
    }
}
