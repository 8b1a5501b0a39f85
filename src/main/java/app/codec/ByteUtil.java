/*
 * Static readers of unsigned 16-bit values in either byte order and of 32-bit little-endian values
 * from an array offset. readIntLE returns a negative int when the last byte is 0x80 or more.
 */
package app.codec;

public final class ByteUtil {

    public static final int readShortLE(byte[] data, int offset) {
        return ((data[offset + 1] & 0xff) << 8) + (data[offset] & 0xff);
    }

    public static final int readShortBE(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 8) + (data[offset + 1] & 0xff);
    }

    public static final int readIntLE(byte[] data, int offset) {
        return ((data[offset + 3] & 0xff) << 24) + ((data[offset + 2] & 0xff) << 16) + ((data[offset + 1] & 0xff) << 8) + (data[offset] & 0xff);
    }
}
