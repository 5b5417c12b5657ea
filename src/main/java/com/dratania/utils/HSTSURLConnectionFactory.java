/*
 * openHSTSConnection rewrites an http URL to https when the shared hosts table still holds an
 * unexpired entry for its host. It then wraps the platform connection in Connection. The wrapper
 * notes the Strict-Transport-Security header each time the response code, the input stream or a
 * header field is read, and this feeds remember and so the table that later calls check. Both
 * table methods are synchronized on the class, so connections on different threads share one view
 * of it.
 */
package com.dratania.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Opens HTTP connections with HTTP Strict Transport Security: a host whose answer over HTTPS
 * carried a Strict-Transport-Security header is reached over HTTPS until its max-age runs out.
 */
public final class HSTSURLConnectionFactory {
    /**
     * Finds a max-age directive at the header's start or after a semicolon, with optional quotes
     * and any case; in "max-age=31536000; includeSubDomains" group 1 is 31536000.
     */
    private static final Pattern MAX_AGE = Pattern.compile("(?:^|;)\\s*max-age\\s*=\\s*\"?(\\d+)\"?", Pattern.CASE_INSENSITIVE);
    // host -> the time until which it is reached over HTTPS only
    private static final Map<String, Long> hosts = new HashMap<>();

    public static HttpURLConnection openHSTSConnection(URL url) throws IOException {
        if ("http".equals(url.getProtocol()) && isKnownHost(url.getHost())) {
            // Port 80 is dropped so the https URL uses its default port; any other explicit port,
            // such as 8080, is kept as it is.
            int port = url.getPort() == 80 ? -1 : url.getPort();
            url = new URL("https", url.getHost(), port, url.getFile());
        }
        return new Connection((HttpURLConnection) url.openConnection());
    }

    private static synchronized boolean isKnownHost(String host) {
        Long until = hosts.get(host.toLowerCase(Locale.ROOT));
        // An expired entry counts as unknown, but it stays in the table until remember replaces or
        // removes it.
        return until != null && until > System.currentTimeMillis();
    }

    private static synchronized void remember(URL url, String header) {
        // Only a header received over https is honored; one from a plain http answer is ignored.
        if (header == null || !"https".equals(url.getProtocol())) return;
        Matcher m = MAX_AGE.matcher(header);
        if (!m.find()) return;
        long maxAge = Long.parseLong(m.group(1));
        String host = url.getHost().toLowerCase(Locale.ROOT);
        // max-age is in seconds: max-age=3600 keeps the host until now plus 3,600,000 ms, and
        // max-age=0 drops it at once.
        if (maxAge > 0) hosts.put(host, System.currentTimeMillis() + maxAge * 1000);
        else hosts.remove(host);
    }

    /**
     * The platform's connection, which notes the header once the answer has come.
     */
    private static final class Connection extends HttpURLConnection {
        private final HttpURLConnection delegate;

        Connection(HttpURLConnection delegate) {
            // The superclass needs a URL. Of its own request state, only the doInput and doOutput
            // flags are used, by the checks below.
            super(delegate.getURL());
            this.delegate = delegate;
        }

        private void answered() {
            // Runs after every call that may have fetched the answer, so repeated reads store the
            // same entry again.
            remember(delegate.getURL(), delegate.getHeaderField("strict-transport-security"));
        }

        @Override
        public int getResponseCode() throws IOException {
            int code = delegate.getResponseCode();
            answered();
            return code;
        }

        /**
         * As on Android, the status and headers of the answer are read whatever doInput says;
         * only its body is kept from a connection without input.
         */
        @Override
        public InputStream getInputStream() throws IOException {
            // The check reads the wrapper's own doInput flag, which setDoInput sets because that
            // method is not forwarded.
            if (!getDoInput()) throw new java.net.ProtocolException("This connection does not support input");
            InputStream in = delegate.getInputStream();
            answered();
            return in;
        }

        @Override
        public String getHeaderField(String name) {
            String value = delegate.getHeaderField(name);
            answered();
            return value;
        }

        /**
         * The calls below pass straight to the platform connection and do not note the header.
         */
        @Override public String getResponseMessage() throws IOException { return delegate.getResponseMessage(); }
        @Override public OutputStream getOutputStream() throws IOException { return delegate.getOutputStream(); }
        @Override public URL getURL() { return delegate.getURL(); }
        @Override public void connect() throws IOException { delegate.connect(); }
        @Override public void disconnect() { delegate.disconnect(); }
        @Override public boolean usingProxy() { return delegate.usingProxy(); }
        @Override public void setRequestMethod(String method) throws java.net.ProtocolException { delegate.setRequestMethod(method); }
        @Override public void setRequestProperty(String key, String value) { delegate.setRequestProperty(key, value); }
        @Override public void setConnectTimeout(int timeout) { delegate.setConnectTimeout(timeout); }
        @Override public void setReadTimeout(int timeout) { delegate.setReadTimeout(timeout); }

        /**
         * doOutput is kept on both objects because the streaming-mode setters below test the
         * wrapper's copy.
         */
        @Override public void setDoOutput(boolean doOutput) { super.setDoOutput(doOutput); delegate.setDoOutput(doOutput); }
        @Override public void setUseCaches(boolean useCaches) { delegate.setUseCaches(useCaches); }
        @Override public void setInstanceFollowRedirects(boolean follow) { delegate.setInstanceFollowRedirects(follow); }
        // As on Android, a connection without output sends no body, whatever its streaming mode.
        @Override public void setFixedLengthStreamingMode(int length) { if (getDoOutput()) delegate.setFixedLengthStreamingMode(length); }
        @Override public void setChunkedStreamingMode(int chunkLength) { if (getDoOutput()) delegate.setChunkedStreamingMode(chunkLength); }
    }

    private HSTSURLConnectionFactory() {
    }
}
