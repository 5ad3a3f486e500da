/*
 * Reads the Content-Length header as a number, with -1 meaning unknown, and also holds a global
 * log switch set by MetricsInterceptor.
 */
package com.tapsdk.tapad.internal.network.util;

import okhttp3.Headers;

public class NetworkUtils {
    public static boolean logEnabled;

    /**
     * "1024" gives 1024, while a missing or non-numeric value such as "abc" gives -1.
     */
    private static long parseContentLength(String contentLengthString) {
        if (contentLengthString == null) {
            return -1L;
        }

        long contentLength = -1L;

        try {
            contentLength = Long.parseLong(contentLengthString);
        } catch (NumberFormatException ignored) {
        }

        return contentLength;
    }

    public static long getContentLength(Headers headers) {
        String contentLengthString = headers.get("Content-Length");
        return parseContentLength(contentLengthString);
    }
}
