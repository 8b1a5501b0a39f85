package app.audio.codec;

import app.codec.audio.AudioFormat;
import app.codec.audio.AudioOutput;

import java.io.IOException;

public final
class ExternalEncoderAdapter extends AudioEncoder {

    private ExternalEncoder encoder;

    public ExternalEncoderAdapter(AudioFormat fmt, AudioOutput sink) {

        super(fmt, sink);

        encoder = new ExternalEncoder(sink);
    }

    @Override
    public final int encode(byte[] inData, int off, int len) throws IOException {

        int n = 0;
        try {
            n = encoder.encode(inData, off, len);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }
        return n;
    }

    @Override
    public final int decode(byte[] inData, int offset, int length) {
        return 0;
    }

}
