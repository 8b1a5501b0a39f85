/*
 * Draws into an 8x4 RGB_565 bitmap through RdpCanvas and checks the pixels, then drives pointer
 * updates and checks the cursor tile the view holds. The view belongs to a RemoteActivity that is
 * built from width and height extras but never created, so no connection exists. The cursor is
 * read by reflection from the private field in AbstractRemoteView, since the tests need its
 * bitmap, offset and size after each canvas call.
 */
package com.privitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.codec.settings.ConnectionSettings;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RdpCanvasTest {

    private RdpView view;
    private Bitmap bitmap;
    private RdpCanvas canvas;

    @Before
    public void setUp() {
        Intent intent = new Intent().putExtra("width", "8").putExtra("height", "4");
        view = new RdpView(Robolectric.buildActivity(RemoteActivity.class, intent).get(), null);
        // A new bitmap starts all zero, which reads back as black, so untouched pixels can be
        // checked.
        bitmap = Bitmap.createBitmap(8, 4, Bitmap.Config.RGB_565);
        canvas = new RdpCanvas(bitmap, 8, 4, view, new ConnectionSettings());
    }

    private ImageTile cursor() throws Exception {
        // Looked up on AbstractRemoteView, where the field is declared, not on RdpView.
        Field f = AbstractRemoteView.class.getDeclaredField("cursor");
        f.setAccessible(true);
        return (ImageTile) f.get(view);
    }

    @Test
    public void rawBitmapIsDrawnBottomUpAndClipped() {
        // 3x2 at 24 bpp (B, G, R), rows padded to 12 bytes; the first row sent is the bottom one.
        byte[] d = { 0, 0, -1, 0, -1, 0, -1, 0, 0, 0, 0, 0, -1, -1, -1, 0, 0, 0, -1, -1, -1, 0, 0, 0 };
        // Rows are 3 pixels x 3 bytes = 9, padded to 12. Placed at x 6, the 3-wide rectangle spans
        // columns 6 to 8; column 8 is past the width of 8, so the blue pixel and the last white
        // one are clipped. The bottom row (red, green) lands on y 3, the top row (white, black) on
        // y 2.
        canvas.drawBitmap(6, 2, 8, 3, 3, 2, 24, false, d, 0, d.length);
        assertEquals(Color.WHITE, bitmap.getPixel(6, 2));
        assertEquals(Color.BLACK, bitmap.getPixel(7, 2));
        assertEquals(Color.RED, bitmap.getPixel(6, 3));
        assertEquals(Color.GREEN, bitmap.getPixel(7, 3));
        // Column 5 lies left of the rectangle and keeps the bitmap's initial black.
        assertEquals(Color.BLACK, bitmap.getPixel(5, 3));
    }

    @Test
    public void pointerMasksBecomeCursorTiles() throws Exception {
        // 2x2 colour pointer, bottom row first: red (AND 0), black (AND 1); white (AND 1), blue (AND 0)
        byte[] xor = { 0, 0, -1, 0, 0, 0, -1, -1, -1, -1, 0, 0 };
        // AND rows are padded to 2 bytes; 0x40 sets the second pixel's bit in the bottom row, 0x80
        // the first pixel's bit in the top row.
        byte[] and = { 0x40, 0, (byte) 0x80, 0 };
        // The first argument is the number usePointer(3) later uses to bring this tile back.
        canvas.setPointer(3, 1, 0, 2, 2, 24, and, xor);
        ImageTile tile = cursor();
        // The tile's left is 1, the second argument given to setPointer.
        assertEquals(1, tile.left);
        Bitmap b = tile.getBitmap();
        assertEquals(Color.RED, b.getPixel(0, 1));
        // AND 1 over a black XOR pixel leaves the screen unchanged, so the tile is transparent
        // there.
        assertEquals(0, Color.alpha(b.getPixel(1, 1)));
        assertEquals(Color.BLACK, b.getPixel(0, 0)); // an inverting pixel shows black
        assertEquals(Color.BLUE, b.getPixel(1, 0));

        // Switching to the system pointer leaves the cursor with no image.
        canvas.systemPointer(true);
        assertNull(cursor().getBitmap());
        canvas.usePointer(3);
        // usePointer returns the very tile object setPointer made, not a new one.
        assertSame(tile, cursor());
        canvas.movePointer(5, 2);
        assertEquals(5, view.cursorRemoteX());
        canvas.systemPointer(false);
        // Back on the local pointer the cursor is 30 wide, unlike the 2x2 remote shape.
        assertEquals(30, cursor().width);
    }

    @Test
    public void newPointerShapeKeepsTheHotspot() throws Exception {
        canvas.setPointer(3, 15, 16, 2, 2, 24, new byte[4], new byte[12]); // an I-beam's hotspot
        canvas.movePointer(5, 2);
        canvas.systemPointer(false); // hotspot 10,10
        // The new shape's hotspot is 15,16 and the local one's 10,10, yet the remote position
        // stays where movePointer put it.
        assertEquals(5, view.cursorRemoteX());
        assertEquals(2, view.cursorRemoteY());
    }
}
