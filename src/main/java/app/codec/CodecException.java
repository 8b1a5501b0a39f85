package app.codec;

import runtime.FileTimes;

public class CodecException extends Exception {

    /**
     * Only this constructor calls FileTimes.register; the message constructor does not.
     */
    public CodecException() {
        FileTimes.register(this);
    }

    public CodecException(String message) {
        super(message);
    }
}
