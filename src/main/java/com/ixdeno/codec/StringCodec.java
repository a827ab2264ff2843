/*
 * Turns strings into masked, gzip-compressed Base64 text and back. encode gzips the bytes,
 * prepends a random seed byte and a check byte, and XORs each payload byte with the seed and 0x76.
 * It then Base64-encodes the result and swaps one substring for another. decode undoes the swap,
 * Base64-decodes, unmasks with mark 118 (0x76) and gunzips, and both methods return an empty
 * string on any exception.
 */
package com.ixdeno.codec;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class StringCodec {

    // Encoded string table read by decodeString
    private static final byte[] STRING_DATA = {};

    public static String encode(String str) {
        try {
            // getBytes uses the platform default charset, as does new String in decode, so both
            // sides must run with the same default.
            byte[] b1 = gzip(str.getBytes());
            byte[] b2 = new byte[b1.length + 2];
            // The seed ranges from 0 to 249. For example, seed 5 gives check byte 5 ^ 0x0b = 14
            // and payload mask 5 ^ 0x76 = 0x73.
            int seed = new Random().nextInt(250);

            b2[0] = (byte) seed;
            b2[1] = (byte) (b2[0] ^ 0xb);
            for (int i = 0; i < b1.length; i++) {
                b2[i + 2] = (byte) ((b2[0] ^ 0x76) ^ b1[i]);
            }
            String ret = Base64.encodeToString(b2, Base64.DEFAULT);
            // decode uses the same two strings in reverse order, so it undoes this substitution.
            ret = ret.replace(decodeString(STRING_DATA[4], STRING_DATA[4] - 1, STRING_DATA[4]).intern(),
                    decodeString(STRING_DATA[4] - 1, STRING_DATA[4], STRING_DATA[4] - 1).intern());
            return ret;
        } catch (Exception ex) {
            return "";
        }
    }

    public static String decode(String str) {
        try {

            // Null or empty input short-circuits to an empty string.
            if (str == null || str.equals("")) return "";
            str = str.replace(decodeString(STRING_DATA[4] - 1, STRING_DATA[4], STRING_DATA[4] - 1).intern(),
                    decodeString(STRING_DATA[4], STRING_DATA[4] - 1, STRING_DATA[4]).intern());
            byte[] b1 = Base64.decode(str, Base64.DEFAULT);
            // Mark 118 equals the 0x76 used by encode, so XOR with the mark and the seed restores
            // the gzip bytes. A null from gunzip makes new String throw, and the catch then
            // returns an empty string.
            byte[] b2 = gunzip(unmask(b1, 118));
            return new String(b2);
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }


    public static byte[] gzip(byte[] bstr) {
        try {
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            GZIPOutputStream gs = new GZIPOutputStream(byteOutputStream);
            gs.write(bstr);
            // The gzip stream must be closed before toByteArray so its trailer is written. The
            // later flush and close on ByteArrayOutputStream have no effect.
            gs.close();
            byte[] bs = byteOutputStream.toByteArray();
            byteOutputStream.flush();
            byteOutputStream.close();
            return bs;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only after an exception, so callers get null.
        return null;
    }

    /**
     * gunzip
     */
    public static byte[] gunzip(byte[] bstr) {
        ByteArrayOutputStream out = null;
        ByteArrayInputStream in = null;
        GZIPInputStream ginzip = null;
        int n;
        byte[] buffer = new byte[1024];

        try {
            out = new ByteArrayOutputStream();
            in = new ByteArrayInputStream(bstr);
            ginzip = new GZIPInputStream(in);

            // Reads in 1 KiB chunks until read returns -1. A return of 0 would also end the loop.
            while ((n = ginzip.read(buffer, 0, buffer.length)) > 0) {
                out.write(buffer, 0, n);
            }

            ginzip.close();
            in.close();
            out.close();

            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Corrupt or non-gzip input ends here with null.
        return null;
    }


    public static byte[] unmask(byte[] b, int mark) {

        // The output is two bytes shorter than the input, and input under two bytes throws
        // NegativeArraySizeException. Byte 0 is the seed, byte 1 is kept out of the output, and
        // every later byte is XORed with the mark and the seed.
        byte[] b2 = new byte[b.length - 2];
        int ck = 0;
        byte seed = 0;
        for (int i = 0; i < b.length; i++) {

            if (i == 0)
                seed = b[i];
            else if (i == 1)
                ck = seed ^ b[i];
            else
                b2[i - 2] = (byte) (b[i] ^ mark ^ seed);
        }
        return b2;
    }

    // Rebuilds a string from the encoded table, each byte derived from the previous one
    private static String decodeString(int lengthKey, int indexKey, int valueKey) {
        // The start value is 6 * valueKey + 37 and the length is 3 - 2 * lengthKey. Each next byte
        // subtracts the table byte at 6 - 2 * indexKey onward and adds 14. For example, a start of
        // 90 with table bytes 4 and 20 gives 90, 100, 94.
        int value = 6 * valueKey + 37;
        int index = 5 - 2 * indexKey;
        int length = 3 - 2 * lengthKey;
        byte[] out = new byte[length];
        int pos = 0;
        while (true) {
            out[pos] = (byte) value;
            index++;
            if (pos++ == length - 1) {
                return new String(out, 0);
            }
            value = value - STRING_DATA[index] + 14;
        }
    }

}
