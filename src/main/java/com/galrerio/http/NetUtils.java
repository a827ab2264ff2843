/*
 * Helpers for naming downloaded files and setting up TLS. resolveFileName first tries to cut a
 * name from a header value. Failing that, getFileNameFromUrl uses the URL's last segment if it
 * passes a check, or else a hex digest of the URL plus a fixed suffix, and that name is then
 * URL-decoded. If hashing fails, digestHex falls back to randomId, so a name is always produced
 * but may differ between calls.
 */
package com.galrerio.http;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;

import javax.net.ssl.SSLContext;

public final class NetUtils {

    // Encoded string table read by decodeString
    private static final byte[] STRING_DATA = {};
    private static int stringSeed = 189;

    /**
     * replaceAll treats its first argument as a regular expression, and every match is removed
     * from the UUID text.
     */
    static String randomId() {
        return UUID.randomUUID().toString().trim()
                .replaceAll(decodeString(STRING_DATA[9], STRING_DATA[9] + 5, stringSeed & 0x7b), "");
    }

    static String digestHex(String key) {
        try {
            MessageDigest md = MessageDigest.getInstance(decodeString(0, STRING_DATA[7], stringSeed & 0x5b));
            md.update(key.getBytes(decodeString(STRING_DATA[13], STRING_DATA[12], stringSeed & 0x53)));
            // Signum 1 keeps the number non-negative. toString(16) drops leading zeros, which is
            // why the loop pads the result to at least 32 characters.
            BigInteger bigInteger = new BigInteger(1, md.digest());
            key = bigInteger.toString(16);
            while (key.length() < 32)
                key = decodeString(stringSeed & 0x53, STRING_DATA[13] + 1, 54) + key;
            return key;
        } catch (Exception e) {
            // Any failure, such as an unknown algorithm or charset, yields a random id instead of
            // a stable hash.
            return randomId();
        }
    }

    static String getFileNameFromUrl(String url) {
        String fileName = digestHex(url) + decodeString(STRING_DATA[4] - 1, STRING_DATA[12], stringSeed & 0x7a);
        // A match at position 0 is excluded. The text after the match is then cut at a second
        // marker when that marker occurs past position 0.
        int index = url.lastIndexOf(decodeString(0, 7, 7 | 0x30));
        if (index > 0) {
            String rs = url.substring(index + 1);
            index = rs.indexOf(decodeString(0, 7, STRING_DATA[17]));
            if (index > 0) {
                rs = rs.substring(0, index);
            }
            // The URL-derived segment replaces the digest-based name only if it contains a given
            // marker.
            if (rs.contains(decodeString(0, 7, stringSeed & 0x7a))) {
                fileName = rs;
            }
        }
        return fileName;
    }

    public static String resolveFileName(String url, String headerValue) {
        String fileName;
        if (!TextUtils.isEmpty(headerValue)) {
            // The name runs from 10 characters past the match to just before the final character.
            // For a 30-character value with a match at 5, that is substring(15, 29). This return
            // skips the URLDecoder step below.
            int index = headerValue.indexOf(decodeString(stringSeed & 0x53, 0, 0));
            if (index > 0) {
                return headerValue.substring(index + 10, headerValue.length() - 1);
            } else {
                fileName = getFileNameFromUrl(url);
            }
        } else {
            fileName = getFileNameFromUrl(url);
        }
        // An unsupported charset leaves the name undecoded rather than failing the call.
        try {
            fileName = URLDecoder.decode(fileName, decodeString(STRING_DATA[13], STRING_DATA[12], stringSeed & 0x53));
        } catch (UnsupportedEncodingException ignored) {
        }
        return fileName;
    }

    static SSLContext createSslContext() {
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance(decodeString(STRING_DATA[9], STRING_DATA[7], 19));
            // Default trust managers, so server certificates are verified
            sslContext.init(null, null, new SecureRandom());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            // On either failure the caller gets null, and HttpDataSource then keeps the
            // connection's default socket factory.
            e.printStackTrace();
            return null;
        }
        return sslContext;
    }

    static DataSource createSource() {
        return HttpDataSource.create();
    }

    // Rebuilds a string from the encoded table, each byte derived from the previous one
    private static String decodeString(int indexKey, int lengthKey, int valueKey) {
        // Each next byte is the previous one minus the table byte plus 14. For example, a start of
        // 100 with table bytes 20 and 10 gives 100, 94, 98. The output holds 8 - lengthKey bytes.
        int length = 8 - lengthKey;
        int value = 102 - valueKey;
        int index = 21 - indexKey;
        byte[] out = new byte[length];
        int pos = 0;
        while (true) {
            out[pos] = (byte) value;
            if (pos == length - 1) {
                return new String(out, 0).intern();
            }
            value = value - STRING_DATA[index] + 14;
            index++;
            pos++;
        }
    }

}
