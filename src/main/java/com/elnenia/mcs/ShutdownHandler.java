/*
 * Handles an HTTP request by calling the server's shutdown, then answering with status 200 and a
 * body holding the single int 1.
 */
package com.elnenia.mcs;

import com.google.common.io.LittleEndianDataOutputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class ShutdownHandler implements HttpHandler {

    Server server;
    protected ShutdownHandler(Server server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        server.shutdown();
        // A length of 0 makes the body chunked, so no size is declared up front.
        exchange.sendResponseHeaders(200, 0);
        LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(exchange.getResponseBody());
        // Little-endian, so the body is the four bytes 01 00 00 00.
        out.writeInt(1);
        out.flush();
    }
}
