/*
 * Thread-safe counters for one scope of request handling: counts of requests, completions and
 * errors, plus running sums of rows read and of wait, function and execute durations. Each
 * increment method does one atomic add on its own field, so threads need no lock, but the fields
 * are not updated together as a group.
 */
package com.elnenia.mcs;

import java.util.concurrent.atomic.AtomicLong;

public class BaseMetrics {
  /**
   * These public fields are what Jackson writes out when Metrics.toJSON serializes the
   * per-function map.
   */
  public AtomicLong requests = new AtomicLong(0),
      completed = new AtomicLong(0),
      errors = new AtomicLong(0),
      readCount = new AtomicLong(),
      waitDuration = new AtomicLong(),
      functionDuration = new AtomicLong(),
      executeDuration = new AtomicLong();

  public void incrementRequests() {
    this.requests.incrementAndGet();
  }

  public void incrementCompleted() {
    this.completed.incrementAndGet();
  }

  public void incrementErrors() {
    this.errors.incrementAndGet();
  }

  public void incrementReadCount(long readCount) {
    this.readCount.addAndGet(readCount);
  }

  public void incrementWaitDuration(long waitDuration) {
    this.waitDuration.addAndGet(waitDuration);
  }

  public void incrementExecuteDuration(long executeDuration) {
    this.executeDuration.addAndGet(executeDuration);
  }

  public void incrementFunctionDuration(long functionDuration) {
    this.functionDuration.addAndGet(functionDuration);
  }
}
