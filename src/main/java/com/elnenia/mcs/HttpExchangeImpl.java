/*
 * Adapts one S2Request to the com.sun.net.httpserver HttpExchange API so that handlers written for
 * that API can run on it. The request body is read from the request's input channel, and the
 * response is written straight to the request's response output. Of sendResponseHeaders only the
 * status code is kept, and the caller reads it back through getResponseCode. The URI is built from
 * the function name, so a handler's query parsing works on it. Attributes live in a per-exchange
 * map that is seeded with the request under "s2Request". Headers, method, addresses, protocol,
 * context and principal carry no data.
 */
package com.elnenia.mcs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpPrincipal;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.channels.Channels;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The exchange a handler gets for one request: the body is the request file and the response
 * goes to the response file, whose byte count becomes the reply's length.
 */
public class HttpExchangeImpl extends HttpExchange {
    private final S2Request request;
    private final Logger handlerLogger;
    private final Map<String, Object> attributes = new HashMap<>();
    /**
     * Stays -1 until sendResponseHeaders runs, so a handler that never sends headers shows -1
     * through getResponseCode.
     */
    private int responseCode = -1;

    public HttpExchangeImpl(S2Request request, Logger handlerLogger) {
        this.request = request;
        this.handlerLogger = handlerLogger;
        // Seeding the map lets a handler reach the underlying S2Request with
        // getAttribute("s2Request"). A later setAttribute under that name replaces it.
        attributes.put("s2Request", request);
    }

    /**
     * The logger of the handler's own class, or null
     */
    public Logger getLogger() {
        return handlerLogger;
    }

    @Override
    public Headers getRequestHeaders() {
        // Each call returns a new empty Headers, so anything put into one is not seen by a later
        // call.
        return new Headers();
    }

    @Override
    public Headers getResponseHeaders() {
        return new Headers();
    }

    /**
     * The function name with its path and query
     */
    @Override
    public URI getRequestURI() {
        // URI.create throws IllegalArgumentException when the function name is not valid URI
        // syntax, for example when it has an unescaped space.
        return URI.create(request.getFunctionName());
    }

    @Override
    public String getRequestMethod() {
        return null;
    }

    @Override
    public HttpContext getHttpContext() {
        return null;
    }

    /**
     * Does nothing, so the request's input channel and response output are not closed by a handler
     * that closes the exchange.
     */
    @Override
    public void close() {
    }

    @Override
    public InputStream getRequestBody() {
        // A new stream wraps the channel on every call. Closing that stream also closes the
        // channel, as Channels.newInputStream does.
        return Channels.newInputStream(request.getRequestIn());
    }

    @Override
    public OutputStream getResponseBody() {
        // Writes go directly to the request's response output, and the responseLength given to
        // sendResponseHeaders does not bound them.
        return request.getResponseOut();
    }

    /**
     * Only the code is kept; the length is the count of bytes written to the response body.
     */
    @Override
    public void sendResponseHeaders(int rCode, long responseLength) {
        responseCode = rCode;
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return null;
    }

    @Override
    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public InetSocketAddress getLocalAddress() {
        return null;
    }

    @Override
    public String getProtocol() {
        return null;
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    @Override
    public void setStreams(InputStream i, OutputStream o) {
    }

    @Override
    public HttpPrincipal getPrincipal() {
        return null;
    }
}
