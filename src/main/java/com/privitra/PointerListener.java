package com.privitra;

/** Pointer events listener */
public interface PointerListener {
	/**
	 * emit pointer event
	 */
	public void onPointerEvent(int button, int action, float x, float y);
}
