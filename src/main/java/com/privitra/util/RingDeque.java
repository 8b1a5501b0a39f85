/*
 * Stores items in a circular array, starting at head and filling size slots, and doubles the array
 * when it is full. Every method is synchronized, and pollFirst returns null rather than waiting.
 */
package com.privitra.util;

/**
 * Growing ring buffer used as a FIFO between a producer and a consumer thread.
 */
public final class RingDeque {
	private Object[] items = new Object[16];
	private int head;
	private int size;

	public synchronized void addLast(Object item) {
		if (size == items.length) {
			Object[] grown = new Object[size * 2];
			for (int i = 0; i < size; i++) {
				// The array is full here, so size equals the old length. With head 10 of 16, slots
				// 10..15 and then 0..9 land at 0..15.
				grown[i] = items[(head + i) % size];
			}
			items = grown;
			head = 0;
		}
		items[(head + size) % items.length] = item;
		size++;
	}

	/** Returns null when empty. */
	public synchronized Object pollFirst() {
		if (size == 0) {
			return null;
		}
		Object item = items[head];
		items[head] = null;
		head = (head + 1) % items.length;
		size--;
		return item;
	}

	public synchronized boolean isEmpty() {
		return size == 0;
	}
}
