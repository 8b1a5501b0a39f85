/*
 * Adapts the Microsoft-layout GSM decoder to the AudioEncoder interface: decoding passes blocks to
 * MsGsmDecoder, which writes the PCM straight to the sink given at construction.
 */
package app.audio.codec;

import app.codec.audio.AudioFormat;
import app.codec.audio.AudioOutput;

import java.io.IOException;

public final
class GsmEncoder extends AudioEncoder {

    private MsGsmDecoder decoder;

    public GsmEncoder(AudioFormat fmt, AudioOutput sink) {

        super(fmt, sink);

        decoder = new MsGsmDecoder(sink);
    }

    @Override
    public final int decode(byte[] inData, int off, int len) throws IOException {

        int n = 0;
        // Any failure, bad frames included, is printed and rethrown as an IOException carrying
        // only its message.
        try {
            n = decoder.decode(inData, off, len);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }
        return n;
    }

    @Override
    public final int encode(byte[] inData, int offset, int length) {
        return 0;
    }

}
