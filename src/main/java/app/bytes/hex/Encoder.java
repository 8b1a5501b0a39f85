package app.bytes.hex;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes byte arrays into an output stream.
 */
public interface Encoder
{
    /**
     * Encodes data with the given length into out. Stream failures surface as IOException.
     */
    int encode(byte[] data, int length, OutputStream out)
			    throws IOException;
}
