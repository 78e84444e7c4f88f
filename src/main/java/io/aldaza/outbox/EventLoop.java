/*
 * Runs posted tasks on one background thread in order of due time. post queues a Timer under the
 * lock and wakes the thread; runOnce runs every due timer, then waits until the next due time or a
 * new post. runOrPost runs at once when already on the loop thread.
 */
package io.aldaza.outbox;

import java.util.PriorityQueue;

class EventLoop {
	private final PriorityQueue<Timer> timers = new PriorityQueue<>();
	private volatile boolean exit = false;
	private volatile boolean exitWhenDone = false;
	private Thread thread = null;

	void exit() {
		this.exit = true;
		synchronized (this) {
			this.notify();
		}
	}

	void runInBackground() {
		if (this.thread == null) {
			this.thread = new Thread(() -> {
				// The body is empty because runOnce does the work; it returns false only when no
				// timers remain and exitWhenDone is set.
				while (!this.exit && this.runOnce()) {

				}
			}, "Thread-EventLoop");
			this.thread.start();
		}
	}

	private boolean runOnce() {
		while (true) {
			Timer timer;
			synchronized (this) {
				timer = this.timers.peek();
				if (timer != null && timer.expiration <= System.currentTimeMillis()) {
					this.timers.poll();
				} else {
					timer = null;
				}
			}

			if (timer == null) {
				break;
			}

			// Runs outside the lock so other threads can post while the task runs.
			timer.runnable.run();
		}

		synchronized (this) {
			try {
				if (this.timers.size() == 0) {
					if (this.exitWhenDone) {
						return false;
					}
					// Waits with no timeout until post or exit calls notify.
					this.wait(0);
				} else {
					long timeout = this.timers.peek().expiration - System.currentTimeMillis();
					if (timeout > 0) {
						this.wait(timeout);
					}
				}
			} catch (InterruptedException ignored) {

			}

			return true;
		}
	}

	void post(Runnable runnable) {
	    post(0, runnable);
	}
	
	private long sub = 0;
	private long last = 0;
	
	synchronized void post(long timeout, Runnable runnable) {
	    long expiration = System.currentTimeMillis() + timeout;
	    // Back-to-back posts with one expiration get sub 0, 1, 2, so compareTo runs them in
	    // posting order.
	    if (last == expiration) {
	        sub += 1;
	    } else {
	        sub = 0;
	    }
	    last = expiration;
		this.timers.add(new Timer(sub, expiration, runnable));
		this.notify();
	}

	void runOrPost(Runnable runnable) {
		if (Thread.currentThread().equals(this.thread)) {
			runnable.run();
		} else {
			this.post(runnable);
		}
	}

	static final class Timer implements Comparable<Timer> {
		final long sub;
		final long expiration;
		final Runnable runnable;

		Timer(long sub, long expiration, Runnable runnable) {
		    this.sub = sub;
			this.expiration = expiration;
			this.runnable = runnable;
		}

		@Override
		public int compareTo(Timer other) {
			if (this.expiration == other.expiration) {
				return Long.compare(sub, other.sub);
			} else {
				return Long.compare(this.expiration, other.expiration);
			}
		}

		@Override
		public boolean equals(Object other) {
			return false;
		}

		@Override
		public int hashCode() {
			return 0;
		}
	}
	
}
