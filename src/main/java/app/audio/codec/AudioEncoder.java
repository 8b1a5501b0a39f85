/*
 * Base for per-format sample converters that push their results into the AudioOutput given at
 * construction. create maps a format tag to a concrete converter. isSupported says which tags the
 * channel code accepts. ensureCapacity lets subclasses reuse one scratch array across calls.
 */
package app.audio.codec;

import app.codec.CodecException;
import app.codec.audio.AudioFormat;
import app.codec.audio.AudioOutput;

import java.io.IOException;

public abstract class AudioEncoder {

    private AudioFormat format;
    protected AudioOutput output;

    public AudioEncoder(AudioFormat fmt, AudioOutput output) {

        this.format = fmt;
        this.output = output;
    }

    /**
     * Returns null for plain PCM, so callers must treat a null encoder as pass-through; unknown
     * tags throw CodecException.
     */
    public final static AudioEncoder create(AudioFormat fmt, AudioOutput output) throws CodecException {

        AudioEncoder dec = null;

        System.out.println("****** getEncoder:" + fmt);

        switch (fmt.formatTag) {


            case 0x0001: // PCM
                dec = null;
                break;
            case 0x0002: // ADPCM
                dec = new MsAdpcmEncoder(fmt, output);
                break;

            case 0x0007: // mu-law
                dec = new MuLawEncoder(fmt, output);
                break;

            case 0x0006: // A-law
                dec = new ALawEncoder(fmt, output);
                break;

            case 0x0031: // GSM
                dec = new GsmEncoder(fmt, output);
                break;

            default:
                throw new CodecException("No valid encodigs for format:" + fmt);
        }
        return dec;
    }

    /**
     * Every branch assigns supported, so the result depends only on the tag and, for GSM, on
     * forPlayback together with a single channel. ADPCM falls to the default and reports false.
     */
    public static boolean isSupported(AudioFormat fmt, boolean forPlayback) {

        boolean supported = forPlayback;

        switch (fmt.formatTag) {
            case 0x0001:
                supported = true;
                break;

            case 0x0006:
            case 0x0007:
                supported = true;
                break;

            case 0x0031:
                supported = forPlayback && fmt.channels == 1;
                break;

            default:
                supported = false;
        }
        return supported;
    }

    public abstract int decode(byte[] bytes, int offset, int length) throws IOException;

    public abstract int encode(byte[] bytes, int offset, int length) throws IOException;

    /**
     * Only grows. When the array is too small it is replaced by a new one without copying the old
     * bytes, and a larger array is kept as is, so callers must use the count they wrote rather
     * than data.length.
     */
    protected static SampleBuffer ensureCapacity(SampleBuffer b, int length) {
        if (b.capacity < length) {
            b.data = new byte[length];
            b.capacity = length;
        }
        return b;
    }

}
