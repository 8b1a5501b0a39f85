/*
 * Serves as a cursor over a byte array for building and parsing binary records: every put and get
 * works at position and then advances it by the field's size. Multi-byte fields are little-endian
 * unless the method name ends in BE, and ByteUtil does the two- and four-byte little-endian reads.
 * Four header slots remember positions, limit marks where the data ends for toArray and writeTo,
 * and start is only stored and returned. No method checks position against capacity or limit, so
 * running past the array end throws ArrayIndexOutOfBoundsException.
 */
package app.codec;

import app.codec.internal.LoggerFactory;
import app.codec.log.Logger;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class BinaryBuffer {

    /**
     * Allocates a fresh array of the given size and starts at position 0.
     */
    public BinaryBuffer(int capacity) {
        this.capacity = capacity;
        this.buffer = new byte[capacity];
        this.position = 0;
    }

    /**
     * Wraps the caller's array without copying it; capacity is taken as given, not from the array
     * length.
     */
    public BinaryBuffer(int capacity, byte[] buffer) {
        this.capacity = capacity;
        this.buffer = buffer;
        this.position = 0;
    }

    public BinaryBuffer(byte[] buffer) {
        this.capacity = buffer.length;
        this.buffer = buffer;
        this.position = 0;
    }

    /**
     * Starts reading or writing at pos, as LzDecoder.toBuffer does for the decoded region of its
     * window.
     */
    public BinaryBuffer(byte bp[], int pos, int cap) {
        this.capacity = cap;
        this.buffer = bp;
        this.position = pos;
    }

    /**
     * Records the current position as the end of the data, so toArray and writeTo stop there.
     */
    public final void mark() {
        this.limit = position;
    }

    public final void setLimit(int pos) {
        this.limit = pos;
    }

    public final int getLimit() {
        return this.limit;
    }

    /**
     * Stores the current position in the given slot, then moves past skip bytes without writing
     * them; a slot number outside 1 to 4 throws before position moves.
     */
    public final void setHeaderAndSkip(int header, int skip) throws CodecException {
        setHeader(header);
        skip(skip);
    }

    /**
     * Returns the position stored by setHeader, or -1 if that slot was never set.
     */
    public final int getHeader(int header) throws CodecException {
        int result;
        switch (header) {
            case 1:
                result = header1;
                break;

            case 2:
                result = header2;
                break;

            case 3:
                result = header3;
                break;

            case 4:
                result = header4;
                break;

            default:
                throw new CodecException("Wrong Header!");
        }
        return result;
    }

    public final void setHeader(int header) throws CodecException {
        switch (header) {
            case 1:
                header1 = position;
                break;

            case 2:
                header2 = position;
                break;

            case 3:
                header3 = position;
                break;

            case 4:
                header4 = position;
                break;

            default:
                throw new CodecException("Wrong Header!");
        }
    }

    public final int getStart() {
        return start;
    }

    public final void setStart(int start) {
        this.start = start;
    }

    /**
     * Writes each UTF-16 code unit as two little-endian bytes, so "AB" takes four bytes; a null or
     * empty string writes nothing.
     */
    public final void putChars(String str) {
        if (str == null || str.length() == 0) {
            return;
        }
        char chars[] = str.toCharArray();
        for (char aChar : chars) {
            putShortLE(aChar);
        }
    }

    public final String readString(int length) {
        return readString(length, true);
    }

    /**
     * length counts bytes and is halved to characters, so an odd count drops its last byte. With
     * filter, the first zero character ends the string and the rest of the field is skipped, so
     * position always ends 2 * (length / 2) bytes on: for length 10 with a zero at index 1, two
     * characters are read and 6 bytes skipped.
     */
    public final String readString(int length, boolean filter) {
        length /= 2;
        StringBuffer sb = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            char ch = (char) getShortLE();
            if (filter && ch == 0) {
                skip((length - i - 1) * 2);
                break;
            }
            sb.append(ch);
        }

        return sb.toString();
    }

    /**
     * Fills a fixed eight-byte field: up to eight bytes of the name in the platform default
     * charset are copied at position, and position then moves exactly 8; a shorter name leaves the
     * field's trailing bytes as they were.
     */
    public final void putName(String name) {
        byte bytes[] = name.getBytes();
        int len = bytes.length;
        if (len > 8) {
            len = 8;
        }
        putRange(bytes, 0, position, len);
        skip(8);
    }

    /**
     * Counts bytes from position up to the first zero byte, copies them, advances by that count
     * and decodes them with the platform default charset.
     */
    public final String readCString() {
        int len = 0;
        while (buffer[position + len] != 0)
            len++;
        byte bytes[] = new byte[len];
        getRange(bytes, 0, position, len);
        skip(len);
        return new String(bytes);
    }

    /**
     * Prepares for a new record of newsize bytes, reallocating only when the array is too small,
     * so old contents can remain. limit becomes 0 rather than -1, so toArray returns nothing until
     * mark or setLimit is called.
     */
    public final void reset(int newsize) {
        limit = 0;
        start = 0;

        if (buffer.length < newsize) {
            buffer = new byte[newsize];
        }
        capacity = newsize;
        position = 0;
    }

    public final void putByte(int b) {
        buffer[position++] = (byte) b;
    }

    /**
     * Masks off sign extension, giving 0 to 255.
     */
    public final int getUnsignedByte() {
        return buffer[position++] & 0xff;
    }

    /**
     * Copies the next len bytes into a new array and advances past them.
     */
    public final byte[] takeBytes(int len) {
        byte[] data = new byte[len];
        System.arraycopy(buffer, position, data, 0, len);
        position += len;
        return data;
    }

    public final void putBytes(byte[] bytes) {
        int length = bytes.length;
        System.arraycopy(bytes, 0, buffer, position, length);
        position += length;
    }

    /**
     * putRange and getRange copy at explicit indexes and leave position unchanged.
     */
    public final void putRange(byte[] from, int fromPos, int toPos, int len) {
        System.arraycopy(from, fromPos, buffer, toPos, len);
    }

    public final void getRange(byte[] to, int toPos, int fromPos, int len) {
        System.arraycopy(buffer, fromPos, to, toPos, len);
    }

    /**
     * Copies from index 0, not from start, up to limit, or up to position while limit is -1.
     */
    public final byte[] toArray() {
        int len = limit != -1 ? limit : position;
        byte data[] = new byte[len];
        System.arraycopy(buffer, 0, data, 0, len);
        return data;
    }

    public final void copyTo(BinaryBuffer to, int toPos, int len) {
        System.arraycopy(buffer, 0, to.buffer, toPos, len);
    }

    public final void copyFrom(BinaryBuffer from, int fromPos, int toPos, int len) {
        System.arraycopy(from.buffer, fromPos, buffer, toPos, len);
    }

    public final int getPosition() {
        return position;
    }

    /**
     * Returns an unsigned value from 0 to 65535; bytes 0x34 then 0x12 give 0x1234.
     */
    public final int getShortLE() {
        int value = ByteUtil.readShortLE(buffer, position);
        position += 2;
        return value;
    }

    public final int getShortBE() {
        int value = ByteUtil.readShortBE(buffer, position);
        position += 2;
        return value;
    }

    /**
     * Keeps only the low 16 bits of value: 0x1234 is stored as 0x34 then 0x12.
     */
    public final void putShortLE(int value) {
        buffer[position] = (byte) value;
        buffer[position + 1] = (byte) (value >> 8);
        position += 2;
    }

    public final void putShortBE(int value) {
        buffer[position] = (byte) (value >> 8);
        buffer[position + 1] = (byte) value;
        position += 2;
    }

    /**
     * Returns a negative number when the fourth byte is 0x80 or more.
     */
    public final int getIntLE() {
        int value = ByteUtil.readIntLE(buffer, position);
        position += 4;
        return value;
    }

    /**
     * Reads like getShortLE but leaves position where it is.
     */
    public final int peekShortLE() {
        return ByteUtil.readShortLE(buffer, position);
    }

    public final void putIntLE(int value) {
        buffer[position] = (byte) value;
        buffer[position + 1] = (byte) (value >> 8);
        buffer[position + 2] = (byte) (value >> 16);
        buffer[position + 3] = (byte) (value >> 24);
        position += 4;
    }

    /**
     * Byte 0 is least significant; each byte is masked before shifting, so its sign bits do not
     * spill into the higher bytes.
     */
    public final long getLongLE() {
        long result = ((long) (buffer[position + 7] & 0xff) << 56) | ((long) (buffer[position + 6] & 0xff) << 48) | ((long) (buffer[position + 5] & 0xff) << 40)
                | ((long) (buffer[position + 4] & 0xff) << 32) | ((long) (buffer[position + 3] & 0xff) << 24) | (long) ((buffer[position + 2] & 0xff) << 16)
                | (long) ((buffer[position + 1] & 0xff) << 8) | (long) (buffer[position] & 0xff);

        position += 8;
        return result;
    }

    public final int getIntBE() {
        int value = ((buffer[position] & 0xff) << 24) |
                ((buffer[position + 1] & 0xff) << 16) |
                ((buffer[position + 2] & 0xff) << 8) |
                (buffer[position + 3] & 0xff);

        position += 4;
        return value;
    }

    public final void putLongLE(long value) {
        buffer[position] = (byte) value;
        buffer[position + 1] = (byte) (value >> 8);
        buffer[position + 2] = (byte) (value >> 16);
        buffer[position + 3] = (byte) (value >> 24);
        buffer[position + 4] = (byte) (value >> 32);
        buffer[position + 5] = (byte) (value >> 40);
        buffer[position + 6] = (byte) (value >> 48);
        buffer[position + 7] = (byte) (value >> 56);
        position += 8;
    }

    public final void putIntBE(int value) {
        buffer[position] = (byte) (value >> 24);
        buffer[position + 1] = (byte) (value >> 16);
        buffer[position + 2] = (byte) (value >> 8);
        buffer[position + 3] = (byte) value;
        position += 4;
    }

    public final void skip(int i) {
        position += i;
    }

    public final void setPosition(int newPosition) {
        position = newPosition;
    }

    /**
     * Fills len bytes at position from the stream, blocking until all have arrived, but does not
     * move position.
     */
    public final void readFrom(InputStream istream, int len) throws IOException {
        readFully(istream, buffer, position, len);
    }

    /**
     * Writes bytes 0 up to limit, so mark or setLimit has to be called first, then flushes the
     * stream.
     */
    public final void writeTo(OutputStream ostream) throws IOException {
        ostream.write(buffer, 0, limit);
        ostream.flush();
        dirty = true;
    }

    /**
     * Returns the backing array itself, so writes through it show up in this buffer.
     */
    public final byte[] getBuffer() {
        return buffer;
    }

    /**
     * Fills the whole given array from position and advances by its length.
     */
    public final void readInto(byte[] bytes) {
        int len = bytes.length;
        System.arraycopy(buffer, position, bytes, 0, len);
        position += len;
    }

    /**
     * Repeats read until len bytes are stored at off, because one read may return fewer; a -1 from
     * the stream throws EOFException and leaves the bytes already read in place.
     */
    public static final void readFully(InputStream istream, byte byteData[], int off, int len) throws IOException {
        int count;
        for (; len > 0; len -= count) {
            count = istream.read(byteData, off, len);
            if (count < 0)
                throw new EOFException();
            off += count;
        }

    }

    private static Logger LOG = LoggerFactory.getLogger(BinaryBuffer.class);

    /**
     * -1 marks a header slot that setHeader has not filled.
     */
    private int header1 = -1;
    private int header2 = -1;
    private int header3 = -1;
    private int header4 = -1;
    private int start = 0;
    /**
     * -1 means no limit is set, and toArray then uses position.
     */
    private int limit = -1;
    private byte buffer[] = null;
    private int capacity = 0;
    private int position = -1;
    private boolean dirty = true;
}
