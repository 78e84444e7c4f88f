/*
 * Wraps a single-thread executor, so tasks handed to async run one at a time in submission order.
 */
package io.aldaza;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks in order on one background thread.
 */
public class Worker {

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Thread-Worker");
        // A daemon thread doesn't keep the JVM from exiting.
        thread.setDaemon(true);
        return thread;
    });

    public void async(Runnable runnable) {
        executor.execute(runnable);
    }
}
