/*
 * Sends a string request body and returns the response body as one string. post delegates with an
 * empty header, which postWithHeader treats as absent. postWithHeader opens a direct connection,
 * sets the method and two fixed request properties, and adds a third carrying the caller's value
 * if one is given. It then writes the body and reads the reply line by line, and finally
 * disconnects and closes the reader whether it returns or throws.
 */
package com.ixdeno.codec;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

public class HttpPoster {

    // Encoded string table read by decodeString
    private static final byte[] STRING_DATA = {};
    private static int stringSeed = 72;

    public static String post(String url, String strpost) throws IOException {
        return postWithHeader(url, strpost, "");
    }

    public static String postWithHeader(String url, String strpost, String header) throws IOException {
        HttpURLConnection connection = null;
        InputStreamReader in = null;
        try {
            // Proxy.NO_PROXY bypasses any system proxy settings and connects directly.
            connection = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod(decodeString(STRING_DATA[18], STRING_DATA[11], STRING_DATA[36]));

            connection.setRequestProperty(
                    decodeString(stringSeed & 0x3e, 50, STRING_DATA[49]),
                    decodeString(STRING_DATA[0] + 1, (STRING_DATA[0] + 1) & 0x76, STRING_DATA[45]));
            connection.setRequestProperty(
                    decodeString(STRING_DATA[36], 50, STRING_DATA[25]),
                    decodeString(STRING_DATA[10], STRING_DATA[18], STRING_DATA[4]));
            // A null or empty header leaves the third property unset.
            if (header != null && !header.equals(""))
                connection.setRequestProperty(
                        decodeString(STRING_DATA[25], STRING_DATA[18], STRING_DATA[18] | 0x37),
                        header);

            DataOutputStream dataout = new DataOutputStream(connection.getOutputStream());

            // writeBytes sends only the low byte of each char, so the body goes out as one byte
            // per character.
            dataout.writeBytes(strpost);
            dataout.flush();
            dataout.close();

            in = new InputStreamReader(connection.getInputStream());
            // On an error status getInputStream throws IOException, so the caller gets an
            // exception rather than an error body.
            BufferedReader bufferedReader = new BufferedReader(in);
            StringBuffer strBuffer = new StringBuffer();
            String line = null;
            // readLine strips line terminators, so a multi-line response comes back joined with no
            // separators.
            while ((line = bufferedReader.readLine()) != null) {
                strBuffer.append(line);
            }
            return strBuffer.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    // Rebuilds a string from the encoded table, each byte derived from the previous one
    private static String decodeString(int lengthKey, int valueKey, int indexKey) {
        // index is incremented before use, so the first table byte added is at indexKey + 5. Each
        // next byte adds one table byte, e.g. a start of 80 with table bytes 3 and -5 gives 80,
        // 83, 78.
        int length = lengthKey + 4;
        int value = 117 - valueKey;
        int index = indexKey + 4;
        byte[] out = new byte[length];
        int pos = 0;
        while (true) {
            index++;
            out[pos] = (byte) value;
            if (pos == length - 1) {
                return new String(out, 0).intern();
            }
            value += STRING_DATA[index];
            pos++;
        }
    }

}
