/*
 * Checked exception that BinaryBuffer throws for header slot numbers outside 1 to 4.
 */
package app.codec;

public class CodecException extends Exception {

    public CodecException() {
    }

    public CodecException(String message) {
        super(message);
    }
}
