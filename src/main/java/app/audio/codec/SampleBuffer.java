/*
 * Holds a reusable byte array and its size; data stays null until ensureCapacity first grows it.
 */
package app.audio.codec;

public final class SampleBuffer {

    public byte[] data;
    public int capacity = 0;

    public SampleBuffer() {
    }
}
