/*
 * Routes codec log output to the Android log: trace and info messages are discarded, while
 * warnings and errors are written under the tag "RDP" at the matching level.
 */
package com.privitra;

import android.util.Log;

import app.codec.log.Logger;

/**
 * RdpLogger
 * 
 */
public final class RdpLogger extends Logger {

	@Override
	public final void logTrace(String message) {
	}

	@Override
	public final void logInfo(String message) {
	}

	@Override
	public final void logWarning(String message) {
		Log.w("RDP", message);
	}

	@Override
	public final void logError(String message) {
		Log.e("RDP", message);
	}
}
