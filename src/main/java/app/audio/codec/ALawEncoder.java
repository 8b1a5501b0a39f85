/*
 * Converts between one-byte A-law codes and 16-bit little-endian PCM samples in both directions.
 * Each converted chunk is written to the base class output, and each direction reuses its own
 * grow-only SampleBuffer.
 */
package app.audio.codec;

import app.codec.audio.AudioFormat;
import app.codec.audio.AudioOutput;

import java.io.IOException;

public final
class ALawEncoder extends AudioEncoder {

    private SampleBuffer encodeBuffer;
    private SampleBuffer decodeBuffer;

    public ALawEncoder(AudioFormat fmt, AudioOutput sink) {
        super(fmt, sink);
        encodeBuffer = new SampleBuffer();
        decodeBuffer = new SampleBuffer();
    }

    @Override
    public final int decode(byte[] inData, int offset, int length) throws IOException {

        // Each code byte expands to one two-byte sample, so the output needs twice the input
        // length.
        SampleBuffer buff = ensureCapacity(decodeBuffer, length * 2);

        byte[] outData = buff.data;

        int i = 0, j = 0;

        while (i < length) {
            // The XOR with 0xd5 reverses the same mask that encode applies last; after it, bit 7
            // set means a negative sample.
            int b = (inData[i + offset] & 0XFF) ^ 0xd5;

            short sign = ((b & 0x80) != 0) ? (short) -1 : (short) 1;

            int exponent = (b & 0x70) >> 4;
            int b_value = (b & 0xf) << 4;
            b_value += 8;
            if (exponent != 0)
                b_value += 0x100;
            if (exponent > 1)
                b_value <<= exponent - 1;

            // Example: input byte 0xF0 gives b = 0x25, so exponent is 2 and mantissa is 5. Then
            // b_value = 0x50 + 8 + 0x100 = 344, shifted left once to 688, and it is stored low
            // byte first.
            short signedValue = (short) (b_value * sign);

            outData[j++] = (byte) signedValue;
            outData[j++] = (byte) (signedValue >> 8 & 0xFF);

            i++;
        }

        output.write(outData, 0, j);

        return j;
    }

    @Override
    public final int encode(byte[] inData, int offset, int length) throws IOException {

        // length / 2 = number of 16-bit input samples
        SampleBuffer buff = ensureCapacity(encodeBuffer, length / 2);

        byte[] outData = buff.data;

        int i = 0, j = 0;
        int shortI;
        // An odd trailing input byte is ignored because length / 2 rounds down.
        while (i < length / 2) {
            shortI = inData[offset + j++] & 0xFF;
            // The shift sign-extends the high byte, so shortI holds the signed sample value and is
            // negative for negative samples.
            shortI |= inData[offset + j++] << 8;

            int sign = (shortI & 0x8000) >> 8; // 1 << 15;
            if (sign != 0)
                shortI = -shortI;

            if (shortI > 32635)
                shortI = 32635;
            int bitMask = 1 << 14;

            int exponent = 7;

            // Finds the highest set bit from bit 14 (exponent 7) down to bit 8 (exponent 1).
            // Example: 688 has top bit 9, so exponent ends at 2 and the mantissa is (688 >> 5) &
            // 0xf = 5, giving 0x25 ^ 0xd5 = 0xF0, the byte decoded above.
            while ((shortI & bitMask) == 0 && exponent > 0)
            {
                exponent--;
                bitMask >>= 1;
            }

            int mantissa = (exponent == 0) ? shortI >> 4 : shortI >> (exponent + 3);
            mantissa &= 0xf;

            outData[i++] = (byte) ((sign | (exponent << 4) | mantissa) ^ 0xd5);
        }

        output.write(outData, 0, i);

        return i;
    }
}
