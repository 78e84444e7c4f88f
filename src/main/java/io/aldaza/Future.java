package io.aldaza;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A value or an error that may arrive later. Only the first completion counts; reset() makes the
 * future pending again.
 */
public class Future<T> {

    private T value;
    private Exception error;
    private boolean completed = false;
    private final List<Runnable> listeners = new ArrayList<>();

    public Future() {
    }

    /**
     * Completed at construction, so listeners added later run at once.
     */
    public Future(T value) {
        set(value);
    }

    public Future(Exception error) {
        set(error);
    }

    public void set(T value) {
        complete(value, null);
    }

    public void set(Exception error) {
        complete(null, error);
    }

    /**
     * Only the first call completes the future; later calls return here without effect.
     */
    private void complete(T value, Exception error) {
        List<Runnable> waiting;
        synchronized (this) {
            if (completed) return;
            this.value = value;
            this.error = error;
            completed = true;
            // The listeners are copied and cleared under the lock, so each one runs exactly once.
            waiting = new ArrayList<>(listeners);
            listeners.clear();
            // Wakes the threads blocked in get().
            notifyAll();
        }
        // Listeners run on the completing thread outside the lock, so a listener can use this
        // future without blocking on its monitor.
        waiting.forEach(Runnable::run);
    }

    /**
     * Runs the listener now when completed, else once completed.
     */
    private void listen(Runnable listener) {
        synchronized (this) {
            if (!completed) {
                listeners.add(listener);
                return;
            }
        }
        // Runs on the caller's thread, outside the lock.
        listener.run();
    }

    /**
     * Runs the callback with the value. The returned future gets the same value, or fails with
     * this future's error or with what the callback throws.
     */
    public Future<T> then(Consumer<T> callback) {
        Future<T> next = new Future<>();
        listen(() -> {
            // An error skips the callback and passes on unchanged.
            if (error != null) {
                next.set(error);
                return;
            }
            try {
                callback.accept(value);
                next.set(value);
            } catch (RuntimeException e) {
                next.set(e);
            }
        });
        return next;
    }

    /**
     * Runs the callback with the error, if this future fails.
     */
    public Future<T> onError(Consumer<Exception> callback) {
        listen(() -> {
            if (error != null) callback.accept(error);
        });
        // Returns this future, not a new one, so the chain goes on with the same value or error.
        return this;
    }

    /**
     * Waits for completion and returns the value, or throws an unchecked exception carrying the
     * error.
     */
    public synchronized T get() {
        while (!completed) {
            try {
                wait();
            } catch (InterruptedException e) {
                // Restores the interrupt flag before failing.
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
        // Unchecked errors are rethrown as they are. Checked ones are wrapped, keeping their
        // message.
        if (error instanceof RuntimeException) throw (RuntimeException) error;
        if (error != null) throw new IllegalStateException(error.getMessage(), error);
        return value;
    }

    /**
     * True once the future holds a value; a failed future is not done.
     */
    public synchronized boolean isDone() {
        // A failed future is completed but not done.
        return completed && error == null;
    }

    synchronized boolean isCompleted() {
        return completed;
    }

    /**
     * Listeners are left as they are. The next set() completes the future anew.
     */
    public synchronized void reset() {
        value = null;
        error = null;
        completed = false;
    }
}
