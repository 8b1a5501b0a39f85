/*
 * Abstract audio destination: only write must be implemented, while open, play, flush, setVolume
 * and close do nothing by default.
 */
package app.codec.audio;

import java.io.IOException;

/** Where audio bytes go: a player, a capture sink or a codec's output. */
public abstract class AudioOutput {

    public abstract int write(byte[] data, int offset, int length) throws IOException;

    public void open() {
    }

    public void play() {
    }

    public void flush() {
    }

    /** 0..65535 per side. */
    public void setVolume(int left, int right) {
    }

    public void close() {
    }
}
