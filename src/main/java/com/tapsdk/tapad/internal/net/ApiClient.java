/*
 * Sends HTTP requests through one OkHttp client to paths under a single base URL, both directly
 * and wrapped in RxJava Observables. Every text and JSON call ends in executeRequest, which merges
 * the User-Agent, picks a body content type and turns failures into ApiException; the JSON methods
 * then hand the text to ResponseParser. The protobuf calls postProtobuf and fetchAd build their
 * own requests with only the caller's headers, and fetchAd also checks the decoded ad response.
 * Instances come only from Builder, which requires a base URL.
 */
package com.tapsdk.tapad.internal.net;

import android.text.TextUtils;

import com.tapsdk.tapad.internal.net.exception.ApiException;
import com.tapsdk.tapad.internal.net.util.JsonType;
import com.tapsdk.tapad.internal.net.util.ResponseParser;
import com.tapsdk.tapad.internal.net.util.UrlBuilder;
import com.tapsdk.tapad.model.entities.TapAdReq;
import com.tapsdk.tapad.model.entities.TapAdResp;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

    private final String baseUrl;
    private final OkHttpClient client;
    /**
     * Appended after the system or caller User-Agent in executeRequest; null means nothing is
     * appended, and on its own it is never sent.
     */
    private String userAgent;

    /**
     * Private so that instances are made only by Builder.build, which has already checked that
     * baseUrl is non-null.
     */
    private ApiClient(Builder builder) {
        this.baseUrl = builder.baseUrl;
        this.userAgent = builder.userAgent;
        this.client = builder.client;
    }

    private String executeRequest(String path, Map<String, String> query, Map<String, String> headers, String method, String data) throws IOException, ApiException {
        // Plain string concatenation with no separator added, so the base URL and path must supply
        // the slash between them themselves.
        String url = UrlBuilder.build(baseUrl + path, query);
        Request.Builder builder = new Request.Builder().url(url);
        String userAgent = "";
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // The key match is exact and case-sensitive, so a key spelled "user-agent" is
                // added below as an ordinary header instead of being merged.
                if (entry.getKey().equals("User-Agent")) {
                    userAgent = entry.getValue();
                } else {
                    // A caller's Content-Type also goes out here as a header, besides being used
                    // as the body's media type further down.
                    builder.addHeader(entry.getKey(), entry.getValue());
                }
            }
        }
        // The caller's header takes precedence over the system http.agent property, and either one
        // gets this.userAgent appended when it is set. Example: header "Foo/1" with userAgent "Ad/2"
        // gives "Foo/1 Ad/2". With neither source present, no User-Agent is added here.
        String agent = System.getProperty("http.agent");
        String ua = "";
        if(agent != null && agent.length() > 0) {
            ua = this.userAgent == null ? agent : agent + " " + this.userAgent;
        }
        if(userAgent != null && userAgent.length() > 0) {
            ua = this.userAgent == null ? userAgent : userAgent + " " + this.userAgent;
        }
        if(ua.length() > 0) {
            // OkHttp matches header names case-insensitively here, so this also drops a
            // differently cased user-agent that the loop added.
            builder.removeHeader("User-Agent");
            builder.addHeader("User-Agent", ua);
        }

        // This sits outside the try, so a POST from postText with null content fails with OkHttp's
        // IllegalArgumentException for a POST without a body, not with an ApiException.
        if (data == null) {
            builder.method(method, null);
        } else {
            String contentType = null;
            // A key present with a null or empty value falls through to the JSON default.
            if (headers != null && headers.containsKey("Content-Type") && headers.get("Content-Type") != null) {
                contentType = headers.get("Content-Type");
            }
            if (contentType == null || contentType.length() == 0) {
                contentType = "application/json";
            }
            builder.method(method, RequestBody.create(MediaType.parse(contentType), data));
        }

        Response resp = null;
        try {
            Request request = builder.build();
            Call call = client.newCall(request);
            resp = call.execute();
            // For a non-2xx status the body text is read into the exception, so callers see the
            // server's error payload along with the code and message.
            if (!resp.isSuccessful()) {
                throw new ApiException(resp.code(), resp.message(), (resp.body() != null) ? resp.body().string() : "");
            } else if (resp.body() != null) {
                // string() reads the whole body into memory and closes it, which releases the
                // connection on the success path.
                return resp.body().string();
            } else {
                return "";
            }
        } catch (Exception ex) {
            // Closes the response on every failure path, including the non-success case thrown
            // just above, so the connection is not held; a failure while closing is ignored so the
            // original exception still propagates.
            if (resp != null) {
                try {
                    resp.close();
                } catch (Exception e) {

                }
            }
            // The non-success ApiException built above passes through as it is. Any other
            // exception raised inside the try ends up as ApiException code 9999, carrying just
            // its message and an empty body.
            if (ex instanceof ApiException) {
                throw (ApiException) ex;
            }
            throw new ApiException(9999, ex.getMessage(), "");
        }
    }

    /**
     * Sends a protobuf POST and returns only the HTTP status code. The response body is never
     * read; the response is closed.
     */
    public int postProtobuf(String path, Map<String, String> query, Map<String, String> headers, byte[] content) throws IOException {
        String url = UrlBuilder.build(baseUrl + path, query);
        Request.Builder builder = new Request.Builder().url(url);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        // With null content no body is attached, and OkHttp rejects a POST without one, so callers
        // need to pass bytes.
        builder.method("POST", content == null ? null : RequestBody.create(MediaType.parse("application/x-protobuf"), content));
        Call call = client.newCall(builder.build());
        try (Response resp = call.execute()) {
            return resp.code();
        }
    }

    /**
     * Emits one AdResponse and then completes; nothing is sent until subscription, and each new
     * subscription sends the request again.
     */
    public Observable<TapAdResp.AdResponse> fetchAdAsync(final String path, final Map<String, String> query, final Map<String, String> headers, final TapAdReq.AdRequest request) {
        return Observable.create(new ObservableOnSubscribe<TapAdResp.AdResponse>() {
            @Override
            public void subscribe(ObservableEmitter<TapAdResp.AdResponse> emitter) throws Exception {
                try {
                    // toByteArray runs at subscription time, so a null request turns into an error
                    // delivered to onError instead of being thrown by fetchAdAsync.
                    emitter.onNext(fetchAd(path, query, headers, request.toByteArray()));
                    emitter.onComplete();
                } catch (Exception | Error throwable) {
                    // Skipping onError once disposed keeps a late failure from reaching a
                    // subscriber that has already unsubscribed.
                    if (!emitter.isDisposed()) {
                        emitter.onError(throwable);
                    }
                }
            }
        });
    }


    //region getJson

    public <T> T getJson(JsonType<T> T, String path) throws IOException, JSONException, ApiException {
        // The cast picks the Map overload; a bare null would be ambiguous with the
        // JSONObject-content overload.
        return this.getJson(T, path, (Map<String, String>) null);
    }

    public <T> T getJson(JsonType<T> T, String path, Map<String, String> query) throws IOException, JSONException, ApiException {
        return this.getJson(T, path, query, null);
    }

    public <T> T getJson(JsonType<T> T, String path, Map<String, String> query, Map<String, String> headers) throws IOException, JSONException, ApiException {
        return ResponseParser.parse(this.getText(path, query, headers), T);
    }

    /**
     * Passing content turns the call into a POST of content.toString(); a null content throws
     * NullPointerException inside postText.
     */
    public <T> T getJson(JsonType<T> T, String path, Map<String, String> query, Map<String, String> headers, org.json.JSONObject content) throws IOException, JSONException, ApiException {
        return ResponseParser.parse(this.postText(path, query, headers, content), T);
    }

    public <T> T getJson(JsonType<T> T, String path, org.json.JSONObject content) throws IOException, JSONException, ApiException {
        return getJson(T, path, null, null, content);
    }

    /**
     * Same flow as the JsonType overloads, but ResponseParser receives a Class to describe the
     * target type.
     */
    public <T> T getJson(Class<T> T, String path, Map<String, String> query) throws IOException, JSONException, ApiException {
        return this.getJson(T, path, query, null);
    }

    public <T> T getJson(Class<T> T, String path, Map<String, String> query, Map<String, String> headers) throws IOException, JSONException, ApiException {
        return ResponseParser.parse(this.getText(path, query, headers), T);
    }

    public <T> T getJson(Class<T> T, String path, Map<String, String> query, Map<String, String> headers, org.json.JSONObject content) throws IOException, JSONException, ApiException {
        return ResponseParser.parse(this.postText(path, query, headers, content), T);
    }

    public <T> T getJson(Class<T> T, String path, org.json.JSONObject content) throws IOException, JSONException, ApiException {
        return getJson(T, path, null, null, content);
    }

    //endregion

    //region getText

    public String getText(String path) throws IOException, ApiException {
        return getText(path, null);
    }

    public String getText(String path, Map<String, String> query) throws IOException, ApiException {
        return getText(path, query, null);
    }

    public String getText(String path, Map<String, String> query, Map<String, String> headers) throws IOException, ApiException {
        return executeRequest(path, query, headers, "GET", null);
    }

    public String postText(String path, Map<String, String> query, Map<String, String> headers, String content) throws IOException, ApiException {
        return executeRequest(path, query, headers, "POST", content);
    }

    public String postText(String path, Map<String, String> query, Map<String, String> headers, org.json.JSONObject content) throws IOException, ApiException {
        // The JSON body is the object's compact toString form, sent as application/json unless the
        // headers give another Content-Type.
        return executeRequest(path, query, headers, "POST", content.toString());
    }

    public String postText(String path, org.json.JSONObject content) throws IOException, ApiException {
        return executeRequest(path, null, null, "POST", content.toString());
    }

    //endregion

    public TapAdResp.AdResponse fetchAd(String path, Map<String, String> query, Map<String, String> headers, byte[] content) throws Exception {
        // The request is built as in postProtobuf, with no User-Agent merging and with the
        // caller's headers added unchanged.
        String url = UrlBuilder.build(baseUrl + path, query);
        Request.Builder builder = new Request.Builder().url(url);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        builder.method("POST", content == null ? null : RequestBody.create(MediaType.parse("application/x-protobuf"), content));
        Response resp = null;

        Call call = client.newCall(builder.build());
        resp = call.execute();
        // The HTTP status is never checked, so whatever body comes back is parsed as an
        // AdResponse, and a body that is not a valid message makes parseFrom throw.
        TapAdResp.AdResponse adResponse = TapAdResp.AdResponse.parseFrom(resp.body().bytes());
        // The checks run in order: a non-zero code throws with the server's message or a fixed
        // fallback, then a non-empty message with code 0 throws code 9999, then an empty ad list
        // throws 9999. Example: code 0, empty message and 2 ads pass all three and the response is
        // returned.
        if (adResponse.getCode() != 0) {
            String msg = TextUtils.isEmpty(adResponse.getMessage()) ? "未获取到广告素材:未知错误" : adResponse.getMessage();
            throw new ApiException(adResponse.getCode(), msg, msg);
        }
        if (!TextUtils.isEmpty(adResponse.getMessage())) {
            throw new ApiException(9999, adResponse.getMessage(), adResponse.getMessage());
        }
        if (adResponse.getAdsCount() < 1) {
            throw new ApiException(9999, "未获取到广告素材", "未获取到广告素材");
        }
        return adResponse;
    }

    //region getJsonAsync

    public <T> Observable<T> getJsonAsync(final JsonType<T> T, final String path) {
        return getJsonAsync(T, path, (Map<String, String>) null);
    }

    public <T> Observable<T> getJsonAsync(final JsonType<T> T, final String path, final Map<String, String> query) {
        return getJsonAsync(T, path, query, null);
    }

    public <T> Observable<T> getJsonAsync(final JsonType<T> T, final String path, final Map<String, String> query, final Map<String, String> headers) {
        return Observable.create(new ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(ObservableEmitter<T> emitter) throws Exception {
                try {
                    // The blocking getJson call runs on whatever scheduler the subscriber uses, so
                    // subscribeOn decides the thread.
                    T json = getJson(T, path, query, headers);
                    emitter.onNext(json);
                } catch (Exception | Error throwable) {
                    // The finally-block onComplete after an error has no effect, because the
                    // emitter is disposed once onError has been delivered.
                    emitter.onError(throwable);
                } finally {
                    emitter.onComplete();
                }
            }
        });
    }

    public <T> Observable<T> getJsonAsync(final JsonType<T> T, final String path, final Map<String, String> query, final Map<String, String> headers, final org.json.JSONObject content) {
        return Observable.create(new ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(ObservableEmitter<T> emitter) throws Exception {
                try {
                    T json = getJson(T, path, query, headers, content);
                    emitter.onNext(json);
                } catch (Exception | Error throwable) {
                    // Unlike the overloads above, both terminal calls are skipped after disposal,
                    // so nothing is delivered once the subscriber has gone.
                    if (!emitter.isDisposed()) {
                        emitter.onError(throwable);
                    }
                } finally {
                    if (!emitter.isDisposed()) {
                        emitter.onComplete();
                    }
                }
            }
        });
    }

    public <T> Observable<T> getJsonAsync(final JsonType<T> T, final String path, final org.json.JSONObject content) {
        return this.getJsonAsync(T, path, null, null, content);
    }

    public <T> Observable<T> getJsonAsync(final Class<T> T, final String path) {
        // No cast is needed here because this Class-typed group has no overload taking a
        // JSONObject third argument.
        return getJsonAsync(T, path, null);
    }

    public <T> Observable<T> getJsonAsync(final Class<T> T, final String path, final Map<String, String> query) {
        return getJsonAsync(T, path, query, null);
    }

    public <T> Observable<T> getJsonAsync(final Class<T> T, final String path, final Map<String, String> query, final Map<String, String> headers) {
        return Observable.create(new ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(ObservableEmitter<T> emitter) throws Exception {
                try {
                    T json = getJson(T, path, query, headers);
                    emitter.onNext(json);
                } catch (Exception | Error throwable) {
                    emitter.onError(throwable);
                } finally {
                    emitter.onComplete();
                }
            }
        });
    }

    public <T> Observable<T> getJsonAsync(final Class<T> T, final String path, final Map<String, String> query, final Map<String, String> headers, final org.json.JSONObject content) {
        return Observable.create(new ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(ObservableEmitter<T> emitter) throws Exception {
                try {
                    // Non-null content makes this a POST through postText; a null content ends up
                    // as a NullPointerException routed to onError.
                    T json = getJson(T, path, query, headers, content);
                    emitter.onNext(json);
                } catch (Exception | Error throwable) {
                    emitter.onError(throwable);
                } finally {
                    emitter.onComplete();
                }
            }
        });
    }


    //endregion

    //region getTextAsync

    public Observable<String> getTextAsync(final String path) {
        return this.getTextAsync(path, null);
    }

    public Observable<String> getTextAsync(final String path, final Map<String, String> query) {
        return this.getTextAsync(path, query, null);
    }

    public Observable<String> getTextAsync(final String path, final Map<String, String> query, final Map<String, String> headers) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                try {
                    // Errors come through as ApiException from executeRequest, carrying either the
                    // server's status or code 9999.
                    String result = getText(path, query, headers);
                    emitter.onNext(result);
                } catch (Exception | Error throwable) {
                    emitter.onError(throwable);
                } finally {
                    emitter.onComplete();
                }
            }
        });
    }

    //endregion

    public static class Builder {
        /**
         * Copied into ApiClient by the private constructor; later setter calls on the builder do
         * not change an ApiClient that is already built.
         */
        private String baseUrl;
        private String userAgent;
        private OkHttpClient client;

        public Builder() {
        }

        public ApiClient.Builder setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        /**
         * No default is supplied, so a client must be set before any request is sent, since every
         * request calls client.newCall.
         */
        public ApiClient.Builder setClient(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public ApiClient build() {
            // Only baseUrl is checked here; userAgent may stay null, in which case no suffix is
            // appended to the User-Agent.
            if (baseUrl == null) {
                throw new IllegalStateException("baseUrl required");
            }
            return new ApiClient(this);
        }

        public ApiClient.Builder setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }
    }


}
