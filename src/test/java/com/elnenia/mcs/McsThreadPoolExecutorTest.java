/*
 * Verifies that McsThreadPoolExecutor.submit accepts a task together with a handler, and runs the
 * handler only when that task throws.
 */
package com.elnenia.mcs;

import org.junit.jupiter.api.Test;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class McsThreadPoolExecutorTest {
    @Test
    void handlerRunsOnlyWhenTaskThrows() throws Exception {
        // With one thread and an unbounded queue, both tasks run in turn. shutdown lets the queued
        // task finish before awaitTermination returns.
        var executor = new McsThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        AtomicInteger failedHandled = new AtomicInteger();
        AtomicInteger succeededHandled = new AtomicInteger();
        executor.submit(() -> {
            throw new IllegalStateException("task failed");
        }, failedHandled::incrementAndGet);
        executor.submit(() -> {
        }, succeededHandled::incrementAndGet);
        executor.shutdown();
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        assertEquals(1, failedHandled.get());
        // The task that returned normally never triggered its own handler.
        assertEquals(0, succeededHandled.get());
    }
}
