/*
 * Checked exception with a message; it is separate from CodecException.
 */
package app.codec;

public final class DecodeException extends Exception {

    public DecodeException(String message) {
        super(message);
    }
}
