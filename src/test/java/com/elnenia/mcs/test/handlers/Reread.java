/*
 * Test handler that reads the first little-endian long from the exchange body, then reads the
 * first long again from the S2Request's duplicate request channel, and writes both longs back in
 * that order.
 */
package com.elnenia.mcs.test.handlers;

import com.elnenia.mcs.Function;
import com.elnenia.mcs.S2Request;
import com.google.common.io.LittleEndianDataInputStream;
import com.google.common.io.LittleEndianDataOutputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.channels.Channels;

/**
 * Reads the request's first long, then again from a duplicate of the request, and writes both
 */
@Function(name = "reread")
public class Reread implements HttpHandler {
    public void handle(HttpExchange exchange) throws IOException {
        S2Request request = (S2Request) exchange.getAttribute("s2Request");
        long first = new LittleEndianDataInputStream(exchange.getRequestBody()).readLong();
        // A new stream is opened over the duplicate channel, so if the duplicate starts where the
        // body started, both written values are equal.
        long again = new LittleEndianDataInputStream(Channels.newInputStream(request.getDuplicateRequest())).readLong();
        LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(exchange.getResponseBody());
        out.writeLong(first);
        out.writeLong(again);
    }
}
