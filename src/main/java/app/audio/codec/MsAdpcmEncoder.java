/*
 * Decodes ADPCM blocks into 16-bit little-endian PCM and writes them to the base class output.
 * decode splits the incoming bytes into blockAlign-sized blocks and keeps any partial block in
 * pendingInput between calls, so a block split across calls is still decoded whole. decodeBlock
 * reads each block header into one AdpcmState per channel. It then expands every data byte into
 * two samples through predictSample, which advances that state.
 */
package app.audio.codec;

import app.codec.audio.AudioFormat;
import app.codec.audio.AudioOutput;

import java.io.IOException;

public final
class MsAdpcmEncoder extends AudioEncoder {

    /**
     * Step multipliers scaled by 256 and indexed by the 4-bit code; codes of large magnitude (4..8
     * as positive or negative) grow the step and small ones shrink it.
     */
    private static final int[] adaptationTable = {
            230, 230, 230, 230, 307, 409, 512, 614,
            768, 614, 512, 409, 307, 230, 230, 230};

    /**
     * Predictor coefficient pairs scaled by 256; each block header picks one pair by index, kept
     * in 0..6 by clampIndex.
     */
    private static final int[] coef1Table = {
            256, 512, 0, 192, 240, 460, 392};

    private static final int[] coef2Table = {
            0, -256, 0, 64, 0, -208, -232};

    private int blockAlign;
    private int channels;
    private byte[] headerBuffer;
    private byte[] outputBuffer;

    private byte[] pendingInput;
    private int pendingCount = 0;

    public MsAdpcmEncoder(AudioFormat fmt, AudioOutput sink) {
        super(fmt, sink);
        blockAlign = fmt.blockAlign;
        channels = fmt.channels;
        headerBuffer = new byte[blockAlign];
        // A block yields at most four output bytes per input byte (two samples per data byte,
        // fewer for the header), so four times blockAlign holds one decoded block.
        outputBuffer = new byte[blockAlign * 4];
        pendingInput = new byte[blockAlign];
    }

    private static final int writeShort(byte[] dst, short src, int offset) {
        dst[offset] = (byte) (src & 0xFF);
        dst[offset + 1] = (byte) ((src >> 8) & 0xFF);
        return offset + 2;
    }

    /**
     * Predicts (last * coef1 + prev * coef2) / 256, adds the signed code times the step, shifts
     * the history and adapts the step. Example: last 1000, prev 900, coefficients 256 and 0, step
     * 100 and code 0xF (-1) give 1000 - 100 = 900, and the new step is (230 * 100) >> 8 = 89.
     */
    private static final short predictSample(AdpcmState status, byte nibble) {
        short predict = 0;

        predict = (short) ((status.lastSample * status.coef1 + status.prevSample * status.coef2) / 256);

        // Bit 3 makes the code negative, so 0x08..0x0F count as -8..-1.
        predict += ((nibble & 0x08) != 0 ? nibble - 0x10 : (nibble & 0x0f))
                * status.stepSize;

        predict &= 0xFFFF;

        status.prevSample = status.lastSample;
        status.lastSample = predict;

        status.stepSize = (adaptationTable[nibble] * status.stepSize) >> 8;

        // The step never drops below 16, so a run of small codes cannot shrink it to zero.
        if (status.stepSize < 16)
            status.stepSize = 16;

        return predict;
    }

    /**
     * Returns the number of bytes written to dst.
     */
    private int decodeBlock(byte[] src, int srcOffset, int srcLen, byte[] dst) {

        int pos, samples;
        int[] coefIndex = new int[2];
        int highNibble, lowNibble, channelCount;
        AdpcmState state1 = new AdpcmState();
        AdpcmState state2 = new AdpcmState();

        /* no blocks no data */
        if (srcLen == 0)
            return 0;

        // 1 for stereo and 0 otherwise; only stereo reads the second set of header fields and
        // alternates the two states.
        channelCount = (channels == 2) ? 1 : 0;

        if (blockAlign != 0 && srcLen > blockAlign)
            srcLen = blockAlign;

        // Each channel's header takes 7 bytes (index, step, two samples), so samples counts the
        // data bytes left after the headers, each holding two codes.
        samples = srcLen - (channels * 7);
        if (samples < 0)
            return 0;

        pos = srcOffset;

        coefIndex[0] = clampIndex(src[pos++]);
        coefIndex[1] = 0;
        if (channelCount != 0)
            coefIndex[1] = clampIndex(src[pos++]);

        // Header fields are little-endian 16-bit values; in stereo each field appears for the
        // first channel and then the second.
        state1.stepSize = (src[pos++] & 0xFF | ((src[pos++] << 8) & 0xFF00));

        if (channelCount != 0)
            state2.stepSize = (src[pos++] & 0xFF | ((src[pos++] << 8) & 0xFF00));

        state1.coef1 = coef1Table[coefIndex[0]];
        state1.coef2 = coef2Table[coefIndex[0]];
        state2.coef1 = coef1Table[coefIndex[1]];
        state2.coef2 = coef2Table[coefIndex[1]];

        state1.lastSample = (short) (src[pos++] & 0xFF | ((src[pos++] << 8) & 0xFF00));

        if (channelCount != 0)
            state2.lastSample = (short) (src[pos++] & 0xFF | ((src[pos++] << 8) & 0xFF00));

        state1.prevSample = (short) (src[pos++] & 0xFF | ((src[pos++] << 8) & 0xFF00));

        if (channelCount != 0)
            state2.prevSample = (short) (src[pos++] & 0xFF | ((src[pos++] << 8) & 0xFF00));

        int dstPos = 0;

        // the older header sample (sample 2) is played first
        dstPos = writeShort(dst, state1.prevSample, dstPos);

        if (channelCount != 0)
            dstPos = writeShort(dst, state2.prevSample, dstPos);

        dstPos = writeShort(dst, state1.lastSample, dstPos);

        if (channelCount != 0)
            dstPos = writeShort(dst, state2.lastSample, dstPos);

        while (samples > 0) {

            highNibble = (src[pos] >> 4) & 0x0f;
            lowNibble = (src[pos]) & 0x0f;

            dstPos = writeShort(dst, predictSample(state1, (byte) highNibble), dstPos);
            // In stereo the high nibble feeds the first channel and the low nibble the second,
            // interleaving the output; in mono both feed the same state in order.
            dstPos = writeShort(dst, predictSample(channelCount != 0 ? state2 : state1, (byte) lowNibble), dstPos);
            pos++;

            samples--;
        }

        // adpcm block decoded

        return dstPos;
    }

    private static final int clampIndex(int idx) {

        if (idx < 0)
            return 0;

        if (idx > 6)
            return 6;

        return idx;
    }

    /**
     * Returns the PCM bytes written for all complete blocks; input that does not finish a block is
     * held back and yields 0. Example with blockAlign 256: a 100-byte call stores 100 pending
     * bytes. A following 300-byte call completes that block with 156 bytes, cannot fit another
     * block (156 + 256 > 300) and keeps 144 bytes pending.
     */
    @Override
    public final int decode(byte[] inData, int offset, int length) throws IOException {

        int pendingWritten = 0;
        int inOffset = 0;
        int inLen = length;
        int total = 0;
        int cap = 0;

        if (pendingCount > 0) {

            // Bytes still missing from the pending block.
            cap = blockAlign - pendingCount;
            if (inLen < cap) {
                System.arraycopy(inData, offset, pendingInput, pendingCount, inLen);
                pendingCount += inLen;
                return 0;
            }
            System.arraycopy(inData, offset, pendingInput, pendingCount, cap);

            pendingWritten += decodeBlock(pendingInput, 0, blockAlign, outputBuffer);
            output.write(outputBuffer, 0, pendingWritten);

            total += pendingWritten;
            inOffset += cap;
            pendingWritten = 0;
            pendingCount = 0;
        }

        while (inOffset + blockAlign <= inLen) {

            pendingWritten = decodeBlock(inData, inOffset + offset, blockAlign, outputBuffer);
            output.write(outputBuffer, 0, pendingWritten);

            total += pendingWritten;
            inOffset += blockAlign;
        }

        // Whatever does not fill a whole block is kept for the next call; with nothing left over
        // this resets pendingCount to 0.
        pendingCount = inLen - inOffset;
        if (pendingCount > 0) {
            System.arraycopy(inData, inOffset + offset, pendingInput, 0, pendingCount);
        }

        return total;
    }

    @Override
    public final int encode(byte[] inData, int offset, int length) {

        return 0;
    }
}
