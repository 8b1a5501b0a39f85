/*
 * Decompresses a bit-packed LZ77-style format into a 64 KB history window that persists across
 * calls, so a back reference can reach bytes produced by an earlier decode. decode reads its input
 * most significant bit first through a 32-bit register and writes literals and copies into the
 * window. It then records where this call's output begins and how long it is, and toBuffer wraps
 * exactly that region. The window array is shared rather than copied, so a buffer from toBuffer
 * changes when decode runs again.
 */
package app.codec.internal;

import app.codec.BinaryBuffer;

import java.util.Arrays;

public final class LzDecoder {

    public LzDecoder() {
        window = new LzWindow(this);
    }

    /**
     * Places position at the first byte of the last decoded run and limit at its end; before any
     * decode, offset and length are both 0.
     */
    public final BinaryBuffer toBuffer() {
        BinaryBuffer result = new BinaryBuffer(window.buffer, offset, length);
        result.setLimit(offset + length);
        return result;
    }

    /**
     * Decodes a bit-packed LZ stream from {@code input} into the shared window.
     * Mode flag 0x20 enables decoding, 0x40 restarts at the window start, 0x80 also clears the window,
     * and bit 0 selects the 64 KB distance mask with longer lengths instead of the 8 KB one.
     * Returns 0 on success and -1 on malformed or overflowing input.
     */
    public final int decode(byte input[], int offset, int inputLength, int mode) {
        int inPos = 0;
        // blockMode switches on the wider codes: three-bit distance prefixes, a 16-bit far
        // distance and length runs of up to 14 bits.
        boolean blockMode = (mode & 1) != 0;
        byte dstArray[] = window.buffer;
        int result;
        // Without 0x20 nothing is decoded: the first inputLength window bytes are exposed as they stand
        // and input is ignored.
        if ((mode & 0x20) == 0) {
            this.offset = 0;
            length = inputLength;
            result = 0;
        } else {
            if ((mode & 0x40) != 0)
                window.position = 0;
            if ((mode & 0x80) != 0) {
                Arrays.fill(dstArray, (byte) 0);
                window.position = 0;
            }
            this.offset = 0;
            length = 0;
            // Output continues at the window's saved position, so consecutive calls append unless
            // 0x40 or 0x80 reset it.
            int start = window.position;
            this.offset = start;
            // The parameter offset shadows the field: input is read at inPos + offset, and inputLength
            // counts bytes from there. inputLength 0 returns 0 with nothing written.
            if (inputLength != 0) {
                int end = inputLength;
                // bits holds unread input left-aligned in a 32-bit register, and bitCount tells
                // how many of its top bits are valid; the bits below them are always zero, because
                // refills OR each new byte in at 24 - bitCount and consuming bits only shifts
                // left.
                int bits = 0;
                int bitCount = 0;
                int outPos = start;
                while (true) {
                    // Refilling here only when the register is empty lets the stream end cleanly
                    // after any whole token.
                    if (bitCount == 0) {
                        if (inPos >= end)
                            break;
                        bits = (input[inPos + offset] & 0xff) << 24;
                        bitCount = 8;
                        inPos++;
                    }
                    if (bits >= 0) {
                        // prefix 0: literal byte below 0x80
                        if (bitCount < 8) {
                            // At the end of input, leftover bits that are all zero count as
                            // padding and stop decoding, while any set bit is a truncated token
                            // and fails.
                            if (inPos >= end) {
                                if (bits != 0)
                                    return -1;
                                break;
                            }
                            bits = ((input[inPos + offset] & 0xff) << (24 - bitCount)) | bits;
                            bitCount += 8;
                            inPos++;
                        }
                        if (outPos >= 65536)
                            return -1;
                        // The prefix bit is the literal's own top bit, so a literal costs exactly
                        // 8 bits: input 0x41 alone writes 0x41 and then ends on the empty input.
                        dstArray[outPos] = (byte) (bits >>> 24);
                        bitCount -= 8;
                        bits <<= 8;
                        outPos++;
                        continue;
                    }
                    // Consumes the 1 prefix bit; if no input follows it, decoding fails.
                    bits <<= 1;
                    if (--bitCount == 0) {
                        if (inPos >= end)
                            return -1;
                        bits = (input[inPos + offset] & 0xff) << 24;
                        bitCount = 8;
                        inPos++;
                    }
                    if (bits >= 0) {
                        // prefix 10: literal byte with the high bit set
                        if (bitCount < 8) {
                            if (inPos >= end)
                                return -1;
                            bits = ((input[inPos + offset] & 0xff) << (24 - bitCount)) | bits;
                            bitCount += 8;
                            inPos++;
                        }
                        if (outPos >= 65536)
                            return -1;
                        // Seven payload bits follow the prefix 10: input 0xA0 0x80 holds the bits
                        // 1, 0, 1000001 and writes 0xC1, and the zero bits left over then end the
                        // loop as padding.
                        dstArray[outPos] = (byte) (bits >>> 24 | 0x80);
                        bitCount -= 8;
                        bits <<= 8;
                        outPos++;
                        continue;
                    }
                    // prefix 11: back reference, distance first
                    bits <<= 1;
                    bitCount--;
                    // Makes sure the whole distance prefix is in the register: two bits, or three
                    // in block mode.
                    if (bitCount < (blockMode ? 3 : 2)) {
                        if (inPos >= end)
                            return -1;
                        bits = ((input[inPos + offset] & 0xff) << (24 - bitCount)) | bits;
                        bitCount += 8;
                        inPos++;
                    }
                    int distance;
                    // Block-mode distances: 111 plus 6 bits gives 0 to 63, 110 plus 8 bits adds 64
                    // (64 to 319), 10 plus 11 bits adds 320 (320 to 2367), and 0 plus 16 bits adds
                    // 2368.
                    if (blockMode) {
                        switch (bits >>> 29) {
                            case 4:
                            case 5:
                                while (bitCount < 13) {
                                    if (inPos >= end)
                                        return -1;
                                    bits = ((input[inPos + offset] & 0xff) << (24 - bitCount)) | bits;
                                    bitCount += 8;
                                    inPos++;
                                }
                                bits <<= 2;
                                // After both prefix bits are shifted out, 11 value bits remain; a
                                // value of 5 gives distance 325.
                                distance = (bits >>> 21) + 320;
                                bits <<= 11;
                                bitCount -= 13;
                                break;

                            case 6:
                                while (bitCount < 11) {
                                    if (inPos >= end)
                                        return -1;
                                    bits = ((input[inPos + offset] & 0xff) << (24 - bitCount)) | bits;
                                    bitCount += 8;
                                    inPos++;
                                }
                                bits <<= 3;
                                distance = (bits >>> 24) + 64;
                                bits <<= 8;
                                bitCount -= 11;
                                break;

                            case 7:
                                while (bitCount < 9) {
                                    if (inPos >= end)
                                        return -1;
                                    bits = ((input[inPos + offset] & 0xff) << (24 - bitCount)) | bits;
                                    bitCount += 8;
                                    inPos++;
                                }
                                bits <<= 3;
                                distance = bits >>> 26;
                                bits <<= 6;
                                bitCount -= 9;
                                break;

                            default:
                                while (bitCount < 17) {
                                    if (inPos >= end)
                                        return -1;
                                    bits = ((input[inPos + offset] & 0xff) << (24 - bitCount)) | bits;
                                    bitCount += 8;
                                    inPos++;
                                }
                                bits <<= 1;
                                distance = (bits >>> 16) + 2368;
                                bits <<= 16;
                                bitCount -= 17;
                                break;
                        }
                    } else {
                        // Default-mode distances: 11 plus 6 bits gives 0 to 63, 10 plus 8 bits
                        // adds 64, and a leading 0 starts a 14-bit field holding 13 value bits
                        // that adds 320.
                        switch (bits >>> 30) {
                            case 2:
                                while (bitCount < 10) {
                                    if (inPos >= end)
                                        return -1;
                                    bits = ((input[inPos + offset] & 0xff) << (24 - bitCount)) | bits;
                                    bitCount += 8;
                                    inPos++;
                                }
                                bits <<= 2;
                                // Prefix 10 followed by 0x05 gives distance 69.
                                distance = (bits >>> 24) + 64;
                                bits <<= 8;
                                bitCount -= 10;
                                break;

                            case 3:
                                if (bitCount < 8) {
                                    if (inPos >= end)
                                        return -1;
                                    bits = ((input[inPos + offset] & 0xff) << (24 - bitCount)) | bits;
                                    bitCount += 8;
                                    inPos++;
                                }
                                bits <<= 2;
                                distance = bits >>> 26;
                                bits <<= 6;
                                bitCount -= 8;
                                break;

                            default:
                                while (bitCount < 14) {
                                    if (inPos >= end)
                                        return -1;
                                    bits = ((input[inPos + offset] & 0xff) << (24 - bitCount)) | bits;
                                    bitCount += 8;
                                    inPos++;
                                }
                                // There is no shift here: the 0 prefix bit is the top of the 14
                                // bits and adds nothing to the value.
                                distance = (bits >>> 18) + 320;
                                bits <<= 14;
                                bitCount -= 14;
                                break;
                        }
                    }
                    // The length code needs at least its first bit in the register.
                    if (bitCount == 0) {
                        if (inPos >= end)
                            return -1;
                        bits = (input[inPos + offset] & 0xff) << 24;
                        bitCount = 8;
                        inPos++;
                    }
                    // match length: a single 0 bit means 3, otherwise a run of 1 bits gives the width of the value
                    int count;
                    lengthRead: {
                        if (bits < 0) {
                            // remaining caps how many 1 bits may come before the ending 0; a run
                            // that uses them all up is malformed.
                            int remaining = blockMode ? 14 : 11;
                            do {
                                bits <<= 1;
                                if (--bitCount == 0) {
                                    if (inPos >= end)
                                        return -1;
                                    bits = (input[inPos + offset] & 0xff) << 24;
                                    bitCount = 8;
                                    inPos++;
                                }
                                if (bits >= 0) {
                                    // width grows by one with each 1 bit: a single 1 gives 2 value
                                    // bits, so 10xx means 4 to 7, and 110 followed by 101 means
                                    // 13.
                                    int width = (blockMode ? 16 : 13) - remaining;
                                    bits <<= 1;
                                    if (--bitCount < width) {
                                        while (bitCount < width) {
                                            if (inPos >= end)
                                                return -1;
                                            bits = ((input[inPos + offset] & 0xff) << (24 - bitCount)) | bits;
                                            bitCount += 8;
                                            inPos++;
                                        }
                                    }
                                    // The implied 1 at bit width puts each code in the range
                                    // 2^width to 2^(width+1) - 1, above the lone-0 code of 3; the
                                    // longest is 8191, or 65535 in block mode.
                                    count = (bits >>> (32 - width)) & ~(-1 << width) | 1 << width;
                                    bits <<= width;
                                    bitCount -= width;
                                    break lengthRead;
                                }
                            } while (--remaining != 0);
                            return -1;
                        }
                        bitCount--;
                        bits <<= 1;
                        count = 3;
                    }
                    // The whole copy has to fit in the window before any byte is written; a copy
                    // that would end exactly at 65536 is refused as well.
                    if (outPos + count >= 65536)
                        return -1;
                    // The distance is masked to the history size; one reaching before the
                    // window start is malformed.
                    int src = outPos - (distance & (blockMode ? 65535 : 8191));
                    // The check is against 0, not start, so a reference may reach into output left
                    // by earlier calls.
                    if (src < 0)
                        return -1;
                    // Copying one byte at a time lets a distance shorter than the length repeat
                    // data: distance 1 with length 5 writes the previous byte five times.
                    do {
                        dstArray[outPos++] = dstArray[src++];
                    } while (--count != 0);
                }
                // Only a successful decode moves the window position; on -1 it keeps its value
                // from before the loop, offset is start and length is 0, but bytes already written
                // stay in the window.
                window.position = outPos;
                this.offset = start;
                length = outPos - start;
                return 0;
            }
            result = 0;
        }
        return result;
    }

    /**
     * offset and length give the window region produced by the last decode, which toBuffer reads.
     */
    private int offset;
    private int length;
    private LzWindow window;
}
