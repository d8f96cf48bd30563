/*
 * Per-thread timing from one run, in milliseconds: doTest fills in the total and the highest
 * iteration time, then divides the total by the configured iterations for the average.
 */
package com.elnenia.mcs.test;

public class ServerTestStats {
    int iterations;
    long totalElapsed;
    double testAverageDuration;
    double testHighDuration;

    @Override
    public String toString() {
        return "testStats{" +
                "iterations=" + iterations +
                ", totalElapsed=" + totalElapsed +
                ", testAverageDuration=" + testAverageDuration +
                ", testHighDuration=" + testHighDuration +
                '}';
    }
}
