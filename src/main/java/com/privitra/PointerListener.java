package com.privitra;

/** Pointer events listener */
public interface PointerListener {
	/**
	 * emit pointer event
	 */
	public void onPointerEvent(int buttons, int wheel, float x, float y);
}
