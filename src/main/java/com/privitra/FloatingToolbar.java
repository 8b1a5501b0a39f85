/*
 * Draws a movable on-screen mouse toolbar as a Drawable and turns touches on it into pointer
 * events for a PointerListener. state selects both the bitmap and the button: 2 is the idle look
 * with only the centre drag area, 3 to 6 are four button zones sending buttons 1 to 4, and 7 is
 * the released look set when a touch ends. A gesture that starts on the toolbar drags it and
 * reports moves, and a button's press is sent only once the finger has moved, or as a
 * press-release pair on lift. Each lift starts or resets an IdleTimeoutThread with a
 * ReconnectCallback; x and y exclude the view's scroll, which drawing and invalidation add.
 */
package com.privitra;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.privitra.util.IdleTimeoutThread;

public final class FloatingToolbar extends Drawable {

	private PointerListener listener;
	/**
	 * Top-left of the toolbar; InvalidateTask reads these and width and height to repaint the same
	 * area.
	 */
	volatile int x;
	volatile int y;
	int width;
	int height;
	volatile int state;
	private boolean dragging;
	/**
	 * Zero until the delayed press of a dragged button has been sent; a nonzero time marks that it
	 * was sent.
	 */
	private long pressTime;
	private float downX;
	private float downY;
	View view;
	private float lastX;
	private float lastY;
	IdleTimeoutThread idleTimer;
	private Bitmap bitmapIdle;
	private Bitmap bitmapReleased;
	private Bitmap bitmapPressed3;
	private Bitmap bitmapPressed4;
	private Bitmap bitmapPressed5;
	private Bitmap bitmapPressed6;
	private float scale = 1.f;

	public FloatingToolbar(Bitmap bitmapIdle, Bitmap bitmapReleased, Bitmap bitmapPressed3, Bitmap bitmapPressed4, Bitmap bitmapPressed5, Bitmap bitmapPressed6, PointerListener listener, View view) {
		this.state = 2;
		this.bitmapIdle = bitmapIdle;
		this.bitmapReleased = bitmapReleased;
		this.bitmapPressed3 = bitmapPressed3;
		this.bitmapPressed4 = bitmapPressed4;
		this.bitmapPressed5 = bitmapPressed5;
		this.bitmapPressed6 = bitmapPressed6;
		this.width = bitmapReleased.getWidth();
		this.height = bitmapReleased.getHeight();
		this.listener = listener;
		this.view = view;
		// Hit zones below are laid out for a 250-pixel-wide bitmap and scaled: a 125-wide bitmap
		// uses 0.5, any other width 0.67.
		if (this.width == 250) {
			scale = 1.f;
		} else if (width == 125) {
			scale = 0.5f;
		} else {
			scale = 0.67f;
		}
	}

	public final void setX(int x) {
		this.x = x;
	}

	public final void setY(int y) {
		this.y = y;
	}

	public final int getX() {
		return this.x;
	}

	public final int getY() {
		return this.y;
	}

	public final int getWidth() {
		return this.width;
	}

	public final int getHeight() {
		return this.height;
	}

	/**
	 * The centre area, 65 to 186 across and 85 to 186 down in the 250-pixel layout; at scale 0.5
	 * it spans x+32.5 to x+93 and y+42.5 to y+93.
	 */
	private boolean hitsButton(float x, float y) {
		if (x < this.x + 65 * scale)
			return false;
		if (y < this.y + 85 * scale)
			return false;
		if (x > this.x + 186 * scale)
			return false;
		if (y > this.y + 186 * scale)
			return false;
		return true;
	}

	@Override
	public final void draw(Canvas canvas) {
		// Drawn at x,y plus the view's scroll, so the toolbar keeps its place on screen while the
		// view scrolls.
		if (state == 3)
			canvas.drawBitmap(bitmapPressed3, x + view.getScrollX(), y + view.getScrollY(), null);
		else if (state == 4)
			canvas.drawBitmap(bitmapPressed4, x + view.getScrollX(), y + view.getScrollY(), null);
		else if (state == 5)
			canvas.drawBitmap(bitmapPressed5, x + view.getScrollX(), y + view.getScrollY(), null);
		else if (state == 6)
			canvas.drawBitmap(bitmapPressed6, x + view.getScrollX(), y + view.getScrollY(), null);
		else if (state == 7)
			canvas.drawBitmap(bitmapReleased, x + view.getScrollX(), y + view.getScrollY(), null);
		else
			canvas.drawBitmap(bitmapIdle, x + view.getScrollX(), y + view.getScrollY(), null);
	}

	@Override
	public final int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public final void setAlpha(int alpha) {
		// ignore
	}

	@Override
	public final void setColorFilter(ColorFilter cf) {
		// ignore
	}

	public final boolean onTouchEvent(MotionEvent e) {
		if (this.listener == null)
			return false;
		// The button comes from the state before this event; a down may change the state below, so
		// later moves and the lift use the zone chosen at the down.
		int button = 0;
		if (state == 3)
			button = 1;
		else if (state == 4)
			button = 2;
		else if (state == 5)
			button = 3;
		else if (state == 6)
			button = 4;
		float x = e.getX();
		float y = e.getY();
		int action = e.getAction();
		int oldx = this.x;
		int oldy = this.y;
		// Only a down, or later events of a gesture that began on the toolbar, are handled;
		// anything else returns false so the view handles it.
		if (action == MotionEvent.ACTION_DOWN || (dragging)) {
			boolean pushing = (action == MotionEvent.ACTION_DOWN);
			if (this.state == 2) {
				if (this.hitsButton(x, y)) {
					if (pushing)
						this.state = 2;
				} else {
					return false;
				}
			} else {
				int nextstate = this.state;
				// Zones in the 250-pixel layout: 3 top left, 4 top right, 5 the narrower top
				// middle up to 90 down, 6 lower right; outside them only the centre area still
				// hits.
				boolean inRect = (x >= this.x) && (y >= this.y)
						&& (x <= this.x + 99 * scale) && (y <= this.y + 100 * scale);
				if (inRect)
					nextstate = 3;
				else {
					inRect = (x >= this.x + 155 * scale) && (y >= this.y) && (x <= this.x + 250 * scale)
							&& (y <= this.y + 100 * scale);
					if (inRect)
						nextstate = 4;
					else {
						inRect = (x >= this.x + 99 * scale) && (y >= this.y) && (x <= this.x + 155 * scale)
								&& (y <= this.y + 90 * scale);
						if (inRect)
							nextstate = 5;
						else {
							inRect = (x >= this.x + 180 * scale) && (y >= this.y + 100 * scale)
									&& (x <= this.x + 250 * scale) && (y <= this.y + 180 * scale);
							if (inRect)
								nextstate = 6;
							else
								if (this.hitsButton(x, y))
									nextstate = 2;
								else
									return false;
						}
					}
				}
				// Zones change the state only on a down; during a drag the zone chosen at the down
				// is kept.
				if (pushing) {
					this.state = nextstate;
				}
			}
			if (pushing) {
				this.dragging = true;
				int scrollX = view.getScrollX();
				int scrollY = view.getScrollY();
				view.invalidate(this.x + scrollX, this.y + scrollY, this.x + scrollX + width, this.y + scrollY + height);
				this.downX = x;
				this.downY = y;
				this.lastX = x;
				this.lastY = y;
				if (this.state == 2) {
					// In the idle state the listener gets an event with button 0 and action 0 at
					// the touch point straight away.
					this.listener.onPointerEvent(0, 0, x, y);
				}
				this.pressTime = 0;
				return true;
			} else if (action == MotionEvent.ACTION_MOVE) {
				if (this.state == 2 || this.pressTime != 0) {
					// press already sent, or nothing to press
				} else if ((Math.abs(x - this.downX) < 10) && (Math.abs(y - this.downY) < 10)) {
					return true;
				} else {
					this.pressTime = System.currentTimeMillis();
					this.listener.onPointerEvent(button, 0, this.downX, this.downY);
				}
				// The toolbar follows the finger by the change since the last event, truncated to
				// whole pixels.
				this.x += (int) (x - this.lastX);
				this.y += (int) (y - this.lastY);
				this.listener.onPointerEvent(button, MotionEvent.ACTION_MOVE, x, y);
			} else if (action == MotionEvent.ACTION_UP) {
				this.dragging = false;
				// The idle timer is created on the first lift and reset to 850 ms on each later
				// one.
				if (this.idleTimer == null) {
					this.idleTimer = new IdleTimeoutThread(new ReconnectCallback(this));
					this.idleTimer.start();
				} else {
					this.idleTimer.setTimeout(850L);
				}

				this.x += (int) (x - lastX);
				this.y += (int) (y - lastY);
				if (state == 2 || pressTime != 0) {
					this.listener.onPointerEvent(button, MotionEvent.ACTION_UP, x, y);
				} else {
					// press was never sent: send press and release at the press point
					this.listener.onPointerEvent(button, MotionEvent.ACTION_DOWN, downX, downY);
					this.listener.onPointerEvent(button, MotionEvent.ACTION_UP, downX, downY);
				}
				this.state = 7;
			} else {
				this.dragging = false;
				return false;
			}
			int scrollX = view.getScrollX();
			int scrollY = view.getScrollY();
			// invalidate old and new rect
			view.invalidate(oldx + scrollX, oldy + scrollY, oldx + scrollX + width, oldy + scrollY + height);
			view.invalidate(this.x + scrollX, this.y + scrollY, this.x + scrollX + width, this.y + scrollY + height);
			this.lastX = x;
			this.lastY = y;
			return true;
		}
		return false;
	}

	/**
	 * Bounds in the view's content coordinates, matching where draw places the bitmap.
	 */
	public final Rect getScreenBounds() {
		int scrollX = view.getScrollX();
		int scrollY = view.getScrollY();
		return new Rect(x + scrollX, y + scrollY, x + scrollX + width, y + scrollY + height);
	}

	/**
	 * Drops the listener so later touches return false, stops a running idle timer and recycles
	 * all six bitmaps, so the toolbar must not be drawn afterwards.
	 */
	public final void release() {
		this.listener = null;
		if (this.idleTimer != null && this.idleTimer.isAlive()) {
			this.idleTimer.interrupt();
		}
		this.bitmapIdle.recycle();
		this.bitmapReleased.recycle();
		this.bitmapPressed3.recycle();
		this.bitmapPressed4.recycle();
		this.bitmapPressed5.recycle();
		this.bitmapPressed6.recycle();
	}

}
