/*
 * Converts between one-byte mu-law codes and 16-bit little-endian PCM samples in both directions.
 * Each converted chunk is written to the base class output, and each direction reuses its own
 * grow-only SampleBuffer.
 */
package app.audio.codec;

import app.codec.audio.AudioFormat;
import app.codec.audio.AudioOutput;

import java.io.IOException;

public final
class MuLawEncoder extends AudioEncoder {

    private SampleBuffer encodeBuffer;
    private SampleBuffer decodeBuffer;

    public MuLawEncoder(AudioFormat fmt, AudioOutput sink) {
        super(fmt, sink);
        encodeBuffer = new SampleBuffer();
        decodeBuffer = new SampleBuffer();
    }

    @Override
    public final int decode(byte[] inData, int offset, int length) throws IOException {

        SampleBuffer buff = ensureCapacity(decodeBuffer, length * 2);

        byte[] outData = buff.data;

        int i = 0, j = 0;

        while (i < length) {
            // Codes are stored complemented, so the all-ones byte 0xFF decodes to 0.
            byte b = (byte) ((~inData[i + offset]) & 0XFF);

            int sign = (b & 0x80) >> 7;
            int exponent = (b & 0x70) >> 4;
            // The sample is the mantissa shifted by exponent + 3, plus the biased segment start
            // 132 << exponent, minus the bias 132. Example: input 0x80 becomes 0x7F with sign 0,
            // exponent 7 and mantissa 15, giving 15360 + 16896 - 132 = 32124, the largest
            // magnitude.
            int b_value = (b & 0xf) << (exponent - 1 + 4);
            short signedValue = (short) (b_value + 132 * (1 << exponent) - 132);
            if (sign != 0)
                signedValue = (short) -signedValue;

            outData[j++] = (byte) signedValue;
            outData[j++] = (byte) ((signedValue >> 8) & 0xFF);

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
        while (i < length / 2) {
            shortI = inData[offset + j++] & 0xFF;
            // The shift sign-extends the high byte, so negative samples leave bit 15 set and the
            // sign test below sees them.
            shortI |= inData[offset + j++] << 8;
            // extract the most significant bit
            int sign = shortI & 0x8000; // 1 << 15;
            if (sign != 0) {
                shortI = (short) -shortI;
                sign = 0x80;
            }
            // clip the magnitude and add the bias
            if (shortI > 32635)
                shortI = 32635;
            // After clipping and the bias the magnitude lies between 132 and 32767, so its top set
            // bit is at position 7 or higher.
            shortI += 132;
            short sValue = (short) (shortI << 1);
            int exponent = 7;

            // Shifts until bit 15 is set, so exponent ends as the top bit position of the biased
            // value minus 7. Example: sample 0 biases to 132 with top bit 7, giving exponent 0,
            // mantissa (132 >> 3) & 0xF = 0 and output byte ~0 = 0xFF.
            while (exponent > 0 && (sValue & 0x8000) == 0) {
                sValue = (short) (sValue << 1);
                exponent--;
            }

            int mantissa = (short) (shortI >> exponent + 3) & 0x0F;
            // Complementing the whole code matches the complement that decode applies first.
            outData[i++] = (byte) (~(sign | (exponent << 4) | mantissa));

        }

        output.write(outData, 0, i);

        return i;
    }
}
