/*
 * Runs ApiClient over an OkHttpClient with EncryptInterceptor and then DecryptInterceptor, both
 * built on one AesCrypto, against a MockWebServer. Each test queues a reply made with AesCrypto's
 * static helpers, makes one call, and checks both what came back and what the server received,
 * covering protobuf and text bodies, error statuses, and replies that cannot be decrypted.
 */
package com.tapsdk.tapad.internal.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.tapsdk.tapad.internal.crypto.codec.AesCrypto;
import com.tapsdk.tapad.internal.net.ApiClient;
import com.tapsdk.tapad.internal.net.exception.ApiException;
import com.tapsdk.tapad.model.entities.TapAdReq;
import com.tapsdk.tapad.model.entities.TapAdResp;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The interceptors log through android.util.Log, so they run on Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptedTransportTest {

    /**
     * The same key encrypts the queued replies and decrypts the recorded requests.
     */
    private static final String KEY = "0123456789abcdef";

    private final MockWebServer server = new MockWebServer();
    private final AesCrypto aes = new AesCrypto(KEY);
    private ApiClient client;

    @Before
    public void setUp() throws Exception {
        server.start();
        OkHttpClient http = new OkHttpClient.Builder()
                .addInterceptor(new EncryptInterceptor(aes))
                .addInterceptor(new DecryptInterceptor(aes))
                .build();
        // The base URL is the server root, so relative paths such as "ad" resolve against it.
        client = new ApiClient.Builder().setBaseUrl(server.url("").toString()).setClient(http).build();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void protobufTravelsEncryptedBothWays() throws Exception {
        TapAdResp.AdResponse answer = TapAdResp.AdResponse.newBuilder().addAds(TapAdResp.Ad.newBuilder().setSpaceId(5)).build();
        // The queued reply is the protobuf bytes encrypted with the shared key.
        server.enqueue(new MockResponse().setBody(AesCrypto.encrypt(answer.toByteArray(), KEY)));
        TapAdReq.AdRequest request = TapAdReq.AdRequest.newBuilder().setSpaceId(5).build();

        assertEquals(answer, client.fetchAd("ad", null, null, request.toByteArray()));
        RecordedRequest recorded = server.takeRequest();
        // Encrypted requests are marked with the "tap_cryptor" Content-Encoding header.
        assertEquals("tap_cryptor", recorded.getHeader("Content-Encoding"));
        // A separate AesCrypto with the same key reads the body, so no state from the client's
        // instance is needed.
        byte[] sent = new AesCrypto(KEY).decrypt(recorded.getBody().readUtf8());
        assertEquals(request, TapAdReq.AdRequest.parseFrom(sent));
    }

    @Test
    public void textTravelsEncryptedAsPlainText() throws Exception {
        server.enqueue(new MockResponse().setBody(AesCrypto.encryptToString("{\"ok\":true}", KEY)));

        assertEquals("{\"ok\":true}", client.postText("t", null, null, "{\"a\":1}"));
        RecordedRequest recorded = server.takeRequest();
        // Text keeps its text/plain content type although the body on the wire is cipher text.
        assertEquals("text/plain; charset=utf-8", recorded.getHeader("Content-Type"));
        assertArrayEquals("{\"a\":1}".getBytes(StandardCharsets.UTF_8), aes.decrypt(recorded.getBody().readUtf8()));
    }

    @Test
    public void nonSuccessPassesThroughUndecrypted() throws Exception {
        // The 503 body is plain; it reaches the ApiException unchanged, so error replies are not
        // decrypted.
        server.enqueue(new MockResponse().setResponseCode(503).setBody("plain error"));
        try {
            client.getText("t");
            fail();
        } catch (ApiException e) {
            assertEquals(503, e.getCode());
            assertEquals("plain error", e.getBody());
        }
    }

    @Test
    public void undecryptableResponsesFail() throws Exception {
        // First reply is encrypted under a different key, the second is not Base64 at all; both
        // must fail the same way.
        server.enqueue(new MockResponse().setBody(AesCrypto.encryptToString("secret", "fedcba9876543210")));
        server.enqueue(new MockResponse().setBody("not base64 !"));
        for (int i = 0; i < 2; i++) {
            try {
                client.fetchAd("ad", null, Collections.<String, String>emptyMap(), new byte[0]);
                fail();
            } catch (RuntimeException e) {
                assertEquals("decryptedStr fail", e.getMessage());
            }
        }
    }
}
