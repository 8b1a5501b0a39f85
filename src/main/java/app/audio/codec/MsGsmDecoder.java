/*
 * Converts Microsoft GSM blocks to 16-bit PCM. Each 65-byte block is split into two 260-bit
 * frames, and each frame is repacked as a standard 33-byte frame and decoded. The block's 640 PCM
 * bytes then go to the sink. The frame and pcm arrays are shared across calls, so one instance
 * decodes one stream at a time.
 */
package app.audio.codec;

import app.codec.audio.AudioOutput;
import org.tritonus.lowlevel.gsm.GSMDecoder;
import org.tritonus.lowlevel.gsm.InvalidGSMFrameException;

import java.io.IOException;

/**
 * GSM 06.10 in Microsoft's layout (65-byte blocks holding two frames, bits packed from the low
 * end) to 16-bit PCM, through Tritonus' decoder, which reads the standard 33-byte frame.
 */
final class MsGsmDecoder {

    /** Bit widths of a frame's parameters in their order: 8 LARc, then per subframe Nc, bc, Mc, xmaxc, 13 xmc. */
    private static final int[] WIDTHS = new int[8 + 4 * 17];

    static {
        // The widths add up to 260 bits per frame: 36 for LARc plus 4 subframes of 7+2+2+6+13*3 =
        // 56. Two frames take 520 bits, exactly 65 bytes.
        int[] lar = {6, 6, 5, 5, 4, 4, 3, 3};
        System.arraycopy(lar, 0, WIDTHS, 0, 8);
        for (int s = 0; s < 4; s++) {
            int p = 8 + s * 17;
            WIDTHS[p] = 7;
            WIDTHS[p + 1] = 2;
            WIDTHS[p + 2] = 2;
            WIDTHS[p + 3] = 6;
            for (int k = 0; k < 13; k++) {
                WIDTHS[p + 4 + k] = 3;
            }
        }
    }

    private AudioOutput sink;
    private GSMDecoder decoder = new GSMDecoder();
    private byte[] frame = new byte[33];
    private byte[] pcm = new byte[640];

    MsGsmDecoder(AudioOutput sink) {
        this.sink = sink;
    }

    /** Decodes every whole 65-byte block; returns the PCM byte count written. */
    int decode(byte[] in, int off, int len) throws IOException, InvalidGSMFrameException {
        int total = 0;
        for (int b = off; b + 65 <= off + len; b += 65) {
            // bit indexes the whole input array and is not reset between halves, so the second
            // frame starts 260 bits into the block. Trailing bytes short of a full block are
            // ignored and not counted.
            int bit = b * 8;
            for (int half = 0; half < 2; half++) {
                // Cleared first because bits are ORed in. The 4-bit magic plus 260 bits makes 264
                // bits, exactly 33 bytes. Fields are read low bit first and written high bit
                // first.
                java.util.Arrays.fill(frame, (byte) 0);
                int out = 4;
                frame[0] = (byte) 0xD0; // the standard frame's magic nibble
                for (int w : WIDTHS) {
                    int v = 0;
                    for (int i = 0; i < w; i++, bit++) {
                        v |= ((in[bit >> 3] >> (bit & 7)) & 1) << i;
                    }
                    for (int i = w - 1; i >= 0; i--, out++) {
                        frame[out >> 3] |= ((v >> i) & 1) << (7 - (out & 7));
                    }
                }
                decoder.decode(frame, 0, pcm, half * 320, false);
            }
            sink.write(pcm, 0, 640);
            total += 640;
        }
        return total;
    }
}
