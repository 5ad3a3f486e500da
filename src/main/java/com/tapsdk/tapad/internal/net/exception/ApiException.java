package com.tapsdk.tapad.internal.net.exception;

/**
 * A failed request: the HTTP status or the server's own code, its message, and the error body.
 */
public class ApiException extends Exception {

    private final int code;
    private final String body;

    public ApiException(int code, String message, String body) {
        super(message);
        this.code = code;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public String getBody() {
        return body;
    }
}
