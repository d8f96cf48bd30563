/*
 * Serves the server's metrics JSON over HTTP, written in Rowdat framing as an 8-byte little-endian
 * length followed by UTF-8 bytes, not as plain text.
 */
package com.elnenia.mcs;

import com.google.common.io.LittleEndianDataOutputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class MetricsHandler implements HttpHandler {
  Server server;

  protected MetricsHandler(Server server) {
    this.server = server;
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String response; 
    try {
        response = server.getMetrics();
    } catch (Exception ex) {
        throw new IOException(ex);
    }
    // A length of 0 selects chunked transfer, so no Content-Length is needed.
    exchange.sendResponseHeaders(200, 0);
    LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(exchange.getResponseBody());
    Rowdat.writeString(out, response);
    out.flush();
  }
}
