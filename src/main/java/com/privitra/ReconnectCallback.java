package com.privitra;

import com.privitra.util.TimeoutListener;

final class ReconnectCallback implements TimeoutListener {

	final FloatingToolbar toolbar;

	ReconnectCallback(FloatingToolbar s) {
		toolbar = s;
	}
	@Override
	public final void onTimeout() {
        // Any state other than 7 cancels idleTimer and stops. Only state 7 returns the toolbar to
        // idle (state 2) and posts a repaint.
        if (toolbar.state != 7) {
        	toolbar.idleTimer.cancel();
            return;
        }

        toolbar.state = 2;
        toolbar.view.post(new InvalidateTask(this));
	}

}
