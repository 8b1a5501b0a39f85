/*
 * Checks codec choice and the sample codecs by feeding byte arrays to decode or encode and
 * comparing what reaches a capturing AudioOutput. The helpers build an AudioFormat from tag,
 * channels and block align, little-endian 16-bit PCM from ints, and raw bytes from ints. Each
 * check drains the sink with take, so every assertion sees only the output of the calls made since
 * the previous one.
 */
package app.audio.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.codec.CodecException;
import app.codec.audio.AudioFormat;
import app.codec.audio.AudioOutput;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Test;

/** "decode" turns the coded bytes into 16-bit PCM, "encode" PCM into the coded bytes. */
public class AudioEncoderTest {

    /**
     * Collects every written byte and reports each write as complete.
     */
    static final class Sink extends AudioOutput {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        @Override
        public int write(byte[] data, int offset, int length) {
            out.write(data, offset, length);
            return length;
        }

        byte[] take() {
            byte[] b = out.toByteArray();
            out.reset();
            return b;
        }
    }

    private static AudioFormat format(int tag, int channels, int blockAlign) {
        AudioFormat f = new AudioFormat();
        f.formatTag = tag;
        f.channels = channels;
        f.blockAlign = blockAlign;
        return f;
    }

    private static byte[] pcm(int... samples) {
        ByteBuffer b = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int s : samples) b.putShort((short) s);
        return b.array();
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void createAndIsSupportedPickTheCodec() throws Exception {
        Sink sink = new Sink();
        // Tags 6, 7 and 2 select the A-law, mu-law and MS ADPCM classes. Tag 1 is reported as
        // supported below, yet create returns null for it, and tag 0x55 throws.
        assertTrue(AudioEncoder.create(format(6, 1, 1), sink) instanceof ALawEncoder);
        assertTrue(AudioEncoder.create(format(7, 1, 1), sink) instanceof MuLawEncoder);
        assertTrue(AudioEncoder.create(format(2, 1, 9), sink) instanceof MsAdpcmEncoder);
        assertNull(AudioEncoder.create(format(1, 2, 4), sink));
        try {
            AudioEncoder.create(format(0x55, 2, 1), sink);
            throw new AssertionError("no codec for MP3");
        } catch (CodecException expected) {
        }
        assertTrue(AudioEncoder.isSupported(format(1, 2, 4), false));
        assertTrue(AudioEncoder.isSupported(format(6, 1, 1), true));
        assertTrue(AudioEncoder.isSupported(format(7, 1, 1), false));
        // Tag 0x31 passes with one channel but not with two, and tag 2 fails when the second
        // argument is true.
        assertTrue(AudioEncoder.isSupported(format(0x31, 1, 65), true));
        assertFalse(AudioEncoder.isSupported(format(0x31, 2, 65), true));
        assertFalse(AudioEncoder.isSupported(format(2, 1, 9), true));
    }

    @Test
    public void aLawBothWaysWithG711Values() throws Exception {
        Sink sink = new Sink();
        ALawEncoder codec = new ALawEncoder(format(6, 1, 1), sink);
        codec.decode(bytes(0xD5, 0x55, 0xAA), 0, 3);
        assertArrayEquals(pcm(8, -8, 32256), sink.take());
        codec.decode(bytes(0x55), 0, 1); // a shorter chunk writes only its own samples
        assertArrayEquals(pcm(-8), sink.take());
        // encode takes a byte count, so 6 bytes are three 16-bit samples.
        codec.encode(pcm(8, -8, 32256), 0, 6);
        assertArrayEquals(bytes(0xD5, 0x55, 0xAA), sink.take());
    }

    @Test
    public void muLawBothWaysWithG711Values() throws Exception {
        Sink sink = new Sink();
        MuLawEncoder codec = new MuLawEncoder(format(7, 1, 1), sink);
        codec.decode(bytes(0xFF, 0x00, 0x80), 0, 3);
        assertArrayEquals(pcm(0, -32124, 32124), sink.take());
        codec.encode(pcm(0, -32124, 32124), 0, 6);
        assertArrayEquals(bytes(0xFF, 0x00, 0x80), sink.take());
        codec.encode(pcm(32124), 0, 2);
        assertArrayEquals(bytes(0x80), sink.take());
    }

    @Test
    public void msAdpcmBlockDecodesWholeOrSplit() throws Exception {
        // predictor 1 (512, -256), delta 16, sample1 100, sample2 50, nibbles 1 2 F 0
        byte[] block = bytes(1, 16, 0, 100, 0, 50, 0, 0x12, 0xF0);
        // Trace, with delta staying 16 throughout. The header samples come out first as 50 then
        // 100. Next, (100*512 - 50*256)/256 = 150, plus 1*16 gives 166. Then (166*512 -
        // 100*256)/256 = 232, plus 2*16 gives 264. The next prediction is 362, minus 16 for nibble
        // F gives 346. Finally 428 plus 0 stays 428.
        byte[] expected = pcm(50, 100, 166, 264, 346, 428);
        Sink sink = new Sink();
        MsAdpcmEncoder codec = new MsAdpcmEncoder(format(2, 1, 9), sink);
        codec.decode(block, 0, 9);
        assertArrayEquals(expected, sink.take());
        // A 4-byte call followed by a 5-byte call must yield the same samples: the codec holds
        // partial input until a whole 9-byte block has arrived.
        codec.decode(block, 0, 4);
        codec.decode(block, 4, 5);
        assertArrayEquals(expected, sink.take());
        codec.decode(block, 0, 4);
        codec.decode(bytes(0, 50), 0, 2); // still short of a block
        // These 3 bytes bring the held input to 9, and only then are the block's six samples
        // written.
        codec.decode(bytes(0, 0x12, 0xF0), 0, 3);
        assertArrayEquals(expected, sink.take());
    }

    @Test
    public void msAdpcmPredictorPastTheTableUsesTheLastEntry() throws Exception {
        Sink sink = new Sink();
        MsAdpcmEncoder codec = new MsAdpcmEncoder(format(2, 1, 9), sink);
        // The same block as above except for the predictor byte, so any difference in output could
        // come only from the coefficient pair.
        codec.decode(bytes(6, 16, 0, 100, 0, 50, 0, 0x12, 0xF0), 0, 9);
        byte[] six = sink.take();
        codec.decode(bytes(7, 16, 0, 100, 0, 50, 0, 0x12, 0xF0), 0, 9);
        assertArrayEquals(six, sink.take());
    }
}
