package com.privitra;

/** Input handler */
public interface InputHandler {
	public void sendKeyCode(int keyCode);

	public void sendPointerMove(int x, int y);

	public void sendPointerButton(int downUp, int button, int keyMask);

	public void sendKeyWithState(boolean pressed, int keyCode, int isNumLock);

	public void releaseKey(int keyCode);

	public void sendWheel(int deltaX, int deltaY);

	public void sendMouseButton(boolean middleLeft, int n, int n2);
	
	public int getKeyState(final int n);
	
	/**
	 * Key and button state are read and written by index through these getter and setter pairs.
	 */
	public void setKeyState(int n, int n2);

	public int getButtonState(final int n);
	
	public void setButtonState(int n, int upDown);
}
