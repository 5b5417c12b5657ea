package com.dratania.utils.http;

public final class HttpStatus {
    public static boolean isSuccessful(int code) {
        return 200 <= code && code < 300;
    }

    public static boolean isError(int code) {
        return code >= 400;
    }

    /**
     * Statuses that say the same request may succeed later: a timeout, too many requests, and
     * a server that is failing, overloaded or behind a failing gateway.
     */
    public static boolean isRetryable(int code) {
        return code == 408 || code == 429 || code == 500 || code == 502 || code == 503 || code == 504;
    }

    private HttpStatus() {
    }
}
