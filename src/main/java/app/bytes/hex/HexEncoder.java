/*
 * Writes bytes to a stream as lower-case hex text.
 */
package app.bytes.hex;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Two lower-case hex digits per byte, high nibble first.
 */
public class HexEncoder implements Encoder
{
    private static final byte[] DIGITS = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    /**
     * Reads data[0..length), builds all 2 * length digits in one buffer and writes them in a
     * single call, so 0xAB becomes 'a','b'. Returns the number of characters written.
     */
    public int encode(byte[] data, int length, OutputStream out)
        throws IOException
    {
        byte[] buf = new byte[length * 2];
        for (int i = 0; i < length; i++)
        {
            int v = data[i] & 0xff;
            buf[2 * i] = DIGITS[v >>> 4];
            buf[2 * i + 1] = DIGITS[v & 0xf];
        }
        out.write(buf);
        return buf.length;
    }
}
