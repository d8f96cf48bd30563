/*
 * Test callbacks used by the harness. The request and auxiliary-file writers run once, before the
 * server starts. The response reader runs once per request.
 */
package com.elnenia.mcs.test;

import com.google.common.io.LittleEndianDataInputStream;

import java.io.DataOutput;

public abstract class ServerTestCase {
    protected abstract void HandleResponse(LittleEndianDataInputStream channelIn, LittleEndianDataInputStream fileIn) throws Exception;

    protected void WriteRequest(DataOutput fileOut) throws Exception {
    }

    protected void WriteAuxiliaryFile(DataOutput fileOut, int auxIdx) throws Exception {
    }

    /**
     * Returning true rethrows the exception, which ends that thread's iterations; returning false
     * moves on to the next iteration.
     */
    protected boolean HandleException(Exception ex) {
        return true;
    }

    protected void setProperties() {
    }
}
