/*
 * Callback contract that reports an HTTP request's outcome through read-only RequestInfo and
 * ResponseInfo views: a success, a failure that still carries response details, or an I/O error
 * with no response at all.
 */
package com.tapsdk.tapad.internal.network.listener;

import android.support.annotation.Nullable;

import java.io.IOException;
import java.net.URL;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public interface DownloadListener {

    interface RequestInfo {
        int getId();

        /**
         * 请求的url
         */
        URL getUrl();

        /**
         * http method: post get
         */
        String getMethod();

        /**
         * 请求头中的 Content-Type
         */
        String getContentType();


        /**
         * 请求头中 Content-Length
         */
        long getContentLength();

        /**
         * @return 请求body的内容
         */
        @Nullable RequestBody getBody();

    }

    /**
     * getStartTime and getEndTime are both system-clock readings, so their difference gives the
     * elapsed time of the request.
     */
    interface ResponseInfo {

        /**
         * @return 响应码
         */
        int getCode();

        /**
         * @return 开始执行时的系统时间
         */
        long getStartTime();

        /**
         * @return 执行结束时的系统时间
         */
        long getEndTime();

        /**
         * @return 请求body的大小
         */
        long getBytesSent();

        /**
         * @return 返回body的内容
         */
        @Nullable ResponseBody getBody();


        int getRetryCount();
    }

    void onSuccess(RequestInfo request, ResponseInfo response);

    /**
     * Gets ResponseInfo together with the exception, so code, timing and body can still be
     * inspected, unlike onIoError, which has no response.
     */
    void onFailure(RequestInfo request, ResponseInfo response, Exception e);

    /**
     * IO异常，如超时，连接异常、断网等
     */
    void onIoError(RequestInfo request, IOException e);
}
