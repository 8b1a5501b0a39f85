/*
 * Mutable holder; RdpCanvas sets the fields directly and leaves the bitmap null when width or
 * height is not positive.
 */
package com.privitra;

import android.graphics.Bitmap;

/** A pointer image: its size, its hotspot (left, top) and its pixels. */
public final class ImageTile {
    public int width;
    public int height;
    public int left;
    public int top;
    private Bitmap bitmap;

    public final Bitmap getBitmap() {
        return bitmap;
    }

    public final void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
