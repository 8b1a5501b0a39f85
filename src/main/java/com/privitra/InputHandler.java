package com.privitra;

/** Input handler */
public interface InputHandler {
	public void sendKeyCode(int keyCode);

	public void pressLeftButton(int x, int y);

	public void moveCursorAt(int x, int y, int mode);

	public void sendMiddleButton(boolean down, int x, int y);

	public void releaseKey(int keyCode);

	public void releaseLeftButton(int x, int y);

	public void handleScroll(boolean down, int x, int y);
	
	public int mapKeyCode(final int keyCode);
	
	/**
	 * The press and release below act on the right mouse button at (x, y).
	 */
	public void pressRightButton(int x, int y);

	public int mapCharCode(final int code);
	
	public void releaseRightButton(int x, int y);
}
