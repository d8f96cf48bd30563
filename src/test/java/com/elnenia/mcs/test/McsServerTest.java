/*
 * End-to-end tests that start McsServer through ServerTestOptions and check replies from its
 * built-in functions: echo, ancillaryBufferEcho, and the control functions ping, metrics and
 * shutdown. The tests vary how files reach the server (by descriptors or by paths in the URI,
 * in-process or out of process), the number of connections and iterations, the sentinel file, idle
 * shutdown, logging and argument errors. Each Reply carries a check that reads the status, the
 * length and the response file.
 */
package com.elnenia.mcs.test;

import com.elnenia.mcs.McsServer;
import com.elnenia.mcs.Rowdat;
import com.elnenia.mcs.Server;
import com.google.common.io.LittleEndianDataInputStream;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

@Timeout(120)
class McsServerTest {
    /**
     * An echo reply holds the "e" parameter as a nullable string, followed by the long that Reply
     * wrote as the request.
     */
    static final Reply.Check echoCheck = (status, length, body) -> {
        assertEquals(200, status);
        assertEquals("hello server", Rowdat.readStringWithNullIndicator(body));
        assertEquals(Reply.REQUEST, body.readLong());
    };
    static final Reply echoed = new Reply(echoCheck);

    static ServerTestOptions echo(ServerTestCase testCase) {
        // In the query, "+" decodes to a space, which gives "hello server".
        return new ServerTestOptions(new McsServer(), "echo?e=hello+server", testCase);
    }

    static File tempFile(String content) throws Exception {
        File f = File.createTempFile("mcs-test-", ".tmp");
        Files.writeString(f.toPath(), content);
        return f;
    }

    @Test
    void echoByDescriptorsAndByPath() throws Exception {
        echo(echoed).doTest();
        echo(echoed).withFilesInURI(true).doTest();
    }

    @Test
    void echoOutOfProcess() throws Exception {
        echo(echoed).withOutOfProcess(true).doTest();
    }

    static String echoedFile(LittleEndianDataInputStream body) throws Exception {
        String content = Rowdat.readStringWithNullIndicator(body);
        // Each entry is the file content followed by its length, and the length is -1 when the
        // content is null.
        assertEquals(content == null ? -1 : content.length(), body.readLong());
        return content;
    }

    /**
     * Reads ancillaryBufferEcho's reply: the ancillary entry, then the aux entries
     */
    static List<String> echoedFiles(LittleEndianDataInputStream body) throws Exception {
        List<String> files = new ArrayList<>();
        files.add(echoedFile(body));
        // An int count comes first, then that many entries.
        for (int n = body.readInt(); n > 0; n--) {
            files.add(echoedFile(body));
        }
        return files;
    }

    @Test
    void ancillaryBufferEcho() throws Exception {
        File[] aux = {tempFile("first aux"), tempFile("second aux")};
        for (boolean filesInURI : new boolean[]{false, true}) {
            new ServerTestOptions(new McsServer(), "ancillaryBufferEcho", new Reply((status, length, body) -> {
                assertEquals(200, status);
                // When files travel as paths in the URI, the ancillary entry comes back null while
                // both aux files are still read.
                assertEquals(Arrays.asList(filesInURI ? null : "ancillary", "first aux", "second aux"), echoedFiles(body));
            })).withAncillaryFile(tempFile("ancillary")).withAuxIn(aux).withFilesInURI(filesInURI).doTest();
        }
    }

    @Test
    void moreDescriptorsThanOneMessage() throws Exception {
        // 300 aux files plus the request files make more descriptors than one message carries, so
        // the server must gather several messages.
        File[] aux = new File[300];
        for (int i = 0; i < aux.length; i++) {
            aux[i] = tempFile("aux " + i);
        }
        new ServerTestOptions(new McsServer(), "ancillaryBufferEcho", new Reply((status, length, body) -> {
            assertEquals(200, status);
            List<String> files = echoedFiles(body);
            // 301 is the ancillary entry plus the 300 aux entries, with the aux entries in send
            // order.
            assertEquals(301, files.size());
            for (int i = 0; i < aux.length; i++) {
                assertEquals("aux " + i, files.get(i + 1));
            }
        })).withAuxIn(aux).doTest();
    }

    @Test
    void controlSocket() throws Exception {
        new ServerTestOptions(new McsServer(), "ping", new Reply((status, length, body) -> {
            assertEquals(200, status);
            assertEquals(1, body.readInt());
        })).withControlFunction(true).doTest();

        AtomicInteger run = new AtomicInteger();
        new ServerTestOptions(new McsServer(), "metrics", new Reply((status, length, body) -> {
            assertEquals(200, status);
            JSONObject metrics = new JSONObject(Rowdat.readString(body)).getJSONObject("requestsByFunction").getJSONObject("metrics");
            // On iteration k the metrics call has already been counted as a request but is not yet
            // completed. So requests is k+1 and completed is k, giving 1/0 and then 2/1.
            assertEquals(run.get() + 1, metrics.getInt("requests"));
            assertEquals(run.getAndIncrement(), metrics.getInt("completed"));
        })).withControlFunction(true).withIterations(2).doTest();

        new ServerTestOptions(new McsServer(), "shutdown", new Reply((status, length, body) -> {
            assertEquals(200, status);
            assertEquals(1, body.readInt());
        })).withControlFunction(true).doTest();
    }

    @Test
    void sentinelHoldsMetrics() throws Exception {
        File sentinel = tempFile("");
        echo(echoed).withSentinelFile(sentinel).doTest();
        assertTrue(new JSONObject(Files.readString(sentinel.toPath())).has("requestsByFunction"));
    }

    @Test
    void failedCallStillStopsServer() throws Exception {
        File sentinel = tempFile("");
        assertThrows(Exception.class, () -> echo(new Reply((status, length, body) -> fail("refused"))).withSentinelFile(sentinel).doTest());
        // A server still running would write its sentinel again within a second
        assertTrue(sentinel.delete());
        // Waits twice the sentinel interval before checking that no file was written again.
        Thread.sleep(2000);
        assertFalse(sentinel.exists());
    }

    static String socketPath() throws Exception {
        File f = File.createTempFile("mcs-", ".sock");
        f.delete();
        return f.getPath();
    }

    @Test
    void stopsWhenIdle() throws Exception {
        // A one-second idle limit makes startServer return 0 by itself with no client. The socket
        // file is still present afterwards.
        System.setProperty(Server.maxIdleSecondsKey, "1");
        System.setProperty(Server.authTokenKey, "idle");
        String socket = socketPath();
        try {
            assertEquals(0, Server.startServer(new McsServer(), new String[]{"-n", socket, "-t"}));
            assertTrue(new File(socket).exists());
        } finally {
            System.clearProperty(Server.maxIdleSecondsKey);
        }
    }

    @Test
    void logFile() throws Exception {
        String log = socketPath() + ".log";
        echo(echoed).withCommandLineArguments(new String[]{"-l", log}).doTest();
        // The log lands in the given path with ".0" appended.
        assertTrue(Files.readString(Path.of(log + ".0")).contains("Starting server with"));
    }

    @Test
    void severalConnections() throws Exception {
        AtomicInteger answered = new AtomicInteger();
        ServerTestStats[] stats = echo(new Reply((status, length, body) -> {
            echoCheck.accept(status, length, body);
            answered.incrementAndGet();
        })).withThreads(3).withIterations(4).doTest();
        // One stats entry per thread and 4 iterations each, so 3 × 4 = 12 replies are checked.
        assertEquals(3, stats.length);
        for (ServerTestStats s : stats) {
            assertEquals(4, s.iterations);
        }
        assertEquals(12, answered.get());
    }

    @Test
    void start() throws Exception {
        // Without arguments startServer reports failure with a nonzero status.
        assertNotEquals(0, Server.startServer(new McsServer(), new String[0]));

        System.clearProperty(Server.authTokenKey);
        String socket = socketPath();
        // With the auth token property cleared, startServer still returns 0, and the socket file
        // is gone afterwards.
        assertEquals(0, Server.startServer(new McsServer(), new String[]{"-n", socket}));
        assertFalse(new File(socket).exists());
    }
}
