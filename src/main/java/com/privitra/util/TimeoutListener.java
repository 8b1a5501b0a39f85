/*
 * Callback that IdleTimeoutThread runs on its timer thread when the time passes.
 */
package com.privitra.util;

public interface TimeoutListener {
	void onTimeout();
}
