/*
 * Decrypts successful OkHttp responses by letting the chain proceed, reading the whole body as a
 * string, passing it to the configured CryptoStrategy, and rebuilding the response around the
 * decrypted bytes under the original Content-Type. Failed responses, responses with no body and a
 * null decryption result are returned unchanged. A missing strategy or a decryption exception
 * becomes an unchecked exception instead.
 */
package com.tapsdk.tapad.internal.crypto;

import com.tapsdk.tapad.internal.utils.TapADLogger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DecryptInterceptor implements Interceptor {

    /**
     * Checked only once a successful response with a body arrives, so a null strategy is not
     * caught at construction.
     */
    private final CryptoStrategy strategy;

    public DecryptInterceptor(CryptoStrategy strategy) {
        this.strategy = strategy;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        // 原始响应
        Response originalResponse = chain.proceed(chain.request());

        // 其余响应原样返回
        if (!originalResponse.isSuccessful()) {
            return originalResponse;
        }

        // 构建一个新的 Response, 用于装载解密后的信息
        Response.Builder newBuilder = originalResponse.newBuilder();

        // 原始Content-Type
        String contentType = originalResponse.header("Content-Type");

        // An absent or empty header falls back to JSON so that MediaType.parse gets a usable type
        // for the rebuilt body.
        if (contentType == null || contentType.length() == 0) {
            contentType = "application/json";
        }

        if (originalResponse.body() == null) {
            return originalResponse;
        }

        // Reads the entire body into memory, which consumes the original body stream.
        String responseStr = originalResponse.body().string();
        TapADLogger.d("responseStr:" + responseStr);

        // 解密操作
        byte[] decrypted = null;
        if (strategy == null) {
            throw new IllegalArgumentException("No encryption strategy");
        } else {
            try {
                decrypted = strategy.decrypt(responseStr);
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("decryptedStr fail");
            }
        }

        if (decrypted == null) {
            return originalResponse;
        }

        // 创建一个新的body并重新设置到response
        ResponseBody responseBody = ResponseBody.create(MediaType.parse(contentType), decrypted);

        return newBuilder.body(responseBody).build();
    }
}
