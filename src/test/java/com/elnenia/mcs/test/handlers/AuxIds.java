/*
 * Test handler that replies with the ids of the request's aux file channels, taken from the
 * S2Request stored on the exchange under "s2Request": a little-endian int count, then each id in
 * order in Rowdat's null-indicator string form.
 */
package com.elnenia.mcs.test.handlers;

import com.elnenia.mcs.Function;
import com.elnenia.mcs.InputChannel;
import com.elnenia.mcs.Rowdat;
import com.elnenia.mcs.S2Request;
import com.google.common.io.LittleEndianDataOutputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Writes the id of each aux file
 */
@Function(name = "auxIds")
public class AuxIds implements HttpHandler {
    public void handle(HttpExchange exchange) throws IOException {
        S2Request request = (S2Request) exchange.getAttribute("s2Request");
        LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(exchange.getResponseBody());
        // The count comes first so a reader knows how many id strings follow.
        out.writeInt(request.getAuxFileChannels().length);
        for (InputChannel aux : request.getAuxFileChannels()) {
            Rowdat.writeStringWithNullIndicator(out, aux.getId());
        }
    }
}
