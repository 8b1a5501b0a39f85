/*
 * Checked exception holding only a message; it adds no fields.
 */
package app.transport.error;

/** A virtual channel could not handle or send its data. */
public class ChannelException extends Exception {

    public ChannelException(String message) {
        super(message);
    }
}
