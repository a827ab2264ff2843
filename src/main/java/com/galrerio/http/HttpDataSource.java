/*
 * Implements DataSource on top of HttpURLConnection. open connects to a URI, optionally from a
 * byte offset passed in an extra request property, and stores the live connection.
 * getContentLength, getInputStream and close then read that stored connection, so open must come
 * first. connect follows 301, 302, 303 and 307 responses by recursing, limited by a shared counter
 * that open and getFileName reset before each request. getFileName makes its own short-lived
 * connection, reads the final URL and one header, and hands both to NetUtils.resolveFileName.
 */
package com.galrerio.http;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public final class HttpDataSource implements DataSource {

    /**
     * Redirects still allowed. Each redirect response decrements it, and once it drops below zero
     * connect throws instead of following.
     */
    private final AtomicInteger redirectCount = new AtomicInteger();
    /**
     * Set by open and stays null until then, so calling getContentLength or getInputStream first
     * throws NullPointerException.
     */
    private HttpURLConnection connection;
    // Encoded string table read by decodeString
    private static final byte[] STRING_DATA = {};
    private static int stringSeed = 109;

    private HttpDataSource() {
    }

    /**
     * The constructor is private, so instances come only from here or from copy.
     */
    public static HttpDataSource create() {
        return new HttpDataSource();
    }

    @Override
    public String getFileName(Uri uri) throws IOException {
        // Each call gets a fresh budget of five redirects. The sixth consecutive redirect makes
        // decrementAndGet return -1, and connect throws.
        redirectCount.set(5);
        HttpURLConnection connection = connect(uri, 0);
        String finalUrl = connection.getURL().toString();
        String headerValue = connection.getHeaderField(
                decodeString(STRING_DATA[19], STRING_DATA[19] | 0x2a, -STRING_DATA[50]));
        // Only the final URL and one header are needed, so the connection is released before the
        // name is resolved.
        connection.disconnect();
        return NetUtils.resolveFileName(finalUrl, headerValue);
    }

    @Override
    public int open(Uri uri, long offset) throws IOException {
        redirectCount.set(5);
        // The kept connection serves the later getters, and the status returned is the one after
        // any redirects were followed.
        connection = connect(uri, offset);
        return connection.getResponseCode();
    }

    @Override
    public long getContentLength() {
        return parseContentLength(connection);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }

    @Override
    public void close() {
        // Guards against close being called before any open.
        if (connection != null) {
            connection.disconnect();
        }
    }

    @Override
    public DataSource copy() {
        // The new instance has its own connection and redirect counter, so no state is shared with
        // this one.
        return create();
    }

    /**
     * Each redirect hop builds a new connection with the same offset, so every setting and the
     * offset property are applied again on each hop.
     */
    HttpURLConnection connect(Uri uri, long offset) throws IOException {
        URL url = new URL(uri.toString());
        HttpURLConnection connection;
        // The cast to HttpsURLConnection happens only when the scheme matches. If createSslContext
        // returns null, the platform's default socket factory stays in place.
        if (decodeString(-STRING_DATA[26], STRING_DATA[34], 89).equals(uri.getScheme())) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
            SSLContext sslContext = NetUtils.createSslContext();
            if (sslContext != null) {
                httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
            }
            connection = httpsConnection;
        } else {
            connection = (HttpURLConnection) url.openConnection();
        }
        // Automatic following does not cross a change of protocol, so such redirects still reach
        // the switch below.
        connection.setInstanceFollowRedirects(true);
        connection.setUseCaches(false);
        connection.setRequestProperty(decodeString(STRING_DATA[14], 49, 75),
                decodeString(-STRING_DATA[42], STRING_DATA[14], -STRING_DATA[58]));
        // Timeouts are in milliseconds: 20 s to connect and 25 s for each read.
        connection.setConnectTimeout(20_000);
        connection.setReadTimeout(25_000);
        // An offset of 0 or less adds no property, so the request starts from the beginning.
        if (offset > 0) {
            connection.setRequestProperty(
                    decodeString(-STRING_DATA[26], -STRING_DATA[4], -STRING_DATA[4] | 0x4a),
                    decodeString(18, -STRING_DATA[42], -STRING_DATA[42] << 2) + offset
                            + decodeString(STRING_DATA[2], STRING_DATA[56], stringSeed + 1));
        }
        // getResponseCode sends the request, so every request property must be set before this
        // line.
        int responseCode = connection.getResponseCode();
        switch (responseCode) {
            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case HttpURLConnection.HTTP_SEE_OTHER:
            case 307:
                // The counter is shared, so the limit covers the whole redirect chain across the
                // recursive calls.
                if (redirectCount.decrementAndGet() >= 0) {
                    String redirectUrl = connection.getHeaderField(decodeString(
                            -STRING_DATA[42], 38, 110
                    ));
                    // Disconnecting before recursing means each hop holds at most one open
                    // connection.
                    connection.disconnect();
                    return connect(Uri.parse(redirectUrl), offset);
                }
                throw new HttpStatusException(responseCode,
                        decodeString(STRING_DATA[25], STRING_DATA[25], -STRING_DATA[42]));
            default:
                // Any other status, including error codes, goes back to the caller to inspect.
                break;
        }
        return connection;
    }

    /**
     * Returns -1 when one header is present with a value other than the expected one. Otherwise it
     * reads a second header as an int, and getHeaderFieldInt gives -1 when that header is absent
     * or not a number.
     */
    int parseContentLength(HttpURLConnection connection) {
        String headerValue = connection.getHeaderField(decodeString(-STRING_DATA[7], 30, STRING_DATA[25]));
        if (headerValue != null
                && !headerValue.equalsIgnoreCase(decodeString(-STRING_DATA[110], STRING_DATA[5], STRING_DATA[56]))) {
            return -1;
        }
        return connection.getHeaderFieldInt(decodeString(STRING_DATA[34], STRING_DATA[34] | 0x25, 93), -1);
    }

    // Rebuilds a string from the encoded table, each byte derived from the previous one
    private static String decodeString(int lengthKey, int valueKey, int indexKey) {
        // Each output byte is the previous one minus the next table byte minus 2. For example, a
        // start of 100 with table bytes 3 and 5 gives 100, 95, 88. new String(bytes, 0) maps each
        // byte to a char with a zero high byte.
        int length = 24 - lengthKey;
        int value = 114 - valueKey;
        int index = indexKey + 4;
        byte[] out = new byte[length];
        int pos = 0;
        while (true) {
            out[pos++] = (byte) value;
            if (pos == length) {
                return new String(out, 0).intern();
            }
            value = value - STRING_DATA[index] - 2;
            index++;
        }
    }
}
