/*
 * Extends the per-function counters with server-wide figures: connection and waiting counts,
 * thread and queue high-water marks, and uptime. Per-function counters live in requestsByFunction
 * and are created on first use of a name by getMetrics. The overloads that take a function name
 * update only that entry, not the inherited totals. toJSON fills the snapshot fields, then
 * serializes the whole object with Jackson, so its public fields become the JSON keys.
 */
package com.elnenia.mcs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

public class Metrics extends BaseMetrics {
  Instant start;
  public String upTime;
  public AtomicLong connections = new AtomicLong(0), waiting = new AtomicLong(0);
  public long maxThreads, maxQueue;
  public ConcurrentMap<String, BaseMetrics> requestsByFunction = new ConcurrentHashMap<String, BaseMetrics>();
  public int activeThreads, activeControlThreads;

  public Metrics() {
    start = Instant.now();
  }

  public void incrementConnections() {
    this.connections.incrementAndGet();
  }

  public void incrementWaiting(int n) {
    // n may be negative, so the same method also lowers the waiting count.
    this.waiting.getAndAdd(n);
  }

  public void incrementRequests(String functionName, long readCount, long waitDuration) {
    BaseMetrics m = getMetrics(functionName);
    m.incrementRequests();
    m.incrementReadCount(readCount);
    m.incrementWaitDuration(waitDuration);
  }

  public void incrementCompleted(String functionName) {
    getMetrics(functionName).incrementCompleted();
  }

  public void incrementErrors(String functionName) {
    getMetrics(functionName).incrementErrors();
  }

  public void incrementExecuteDuration(String functionName, long d) {
    getMetrics(functionName).incrementExecuteDuration(d);
  }

  public void incrementFunctionDuration(String functionName, long d) {
    getMetrics(functionName).incrementFunctionDuration(d);
  }

  /**
   * Keeps high-water marks; a smaller value never lowers them. synchronized so two request
   * threads cannot interleave their checks and writes.
   */
  public synchronized void updateMaxThreads(int threads, int queue) {
    if (threads > this.maxThreads) {
      this.maxThreads = threads;
    }
    if (queue > this.maxQueue) {
      this.maxQueue = queue;
    }
  }

  public BaseMetrics getMetrics(String functionName) {
    // On a concurrent map, putIfAbsent followed by get makes two threads naming the same new
    // function share the one instance that won the put. A fresh BaseMetrics is still built on
    // every call, even when the key already exists.
    requestsByFunction.putIfAbsent(functionName, new BaseMetrics());
    return requestsByFunction.get(functionName);
  }

  public synchronized String toJSON(int activeThreads, int activeControlThreads) throws Exception {
    this.activeThreads = activeThreads;
    this.activeControlThreads = activeControlThreads;
    Duration d = Duration.between(this.start, Instant.now());
    // For example, 3725 seconds gives "1:02:05". Hours are not wrapped at 24, so two days show as
    // "48:00:00".
    this.upTime = String.format("%d:%02d:%02d", d.toHours(), d.toMinutesPart(), d.toSecondsPart());
    ObjectWriter ow = new ObjectMapper().writer();
    // The call is synchronized, so the snapshot fields set just above cannot be overwritten by
    // another toJSON call before this one serializes them.
    return ow.writeValueAsString(this);
  }
}
