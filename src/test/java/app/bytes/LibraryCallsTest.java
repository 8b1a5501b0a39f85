/*
 * Checks small byte helpers against fixed inputs: hex encoding, whole and exact-length stream
 * reads (over a stream that yields few bytes per read), and byte-array equality and hashing,
 * including null and empty arrays.
 */
package app.bytes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.bytes.hex.Hex;
import app.bytes.io.Streams;
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import org.junit.Test;

public class LibraryCallsTest {

    @Test
    public void hexEncode() {
        // Two lower-case digits per byte, with leading zeros kept. An empty array gives an empty
        // result.
        assertEquals("007fabff", new String(Hex.encode(new byte[] {0, 0x7f, (byte) 0xab, (byte) 0xff})));
        assertEquals(0, Hex.encode(new byte[0]).length);
    }

    /** Hands out at most 3 bytes per read, as a socket may. */
    private static InputStream trickle(byte[] data) {
        return new FilterInputStream(new ByteArrayInputStream(data)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 3));
            }
        };
    }

    @Test
    public void streamsReadAllAndReadFully() throws IOException {
        byte[] data = new byte[1300];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        assertArrayEquals(data, Streams.readAll(new ByteArrayInputStream(data)));

        byte[] buf = new byte[10];
        // The trickle stream hands out 3, 3, 3 and then 1 byte, so readFully must loop to fill all
        // 10. buf[9] holds 9 because data[i] is i.
        assertEquals(10, Streams.readFully(trickle(data), buf));
        assertEquals(9, buf[9]);
        // end of stream first: the count read so far
        assertEquals(4, Streams.readFully(trickle(new byte[4]), buf));
    }

    @Test
    public void arrayEqualsAndHash() {
        byte[] a = {1, 2, 3};
        assertTrue(ArrayUtils.arrayEquals(a, new byte[] {1, 2, 3}));
        assertTrue(ArrayUtils.arrayEquals(null, null));
        assertFalse(ArrayUtils.arrayEquals(a, null));
        assertFalse(ArrayUtils.arrayEquals(a, new byte[] {1, 2}));
        assertFalse(ArrayUtils.arrayEquals(a, new byte[] {1, 2, 4}));
        // These fixed values pin the hash formula itself, not just equal hashes for equal arrays.
        // Null and empty arrays hash to different values.
        assertEquals(515, ArrayUtils.arrayHash(new byte[] {1}));
        assertEquals(0, ArrayUtils.arrayHash(null));
        assertEquals(1, ArrayUtils.arrayHash(new byte[0]));
        assertEquals(ArrayUtils.arrayHash(a), ArrayUtils.arrayHash(new byte[] {1, 2, 3}));
    }
}
