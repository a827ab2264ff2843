/*
 * Checks StringCodec round trips: gzip then gunzip returns the input, unmask strips a hand-built
 * mask before gunzip, decode turns null and empty input into an empty string, and gunzip returns
 * null for bytes that aren't gzip.
 */
package com.ixdeno.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class StringCodecTest {

    private static final byte[] TEXT = "hello, packed world".getBytes(StandardCharsets.UTF_8);

    @Test
    public void gunzipGivesBackWhatGzipPacked() {
        assertArrayEquals(TEXT, StringCodec.gunzip(StringCodec.gzip(TEXT)));
    }

    @Test
    public void unmaskUndoesTheMaskThatEncodeWrites() {
        byte[] packed = StringCodec.gzip(TEXT);
        int seed = 200;
        // The masked buffer holds two header bytes, the seed and the seed XORed with 0x0b, so the
        // payload starts at index 2.
        byte[] masked = new byte[packed.length + 2];
        masked[0] = (byte) seed;
        masked[1] = (byte) (seed ^ 0x0b);
        for (int i = 0; i < packed.length; i++) {
            masked[i + 2] = (byte) (seed ^ 0x76 ^ packed[i]);
        }
        // The key 118 equals 0x76, the constant XORed into each payload byte above.
        assertArrayEquals(TEXT, StringCodec.gunzip(StringCodec.unmask(masked, 118)));
    }

    @Test
    public void decodeOfNothingIsEmpty() {
        assertEquals("", StringCodec.decode(null));
        assertEquals("", StringCodec.decode(""));
    }

    @Test
    public void gunzipOfBytesThatAreNotGzipIsNull() {
        assertNull(StringCodec.gunzip(TEXT));
    }
}
