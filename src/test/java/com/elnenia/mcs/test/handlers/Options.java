/*
 * Test handler that echoes its @Option fields back in little-endian form, in this order: name as a
 * null-indicator string, count, then the length and elements of values, then flag.
 */
package com.elnenia.mcs.test.handlers;

import com.elnenia.mcs.Function;
import com.elnenia.mcs.Option;
import com.elnenia.mcs.Rowdat;
import com.google.common.io.LittleEndianDataOutputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Writes back its options: name, count, the values and flag
 */
@Function(name = "options", control = true)
public class Options implements HttpHandler {
    // Not public, as a caller's option field may be
    @Option(aliases = {"n"})
    String name;

    @Option(min = 1, max = 10)
    public int count;

    @Option
    public long[] values;

    @Option
    public boolean flag;

    public void handle(HttpExchange exchange) throws IOException {
        LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(exchange.getResponseBody());
        Rowdat.writeStringWithNullIndicator(out, name);
        out.writeInt(count);
        // A null values array is written as length 0 with no elements, so an absent option and an
        // empty array read back the same.
        out.writeInt(values == null ? 0 : values.length);
        for (int i = 0; values != null && i < values.length; i++) {
            out.writeLong(values[i]);
        }
        out.writeBoolean(flag);
    }
}
