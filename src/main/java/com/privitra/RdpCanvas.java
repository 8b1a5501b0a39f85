/*
 * Sits between the decoding session and the view. drawBitmap decodes each update with the current
 * palette, clips it to the canvas, writes it into the shared bitmap and asks the view to redraw
 * that area; the pointer methods build cursor images, cache them by index and show them. bitmap
 * and view are volatile and are copied to locals before use, so once dispose clears them, later
 * calls do nothing.
 */
package com.privitra;

import android.graphics.Bitmap;

import java.util.HashMap;

import app.codec.session.BitmapDecoder;
import app.codec.settings.ConnectionSettings;

/** Draws the server's updates into the view's bitmap and hands pointer shapes to the view. */
public final class RdpCanvas {

    private volatile Bitmap bitmap;
    private volatile RdpView view;
    private final int width;
    private final int height;
    private int[] palette;
    /**
     * Pointer cache keyed by the server's cache index; every access, dispose included, holds its
     * lock.
     */
    private final HashMap<Integer, ImageTile> pointers = new HashMap<Integer, ImageTile>();
    /**
     * One shared empty tile with no bitmap, used whenever the pointer is hidden.
     */
    private final ImageTile hidden = new ImageTile();

    public RdpCanvas(Bitmap bitmap, int width, int height, RdpView view, ConnectionSettings settings) {
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
        this.view = view;
    }

    public void dispose() {
        bitmap = null;
        view = null;
        synchronized (pointers) {
            pointers.clear();
        }
    }

    /** One TS_BITMAP_DATA: the destination rectangle is inclusive, w x h the bitmap's own size. */
    public void drawBitmap(int left, int top, int right, int bottom, int w, int h, int bpp, boolean compressed,
            byte[] data, int offset, int length) {
        Bitmap map = bitmap;
        RdpView v = view;
        if (map == null || v == null || w <= 0 || h <= 0)
            return;
        int[] px = BitmapDecoder.decode(w, h, bpp, compressed, data, offset, length, palette);
        if (px == null)
            return;
        // Clips to both the canvas and the bitmap's own size. Example: left -5, right 58, w 64 and
        // width 800 give x0 0 and x1 59.
        int x0 = Math.max(left, 0), y0 = Math.max(top, 0);
        int x1 = Math.min(Math.min(right + 1, left + w), width);
        int y1 = Math.min(Math.min(bottom + 1, top + h), height);
        if (x1 <= x0 || y1 <= y0)
            return;
        synchronized (map) {
            if (map.isRecycled())
                return;
            // The source offset skips clipped rows and columns: with top equal to y0 and left -5,
            // reading starts 5 pixels into the first row, with stride w.
            map.setPixels(px, (y0 - top) * w + (x0 - left), w, x0, y0, x1 - x0, y1 - y0);
        }
        // The unclipped rectangle is passed, with right and bottom made exclusive.
        v.invalidateRemoteRect(left, top, right + 1, bottom + 1);
    }

    public void setPalette(int[] rgb) {
        palette = rgb;
    }

    /** TS_COLORPOINTERATTRIBUTE / TS_POINTERATTRIBUTE: cached in its slot and shown. */
    public void setPointer(int cacheIndex, int hotX, int hotY, int w, int h, int xorBpp, byte[] andMask,
            byte[] xorMask) {
        ImageTile tile = new ImageTile();
        tile.width = w;
        tile.height = h;
        tile.left = hotX;
        tile.top = hotY;
        if (w > 0 && h > 0)
            tile.setBitmap(Bitmap.createBitmap(BitmapDecoder.pointer(w, h, xorBpp, andMask, xorMask, palette), w, h,
                    Bitmap.Config.ARGB_8888));
        synchronized (pointers) {
            pointers.put(cacheIndex, tile);
        }
        show(tile);
    }

    public void usePointer(int cacheIndex) {
        ImageTile tile;
        synchronized (pointers) {
            // An index that was never cached gives null here, the same image as
            // systemPointer(false).
            tile = pointers.get(cacheIndex);
        }
        show(tile);
    }

    /** Hidden shows no image; otherwise the view's own default cursor. */
    public void systemPointer(boolean hidden) {
        show(hidden ? this.hidden : null);
    }

    public void movePointer(int x, int y) {
        RdpView v = view;
        if (v != null)
            v.setCursorPosition(x, y);
    }

    private void show(ImageTile tile) {
        RdpView v = view;
        if (v != null)
            v.setCursorImage(tile);
    }
}
