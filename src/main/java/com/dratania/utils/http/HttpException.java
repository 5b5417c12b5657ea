package com.dratania.utils.http;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * An HTTP error status, kept in code.
 */
public final class HttpException extends IOException {
    public final int code;

    public HttpException(int code, String message) {
        super(code + " " + message);
        this.code = code;
    }

    /**
     * Throws the connection's error status unless a retry may help. A connection that got no
     * status at all (refused, timed out) may be retried.
     */
    public static void throwIfNotRetriable(HttpURLConnection conn) throws HttpException {
        int code;
        String message;
        try {
            code = conn.getResponseCode();
            message = conn.getResponseMessage();
        } catch (IOException e) {
            return;
        }
        if (HttpStatus.isError(code) && !HttpStatus.isRetryable(code)) {
            throw new HttpException(code, message);
        }
    }
}
