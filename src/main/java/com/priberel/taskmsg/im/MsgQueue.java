/*
 * First-in first-out queue of arbitrary objects; add and get are synchronized on the instance.
 */
package com.priberel.taskmsg.im;

import java.util.Vector;

/**
 * 队列
 * 
 */
public class MsgQueue {
	private Vector queue = null;

	public MsgQueue() {
		queue = new Vector();
	}

	/**
	 * 加入元素
	 * 
	 * @param obj
	 */
	public synchronized void add(Object obj) {
		queue.addElement(obj);
	}

	/**
	 * 取元素
	 * 
	 * @return
	 */
	public synchronized Object get() {
		// An empty queue returns null at once instead of blocking or throwing.
		if (queue.size() == 0)
			return null;

		Object obj = queue.firstElement();
		// Removing index 0 shifts the rest forward, so the oldest element stays first.
		queue.removeElementAt(0);

		return obj;
	}
}
