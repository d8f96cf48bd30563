/*
 * Test handler that always throws OutOfMemoryError, so an Error rather than an Exception escapes
 * handle.
 */
package com.elnenia.mcs.test.handlers;

import com.elnenia.mcs.Function;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

@Function(name = "oom")
public class OutOfMemory implements HttpHandler {
    public void handle(HttpExchange exchange) {
        throw new OutOfMemoryError();
    }
}
