/*
 * Decodes hand-made RLE and planar streams into ARGB int arrays and compares them pixel by pixel.
 * decode takes the width, height, bits per pixel, a flag, the bytes and their range, and a palette
 * for 8-bit data. Lines are sent bottom-up, so the first line sent ends up as the last row of the
 * array.
 */
package app.codec.session;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class BitmapDecoderTest {

    /**
     * Opaque ARGB colours. The 16-bit input is RGB565 in little-endian order, so bytes 00 F8 give
     * 0xF800 (red) and E0 07 give green.
     */
    private static final int W = 0xFFFFFFFF, K = 0xFF000000, R = 0xFFFF0000, G = 0xFF00FF00, B = 0xFF0000FF,
            C = 0xFF00FFFF, Y = 0xFFFFFF00;

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++)
            b[i] = (byte) v[i];
        return b;
    }

    @Test
    public void rle16FirstLineRulesFillMixCopyAndSpecialOrders() {
        byte[] s = bytes(
                0x23,                       // fg run x3, first line: white
                0x82, 0x00, 0xF8, 0x1F, 0x00, // colour image: red, blue
                0xFE, 0xFD,                 // black, white
                0xF0, 0x02, 0x00,           // mega bg run of 2 crossing into line 2: still first-line black
                0x02,                       // bg run: copies the line above (no fg inserted after the line change)
                0x02,                       // bg run again: first pixel is above ^ fg (red ^ white = cyan)
                0x63, 0xE0, 0x07,           // colour run x3 green
                0xD1, 0x1F, 0x00, 0x81,     // set fg blue, fgbg image of 8, bits 0 and 7
                0xFA);                      // special fgbg mask 0x05 with fg blue
        int[] px = BitmapDecoder.decode(8, 4, 16, true, s, 0, s.length, null);
        // Last line sent, as a trace: the line above is B W W C B G G C, and mask 0x05 sets bits 0
        // and 2. So pixel 0 is blue ^ blue = black, pixel 2 is white ^ blue = yellow, and the rest
        // copy the line above.
        assertArrayEquals(new int[] {
                K, W, Y, C, B, G, G, C,     // 4th line sent is the top row
                B, W, W, C, B, G, G, C,
                K, W, W, C, B, G, G, G,
                W, W, W, R, B, K, W, K }, px);
    }

    @Test
    public void rle8UsesPaletteWithColourRunsFgInsertDitherAndMegaImage() {
        int[] palette = new int[256];
        for (int i = 0; i < 256; i++)
            palette[i] = i;
        byte[] s = bytes(
                0x62, 0x11,             // colour run x2
                0x01, 0x01,             // bg run, bg run: first line black, then inserted fg (white 0xFF)
                0xC2, 0x0F,             // set fg 0x0F, fg run x2: above ^ fg
                0x40, 0x01, 0x01,       // fgbg image of 2 (length byte + 1), bit 0 set
                0xE1, 0x21, 0x22,       // dithered run: 1 pair
                0xF4, 0x02, 0x00, 0x31, 0x32); // mega colour image of 2
        int[] px = BitmapDecoder.decode(4, 3, 8, true, s, 0, s.length, palette);
        // The fg run gives 0x11 ^ 0x0F = 0x1E on the second line. With the identity palette, each
        // index becomes its own RGB value with alpha added.
        assertArrayEquals(new int[] {
                K | 0x21, K | 0x22, K | 0x31, K | 0x32,
                K | 0x1E, K | 0x1E, K | 0x0F, K | 0xFF,
                K | 0x11, K | 0x11, K, K | 0xFF }, px);
    }

    @Test
    public void planar32RleDecodesDeltaLinesBottomUp() {
        byte[] s = bytes(0x30,          // RLE, no alpha plane
                0x20, 0x10, 0x20, 0x20, 0x04, 0x01, // red: 10 20, then deltas +2 -1
                0x20, 0x40, 0x40, 0x20, 0x00, 0x00, // green
                0x20, 0x80, 0x80, 0x20, 0x00, 0x00); // blue
        int[] px = BitmapDecoder.decode(2, 2, 32, true, s, 0, s.length, null);
        // Red plane: the first line is 10 20, and the deltas 04 and 01 decode as +2 and -1, giving
        // 12 1F. The first line is the bottom row, so 12 and 1F lead the array.
        assertArrayEquals(new int[] { 0xFF124080, 0xFF1F4080, 0xFF104080, 0xFF204080 }, px);
    }
}
