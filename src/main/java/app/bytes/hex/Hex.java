package app.bytes.hex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class Hex
{
    /**
     * A single encoder instance is shared by every call.
     */
    private static final Encoder encoder = new HexEncoder();

    /**
     * encode the input data producing a Hex encoded byte array.
     */
    public static byte[] encode(
        byte[] data)
    {
        // Reading data.length makes null input throw NullPointerException.
        return encodeBytes(data, data.length);
    }

    /**
     * encode the input data producing a Hex encoded byte array.
     */
    private static byte[] encodeBytes(
		    byte[] data,
            int    length)
    {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();

        try
        {
            encoder.encode(data, length, bOut);
        }
        catch (IOException e)
        {
            // Rethrows the checked IOException from the encoder unchecked, so callers need no
            // throws clause.
            throw new RuntimeException("exception encoding Hex string: " + e);
        }

        return bOut.toByteArray();
    }
}
