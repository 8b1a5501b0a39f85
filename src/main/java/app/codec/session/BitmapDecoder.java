/*
 * Converts RDP bitmap payloads into ARGB int arrays. decode chooses the path: uncompressed rows
 * are read directly, compressed 32 bpp data goes to planar, and other compressed depths run
 * through the Rle decoder before colour conversion. pointer combines a cursor's two masks. Every
 * path uses pixel and rgb to convert wire values and flips rows so index 0 is the top-left pixel.
 */
package app.codec.session;

/**
 * Turns TS_BITMAP_DATA pixels (raw, interleaved RLE, RDP 6.0 planar) and pointer masks into
 * ARGB ints, top row first. The wire data is bottom-up.
 */
public final class BitmapDecoder {

    private BitmapDecoder() {
    }

    /** ARGB pixels of a width x height bitmap, or null for a planar stream with colour loss. */
    public static int[] decode(int width, int height, int bpp, boolean compressed, byte[] data, int offset,
            int length, int[] palette) {
        int n = width * height;
        int[] out = new int[n];
        if (!compressed) {
            // A pixel takes (bpp+7)/8 bytes, so 15 and 16 bpp both use 2. Rows are padded to a
            // multiple of 4 bytes: width 3 at 24 bpp is 9 bytes, rounded up to 12.
            int bytes = (bpp + 7) / 8;
            int row = (width * bytes + 3) & ~3;
            for (int y = 0; y < height; y++) {
                // Output row y reads wire row height-1-y.
                int p = offset + (height - 1 - y) * row;
                for (int x = 0; x < width; x++, p += bytes)
                    out[y * width + x] = 0xFF000000 | rgb(pixel(data, p, bytes), bpp, palette);
            }
            return out;
        }
        // Compressed 32 bpp data is treated as planar, and its result is returned unchanged,
        // including null.
        if (bpp == 32)
            return planar(data, offset, offset + length, width, height);
        int[] px = new Rle(data, offset, offset + length, width, n, (bpp + 7) / 8).run();
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                out[y * width + x] = 0xFF000000 | rgb(px[(height - 1 - y) * width + x], bpp, palette);
        return out;
    }

    /**
     * A pointer's ARGB pixels from its AND (1 bpp) and XOR masks, bottom-up with rows padded to
     * 2 bytes: AND clear shows the XOR colour, AND set is transparent (or black where the XOR
     * colour would invert the screen); 32 bpp XOR pixels carry their own alpha.
     */
    public static int[] pointer(int width, int height, int xorBpp, byte[] andMask, byte[] xorMask, int[] palette) {
        // Both row widths are padded to a multiple of 16 bits. Width 10 gives andRow 2 and, at 24
        // bpp, xorRow ((240+15)>>4)<<1 = 30.
        int xorRow = ((width * xorBpp + 15) >> 4) << 1;
        int andRow = ((width + 15) >> 4) << 1;
        // A missing or short AND mask makes every pixel show its XOR colour opaquely.
        boolean hasAnd = andMask != null && andMask.length >= andRow * height;
        int bytes = (xorBpp + 7) / 8;
        int[] out = new int[width * height];
        for (int y = 0; y < height; y++) {
            int sy = height - 1 - y;
            for (int x = 0; x < width; x++) {
                // Mask bits are read most significant first: pixel x is bit 7 - (x & 7) of byte x
                // >> 3.
                int and = hasAnd ? (andMask[sy * andRow + (x >> 3)] >> (7 - (x & 7))) & 1 : 0;
                int argb;
                if (xorBpp == 1) {
                    argb = ((xorMask[sy * xorRow + (x >> 3)] >> (7 - (x & 7))) & 1) != 0 ? 0xFFFFFF : 0;
                } else if (xorBpp == 32) {
                    // 32 bpp pixels are stored as read, keeping their alpha byte and ignoring the
                    // AND mask.
                    out[y * width + x] = pixel(xorMask, sy * xorRow + x * 4, 4);
                    continue;
                } else {
                    argb = rgb(pixel(xorMask, sy * xorRow + x * bytes, bytes), xorBpp, palette);
                }
                // AND set with a black XOR pixel gives 0, which is fully transparent; AND set with
                // any other colour gives opaque black.
                out[y * width + x] = and == 0 ? 0xFF000000 | argb : argb == 0 ? 0 : 0xFF000000;
            }
        }
        return out;
    }

    /** A wire pixel value as 0xRRGGBB. */
    static int rgb(int v, int bpp, int[] palette) {
        // Without a palette, 8 bpp is grey, so 0x80 becomes 0x808080; with a palette, v must index
        // within it. 16 bpp widens its 6 green bits with their top two, so 0xFFFF gives (0x3F <<
        // 2) | 3 = 0xFF. 24 and 32 bpp keep the low 24 bits.
        switch (bpp) {
        case 8:
            return palette == null ? v * 0x010101 : palette[v] & 0xFFFFFF;
        case 15:
            return expand5(v >> 10) << 16 | expand5(v >> 5) << 8 | expand5(v);
        case 16:
            return expand5(v >> 11) << 16 | (((v >> 5) & 0x3F) << 2 | ((v >> 9) & 3)) << 8 | expand5(v);
        default:
            return v & 0xFFFFFF;
        }
    }

    private static int expand5(int v) {
        // Copies the top 3 bits into the low ones so the value spans 0..255: 0x1F gives 0xFF and
        // 0x10 gives 0x84.
        v &= 0x1F;
        return v << 3 | v >> 2;
    }

    private static int pixel(byte[] s, int p, int bytes) {
        // Assembles the bytes little-endian: 0x11, 0x22 read with bytes 2 give 0x2211.
        int v = 0;
        for (int i = 0; i < bytes; i++)
            v |= (s[p + i] & 0xFF) << (8 * i);
        return v;
    }

    /** Interleaved RLE (MS-RDPBCGR 3.1.9): pixel values in stream order, bottom row first. */
    private static final class Rle {
        /**
         * s and p are the source and read position and end is the source limit. row is the width
         * in pixels, which is also the distance to the pixel above. d is the write index into px
         * and may run past it.
         */
        private final byte[] s;
        private int p;
        private final int end, row, bytes;
        private final int[] px;
        private int d;
        /**
         * first is true while on the first scanline, which has no line above: background there is
         * 0, and foreground is fg itself rather than XORed.
         */
        private boolean first = true;
        /**
         * Starts as white for the pixel size and keeps its value until a set-foreground order
         * changes it.
         */
        private int fg;

        Rle(byte[] s, int p, int end, int row, int n, int bytes) {
            this.s = s;
            this.p = p;
            this.end = end;
            this.row = row;
            this.bytes = bytes;
            this.px = new int[n];
            fg = white();
        }

        private int white() {
            return bytes == 1 ? 0xFF : bytes == 2 ? 0xFFFF : 0xFFFFFF;
        }

        private int next() {
            return s[p++] & 0xFF;
        }

        private int read() {
            int v = pixel(s, p, bytes);
            p += bytes;
            return v;
        }

        private void put(int v) {
            // Writes past the end are dropped but still advance d, so an overlong order ends the
            // loop instead of throwing.
            if (d < px.length)
                px[d] = v;
            d++;
        }

        private int above() {
            return d < px.length ? px[d - row] : 0;
        }

        private void fgbg(int mask, int count) {
            for (int i = 0; i < count; i++) {
                // Mask bits are used least significant first, one per pixel.
                boolean set = (mask & (1 << i)) != 0;
                if (first)
                    put(set ? fg : 0);
                else
                    put(set ? above() ^ fg : above());
            }
        }

        int[] run() {
            boolean insertFg = false;
            while (p < end && d < px.length) {
                // Clearing insertFg here means the extra foreground pixel is never inserted across
                // the first-line boundary.
                if (first && d >= row) {
                    first = false;
                    insertFg = false;
                }
                int hdr = next();
                // If the top two bits are not both set, the header is a regular order and code =
                // hdr >> 5. 0xC0-0xEF are lite orders with code hdr >> 4 (0xC..0xE). Bytes from
                // 0xF0 up are used whole.
                int code = (hdr & 0xC0) != 0xC0 ? hdr >> 5 : (hdr & 0xF0) == 0xF0 ? hdr : hdr >> 4;
                int len = 0;
                if (code >= 0xF0) {
                    if (code <= 0xF8) {
                        // Codes 0xF0-0xF8 take a 16-bit little-endian length; higher codes have
                        // none.
                        len = next() | next() << 8;
                    }
                } else if (code < 0xC) {
                    // Regular orders hold a 5-bit length, so 0x05 is a 5-pixel background run, and
                    // a zero length reads next() + 32. For foreground/background images a nonzero
                    // length counts units of 8, so 0x41 means 8 pixels, and zero reads next() + 1.
                    len = hdr & 0x1F;
                    if (code == 2)
                        len = len == 0 ? next() + 1 : len * 8;
                    else if (len == 0)
                        len = next() + 32;
                } else {
                    // Lite orders use 4 bits: zero reads next() + 16, and code 0xD has the same
                    // units of 8.
                    len = hdr & 0x0F;
                    if (code == 0xD)
                        len = len == 0 ? next() + 1 : len * 8;
                    else if (len == 0)
                        len = next() + 16;
                }
                // Each pixel of a background run copies the pixel above, or is 0 on the first
                // line.
                if (code == 0 || code == 0xF0) {
                    // background run; a second one in a row starts with one foreground pixel
                    if (insertFg) {
                        put(first ? fg : above() ^ fg);
                        len--;
                    }
                    for (; len > 0; len--)
                        put(first ? 0 : above());
                    insertFg = true;
                    continue;
                }
                insertFg = false;
                switch (code) {
                // Foreground runs; 0xC and 0xF6 first read a new foreground colour.
                case 1: case 0xF1: case 0xC: case 0xF6:
                    if (code == 0xC || code == 0xF6)
                        fg = read();
                    for (; len > 0; len--)
                        put(first ? fg : above() ^ fg);
                    break;
                // len counts pairs, so 2 * len pixels alternate a and b.
                case 0xE: case 0xF8: {
                    int a = read(), b = read();
                    for (; len > 0; len--) {
                        put(a);
                        put(b);
                    }
                    break;
                }
                case 3: case 0xF3: {
                    int a = read();
                    for (; len > 0; len--)
                        put(a);
                    break;
                }
                case 2: case 0xF2: case 0xD: case 0xF7:
                    if (code == 0xD || code == 0xF7)
                        fg = read();
                    // One mask byte covers up to 8 pixels, so 12 pixels take a full byte, then 4
                    // bits of the next.
                    for (; len > 0; len -= 8)
                        fgbg(next(), Math.min(len, 8));
                    break;
                case 4: case 0xF4:
                    for (; len > 0; len--)
                        put(read());
                    break;
                case 0xF9:
                    // Fixed masks over 8 pixels; the white and black codes below write a single
                    // pixel.
                    fgbg(0x03, 8);
                    break;
                case 0xFA:
                    fgbg(0x05, 8);
                    break;
                case 0xFD:
                    put(white());
                    break;
                case 0xFE:
                    put(0);
                    break;
                default:
                    // Any other code stops decoding, keeping the pixels written so far.
                    return px;
                }
            }
            return px;
        }
    }

    /** RDP 6.0 planar (MS-RDPEGDI 2.2.2.5.1), ARGB planes only; drawn opaque. */
    private static int[] planar(byte[] s, int p, int end, int w, int h) {
        // The low 3 header bits give the colour loss level, and any nonzero level returns null.
        // Bit 0x10 selects RLE planes. Bit 0x20 omits the alpha plane, which then stays zero.
        int hdr = s[p++] & 0xFF;
        if ((hdr & 0x07) != 0)
            return null;
        boolean rle = (hdr & 0x10) != 0;
        int n = w * h;
        byte[][] planes = new byte[4][n];
        // Planes run alpha, red, green, blue; raw planes are w*h bytes each, stored back to back.
        for (int i = (hdr & 0x20) != 0 ? 1 : 0; i < 4; i++) {
            if (!rle) {
                System.arraycopy(s, p, planes[i], 0, n);
                p += n;
            } else {
                p = planeRle(s, p, planes[i], w, h);
            }
        }
        int[] out = new int[n];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int i = (h - 1 - y) * w + x;
                // The alpha plane is ignored and every pixel is opaque.
                out[y * w + x] = 0xFF000000 | (planes[1][i] & 0xFF) << 16 | (planes[2][i] & 0xFF) << 8
                        | (planes[3][i] & 0xFF);
            }
        return out;
    }

    /**
     * Returns the read position just after this plane, so planar reads the next plane from there.
     */
    private static int planeRle(byte[] s, int p, byte[] plane, int w, int h) {
        for (int y = 0; y < h; y++) {
            int line = y * w, x = 0, pixel = 0;
            while (x < w) {
                int ctrl = s[p++] & 0xFF;
                // The high nibble counts raw bytes and the low nibble the run length. A low nibble
                // of 1 or 2 instead means a run of raw + 16 or raw + 32 with no raw bytes, so 0x31
                // repeats pixel 19 times.
                int run = ctrl & 0x0F, raw = ctrl >> 4;
                if (run == 1 || run == 2) {
                    run = raw + (run == 1 ? 16 : 32);
                    raw = 0;
                }
                for (; raw > 0 && x < w; raw--, x++) {
                    int v = s[p++] & 0xFF;
                    if (y > 0)
                        v = (v & 1) != 0 ? -((v >> 1) + 1) : v >> 1;
                    // pixel keeps the last raw value (a delta after the first line) and restarts
                    // at 0 on each line, so a leading run copies the line above, or writes 0 on
                    // the first line.
                    pixel = v;
                    plane[line + x] = (byte) (y == 0 ? v : plane[line - w + x] + v);
                }
                for (; run > 0 && x < w; run--, x++)
                    plane[line + x] = (byte) (y == 0 ? pixel : plane[line - w + x] + pixel);
            }
        }
        return p;
    }
}
