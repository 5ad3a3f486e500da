// Stand-in for the ad service, which can't be had here: a small HTTP server on 127.0.0.1, on a
// port picked when it starts, for the example to run the real client against.
package com.tapsdk.tapad.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tapsdk.tapad.internal.crypto.codec.AesCrypto;
import com.tapsdk.tapad.model.entities.TapAdReq;
import com.tapsdk.tapad.model.entities.TapAdResp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A POST carries an AdRequest, encrypted when it comes with Content-Encoding: tap_cryptor, and gets
 * an AdResponse with an ad for the space it names (encrypted back the same way), or code 1001 when
 * it names none. A GET is a monitor hit: it gets 200 and is logged.
 */
public class AdServer implements HttpHandler {

    private final String key;
    private final HttpServer server;
    private final BlockingQueue<String> monitorHits = new LinkedBlockingQueue<>();

    public AdServer(String key) throws IOException {
        this.key = key;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The path of the next monitor hit, or null when none arrives within the time.
     */
    public String awaitMonitorHit(long seconds) throws InterruptedException {
        return monitorHits.poll(seconds, TimeUnit.SECONDS);
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().toString();
            if ("GET".equals(exchange.getRequestMethod())) {
                System.out.println("[ad server] monitor hit " + path);
                monitorHits.add(path);
                send(exchange, 200, new byte[0]);
                return;
            }
            byte[] body = readAll(exchange.getRequestBody());
            boolean encrypted = "tap_cryptor".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
            if (encrypted) {
                body = AesCrypto.decrypt(new String(body, StandardCharsets.UTF_8), key);
            }
            TapAdReq.AdRequest request = TapAdReq.AdRequest.parseFrom(body);
            TapAdResp.AdResponse.Builder response = TapAdResp.AdResponse.newBuilder();
            if (request.getSpaceId() == 0) {
                response.setCode(1001).setMessage("no ad space named");
            } else {
                response.addAds(TapAdResp.Ad.newBuilder().setSpaceId(request.getSpaceId()));
            }
            byte[] answer = response.build().toByteArray();
            if (encrypted) {
                answer = AesCrypto.encrypt(answer, key).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/x-protobuf");
            send(exchange, 200, answer);
        } catch (Exception e) {
            send(exchange, 400, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
