package com.privitra;

import com.privitra.util.TimeoutListener;

final class ReconnectCallback implements TimeoutListener {

	final FloatingToolbar session;

	ReconnectCallback(FloatingToolbar s) {
		session = s;
	}
	@Override
	public final void onTimeout() {
        // Any state other than 7 cancels dragTimer and stops. Only state 7 returns the toolbar to
        // idle (state 2) and posts a repaint.
        if (session.state != 7) {
        	session.dragTimer.cancel();
            return;
        }

        session.state = 2;
        session.view.post(new InvalidateTask(this));
	}

}
