/*
 * A ServerTestCase whose request is the single long REQUEST. Its response handling reads two longs
 * from the channel, the status and then the length, and passes them with the response file to a
 * Check. setProperties copies the native library from the base path given in the environment to
 * the one given by the system property, when it is missing there.
 */
package com.elnenia.mcs.test;

import com.elnenia.mcs.Server;
import com.google.common.io.LittleEndianDataInputStream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A test case that sends one long as the request and hands the reply's status, length and
 * response file to a check. It puts the native library where ServerTestUtil points the server.
 */
public class Reply extends ServerTestCase {
    /**
     * A distinctive value that the echo and reread functions return, so a check can tell that the
     * request body was read.
     */
    public static final long REQUEST = 1234567890123L;

    public interface Check {
        void accept(long status, long length, LittleEndianDataInputStream body) throws Exception;
    }

    private final Check check;

    public Reply(Check check) {
        this.check = check;
    }

    @Override
    protected void WriteRequest(DataOutput fileOut) throws Exception {
        fileOut.writeLong(REQUEST);
    }

    @Override
    protected void HandleResponse(LittleEndianDataInputStream channelIn, LittleEndianDataInputStream fileIn) throws Exception {
        // The status long comes first and the length long second. A Check receives them in that
        // order.
        check.accept(channelIn.readLong(), channelIn.readLong(), fileIn);
    }

    @Override
    protected void setProperties() {
        // The build puts the library under the environment's base path
        Path lib = Path.of(System.getProperty(Server.serverBasePathKey), "mcs", "libmcs.so");
        try {
            // The library is copied only when absent, so later tests in the same run reuse the
            // first copy.
            if (Files.notExists(lib)) {
                Files.createDirectories(lib.getParent());
                Files.copy(Path.of(System.getenv(Server.serverBasePathKey), "mcs", "libmcs.so"), lib);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * The error message of a failed request
     */
    public static String message(long length, DataInput body) throws IOException {
        // The length is cast to int, and exactly that many bytes are read and decoded as UTF-8.
        byte[] buf = new byte[(int) length];
        body.readFully(buf);
        return new String(buf, StandardCharsets.UTF_8);
    }
}
