/*
 * A mutable WAVEFORMATEX record that reads and writes itself little-endian on a BinaryBuffer: an
 * 18-byte fixed part followed by cbSize bytes of extra data.
 */
package app.codec.audio;

import app.codec.BinaryBuffer;

/** A WAVEFORMATEX: the wire form of one audio format. */
public final class AudioFormat {

    public int formatTag;
    public int channels;
    public int sampleRate;
    public int avgBytesPerSec;
    public int blockAlign;
    public int bitsPerSample;
    public int cbSize;
    public byte[] extraData = new byte[0];
    /** Set when this side can handle the format. */
    public boolean supported;

    public static AudioFormat read(BinaryBuffer in) {
        AudioFormat f = new AudioFormat();
        f.formatTag = in.getShortLE();
        f.channels = in.getShortLE();
        f.sampleRate = in.getIntLE();
        f.avgBytesPerSec = in.getIntLE();
        f.blockAlign = in.getShortLE();
        f.bitsPerSample = in.getShortLE();
        f.cbSize = in.getShortLE();
        // Reads exactly cbSize bytes after the fixed part.
        f.extraData = in.takeBytes(f.cbSize);
        return f;
    }

    public void write(BinaryBuffer out) {
        out.putShortLE(formatTag);
        out.putShortLE(channels);
        out.putIntLE(sampleRate);
        out.putIntLE(avgBytesPerSec);
        out.putShortLE(blockAlign);
        out.putShortLE(bitsPerSample);
        // cbSize is written as stored, not taken from extraData.length. A caller who replaces
        // extraData must also update cbSize, or the record will not read back.
        out.putShortLE(cbSize);
        out.putBytes(extraData);
    }

    @Override
    public String toString() {
        // Leaves out supported and the extra bytes.
        return "AudioFormat[tag=0x" + Integer.toHexString(formatTag) + " channels=" + channels
                + " rate=" + sampleRate + " avg=" + avgBytesPerSec + " align=" + blockAlign
                + " bits=" + bitsPerSample + " cbSize=" + cbSize + "]";
    }
}
