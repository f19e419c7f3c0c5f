/*
 * Single daemon thread that runs queued Runnables one at a time in FIFO order, waiting on its own
 * monitor when the queue empties and woken by add.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.LinkedList;
import java.util.NoSuchElementException;

public class MetricsExecutor extends Thread {

	private final LinkedList<Runnable> queue = new LinkedList<Runnable>();

	public MetricsExecutor() {
		super();
		setName("rebel-messaging-executor");
		setDaemon(true);

		// The first queued task sleeps 20 seconds, so work added soon after start waits behind it.
		queue.add(new Runnable() {
			public void run() {
				try {
					Thread.sleep(20000);
				} catch (InterruptedException e) {
					// just interrupt sleep;
				}
			}
		});
	}

	public void run() {
		while (true) {
			try {
				while (true) {
					Runnable task;
					synchronized (queue) {
						// removeFirst throws NoSuchElementException on an empty queue, which ends
						// the inner loop and leads to the wait below.
						task = queue.removeFirst();
					}
					task.run();
				}
			} catch (NoSuchElementException e) {
				try {
					synchronized (this) {
						boolean empty;
						synchronized (queue) {
							empty = queue.isEmpty();
						}
						// The emptiness check and wait happen while holding this monitor, and add
						// notifies under the same monitor after queuing, so a task added between
						// the two steps is not missed.
						if (empty) {
							wait();
						}
					}
				} catch (InterruptedException e1) {
					// just wake up ...
				}
			} catch (Throwable e) {
				// ignore;
			}
		}
	}

	public void add(Runnable runnable) {
		synchronized (queue) {
			queue.add(runnable);
		}
		synchronized (this) {
			this.notifyAll();
		}
	}
}
