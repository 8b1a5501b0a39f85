/*
 * Runs a daemon timer that waits on its own monitor until a deadline, where a deadline of 0 means
 * disarmed. start sets the first deadline before the thread runs, so the first check already sees
 * it. reset, setTimeout and cancel change the deadline under the lock and wake the thread to look
 * again.
 */
package com.privitra.util;

/**
 * Calls its listener once when the timeout passes without a reset. start() arms it; reset()
 * re-arms it with the current timeout, setTimeout(ms) with a new one; cancel() disarms it and the
 * thread waits to be armed again. interrupt() ends the thread.
 */
public final class IdleTimeoutThread extends Thread {
	private final TimeoutListener listener;
	private long timeout = 850L;
	private long deadline;

	public IdleTimeoutThread(TimeoutListener listener) {
		this.listener = listener;
		setDaemon(true);
	}

	@Override
	public synchronized void start() {
		deadline = System.currentTimeMillis() + timeout;
		super.start();
	}

	public synchronized void setTimeout(long ms) {
		timeout = ms;
		reset();
	}

	public synchronized void reset() {
		deadline = System.currentTimeMillis() + timeout;
		notifyAll();
	}

	public synchronized void cancel() {
		deadline = 0;
		notifyAll();
	}

	@Override
	public void run() {
		try {
			while (true) {
				synchronized (this) {
					long now = System.currentTimeMillis();
					if (deadline == 0) {
						wait();
						continue;
					}
					if (now < deadline) {
						// A timed wait can end early through reset, cancel or a spurious wakeup,
						// so the loop checks the deadline again before firing.
						wait(deadline - now);
						continue;
					}
					// Disarming before the call makes each arming fire at most once. The listener
					// runs outside the lock, so other threads can re-arm the timer while it runs.
					deadline = 0;
				}
				listener.onTimeout();
			}
		} catch (InterruptedException e) {
			// interrupt() ends the timer
		}
	}
}
