/*
 * Reads input streams into memory: readAll drains a stream through copy's 512-byte chunks into a
 * growing buffer, and readFully loops until a caller's array is full or the stream ends.
 */
package app.bytes.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * General stream utilities.
 */
public final class Streams
{
    private static int BUFFER_SIZE = 512;

    public static byte[] readAll(
            InputStream inputStream)
            throws IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        copy(inputStream, buf);
        return buf.toByteArray();
    }

    /**
     * Read stream fully until end-of-file, or max limit
     */
    public static int readFully(InputStream in, byte[] buf) throws IOException
    {
        int len = buf.length;

        int totalRead = 0;
        // in.read may return fewer bytes than asked, so the loop keeps reading; a total below
        // buf.length means end of stream, and an empty buf returns 0 without reading.
        while (totalRead < len)
        {
            int read = in.read(buf, 0 + totalRead, len - totalRead);

            if (read < 0)
            {
                break;
            }

            totalRead += read;
        }

        return totalRead;
    }

    private static void copy(
            InputStream in,
            OutputStream out)
            throws IOException
    {
        byte[] buf = new byte[BUFFER_SIZE];

        for (;;)
        {
            // Only -1 stops the loop, and each chunk is written with its actual length.
            int len = in.read(buf, 0, buf.length);

            if (len < 0)
            {
                break;
            }

            out.write(buf, 0, len);
        }
    }
}
