/*
 * Turns touch events on a remote-desktop view into pan, pinch-zoom and mouse actions, and keeps
 * the view transform in the Matrix this class extends. handleTouch is a state machine over NONE,
 * MOVE and ZOOM. A fast first drag pans, two spread pointers zoom relative to the matrix saved
 * when they went down, a slow drag holds the left button, and a short release or any mouse release
 * is a click. Most points passed to the RemoteViewCallbacks listener are first mapped to image
 * coordinates through the current scale and translation. Multi-pointer and device queries use
 * reflection, resolved once in the static block.
 */
package com.privitra;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Build;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.lang.reflect.Method;

/**
 * TouchZoomMatrix - extends Matrix so it can automatically handle 
 * multi-touch pinch-to-zoom gesture. Calling the handleTouch() method 
 * inside your View class to make this magic works.
 * 
 */
public final class TouchZoomMatrix extends Matrix {
	private float[] matrixValues = new float[9];
	private int touchMode = NONE;
	private PointF scaleCenter = new PointF();
	private PointF touchStart = new PointF();
	private float oldSpacing = 1.0f;
	private Matrix savedMatrix = new Matrix();
	private boolean panEnabled = true;
	private boolean moved;
	private long downTime;
	private float downX, downY;
	private long lastMoveTime;
	private int tapX, tapY;
	private boolean quickTap;
	/**
	 * A first real move within this many milliseconds of the touch pans; a later first move starts
	 * a left-button drag instead.
	 */
	private long panTimeout = 180;
	private long lastTapTime;
	private RemoteViewCallbacks listener;
	private static Method getXMethod;
	private static Method getYMethod;
	private boolean clickSoundEnabled;
	private static Class inputDeviceClass;
	private static Method getDeviceMethod;
	private static Method getSourcesMethod;
	
	public TouchZoomMatrix(RemoteViewCallbacks listener) {
		super();
		this.listener = listener;
	}
	
	public void setPanEnabled(boolean enabled) {
		this.panEnabled = enabled;
	}
	
	public void setClickSoundEnabled(boolean enabled) {
		this.clickSoundEnabled = enabled;
	}

	/**
	 * Matrix values are laid out row-major, so index 0 is the x scale, 4 the y scale, 2 the x
	 * translation and 5 the y translation.
	 */
	public float getScaleX() {
		getValues(matrixValues);
		return matrixValues[0];
	}

	public float getScaleY() {
		getValues(matrixValues);
		return matrixValues[4];
	}
	
	public float getTransX() {
		getValues(matrixValues);
		return matrixValues[2];
	}
	
	public float getTransY() {
		getValues(matrixValues);
		return matrixValues[5];
	}
	
	private static float getPinchSpacing(MotionEvent event) {
		float spacing = 0;
		// Returns 0 when the reflective getX(int) is missing or a call fails, which keeps callers
		// below their 10-pixel threshold so no zoom happens.
		if (getXMethod == null) {
			return spacing;
		}
		try {
			float x = ((Float)getXMethod.invoke(event, new Object[] { 0 })) - 
				((Float)getXMethod.invoke(event, new Object[] { 1 }));
			float y = ((Float)getYMethod.invoke(event, new Object[] { 0 })) - 
				((Float)getYMethod.invoke(event, new Object[] { 1 }));
			spacing = (float) Math.sqrt(x * x + y * y);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return spacing;
	}
	
	/**
	 * Inverts the scale and translation: with scale 2 and translation 100, screen x 300 maps to
	 * image x 100. The int cast truncates toward zero.
	 */
	public int toImageX(float x) {
		return (int)((x - getTransX()) / getScaleX());
	}
	
	public int toImageY(float y) {
		return (int)((y - getTransY()) / getScaleY());
	}
	
	/**
	 * Handle touch event on screen
	 * @param event - pointer event 
	 * @return always true
	 */
    public boolean handleTouch(MotionEvent event) {
    	float x = event.getX(); 
    	float y = event.getY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
	        case MotionEvent.ACTION_DOWN:
	            savedMatrix.set(this);
	            touchStart.set(event.getX(), (event.getY()));
	            touchMode = NONE;
	            
	            downTime = System.currentTimeMillis();
	            // A touch that starts within 200 ms of the previous tap reuses that tap's image
	            // point, so a double tap lands twice on the same spot.
	            quickTap = (downTime - lastTapTime < 200);	            
	            lastMoveTime = 0;
	            moved = false;
	            downX = x;
	            downY = y;
	            break;
	        case MotionEvent.ACTION_POINTER_DOWN:
		        oldSpacing = getPinchSpacing(event);
	            // Zoom starts only when the two pointers are more than 10 pixels apart. The matrix
	            // at that moment and the pointers' midpoint become the base for every later scale.
	            if (oldSpacing > 10f) {
	                savedMatrix.set(this);
	                scaleCenter.set((event.getX(0) + event.getX(1)) / 2, 
	                		(event.getY(0) + event.getY(1)) / 2);
	                touchMode = ZOOM;
	            }
	            break;
	        case MotionEvent.ACTION_MOVE:
	        	// Only the first move past the 10-pixel dead zone chooses between panning and
	        	// dragging. lastMoveTime stays nonzero afterwards, so this block runs once per
	        	// touch.
	        	if (touchMode == NONE && lastMoveTime == 0) {
	        		lastMoveTime = System.currentTimeMillis();
	        		long delta = lastMoveTime - downTime;
	        		// ignore tiny move
        			if (Math.abs(x - downX) < 10 && Math.abs(y - downY) < 10) {
        				lastMoveTime = 0;
        				break;
        			}
        			if (panEnabled && delta < panTimeout) {
            			moved = true;
            			touchMode = MOVE;
            		}
	        		// A slow start, or panning being turned off, presses the left button at the
	        		// original touch point and starts a drag.
	        		if (!moved) {
	        			listener.pressLeftButton(toImageX(downX), toImageY(downY));
	        		}
	        	}
	        	// Panning replaces the matrix with the saved one plus the total finger offset, so
	        	// offsets do not accumulate.
	        	if (touchMode == MOVE) {
	        		set(savedMatrix);
	        		postTranslate(event.getX() - touchStart.x, event.getY() - touchStart.y);
	        		listener.invalidate();
	        	} else if (touchMode == ZOOM) {
		            float newSpacing = getPinchSpacing(event);
		            if (newSpacing > 10f) {
		                set(savedMatrix);
		                // The spacing ratio is applied to the saved matrix: a spacing of 100 at
		                // the start and 150 now gives 1.5 times the starting zoom.
		                float scale = newSpacing / oldSpacing;
		                zoomAt(scale, scale); 
		            }
	        	} else {
	        		// While the drag holds the button, later moves carry the remote cursor.
	        		if (!moved) {
	        			listener.moveCursor(toImageX(x), toImageY(y));
	        		}
	        	}
	            break;
	        case MotionEvent.ACTION_POINTER_UP:
	        	// Marks the touch as used, so the final ACTION_UP sends no click after a pinch.
	        	moved = true;
	        	touchMode = NONE;
	        	break;
	        case MotionEvent.ACTION_UP:
	        	if (!moved && touchMode == NONE) {
	        		long upEvtTime = System.currentTimeMillis();
	        		long delta = upEvtTime - downTime;
	        		// A lastMoveTime of 0 means no move left the dead zone, so this is a tap;
	        		// otherwise the drag's button is released at the lift point.
	        		if (lastMoveTime == 0) {
		        		// A tap is a release within 500 ms, or any release from a mouse source
		        		// regardless of duration. A longer finger press calls rightClick instead.
		        		if (delta < 500 || (getDeviceSources(event.getDeviceId()) & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
			        		lastTapTime = upEvtTime;
			        		if (!quickTap) {
			        			tapX = toImageX(x);
			        			tapY = toImageY(y);
			        		}
			        		listener.pressLeftButton(tapX, tapY);
			        		listener.releaseLeftButton(tapX, tapY);
			        		listener.onTap(tapX, tapY);
		        		} else {
		                	// rightClick receives raw screen coordinates, unlike the image
		                	// coordinates passed on for taps.
		                	listener.rightClick(x, y);				        		
		        		}
		        		if (clickSoundEnabled) {
		        			listener.playClickSound();
		        		}
	        		} else {
		        		listener.releaseLeftButton(toImageX(x), toImageY(y));
					}
	        	}
	        	// Every lift, whatever came before it, hides the keyboard, shows the toolbar and
	        	// resets the mode.
	        	listener.hideKeyboard();
	        	listener.showToolbar();
	        	touchMode = NONE;
	        	break;
	        default:
        }
        return true;
    }
    
    static {
    	try {
    		getXMethod = MotionEvent.class.getMethod("getX", int.class);
    		getYMethod = MotionEvent.class.getMethod("getY", int.class);
    	} catch (SecurityException e) {
    		e.printStackTrace();
    	} catch (NoSuchMethodException e) {
    		e.printStackTrace();
    	}
    	// InputDevice lookups are resolved only on releases after Froyo; on older ones
    	// getDeviceSources always reports 0.
    	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
    		try {
    			inputDeviceClass = Class.forName("android.view.InputDevice");
    			getDeviceMethod = inputDeviceClass.getMethod("getDevice", int.class);
    			getSourcesMethod = inputDeviceClass.getMethod("getSources");
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    private static int getDeviceSources(final int deviceId) {
    	int sources = 0;
    	// Any failure or unknown device yields 0, so the mouse test fails and only the 500 ms rule
    	// decides a tap.
    	if (getSourcesMethod == null || getDeviceMethod == null) return sources;
    	try {
    		Object inputDevice = getDeviceMethod.invoke(null, new Object[] { deviceId });
    		if (inputDevice == null) return sources;
    		sources = ((Integer) getSourcesMethod.invoke(inputDevice, new Object[0]));
			System.out.println("** device sources:" + sources + inputDevice.toString());
		} catch (Throwable e) {
			e.printStackTrace();
			sources = 0;
		}
		return sources;
    }
    
    /**
     * Zoom on center point by scale factor
     * @param factor - scale factor
     */
    public void zoomBy(float factor) {
    	zoomAt(factor, factor);
    }
    
    /**
     * Zoom by x factor, and y factor
     * @param scaleX - x scale factor
     * @param scaleY - y scale factor
     */
    public void zoomAt(float scaleX, float scaleY) {
    	// Zooming out is refused once the x scale is below 0.5, but zooming in is still allowed:
    	// at scale 0.4 a factor of 0.9 is ignored while 1.2 applies. The pivot is the last pinch
    	// midpoint, which is (0, 0) until a pinch sets it.
    	if (getScaleX() < 0.5 && scaleX < 1) return;
        postScale(scaleX, scaleY, scaleCenter.x, scaleCenter.y);
        listener.invalidate();
        listener.onZoomChanged();
    }
    
    /**
     * Translate by x, y
     * @param x - x offset pixels 
     * @param y - y offset pixels
     */
    public void translateBy(float x, float y) {    	
    	postTranslate(x, y);
    	listener.invalidate();
    }
	
	private static final int NONE = 0;
    private static final int MOVE = 1;
    private static final int ZOOM = 2;	
}
