package app.codec;

/**
 * Carries no message; it is built through CodecException's no-argument constructor.
 */
public final class FormatException extends CodecException {
}
