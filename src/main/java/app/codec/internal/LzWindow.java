/*
 * Holds the 65536-byte history array and the next write position that one LzDecoder reuses on
 * every decode call.
 */
package app.codec.internal;

final class LzWindow {

    LzWindow(LzDecoder decoder) {
        this(decoder, (byte) 0);
    }

    private LzWindow(LzDecoder decoder, byte ignored) {
        this.decoder = decoder;
        this.buffer = new byte[0x10000];
    }

    public int position;
    byte[] buffer;
    private LzDecoder decoder;
}
