package com.privitra;

import com.privitra.util.TimeoutListener;

final class ReconnectCallback implements TimeoutListener {

	final RemoteSession session;

	ReconnectCallback(RemoteSession s) {
		session = s;
	}
	@Override
	public final void onTimeout() {
        // Any state other than 7 cancels dragTimer and stops. Only state 7 restarts the connection
        // and posts a repaint.
        if (session.state != 7) {
        	session.dragTimer.cancel();
            return;
        }

        RemoteSession.restartConnection(session);
        session.view.post(new RepaintTask(this));
	}

}
