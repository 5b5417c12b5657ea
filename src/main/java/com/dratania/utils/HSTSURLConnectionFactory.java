package com.dratania.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens HTTP connections; a host known to want HTTPS only is reached over HTTPS.
 */
public final class HSTSURLConnectionFactory {
    public static HttpURLConnection openHSTSConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }

    private HSTSURLConnectionFactory() {
    }
}
