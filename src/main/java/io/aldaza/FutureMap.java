package io.aldaza;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Futures by key. get() creates a pending entry when absent; put() completes a pending entry, so
 * its waiters resume, and replaces a completed one.
 */
public class FutureMap<T> {

    private final Map<String, Future<T>> futures = new HashMap<>();

    /**
     * True once the entry holds a value or an error.
     */
    public synchronized boolean has(String key) {
        Future<T> future = futures.get(key);
        return future != null && future.isCompleted();
    }

    public synchronized Future<T> get(String key) {
        // A waiter can ask for a key before its value is put, and then waits on the pending entry.
        return futures.computeIfAbsent(key, k -> new Future<>());
    }

    public void put(String key, T value) {
        // With no pending entry, the new future is already complete and this set() is ignored.
        // With one, the pending entry is completed.
        pending(key, new Future<>(value)).set(value);
    }

    public void put(String key, Exception error) {
        // The same as for a value; waiters of a pending entry get the error.
        pending(key, new Future<>(error)).set(error);
    }

    /**
     * Returns the pending entry of the key, or puts the completed one in its place and returns it.
     */
    private synchronized Future<T> pending(String key, Future<T> completed) {
        Future<T> future = futures.get(key);
        // Returned so that put() completes the future its waiters already hold.
        if (future != null && !future.isCompleted()) return future;
        futures.put(key, completed);
        return completed;
    }

    public synchronized void remove(String key) {
        // Anyone still holding the removed future is not completed by a later put, which makes a
        // new entry.
        futures.remove(key);
    }

    public synchronized List<Future<T>> values() {
        // A copy, so callers can iterate while the map changes.
        return new ArrayList<>(futures.values());
    }
}
