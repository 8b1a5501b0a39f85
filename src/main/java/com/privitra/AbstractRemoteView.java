/*
 * Shows a remote screen bitmap in an Android View and turns local touch, key, trackball, mouse and
 * control-pad input into remote mouse and keyboard actions. View coordinates go through a
 * TouchZoomMatrix (toRemoteX and toRemoteY) to become remote coordinates. The local cursor image
 * sits at offsetX and offsetY, and its hotspot is that offset plus cursor.left and cursor.top.
 * Sending, such as pressLeftButton, sendKeyCode, mapKeyCode and moveCursorAt, is left abstract
 * here for subclasses, along with handleChar, onStop, onCleanup and onRemoteReady. Input is
 * ignored until setRemoteEnabled(true), and UI updates requested through invalidateRemoteRect,
 * postMoveCursorBy and postMessageText are passed as messages to a RemoteHandler.
 */
package com.privitra;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.privitra.serversmanager.R;
import com.privitra.serversmanager.ServersDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

public abstract class AbstractRemoteView extends View implements View.OnClickListener,
	 PointerListener, InputHandler, RemoteViewCallbacks, StatusListener {
	/**
	 * Remote frame in remote pixels; onDraw draws it only when bitmapReady is also true.
	 */
	protected Bitmap bitmap = null;
	/**
	 * Gates touch, key and right-click handling; shutdown clears it before teardown.
	 */
	private boolean enabled = false;
	
	private KeyCharacterMap.KeyData keyData = new KeyCharacterMap.KeyData();
	/**
	 * Cached per device id in keyMapDeviceId and shared by all instances; loadKeyMap must run
	 * before keyCharacterMap is read.
	 */
	private static KeyCharacterMap keyCharacterMap;
	private static int keyMapDeviceId;
	private KeyMap keyTable = new KeyMap();
	
	private RemoteHandler handler = new RemoteHandler(this);
	private boolean localMode = false;
	
	private int touchStartX;
	private int touchStartY;
	/**
	 * Top-left of the cursor image in view coordinates; the hotspot adds cursor.left and
	 * cursor.top to it.
	 */
	private int offsetX;
	private int offsetY;
	private long downTime;
	/**
	 * Hotspot position in view coordinates, used for right clicks from the D-pad, trackball and
	 * call key.
	 */
	private int lastHotspotX;
	private int lastHotspotY;
	/**
	 * In direct touch mode 0 means no move yet and 1 means the left button was pressed by a move;
	 * in touchpad mode it holds the time of the first move, or 0.
	 */
	private long endTime;
	private static Method axisValueMethod;
	static boolean fullKeyboard;
	private static Class inputDeviceClass;
	private static Method getDeviceMethod;
	private static Method getSourcesMethod;
	
	/**
	 * Latch counters for the next printing key: 0 is off, 1 and 2 count as latched, and 3 marks a
	 * modifier that was held during the last printing key.
	 */
	private int altState = 0;
	private int shiftState = 0;
	
	protected boolean ctrlLatched;
	/**
	 * Set by moveCursor after showing the keyboard, so hideKeyboard only hides a keyboard that
	 * moveCursor showed.
	 */
	private volatile boolean pending = false;
	/**
	 * Mode 1 makes trackball motion and the D-pad move the cursor as if shift were held.
	 */
	private int trackballMode = 2;
	private long touchDownTime;
	protected boolean altLatched;
	volatile boolean bitmapReady = false;
	/**
	 * Last touch x, or -1 before any touchpad touch; deltas between events are measured from it
	 * and lastTouchY.
	 */
	private int lastX = -1;
	
	private int marginSize = 0;
	private double zoomLevel = -1;
	private boolean scrolling;
	private boolean touchPad = false;
	private int touchDelay = 180;
	private TouchZoomMatrix matrix;
	private FloatingToolbar controlPad;
	private ToolbarController zoomPopup;
	protected RemoteActivity activity;
	private long touchTimeStamp;
	private boolean useMouse;
	private boolean clickSound;
	private boolean noCursor;
	private ImageTile defaultCursor;
	private ImageTile cursor;
	private int lastTouchY;
	private int startX;
	private int startY;
	protected ConnectionStatusListener controller;
	private boolean leftSide;

	protected int remoteWidth;
	protected int remoteHeight;
	protected static RdpLogger logger;

	public AbstractRemoteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		matrix = new TouchZoomMatrix(this);
		// The context must be a RemoteActivity, or this cast throws ClassCastException.
		activity = (RemoteActivity) context;
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		this.requestFocus();
		this.setPadding(0, 0, 0, 0);
		setLongClickable(false);
		logger = new RdpLogger();
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		// Preference strings go through Integer.parseInt, so a non-numeric value throws
		// NumberFormatException here.
		String margin = p.getString("margin_size_pref", "50");

		marginSize = Integer.parseInt(margin);

		// useMouse is true when the "use_mouse" preference is false; it picks between direct touch
		// mode and the other modes in onTouchEvent.
		useMouse = !p.getBoolean("use_mouse", false);
		clickSound = p.getBoolean("click_snd", false);
		matrix.setPanEnabled(clickSound);
		margin = p.getString("touch_delay_pref", "180");
		touchDelay = Integer.parseInt(margin);
		noCursor = p.getBoolean("nocursor", false);

		margin = p.getString("trackball_mode_pref", "2");
		trackballMode = Integer.parseInt(margin);

		// Default cursor is a 30 by 30 image with its hotspot 10 px right and 10 px down from its
		// top-left.
		defaultCursor = new ImageTile();
		defaultCursor.width = 30;
		defaultCursor.height = 30;
		defaultCursor.left = 10;
		defaultCursor.top = 10;
		cursor = defaultCursor;

		keyTable.load(getContext().getResources().openRawResource(R.raw.us));
		// getExtras must not be null. An "id" of -999 (also the default) means no saved server, so
		// width and height come as strings in the extras.
		final Bundle extras = activity.getIntent().getExtras();
		long id = extras.getLong("id", -999);
		if (id == -999) {
			final String w = extras.getString("width");
			final String h = extras.getString("height");
			remoteWidth = Integer.parseInt(w);
			remoteHeight = Integer.parseInt(h);
		} else {
			ServersDatabase db = ServersDatabase.getInstance(activity
					.getApplicationContext());
			db.open();
			// This local Cursor shadows the cursor field and is closed once both sizes are read.
			Cursor cursor = db.getServerCursor(id);
			remoteWidth = Integer.parseInt(ServersDatabase.getWidth(cursor));
			remoteHeight = Integer.parseInt(ServersDatabase
					.getHeight(cursor));
			cursor.close();
		}
		// on SDK < 11 a remote size of 0 falls back to the display size
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			DisplayMetrics outMetrics = new DisplayMetrics();
			WindowManager windows = (WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE);
			windows.getDefaultDisplay().getMetrics(outMetrics);
			
			// Width takes the longer display side so a landscape size is used in either
			// orientation, for example 480 by 800 gives 800 by 480.
			int w = Math.max(outMetrics.widthPixels, outMetrics.heightPixels);
			int h = Math.min(outMetrics.widthPixels, outMetrics.heightPixels);
			if (remoteWidth ==  0) {
				remoteWidth = w;
				marginSize = 0;
			}
			if (remoteHeight == 0) {
				remoteHeight = h;
				marginSize = 0;
			}
		}

	}

	public final void toggleControlPad() {
		// The first call builds the pad from six drawables and centres it, for example view width
		// 800 and pad width 200 give x 300.
		if (controlPad == null) {
			Bitmap move = BitmapFactory.decodeResource(getResources(),
					R.drawable.pmove);
			Bitmap stop = BitmapFactory.decodeResource(getResources(),
					R.drawable.pstop);
			Bitmap left = BitmapFactory.decodeResource(getResources(),
					R.drawable.pleft);
			Bitmap right = BitmapFactory.decodeResource(getResources(),
					R.drawable.pright);
			Bitmap scroll = BitmapFactory.decodeResource(getResources(),
					R.drawable.pscroll);
			Bitmap keyboard = BitmapFactory.decodeResource(getResources(),
					R.drawable.pkbd);
			controlPad = new FloatingToolbar(move, stop, left, right, scroll,
					keyboard, this, this);
			controlPad.setX((getWidth() - controlPad.getWidth()) / 2);
			controlPad.setY((getHeight() - controlPad.getHeight()) / 2);
			this.invalidate(controlPad.getBounds());
		} else {
			// Bounds are read before release so the area the pad covered can still be redrawn.
			Rect r = controlPad.getBounds();
			controlPad.release();
			controlPad = null;
			this.invalidate(r);
		}
	}

	public final boolean isMouseMode() {
		return useMouse;
	}

	
	public final void showZoomPopup(View anchor) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this.getContext());
		boolean zoom = p.getBoolean("show_zoom_pref", true);
		boolean key = p.getBoolean("show_key_pref", true);
		boolean kbd = p.getBoolean("show_kbd_pref", true);
		// A controller is built only if at least one of the three parts is shown; otherwise
		// zoomPopup keeps its earlier value, which showToolbar checks for null.
		if (zoom || key || kbd) {
			zoomPopup = new ToolbarController(anchor);
			zoomPopup.setZoomButtonsVisible(zoom);
			zoomPopup.setShortkeysVisible(key);
			zoomPopup.setKeyboardVisible(kbd);
			zoomPopup.setClickListener(this);
		}
	}

	public final void setController(ConnectionStatusListener controller) {
		this.controller = controller;
	}

	public final void invalidateRemoteRect(int x1, int y1, int x2, int y2) {
		// The rectangle arrives in remote pixels and is mapped to view space before being handed
		// to the handler, not invalidated directly.
		RectF r = new RectF(x1, y1, x2, y2);

		matrix.mapRect(r);
		// message 0: invalidate the mapped rectangle
		Message msg = handler.obtainMessage(0);
		msg.obj = r;
		handler.sendMessage(msg);
	}

	public final void postMoveCursorBy(int x, int y) {
		// message 5: move the cursor by (x, y)
		Message msg = handler
				.obtainMessage(5);
		msg.arg1 = x;
		msg.arg2 = y;
		handler.sendMessage(msg);

	}

	public final void postMessageText(String message, boolean finishAfter) {
		// message 1: show text; arg1 9999 also finishes the activity
		Message msg = handler.obtainMessage(1);
		msg.obj = message;
		// Only 9999 or 0 is sent in arg1.
		msg.arg1 = finishAfter ? 9999 : 0;
		handler.sendMessage(msg);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The local copy keeps the lock on one bitmap object, so code that synchronizes on the
		// same bitmap cannot change it while it is drawn.
		if (bitmapReady && bitmap != null) {
			final Bitmap map = bitmap;
			synchronized (map) {
				canvas.save();
				canvas.setMatrix(matrix);
				canvas.drawBitmap(bitmap, 0, 0, null);
				canvas.restore();
			}
			// The cursor and control pad are drawn after restore, in view coordinates without the
			// zoom matrix.
			if (cursor != null && cursor.getBitmap() != null && noCursor == false)
				canvas.drawBitmap(cursor.getBitmap(), offsetX, offsetY, null);
			if (controlPad != null) {
				controlPad.draw(canvas);
			}
		}
	}

	public final void fitToView() {
		// w and h are the displayed remote size, and sx is the factor taking it to the view size.
		// For example a remote width of 1600 at scale 1 in an 800 px view gives sx 0.5, and the
		// translation then puts the remote origin at the view's top-left.
		float w = this.remoteWidth * matrix.getScaleX();
		float h = this.remoteHeight * matrix.getScaleY();
		float sx = this.getWidth() / w;
		float sy = this.getHeight() / h;
		matrix.zoomAt(sx, sy);
		matrix.translateBy(-matrix.getTransX(), -matrix.getTransY());
		setScrolling(false);
	}

	public final void tapKey(int keyCode) {
		// Press then release of the same code, sent one after the other.
		sendKeyCode(keyCode);
		releaseKey(keyCode);
	}

	private void sendKeyPress(int keyCode, boolean state) {
		if (state)
			sendKeyCode(keyCode);
		else
			releaseKey(keyCode);

	}

	protected abstract boolean handleChar(char c);

	protected abstract void onStop();

	protected abstract void onCleanup();

	protected abstract void onRemoteReady();

	private final int toRemoteX(int x) {
		return matrix.toImageX(x);
	}

	private final int toRemoteY(int y) {
		return matrix.toImageY(y);
	}

	@Override
	public final void rightClick(float x, float y) {
		if (enabled == false)
			return;

		// Both events go to the same remote point, converted from view coordinates once for each
		// call.
		pressRightButton(toRemoteX((int) x), toRemoteY((int) y));
		releaseRightButton(toRemoteX((int) x), toRemoteY((int) y));

	}

	/**
	 * Picks the meta column: 0 plain, 1 shift, 2 alt, 3 alt+shift. A latched state (altState or
	 * shiftState above 0) counts the same as a held key. On a full keyboard shift is ignored, so
	 * only columns 0 and 2 are used.
	 */
	private final char keyEventToChar(KeyEvent event) {
		event.getKeyData(keyData);
		boolean alt = altState > 0 || event.isAltPressed();
		final char result;
		if (fullKeyboard) {
			result = alt ? keyData.meta[2] : keyData.meta[0];
		} else {
			boolean shift = shiftState > 0 || event.isShiftPressed();
			if (!alt && !shift) {
				result = keyData.meta[0];
			} else if (alt && shift) {
				result = keyData.meta[3];
			} else if (shift) {
				result = keyData.meta[1];
			} else {
				result = keyData.meta[2];
			}
		}
		return result;
	}

	/**
	 * Attempt to determine whether the origin of a device is a mouse.
	 * 
	 * @param deviceId
	 *            the device id of the InputDevice
	 * @return true if the InputDevice is a mouse, false if it is not a mouse or
	 *         if the determination could not be made
	 */
	private static boolean isMouseDevice(int deviceId) {
		// Source bits from getDeviceSources; 0 (reflection missing or failing) counts as not a
		// mouse.
		return ((getDeviceSources(deviceId) & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE);

	}

	private static int getDeviceSources(int deviceId) {
		int sources;
		// Returns 0 when the reflected InputDevice methods were not found, the device is unknown
		// or any call throws, so callers then see neither the mouse bit nor the keyboard bit.
		if (getSourcesMethod == null || getDeviceMethod == null) {
			sources = 0;
		} else {
			try {

				Object device = getDeviceMethod.invoke(null,
						new Object[] { deviceId });
				if (device == null) {
					sources = 0;
				} else {
					sources = (Integer) getSourcesMethod.invoke(
							device, new Object[0]);
					System.out.println("** device sources:" + sources
							+ device.toString());
				}
			} catch (Throwable e) {
				e.printStackTrace();
				sources = 0;
			}
		}
		return sources;
	}



	/**
	 * Handles a key-down event.
	 * 
	 * @param keyCode
	 *            The value in event.getKeyCode().
	 * @param event
	 *            Description of the key event.
	 * @return If you handled the event, return true. If you want to allow the
	 *         event to be handled by the next receiver, return false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (!enabled)
			return false;

		int deviceId = event.getDeviceId();
		// Loads the map before anything below reads keyCharacterMap or fullKeyboard.
		loadKeyMap(deviceId);
		// Back from a mouse presses the right button and back from a keyboard sends Escape. From
		// any other source it returns false, so the system handles back as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			int sources = getDeviceSources(deviceId);
			if ((sources & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
				pressRightButton(cursorRemoteX(), cursorRemoteY());
				return true;
			} else if ((sources & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD) {
				sendKeyCode(mapKeyCode(KeyEvent.KEYCODE_ESCAPE));
				return true;
			}
			return false;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Menu from a mouse presses the middle button; from any other device it falls through
			// to normal key handling.
			boolean isMouse = isMouseDevice(deviceId);
			if (isMouse) {
				sendMiddleButton(true, cursorRemoteX(), cursorRemoteY());
				return true;
			}
		}

		// Arrow and centre keys are fully handled there, for both key-down and key-up.
		if (handleDpadKey(keyCode, event)) {
			return true;
		}

		switch (keyCode) {
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				sendKeyCode(mapKeyCode(KeyEvent.KEYCODE_TAB));
				return true;
			}
			break;
		// Call and search are consumed on key-down; onKeyUp acts on them.
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_SEARCH:
			return true;
		default:
			break;
		}

		// Modifiers are consumed on key-down without sending anything, except on a full
		// keyboard.
		if (KeyEvent.isModifierKey(keyCode) && !fullKeyboard) {
			return true;
		}

		// The character comes from the device map plus any latched modifiers. A missing table
		// entry or code 0 returns false here, and onKeyUp then passes the character to handleChar.
		if (keyCharacterMap.isPrintingKey(keyCode)) {
			// handle printable chars that require modifier
			char c = keyEventToChar(event);
			KeyEntry code = keyTable.get(c);
			if (code == null || code.code == 0) {
				return false;
			}
			// On other than a full keyboard a remote modifier is pressed before the character. The
			// ctrl flag sends the ALT_RIGHT mapping, the alt flag taps the code mapKeyCode gives
			// for 10000, a held alt sends ALT_LEFT, a held right shift sends CTRL_LEFT and another
			// held shift sends SHIFT_LEFT. Entries flagged shift always send SHIFT_LEFT.
			if (!fullKeyboard) {
				if (!code.shift) {
					if (code.ctrl) {
						sendKeyCode(mapKeyCode(KeyEvent.KEYCODE_ALT_RIGHT));
					} else if (code.alt) {
						int keyCode2 = mapKeyCode(10000);
						sendKeyCode(keyCode2);
						releaseKey(keyCode2);
					} else if (event.isAltPressed()) {
						sendKeyCode(mapKeyCode(KeyEvent.KEYCODE_ALT_LEFT));
					} else if (event.isShiftPressed()) {
						if ((event.getMetaState() & KeyEvent.META_SHIFT_RIGHT_ON) != 0) {
							sendKeyCode(mapKeyCode(KeyEvent.KEYCODE_CTRL_LEFT));
						} else {
							sendKeyCode(mapKeyCode(KeyEvent.KEYCODE_SHIFT_LEFT));
						}
					}
				} else {
					sendKeyCode(mapKeyCode(KeyEvent.KEYCODE_SHIFT_LEFT));
				}
			}
			
			sendKeyCode(mapCharCode(code.code));
			return true;

		} else {
			// handle nonprinting that don't require modifier
			int mcode = mapKeyCode(keyCode);
			if (mcode > 0) {
				sendKeyCode(mcode);
				return true;
			}
		}

		return false;
	}

	public final int getKeyCode(char c) {
		KeyEntry code = keyTable.get(c);
		// Reads code from the entry keyTable returns for c.
		return code.code;
	}

	public final int getTrackballMode() {
		return trackballMode;
	}

	/**
	 * Runs for both key-down and key-up. A shifted arrow therefore pans on each of them, and one
	 * press and release moves the cursor 6 px. Shift, or trackball mode 1, makes arrows pan; on an
	 * full keyboard they never pan.
	 */
	private boolean handleDpadKey(int keyCode, KeyEvent event) {
		boolean handled = false;
		boolean shiftedKey;
		// Holding shift, or trackball mode 1, makes the arrows move the local cursor instead of
		// sending arrow keys.
		if (fullKeyboard == false)
			shiftedKey = (event.isShiftPressed() || trackballMode == 1);
		else
			shiftedKey = false;

		boolean keyDown = event.getAction() == KeyEvent.ACTION_DOWN;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
			if (shiftedKey) {
				// Repeats are ignored; the first key-down records the time, and key-up makes a
				// left click at the hotspot if under 400 ms, otherwise a right click.
				if (event.getRepeatCount() == 0) {
					if (keyDown) {
						touchDownTime = System.currentTimeMillis();
					} else {
						long now = System.currentTimeMillis();
						if (now - touchDownTime < 400) {
							// The left click uses the current hotspot; the right click below uses
							// lastHotspotX and lastHotspotY, which rightClick converts.
							pressLeftButton(toRemoteX(offsetX + cursor.left), toRemoteY(offsetY	+ cursor.top));
							releaseLeftButton(toRemoteX(offsetX + cursor.left), toRemoteY(offsetY + cursor.top));
						} else {
							rightClick(lastHotspotX, lastHotspotY);
						}
					}

				}
			} else {
				// Without the modifier the key goes to the remote as a press or a release, to
				// match the event action.
				sendKeyPress(mapKeyCode(keyCode), keyDown);
			}
			handled = true;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			if (shiftedKey) {
				moveCursorBy(0, -3);
			} else {
				sendKeyPress(mapKeyCode(keyCode), keyDown);
			}
			handled = true;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (shiftedKey) {
				moveCursorBy(0, +3);
			} else {
				sendKeyPress(mapKeyCode(keyCode), keyDown);
			}
			handled = true;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (shiftedKey) {
				moveCursorBy(-3, 0);
			} else {

				sendKeyPress(mapKeyCode(keyCode), keyDown);
			}
			handled = true;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (shiftedKey) {
				moveCursorBy(3, 0);
			} else {
				sendKeyPress(mapKeyCode(keyCode), keyDown);
			}
			handled = true;
			break;
		}

		return handled;
	}

	/**
	 * Called when a trackball motion event occurs.
	 * 
	 * @param event
	 *            The motion event.
	 * @return True if the event was handled, false otherwise.
	 */
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// Trackball motion is only taken when shift is held or the mode is 1; otherwise returning
		// false leaves it to the system.
		boolean shift = (event.getMetaState() & KeyEvent.META_SHIFT_ON) != 0;
		shift |= (trackballMode == 1);

		if (shift) {
			final int historySize = event.getHistorySize();
			float xPrecision = event.getXPrecision();
			float yPrecision = event.getYPrecision();
			// Batched history samples are replayed in order before the current one so no movement
			// is lost, and each is scaled by the device precision.
			for (int i = 0; i < historySize; i++) {
				float x = event.getHistoricalX(i) * xPrecision;
				float y = event.getHistoricalY(i) * yPrecision;
				handleTrackball(event, x, y);
			}
			float x = event.getX() * xPrecision;
			float y = event.getY() * yPrecision;
			handleTrackball(event, x, y);
			return true;
		}
		return false;
	}
	

	/**
	 * handle a trackball movement, used when shift is held or in trackball mode 1
	 */
	private final void handleTrackball(MotionEvent event, float fx, float fy) {

		final int x = (int) fx;
		final int y = (int) fy;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Shares touchDownTime with the D-pad centre key, so the same 400 ms rule chooses
			// between left and right click.
			touchDownTime = System.currentTimeMillis();
			break;
		case MotionEvent.ACTION_UP:
			int rx = toRemoteX(offsetX + cursor.left);
			int ry = toRemoteY(offsetY + cursor.top);
			long now = System.currentTimeMillis();
			if (now - touchDownTime < 400) {
				pressLeftButton(rx, ry);
				releaseLeftButton(rx, ry);
			} else {
				rightClick(lastHotspotX, lastHotspotY);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Trackball coordinates are relative, so they are used as a cursor delta.
			this.moveCursorBy(x, y);
			break;
		default:
			// dont care
		}
	}

	/**
	 * The map is cached in static fields, shared by all instances, and reloaded only when the
	 * device id changes. If the device has no map, the map of device 0 is used. fullKeyboard is
	 * recomputed on each reload.
	 */
	private static final KeyCharacterMap loadKeyMap(int deviceId) {
		// The map of device 0 is the fallback when the requested device has none.
		if ((keyMapDeviceId != deviceId) || (keyCharacterMap == null)) {
			keyCharacterMap = KeyCharacterMap.load(deviceId);
			keyMapDeviceId = deviceId;
			if (keyCharacterMap == null) {
				keyCharacterMap = KeyCharacterMap.load(0);
			}
			fullKeyboard = keyCharacterMap.getKeyboardType() == KeyCharacterMap.FULL;
		}
		return keyCharacterMap;
	}

	/**
	 * Handles a key-up event.
	 * 
	 * @param keyCode
	 *            The value in event.getKeyCode().
	 * @param msg
	 *            Description of the key event.
	 * @return If you handled the event, return true. If you want to allow the
	 *         event to be handled by the next receiver, return false.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		if (!enabled)
			return false;

		int deviceId = msg.getDeviceId();
		loadKeyMap(deviceId);
		// Mirrors onKeyDown: a mouse back releases the right button and a keyboard back releases
		// Escape.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			int sources = getDeviceSources(deviceId);
			if ((sources & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
				releaseRightButton(cursorRemoteX(), cursorRemoteY());
				return true;
			} else if ((sources & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD) {
				releaseKey(mapKeyCode(KeyEvent.KEYCODE_ESCAPE));
				return true;
			}
			return false;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			boolean isMouse = isMouseDevice(deviceId);
			if (isMouse) {
				sendMiddleButton(false, cursorRemoteX(), cursorRemoteY());
				return true;
			}
		}

		if (handleDpadKey(keyCode, msg)) {
			return true;
		}

		switch (keyCode) {
		case KeyEvent.KEYCODE_CALL:
			// The call key makes a right click at the last hotspot, and search shows the keyboard,
			// both on release.
			rightClick(lastHotspotX, lastHotspotY);
			return true;
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				releaseKey(mapKeyCode(KeyEvent.KEYCODE_TAB));
				return true;
			}
			break;
		case KeyEvent.KEYCODE_SEARCH:
			this.activity.toggleKeyboard(true);
			return true;
		default:
			break;
		}

		// Releasing a modifier steps the latch. Alt goes 0 to 1 to 2 and back to 0 and clears
		// shift, left shift does the same for shiftState and clears alt, and right shift clears
		// both.
		if (KeyEvent.isModifierKey(keyCode) && !fullKeyboard) {
			if (msg.getAction() == KeyEvent.ACTION_UP) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_ALT_LEFT:
				case KeyEvent.KEYCODE_ALT_RIGHT:
					altState++;
					shiftState = 0;
					if (altState > 2)
						altState = 0;
					break;
				case KeyEvent.KEYCODE_SHIFT_LEFT:
					altState = 0;
					shiftState++;
					if (shiftState > 2)
						shiftState = 0;
					break;
				case KeyEvent.KEYCODE_SHIFT_RIGHT:
					altState = shiftState = 0;
					break;
				}
			}
			return true;
		}

		if (keyCharacterMap.isPrintingKey(keyCode)) {
			// The character is worked out before the latch counters change, so it matches what
			// onKeyDown sent for the same key.
			char c = keyEventToChar(msg);
			// 3 is above the cycle's limit, so a later modifier release resets it. For example
			// after a printing key with alt held altState is 3, and the next alt release makes it
			// 4 and then 0.
			altState = (msg.isAltPressed() ? 3 : 0);
			shiftState = (msg.isShiftPressed() ? 3 : 0);
			KeyEntry code = keyTable.get(c);
			if (code == null || code.code == 0) {
				return handleChar(c);
			}
			// The character is released first, then the modifier pressed for it in onKeyDown, in
			// reverse order. The alt-flag tap needs no release because onKeyDown already released
			// it.
			releaseKey(mapCharCode(code.code));
			if (fullKeyboard) {
				return true;
			}
			if (!code.shift) {
				if (code.ctrl) {
					releaseKey(mapKeyCode(KeyEvent.KEYCODE_ALT_RIGHT));
				} else if (!code.alt) {
					if (msg.isAltPressed()) {
						releaseKey(mapKeyCode(KeyEvent.KEYCODE_ALT_LEFT));
					} else if (msg.isShiftPressed()) {
						if ((msg.getMetaState() & KeyEvent.META_SHIFT_RIGHT_ON) != 0) {
							releaseKey(mapKeyCode(KeyEvent.KEYCODE_CTRL_LEFT));
						} else {
							releaseKey(mapKeyCode(KeyEvent.KEYCODE_SHIFT_LEFT));
						}
					}
				}
			} else {
				releaseKey(mapKeyCode(KeyEvent.KEYCODE_SHIFT_LEFT));
			}
			return true;

		} else {
			int mcode = mapKeyCode(keyCode);
			if (mcode > 0) {
				releaseKey(mcode);
				return true;
			}
		}

		return false;
	}

	private void placeCursor(int x, int y) {
		// Unlike moveCursorBy there is no clamping and nothing is sent to the remote; the hotspot
		// lands on (x, y) and both the old and new cursor areas are redrawn.
		if (cursor == null)
			return;
		int width = cursor.width;
		int height = cursor.height;
		int oldX = offsetX;
		int oldY = offsetY;
		offsetX = x - cursor.left;
		offsetY = y - cursor.top;
		invalidate(oldX, oldY, oldX + width, oldY + height);
		invalidate(offsetX, offsetY, offsetX + width, offsetY + height);
	}

	private void moveCursorToPoint(int x, int y) {
		// Moves the hotspot to (x, y) through moveCursorBy, so the same clamping applies.
		int dx = x - (offsetX + cursor.left);
		int dy = y - (offsetY + cursor.top);
		this.moveCursorBy(dx, dy);
	}

	public final void moveCursorHome() {
		// The delta that brings the hotspot to view (0, 0), for example offsetX 90 with left 10
		// gives -100; it is posted through the handler, not applied here.
		int x = 0 - (offsetX + cursor.left);
		int y = 0 - (offsetY + cursor.top);
		this.postMoveCursorBy(x, y);
	}

	public final void moveCursorBy(int dx, int dy) {
		if (cursor == null || (dx == 0 && dy == 0))
			return;

		int cursorLeft = cursor.left;
		int cursorTop = cursor.top;
		int newX = offsetX + dx + cursorLeft;
		int newY = offsetY + dy + cursorTop;
		int cursorW = cursor.width;
		int cursorH = cursor.height;
		int invalidateX = offsetX;
		int invalidateY = offsetY;
		// The X scale clamps both axes. For example remote width 1024 at scale 0.5 gives a largest
		// hotspot x of 509, and height 768 gives a largest y of 379.
		final float z = matrix.getScaleX();
		if (newX < 0)
			newX = 0;
		else if (newX > remoteWidth * z - 3)
			newX = (int) (remoteWidth * z - 3);

		if (newY < 0)
			newY = 0;
		else if (newY > remoteHeight * z - 5)
			newY = (int) (remoteHeight * z - 5);

		// The delta is worked out again after clamping, so a move blocked at an edge sends nothing
		// and redraws nothing.
		dx = newX - offsetX - cursorLeft;
		dy = newY - offsetY - cursorTop;
		offsetX = newX - cursorLeft;
		offsetY = newY - cursorTop;
		if (dx != 0 || dy != 0) {
			// lastHotspotX and lastHotspotY hold the hotspot in view coordinates. They are converted
			// only when passed to moveCursorAt.
			lastHotspotX = offsetX + cursorLeft;
			lastHotspotY = offsetY + cursorTop;
			int curX = toRemoteX(lastHotspotX);
			int curY = toRemoteY(lastHotspotY);
			this.moveCursorAt(curX, curY, 0);
			if (noCursor == false) {
				invalidate(invalidateX, invalidateY, invalidateX + cursorW,
						invalidateY + cursorH);
				invalidate(offsetX, offsetY, offsetX + cursorW, offsetY
						+ cursorH);
			}
		}
	}

	private final boolean readScrollAxis(MotionEvent event) {
		// Without the reflected getAxisValue this returns false and the scroll event is not
		// consumed.
		if (axisValueMethod == null)
			return false;
		try {
			// axis 9 is the vertical scroll axis
			float scroll = ((Float) axisValueMethod.invoke(event,
					new Object[] { Integer.valueOf(MotionEvent.AXIS_VSCROLL) })).floatValue();
			// A negative vertical value passes true to handleScroll, at the hotspot's remote
			// position.
			this.handleScroll(scroll < 0, cursorRemoteX(), cursorRemoteY());
			return true;
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_HOVER_MOVE) {
			// Hover moves the hotspot to the pointer through the same clamping as other cursor
			// moves.
			moveCursorToPoint((int)event.getX(), (int)event.getY());
			return true;
		} else if (action == MotionEvent.ACTION_SCROLL) {
			return readScrollAxis(event);
		} else
			return false;

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (enabled == false)
			return false;

		// The control pad sees each touch first and keeps it if it handles it.
		if (controlPad != null) {
			boolean res = controlPad.onTouchEvent(event);
			if (res)
				return true;
		}
		logger.logTrace("@@@@@@@ scollScreen=" + scrolling + " useTouch="
				+ useMouse + " touchPad=" + this.touchPad);

		int action = event.getAction();
		int xPos = (int) event.getX();
		int yPos = (int) event.getY();
		long dt;

		boolean consumed = false;
		// Direct mode acts at the touched point. A release with no move after more than 200 ms is
		// a right click, a shorter one a left click, and a move presses the left button once so
		// the release ends a drag.
		if (!this.scrolling && !this.useMouse) {
			// direct mode: touches are sent at the touched position
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				this.downTime = System.currentTimeMillis();
				this.endTime = 0;
				break;
			case MotionEvent.ACTION_UP:
				if (endTime == 0
						&& System.currentTimeMillis() - this.downTime > 200) {
					rightClick(xPos, yPos);
					break;
				}
				if (endTime == 0) {
					pressLeftButton(toRemoteX(xPos), toRemoteY(yPos));
				}
				releaseLeftButton(toRemoteX(xPos), toRemoteY(yPos));
				if (clickSound)
					activity.playSound(0);
				hideKeyboard();
				break;
			case MotionEvent.ACTION_MOVE:
				if (endTime == 0) {
					pressLeftButton(toRemoteX(xPos), toRemoteY(yPos));
					endTime = 1;
				}
				this.moveCursorAt(toRemoteX(xPos), toRemoteY(yPos), 0);
				break;
			}
			// The cursor image follows the finger for every action in direct mode.
			placeCursor(xPos, yPos);
			consumed = true;
		} else if (this.touchPad) {
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				this.downTime = System.currentTimeMillis();
				this.endTime = 0;
				localMode = false;
				this.touchStartX = xPos;
				touchStartY = yPos;
				this.leftSide = xPos < 24;
				logger.logInfo("** down starttime=" + this.downTime + " x="
						+ xPos + " y=" + yPos);
				// On the first touchpad touch the hotspot jumps 50 px up and left of the finger.
				if (lastX == -1) {
					moveCursorToPoint(xPos - 50, yPos - 50);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (!localMode) {
					dt = System.currentTimeMillis() - this.downTime;
					logger.logInfo("******* duration" + dt + " endTime="
							+ endTime);
					if (endTime == 0) {
						// A tap with no move under 500 ms clicks left at the hotspot. A longer one
						// clicks right only while zoomLevel is below 1; zoomLevel starts at -1.
						if (dt < 500) {
							// tap to click if duration less than .5sec
							pressLeftButton(
									toRemoteX(offsetX + cursor.left),
									toRemoteY(offsetY + cursor.top));
							releaseLeftButton(
									toRemoteX(offsetX + cursor.left),
									toRemoteY(offsetY + cursor.top));
						} else if (this.zoomLevel < 1) {
							pressRightButton(toRemoteX(offsetX + cursor.left),
									toRemoteY(offsetY + cursor.top));
							releaseRightButton(toRemoteX(offsetX + cursor.left),
									toRemoteY(offsetY + cursor.top));
						}
						if (clickSound)
							activity.playSound(0);
					} else {
						releaseLeftButton(toRemoteX(offsetX + cursor.left),
								toRemoteY(offsetY + cursor.top));
					}
				}
				hideKeyboard();

				break;
			case MotionEvent.ACTION_MOVE:
				dt = 0;
				if (endTime == 0) {
					endTime = System.currentTimeMillis();
					final long duration = endTime - this.downTime;
					dt = duration;
					logger.logInfo("@@@@ duration = " + duration
							+ " offX= " + Math.abs(xPos - touchStartX)
							+ " offY = " + Math.abs(yPos - touchStartY));
					// in mouse mode, ignore small moves right after touch down
					if (this.useMouse) {
						if (Math.abs(xPos - touchStartX) < 10
								&& Math.abs(yPos - touchStartY) < 10) {
							endTime = 0;
							return true;
						}
					}

					logger.logInfo("*** duraiont=" + duration + " loca="
							+ this.localMode);
					// The first move decides the gesture. With the default delay of 180, a move
					// 100 ms after touch down only moves the cursor (local mode) and shows the
					// toolbar, while one at 300 ms presses the left button to start a drag.
					if (duration < this.touchDelay) {
						localMode = true;
						if (this.zoomPopup != null)
							zoomPopup.show();
					}
					if (localMode == false) {
						pressLeftButton(
								toRemoteX(offsetX + cursor.left),
								toRemoteY(offsetY + cursor.top));

					}
				}
				logger.logInfo("*** local=" + this.localMode
						+ " move duration=" + dt + " x=" + xPos + " y="
						+ yPos);

				if (localMode == false) {
					int dx = xPos - lastX;
					int dy = yPos - lastTouchY;
					moveCursorBy(dx, dy);
					// Sends the hotspot again even when moveCursorBy did not move it.
					this.moveCursorAt(toRemoteX(offsetX + cursor.left),
							toRemoteY(offsetY + cursor.top), 0);
				} else {
					// local mode: the cursor only moves locally
					int dx = xPos - lastX;
					int dy = yPos - lastTouchY;
					moveCursorBy(dx, dy);
					this.touchStartX = xPos;
					touchStartY = yPos;
				}
				break;
			}
			lastX = xPos;
			lastTouchY = yPos;
			consumed = true;

		} else {
			// Any other case hands the touch to the matrix for pan and zoom. The cursor follows
			// the finger unless leftSide is set, which the touchpad branch sets when a touch goes
			// down within 24 px of the left edge.
			matrix.handleTouch(event);
			if (!leftSide) {
				placeCursor(xPos, yPos);
			}
			lastTouchY = yPos;
			consumed = true;
		}

		return consumed;
	}

	public final int cursorRemoteX() {
		return toRemoteX(offsetX + cursor.left);
	}

	public final int cursorRemoteY() {
		return toRemoteY(offsetY + cursor.top);
	}

	/**
	 * Any Throwable from recycling, the controls or onCleanup is swallowed so teardown finishes
	 * quietly.
	 */
	public final synchronized void releaseResources() {
		try {
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
			if (zoomPopup != null) {
				zoomPopup.cancelHide();
				zoomPopup = null;
			}
			if (controlPad != null) {
				controlPad.release();
			}
			
			this.onCleanup();
		} catch (Throwable e) {

		}
	}

	public final void shutdown() {
		// Input is disabled before stopping, so events that arrive during teardown fail the
		// enabled checks.
		this.enabled = false;
		this.onStop();
		this.releaseResources();
	}

	public final void setCursorImage(ImageTile tile) {
		ImageTile old = cursor;
		// A null tile restores the default cursor. The offset moves by the change in hotspot so
		// the hotspot stays on the same screen point, for example old left 10 and new left 4 add 6
		// to offsetX.
		cursor = tile == null ? defaultCursor : tile;
		offsetX += old.left - cursor.left;
		offsetY += old.top - cursor.top;
	}

	/**
	 * Returns null without external storage; otherwise a "remote" folder under it, created if it
	 * does not exist.
	 */
	public static File getRemoteDir() {
		
		File d = getExternalStorageDir();
		if (d == null)
			return null;
		else {
			File res = new File(d, "remote");
			if (!res.exists()) {
				res.mkdirs();
			}
			return res;
		}
	}

	public final String saveScreenshot() throws IOException {
		if (bitmap != null) {
			int i = 1;
			File d = getRemoteDir();
			if (d == null)
				return null;
			// Tries remote1.jpg, remote2.jpg and so on, and writes the first name not taken as a
			// JPEG at quality 80, closing the stream even if compress throws.
			while (true) {
				File f = new File(d, "remote" + (i++) + ".jpg");
				if (!f.exists()) {
					FileOutputStream fw = new FileOutputStream(f);
					try {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fw);
						fw.flush();
					} finally {
						fw.close();
					}
					return (f.getAbsolutePath());
				}
			}
		}
		return null;
	}

	/**
     * Gets the external storage directory.
     * 
     * @return the external storage directory, or null if external storage
     *         is not mounted.
     */
	public static File getExternalStorageDir() {
		// External storage counts only when its state is exactly mounted.
		if (!Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			return null;
		} else {
			return Environment.getExternalStorageDirectory();
		}
	}

	@Override
	public final void onTap(int x, int y) {
		int dx = x - startX;
		int dy = y - startY;
		if (dx > 0 && dx < 15 && dy > 0 && dy < 20) {
			// Only a drag of 1..14 px right and 1..19 px down, within 2000 ms of moveCursor,
			// toggles the soft keyboard.
			if (System.currentTimeMillis() - this.touchTimeStamp < 2000) {
				this.controller.toggleKeyboard(false);
			}
		}
	}

	public final void moveCursor(int dx, int dy, long timeStamp) {
		// startX and startY are the reference point onTap compares against, and the time stamp
		// opens its 2000 ms window and the 801 ms wait in hideKeyboard.
		this.touchTimeStamp = timeStamp;
		startX = dx;
		startY = dy;
		this.pending = true;
		this.controller.showKeyboard();
	}


	@Override
	public final void hideKeyboard() {

		// Touch releases call this, so without pending each tap would try to hide the keyboard.
		if (pending == false)
			return;

		// The controller hides the keyboard only once more than 801 ms have passed since
		// moveCursor set pending.
		if (System.currentTimeMillis() - touchTimeStamp > 801) {
			controller.hideKeyboard();
			pending = false;
		}

	}

	public final void setTrackballMode(byte mode) {
		trackballMode = mode;
	}

	public final boolean isRemoteEnabled() {
		return enabled;
	}

	public final void setRemoteEnabled(boolean enabled) {
		this.enabled = enabled;
		// The frame is drawn only when enabled and a bitmap exists. Enabling puts the cursor
		// image's top-left at the view centre and tells the remote its cursor is at (0, 0).
		bitmapReady = enabled && (bitmap != null);
		if (enabled) {
			int x = this.getWidth() / 2;
			int y = this.getHeight() / 2;
			offsetX = x;
			offsetY = y;
			moveCursorAt(0, 0, 0);
		}
	}

	public final void setCursorPosition(int x, int y) {
		int cW = cursor.width;
		int cH = cursor.height;
		int oldX = offsetX;
		int oldY = offsetY;
		offsetX = x - cursor.left;
		offsetY = y - cursor.top;
		// postInvalidate, unlike placeCursor's invalidate, can be called from threads other than
		// the UI thread.
		postInvalidate(oldX, oldY, oldX + cW, oldY + cH);
		postInvalidate(offsetX, offsetY, offsetX + cW, offsetY + cH);
	}


	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// Soft-keyboard text reaches the remote through a KeyInputConnection built on this view.
		return new KeyInputConnection(this);
	}

	public final boolean sendChar(char c) {
		KeyEntry code = keyTable.get(c);
		// Characters without a table entry, or with code 0 or below, always go to handleChar.
		// Mapped characters are tapped as remote key codes only while altLatched or ctrlLatched
		// is set. Always returns true.
		if (code == null || code.code <= 0) {
			this.handleChar(c);
		} else {
			if (altLatched || this.ctrlLatched) {
				this.tapKey(mapCharCode(code.code));
			} else {
				this.handleChar(c);
			}
		}
		return true;

	}

	protected static String describeError(Throwable t) {
		String message = t.getMessage();
		// Falls back to toString when the message is null or empty.
		if (message == null || message.length() <= 0) {
			message = t.toString();
		}
		return message;
	}

	@Override
	public void onClick(View v) {
		float w = 0;
		float h = 0;
		float sx = 0;
		float sy = 0;
		switch (v.getId()) {
		// Zoom in and out change the scale by 10% each step.
		case R.id.zoomIn:
			matrix.zoomBy(1.1f);
			break;
		case R.id.zoom1x:
			w = remoteWidth * matrix.getScaleX();
			h = remoteHeight * matrix.getScaleY();
			// sx is 1 over the current scale, so the result is 1x; for example scale 0.5 gives sx
			// 2.
			sx = remoteWidth / w;
			sy = remoteHeight / h;
			matrix.zoomAt(sx, sy);
			this.setScrolling(this.isScrollable());
			matrix.translateBy(-matrix.getTransX(), -matrix.getTransY());

			break;
		case R.id.zoomFit:
			this.fitToView();
			break;
		case R.id.zoomOut:
			matrix.zoomBy(0.9f);
			break;
		case R.id.shortkeys:

			// These two buttons return before the toolbar is shown again; every other id,
			// including an unknown one, ends with zoomPopup.show().
			activity.showDialog(3);
			return;
		case R.id.btnkbd:
			activity.toggleKeyboard(true);
			return;
		}
		zoomPopup.show();

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		logger.logTrace("======== w" + this.getWidth() + " h="
				+ this.getHeight() + " w=" + w + " h=" + h + " oldW=" + oldw
				+ " oldH=" + oldh);
		// A zero old size marks the first layout, which is the only time onRemoteReady runs.
		if (oldw == 0 || oldh == 0) {
			int mw = Math.max(w, h);
			int mh = Math.min(w, h);
			// on first layout an unset remote size defaults to the view size
			if (remoteWidth <= 0) {
				remoteWidth = mw;
				remoteHeight = mh;
			}

			logger.logTrace("mW=" + mw + " mH=" + mh + " remoteW=" + remoteWidth
					+ " remoteH=" + remoteHeight + " margin=" + marginSize);
			// The margin is dropped only when the whole remote screen fits, for example a remote
			// of 1024 by 768 in a 1280 by 720 view keeps it because 768 is more than 720.
			if (remoteWidth <= mw && remoteHeight <= mh) {
				marginSize = 0;
			}
			onRemoteReady();
		}

		// Scrolling is worked out again on every size change.
		this.setScrolling(this.isScrollable());
	}

	@Override
	public final void onZoomChanged() {
		// Only turns scrolling on; zooming back out does not turn it off.
		boolean s = isScrollable();

		if (s)
			this.setScrolling(s);

	}

	private boolean isScrollable() {
		// True when the displayed remote size is larger than the view in either direction.
		final float w = remoteWidth * matrix.getScaleX();
		final float h = remoteHeight * matrix.getScaleY();
		return (w > this.getWidth() || h > this.getHeight());
	}

	private final void setScrolling(boolean yes) {
		scrolling = yes;
		// The tap click sound is enabled exactly while scrolling is on.
		matrix.setClickSoundEnabled(scrolling);
		if (!yes)
			localMode = false; // local mode is off when not scrolling
	}

	@Override
	public final void onPointerEvent(int button, int action, float x, float y) {
		switch (button) {
		// Button 2 drives the right button and button 1 the left, pressing at the hotspot on down,
		// dragging through followPointer on move and releasing otherwise.
		case 2:
			if (action == MotionEvent.ACTION_DOWN) {
				pressRightButton(toRemoteX(offsetX + cursor.left),
						toRemoteY(offsetY + cursor.top));
			} else if (action == MotionEvent.ACTION_MOVE) {
				followPointer(x, y, 2);
			} else
				releaseRightButton(toRemoteX(offsetX + cursor.left),
						toRemoteY(offsetY + cursor.top));
			break;
		case 1:
			if (action == MotionEvent.ACTION_DOWN) {
				pressLeftButton(toRemoteX(offsetX + cursor.left),
						toRemoteY(offsetY + cursor.top));
			} else if (action == MotionEvent.ACTION_MOVE) {
				followPointer(x, y, 0);
			} else {
				releaseLeftButton(toRemoteX(offsetX + cursor.left),
						toRemoteY(offsetY + cursor.top));
			}
			break;
		case 3:
			// Vertical moves under 3 px return before lastTouchY is updated, so they add up. From
			// 100, moves to 101 and 102 do nothing and 103 scrolls, with y greater than the
			// previous value passing true to handleScroll.
			if (Math.abs(lastTouchY - y) < 3) {
				return;
			}
			this.handleScroll(lastTouchY < y, 1, 1);
			break;
		case 4:
			if (action == MotionEvent.ACTION_UP)
				this.activity.toggleKeyboard(true);
			break;
		case 0:
			// place the cursor just above the control pad
			moveCursorToPoint(controlPad.getX() + controlPad.getWidth() / 4,
					controlPad.getY() - cursor.height);
			this.moveCursorAt(toRemoteX(offsetX + cursor.left),
					toRemoteY(offsetY + cursor.top), 0);
			lastX = (int) x;
			lastTouchY = (int) y;
			break;
		default:
			break;
		}
		// Storing the last point lets the next followPointer measure deltas from this event.
		lastX = (int) x;
		lastTouchY = (int) y;
	}

	@Override
	public final void moveCursor(int dx, int dy) {
		// Passes the pair to moveCursorAt as is, with type 0, and does not change the local
		// cursor.
		moveCursorAt(dx, dy, 0);
	}

	private void followPointer(float fx, float fy, int type) {
		int x = (int) fx;
		int y = (int) fy;
		// Relative move from the last pointer point, then the clamped hotspot is sent with the
		// caller's type: 2 for right-button drags and 0 for left.
		int dx = x - lastX;
		int dy = y - lastTouchY;
		this.moveCursorBy(dx, dy);
		this
				.moveCursorAt(toRemoteX(offsetX + cursor.left), toRemoteY(offsetY
						+ cursor.top), type);
		lastX = x;
		lastTouchY = y;

	}

	public final void toggleScrolling() {
		this.setScrolling(!scrolling);
	}

	public final boolean isScrollLocked() {
		// True means scrolling is off.
		return !scrolling;
	}

	@Override
	public final void playClickSound() {
		this.activity.playSound(0);
	}

	@Override
	public final void showToolbar() {
		if (this.zoomPopup != null)
			zoomPopup.show();
	}

	@Override
	public final void pressKey(String keyName) {
		activity.pressKey(keyName);
	}
	
	abstract void applyArgs(String[] args);

	@Override
	public final void setCtrlLatched(boolean latched) {
		ctrlLatched = latched;
	}

	@Override
	public final void setAltLatched(boolean latched) {
		altLatched = latched;
	}

	static {
		try {
			// getAxisValue is looked up only above SDK 11, and the InputDevice methods only above
			// SDK 8. A failed lookup leaves the field null, which readScrollAxis and
			// getDeviceSources treat as not available.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
				axisValueMethod = MotionEvent.class.getMethod("getAxisValue", Integer.TYPE);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			try {
				inputDeviceClass = Class.forName("android.view.InputDevice");
				getDeviceMethod = inputDeviceClass.getMethod("getDevice",
						Integer.TYPE);
				getSourcesMethod = inputDeviceClass.getMethod("getSources");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
