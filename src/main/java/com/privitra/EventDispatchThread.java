package com.privitra;

import com.privitra.util.RingDeque;

/**
 * RDP event dispatch thread
 * 
 */
final class EventDispatchThread extends Thread {
	private RingDeque eventQueue;
	private volatile boolean running;
	private RdpView rdpView;
	private Object lock;
	
	/**
	 * constructor
	 * @param rdpView - view to send event to
	 */
	EventDispatchThread(final RdpView rdpView) {
		this.lock = new Object();
		this.eventQueue = new RingDeque();
		this.running = true;
		this.rdpView = rdpView;
	}
	
	@Override
	public void run() {
		while (running) {
			if (!eventQueue.isEmpty()) {
				InputCommand command = (InputCommand) eventQueue.pollFirst();
				// Mode 0 sends a scancode from flags and param1, and mode 1 a pointer input from all
				// four fields. Mode 2 sends codePoint; other modes are dropped.
				switch (command.mode) {
					case 0:
						rdpView.connection.sendScancode(command.flags, command.param1);
						break;
					case 1:
						rdpView.connection.sendInput(command.messageType, command.flags, command.param1, command.param2);
						break;
					case 2:
						try {
							rdpView.connection.send(command.codePoint);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
				}
			} else {
				// Waits only while the queue is empty, checked under the lock that enqueue and
				// shutdown notify under, so no notify is missed.
				synchronized (lock) {
					try {
						if (running && eventQueue.isEmpty()) lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	public void shutdown() {
		running = false;
		synchronized (lock) {
			lock.notifyAll(); // wakes a loop waiting on an empty queue
		}
		try {
			// Waits at most 10 ms for the loop to end.
			this.join(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public void enqueue(final InputCommand state) {
		eventQueue.addLast(state);
		synchronized (lock) {
			lock.notifyAll();
		}		
	}
}
