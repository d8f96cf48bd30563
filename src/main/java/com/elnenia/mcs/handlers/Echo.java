/*
 * Test function that reads one little-endian long from the request body and replies with the echo
 * option string followed by that same long.
 */
package com.elnenia.mcs.handlers;

import com.google.common.io.LittleEndianDataInputStream;
import com.google.common.io.LittleEndianDataOutputStream;
import com.elnenia.mcs.Function;
import com.elnenia.mcs.Option;
import com.elnenia.mcs.Rowdat;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

@Function(name = "echo", test = true)
public class Echo implements HttpHandler {

  @Option(aliases = {"e", "echo"})
  public String echo;

  public void handle(HttpExchange exchange) throws IOException {
    LittleEndianDataInputStream in = new LittleEndianDataInputStream(exchange.getRequestBody());
    long longValue = in.readLong();
    LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(exchange.getResponseBody());
    // The echo field may be null, so it goes through the null-indicator writer.
    Rowdat.writeStringWithNullIndicator(out, echo);
    out.writeLong(longValue);
  }
}
