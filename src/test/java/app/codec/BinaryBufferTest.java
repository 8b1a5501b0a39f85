/*
 * Writes values into a BinaryBuffer, reads them back after setPosition(0) and compares the exact
 * bytes, then checks the failure paths with a header slot and a short stream.
 */
package app.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import org.junit.Test;

public class BinaryBufferTest {

    @Test
    public void numbersInBothByteOrders() {
        BinaryBuffer b = new BinaryBuffer(32);
        b.putShortLE(0x1234);
        b.putShortBE(0x1234);
        b.putIntLE(0x89abcdef);
        b.putIntBE(0x89abcdef);
        b.putLongLE(0x0102030405060708L);
        b.mark();
        // Little-endian puts reverse the byte order and big-endian puts keep it. 2 + 2 + 4 + 4 + 8
        // gives the 20 bytes that toArray returns after mark.
        assertArrayEquals(new byte[] {0x34, 0x12, 0x12, 0x34, (byte) 0xef, (byte) 0xcd, (byte) 0xab, (byte) 0x89,
                (byte) 0x89, (byte) 0xab, (byte) 0xcd, (byte) 0xef, 8, 7, 6, 5, 4, 3, 2, 1}, b.toArray());
        b.setPosition(0);
        assertEquals(0x1234, b.getShortLE());
        assertEquals(0x1234, b.getShortBE());
        assertEquals(0x89abcdef, b.getIntLE());
        assertEquals(0x89abcdef, b.getIntBE());
        assertEquals(0x0102030405060708L, b.getLongLE());
        // The static readers return the short as unsigned 0xfffe, but the int as signed -2.
        assertEquals(0xfffe, ByteUtil.readShortLE(new byte[] {(byte) 0xfe, (byte) 0xff}, 0));
        assertEquals(0xfffe, ByteUtil.readShortBE(new byte[] {(byte) 0xff, (byte) 0xfe}, 0));
        assertEquals(-2, ByteUtil.readIntLE(new byte[] {(byte) 0xfe, -1, -1, -1}, 0));
    }

    @Test
    public void stringsUtf16NameAndCString() {
        BinaryBuffer b = new BinaryBuffer(40);
        b.putChars("hi\u00e9");
        b.putShortLE(0);
        b.putShortLE('x');
        // 10 bytes: three UTF-16 chars at 2 bytes each, plus two 2-byte values.
        assertEquals(10, b.getPosition());
        b.putName("rdpsnd-long");
        b.putBytes("abc\0".getBytes());
        b.setPosition(0);
        // a NUL ends the string, the rest of the 10-byte field is skipped
        assertEquals("hi\u00e9", b.readString(10));
        assertEquals(10, b.getPosition());
        byte[] name = new byte[8];
        b.readInto(name);
        // putName writes an 8-byte field, so the 11-character name is cut to its first 8 bytes.
        assertEquals("rdpsnd-l", new String(name));
        assertEquals("abc", b.readCString());
        // 21 = 10 + 8 + 3, so after readCString the position stands on the NUL, not past it.
        assertEquals(21, b.getPosition());
    }

    @Test
    public void errorPaths() throws Exception {
        BinaryBuffer b = new BinaryBuffer(8);
        try {
            b.setHeader(5);
            throw new AssertionError("slot 5");
        } catch (CodecException expected) {
        }
        byte[] into = new byte[4];
        try {
            // Unlike Streams.readFully, this static readFully throws EOFException instead of
            // returning a short count.
            BinaryBuffer.readFully(new ByteArrayInputStream(new byte[3]), into, 0, 4);
            throw new AssertionError("short stream");
        } catch (EOFException expected) {
        }
    }
}
