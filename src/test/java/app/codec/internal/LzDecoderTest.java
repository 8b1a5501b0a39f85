/*
 * Hand-encodes compressed streams with the Bits writer and checks the decoder's output window
 * after each decode call. Per the test names, 0x20 marks a compressed packet, 0x80 flushes the
 * history, 0x40 restarts output at the front, and 1 selects the 64K mode. decode returns 0 on
 * success and -1 on bad input. decoded copies only the bytes between position and limit, which is
 * the latest call's output; earlier history stays in the buffer before it.
 */
package app.codec.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.codec.BinaryBuffer;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import org.junit.Test;

/** Streams built by hand per RFC 2118 (8K) and MS-RDPBCGR 3.1.8.4.2 (64K). */
public class LzDecoderTest {

    /** MSB-first bit writer; the last byte is zero-padded. */
    static final class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        /**
         * acc holds the bits not yet written and n counts them, 0 to 7 between calls.
         */
        int acc, n;

        Bits put(String pattern) {
            for (char c : pattern.toCharArray()) put(c - '0', 1);
            return this;
        }

        Bits put(int value, int width) {
            for (int i = width - 1; i >= 0; i--) {
                acc = acc << 1 | (value >> i & 1);
                if (++n == 8) { out.write(acc); acc = 0; n = 0; }
            }
            return this;
        }

        Bits lit(String s) {
            // Each char goes out as its own 8 bits, which encodes a literal only below 0x80.
            // Higher literals need the 10 prefix plus 7 bits, as with 0xE9 in STREAM_8K.
            for (char c : s.toCharArray()) put(c, 8);
            return this;
        }

        byte[] bytes() {
            if (n > 0) out.write(acc << (8 - n));
            return out.toByteArray();
        }
    }

    private static byte[] decoded(LzDecoder d) {
        BinaryBuffer b = d.toBuffer();
        return Arrays.copyOfRange(b.getBuffer(), b.getPosition(), b.getLimit());
    }

    private static byte[] ascii(String s) {
        return s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    // "abc", copy offset 3 length 6, literal 0xE9
    private static final byte[] STREAM_8K = new Bits().lit("abc").put("1111").put(3, 6).put("10").put(2, 2)
            .put("10").put(0x69, 7).bytes();

    @Test
    public void decode8kLiteralsAndCopyThenKeepsHistoryAcrossCalls() {
        LzDecoder d = new LzDecoder();
        // Placing the stream at offset 2 checks that decode honours its offset argument.
        byte[] in = new byte[STREAM_8K.length + 2];
        System.arraycopy(STREAM_8K, 0, in, 2, STREAM_8K.length);
        assertEquals(0, d.decode(in, 2, STREAM_8K.length, 0x20 | 0x80));
        // Offset 3 with length 6 repeats "abc" twice. The length is the 10 prefix plus 2 bits of
        // value 2, that is 4 + 2. The value 0x69 after the 10 prefix is 0xE9 - 0x80.
        assertArrayEquals(ascii("abcabcabc\u00e9"), decoded(d));

        // next packet reaches back into the first: copy offset 10, length 3
        byte[] next = new Bits().put("1111").put(10, 6).put("0").bytes();
        assertEquals(0, d.decode(next, 0, next.length, 0x20));
        // Position 10 shows that this call's output follows the first call's 10 bytes, and offset
        // 10 reaches back to the 'a' at index 0.
        assertEquals(10, d.toBuffer().getPosition());
        assertArrayEquals(ascii("abc"), decoded(d));
    }

    @Test
    public void decode64kLongLengthAndFarOffset() {
        // "XYZ", copy offset 1 length 2400 (Z run), copy offset 2403 (110 + 16 bits) length 3
        byte[] in = new Bits().lit("XYZ")
                .put("11111").put(1, 6).put("11111111110").put(2400 - 2048, 11)
                .put("110").put(2403 - 2368, 16).put("0").bytes();
        LzDecoder d = new LzDecoder();
        assertEquals(0, d.decode(in, 0, in.length, 0x20 | 0x80 | 1));
        byte[] out = decoded(d);
        // 3 + 2400 + 3 = 2406 bytes. The Z run fills indexes 3 to 2402, and offset 2403 from index
        // 2403 reads back from index 0.
        assertEquals(2406, out.length);
        assertEquals('Z', out[2402]);
        assertArrayEquals(ascii("XYZ"), Arrays.copyOfRange(out, 2403, 2406));
    }

    @Test
    public void resetFlagsAtFrontKeepsWindowFlushedClearsIt() {
        LzDecoder d = new LzDecoder();
        d.decode(STREAM_8K, 0, STREAM_8K.length, 0x20);
        byte[] z = new Bits().lit("Z").bytes();
        assertEquals(0, d.decode(z, 0, 1, 0x20 | 0x40));
        BinaryBuffer b = d.toBuffer();
        // At-front restarts output at index 0 but keeps the old bytes, so the 'b' of "abc" is
        // still at index 1. The flushed call below clears it to 0.
        assertEquals(0, b.getPosition());
        assertEquals('Z', b.getBuffer()[0]);
        assertEquals('b', b.getBuffer()[1]);

        assertEquals(0, d.decode(z, 0, 1, 0x20 | 0x80));
        assertEquals(0, d.toBuffer().getBuffer()[1]);
    }

    @Test
    public void cutOrOverflowingInputGivesMinusOne() {
        LzDecoder d = new LzDecoder();
        // cut inside the copy's offset bits
        assertEquals(-1, d.decode(STREAM_8K, 0, 4, 0x20 | 0x80));
        // A failed call leaves no output between position and limit.
        assertEquals(0, decoded(d).length);
        // 'a' then copy offset 1 length 65535 runs past the 64K window
        byte[] over = new Bits().lit("a").put("11111").put(1, 6).put("11111111111111").put("0")
                .put(65535 - 32768, 15).bytes();
        assertEquals(-1, d.decode(over, 0, over.length, 0x20 | 0x80 | 1));
        // a run of length bits longer than the 8K mode allows
        byte[] badLength = new Bits().lit("a").put("1111").put(1, 6).put("111111111111").put("0").bytes();
        assertEquals(-1, d.decode(badLength, 0, badLength.length, 0x20 | 0x80));
        // 'a' then copy offset 5 length 8, reaching before the window start
        byte[] early = new Bits().lit("a").put("11111").put(5, 6).put("110").put(0, 3).bytes();
        assertEquals(-1, d.decode(early, 0, early.length, 0x20 | 0x80 | 1));
    }

    @Test
    public void decode8kCopyPast8192ReadsItsOwnDistanceBack() {
        // "abc", copy offset 3 lengths 4000 and 4197 up to 8200, then copy offset 5 length 3
        byte[] in = new Bits().lit("abc").put("1111").put(3, 6).put("11111111110").put(4000 - 2048, 11)
                .put("1111").put(3, 6).put("111111111110").put(4197 - 4096, 12)
                .put("1111").put(5, 6).put("0").bytes();
        LzDecoder d = new LzDecoder();
        assertEquals(0, d.decode(in, 0, in.length, 0x20 | 0x80));
        byte[] out = decoded(d);
        // Lengths 4000 and 4197 take the output to 3 + 4000 + 4197 = 8200 bytes, past 8192. Offset
        // 5 from there starts at 8195, and 8195 mod 3 = 2 gives 'c'.
        assertEquals(8203, out.length);
        assertArrayEquals(ascii("cab"), Arrays.copyOfRange(out, 8200, 8203));
    }
}
