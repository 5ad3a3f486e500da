/*
 * OkHttp interceptor that encrypts outgoing request bodies with a CryptoStrategy before sending
 * them on. Bodies typed exactly application/x-protobuf are parsed into an AdRequest, encrypted
 * with encryptRequest and sent with a Content-Encoding header. Any other body is read as UTF-8
 * text, encrypted with encryptText and sent as text/plain with a recomputed Content-Length.
 * Bodyless requests pass through, and the HTTP method is kept.
 */
package com.tapsdk.tapad.internal.crypto;

import com.tapsdk.tapad.internal.crypto.codec.AesCrypto;
import com.tapsdk.tapad.model.entities.TapAdReq;

import android.support.annotation.NonNull;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class EncryptInterceptor implements Interceptor {

    private final CryptoStrategy strategy;

    public EncryptInterceptor(CryptoStrategy strategy) {
        this.strategy = strategy;
    }

    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        // 原始请求
        Request originalRequest = chain.request();
        // 获取请求的 body, 这里仅处理有 body 的请求 e.g. POST 请求
        RequestBody body = originalRequest.body();
        if (body == null) {
            // Bodyless requests such as GET skip the strategy entirely, so they go through even
            // when it is null.
            return chain.proceed(originalRequest);
        }
        // 定义新的内容类型
        MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");

        // 加密过程
        String bodyStr = null;
        if (strategy == null) {
            throw new IllegalArgumentException("No encryption strategy");
        } else {
            //  处理Proto请求
            if (originalRequest.body() != null && originalRequest.body().contentType() != null && originalRequest.body().contentType().toString().equals("application/x-protobuf")) {
                // The match is exact on contentType().toString(), so a protobuf type carrying
                // parameters such as a charset takes the text path.
                mediaType = MediaType.parse("application/x-protobuf");
                try {
                    // The body bytes are parsed back into an AdRequest; bytes that are not a valid
                    // AdRequest throw here and surface as RuntimeException.
                    TapAdReq.AdRequest adReq = AesCrypto.parseRequest(body);
                    bodyStr = strategy.encryptRequest(adReq);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new RuntimeException("encrypt fail");
                }
            } else {
                // Read failures here propagate as IOException, unlike encryption failures, which
                // become RuntimeException.
                String bodyContent = AesCrypto.readBody(body);
                try {
                    bodyStr = strategy.encryptText(bodyContent);
                } catch (Exception e) {
                    throw new RuntimeException("encrypt fail");
                }
            }
        }

        // 构建新的 RequestBody
        RequestBody newBody = RequestBody.create(mediaType, bodyStr);

        // 请求构建器
        Request.Builder requestBuilder = originalRequest.newBuilder();

        // 添加添加设置新的 Content-Type, 以及新的 body
        if (originalRequest.body() != null && originalRequest.body().contentType() != null && originalRequest.body().contentType().toString().equals("application/x-protobuf")) {
            requestBuilder.header("Content-Type", "application/x-protobuf").header("Content-Encoding", "tap_cryptor");
        } else {
            // Length is taken from the new encrypted body, since the original Content-Length no
            // longer matches it.
            requestBuilder.header("Content-Type", "text/plain; charset=utf-8").header("Content-Length", String.valueOf(newBody.contentLength()));
        }

        // Reusing the original method keeps a POST a POST while swapping in the encrypted body.
        requestBuilder.method(originalRequest.method(), newBody);

        originalRequest = requestBuilder.build();

        return chain.proceed(originalRequest);
    }
}
