/*
 * Control function that ignores the request and writes the little-endian int 1 as its whole
 * response body.
 */
package com.elnenia.mcs.handlers;

import com.google.common.io.LittleEndianDataOutputStream;
import com.elnenia.mcs.Function;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

@Function(name = "ping", control = true)
public class Ping implements HttpHandler {
  public void handle(HttpExchange exchange) throws IOException {
    LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(exchange.getResponseBody());
    out.writeInt(1);
  }
}
