/*
 * End-to-end tests for TestServer's handlers. They cover option parsing through a route and
 * through its alias, the auth token read under its alias, the error statuses and messages a caller
 * sees, aux file ids, and rereading the request. Each test builds a Reply with a Check that
 * decodes the handler's reply field by field.
 */
package com.elnenia.mcs.test;

import com.elnenia.mcs.Rowdat;
import com.elnenia.mcs.Server;
import com.elnenia.mcs.Util;
import com.google.common.io.LittleEndianDataInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

@Timeout(120)
class TestServerTest {
    static ServerTestOptions call(String function, Reply.Check check) {
        return new ServerTestOptions(new TestServer(), function, new Reply(check));
    }

    /**
     * An options reply holds the name as a nullable string, then the count as an int, then the
     * values as an int-prefixed list of longs, and finally the flag as a boolean.
     */
    static void assertOptions(LittleEndianDataInputStream body, String name, int count, long[] values, boolean flag) throws Exception {
        assertEquals(name, Rowdat.readStringWithNullIndicator(body));
        assertEquals(count, body.readInt());
        long[] read = new long[body.readInt()];
        for (int i = 0; i < read.length; i++) {
            read[i] = body.readLong();
        }
        assertArrayEquals(values, read);
        assertEquals(flag, body.readBoolean());
    }

    @Test
    void callerHandlers() throws Exception {
        // The token is read under the setting's alias
        UUID token = UUID.randomUUID();
        Reply reply = new Reply((status, length, body) -> {
            assertEquals(200, status);
            assertOptions(body, "caller", 10, new long[]{7, 8}, true);
        }) {
            @Override
            protected void setProperties() {
                super.setProperties();
                System.setProperty(TestServer.tokenAlias, token.toString());
                // A different value goes under the main key. The call still succeeds, so the value
                // read under the alias is the one in use.
                System.setProperty(Server.authTokenKey, "not the token");
            }
        };
        try {
            new ServerTestOptions(new TestServer(), "options?n=caller&count=10&values=7&values=8&flag=true", reply).withAuthKey(token).doTest();
        } finally {
            System.clearProperty(TestServer.tokenAlias);
        }

        // The route alias answers on the control socket, with fresh options
        call("opts?count=1", (status, length, body) -> {
            assertEquals(200, status);
            // Nothing carries over from the earlier call: the name is null, the values are empty
            // and the flag is false.
            assertOptions(body, null, 1, new long[0], false);
        }).withControlFunction(true).doTest();
    }

    static Reply.Check error(long expectedStatus, String expectedMessage) {
        return (status, length, body) -> {
            assertEquals(expectedStatus, status);
            assertEquals(expectedMessage, Reply.message(length, body));
        };
    }

    @Test
    void errorsCallerSees() throws Exception {
        // A request token that differs from the server's gets 401.
        call("echo", error(401, "User is not authorized")).withRequestAuthKey(UUID.randomUUID()).doTest();
        // Files named in the query are not opened for an unauthorized caller
        call("echo", error(401, "")).withRequestAuthKey(UUID.randomUUID()).withFilesInURI(true).doTest();
        // An unknown route gives status 500 and names the route.
        call("nothing", error(500, "Invalid route nothing")).doTest();
        // 11 is one above count's maximum of 10, so the range check fails with status 500.
        call("options?count=11", error(500, "Value 11 for parameter count is greater than the maximum value of 10")).doTest();
        call("oom", error(500, Server.oomMessage)).doTest();
    }

    static String hex(ByteOrder order, long... values) {
        // Each long takes 8 bytes in the given byte order, and the whole buffer is hex-encoded.
        ByteBuffer bb = ByteBuffer.allocate(8 * values.length).order(order);
        for (long value : values) {
            bb.putLong(value);
        }
        return Util.bytesToHex(bb.array());
    }

    static long crc(File f) {
        CRC32 crc = new CRC32();
        // The checksum covers the path's UTF-8 bytes, not the file's contents.
        crc.update(f.getPath().getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }

    @Test
    void auxFileIds() throws Exception {
        File[] aux = {McsServerTest.tempFile("one"), McsServerTest.tempFile("second")};
        for (boolean filesInURI : new boolean[]{false, true}) {
            List<String> expected = new ArrayList<>();
            // Each expected id is the hex of the file length and the path checksum. By
            // descriptors, the id is also prefixed with 999 and uses little-endian order.
            for (File f : aux) {
                // By descriptors the block's first 8 bytes prefix each id, all little-endian
                expected.add(filesInURI ? hex(ByteOrder.BIG_ENDIAN, f.length(), crc(f))
                        : hex(ByteOrder.LITTLE_ENDIAN, 999, f.length(), crc(f)));
            }
            // The reply is an int count followed by that many nullable id strings.
            call("auxIds", (status, length, body) -> {
                assertEquals(200, status);
                List<String> ids = new ArrayList<>();
                for (int i = body.readInt(); i > 0; i--) {
                    ids.add(Rowdat.readStringWithNullIndicator(body));
                }
                assertEquals(expected, ids);
            }).withAuxIn(aux).withAuxFileIds(true).withFilesInURI(filesInURI).doTest();
        }
    }

    @Test
    void duplicateRequestReadsFromStart() throws Exception {
        // reread returns REQUEST twice, which shows that a second read of the request body starts
        // again from the beginning.
        call("reread", (status, length, body) -> {
            assertEquals(200, status);
            assertEquals(Reply.REQUEST, body.readLong());
            assertEquals(Reply.REQUEST, body.readLong());
        }).doTest();
    }
}
