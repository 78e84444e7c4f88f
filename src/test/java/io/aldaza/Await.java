/*
 * Test helpers that block the calling thread. failure returns the exception a Future reports
 * through onError, and next takes the next queued item. After ten seconds, failure throws
 * TimeoutException and next fails its assertion.
 */
package io.aldaza;

import static org.junit.Assert.assertNotNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Waits, ten seconds at the most, for what the tests expect to arrive.
 */
public class Await {

    public static Exception failure(Future<?> future) throws Exception {
        CompletableFuture<Exception> error = new CompletableFuture<>();
        future.onError(error::complete);
        return error.get(10, TimeUnit.SECONDS);
    }

    public static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        T item = queue.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing arrived", item);
        return item;
    }
}
