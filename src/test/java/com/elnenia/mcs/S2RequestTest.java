/*
 * Tests S2Request.FDReaderState, which collects file descriptors arriving in socket messages. The
 * test uses real descriptors passed over a Unix domain socket pair through JNI.sendFds and
 * JNI.readFds. Whether a received descriptor is open is checked through /proc/self/fd, which ties
 * the test to Linux. The cases cover extra descriptors or messages being rejected with every
 * rejected descriptor closed, cleanup closing the stored ones, and validate failing when fewer
 * descriptors arrive than expected.
 */
package com.elnenia.mcs;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class S2RequestTest {
    /**
     * Passes count descriptors of one file over a socket pair, as a client does, and returns the
     * received ones
     */
    static int[] receiveDescriptors(int count) throws Exception {
        File data = File.createTempFile("mcs-fd-", ".tmp");
        // The socket path is derived from the temp file so that it is unique. bind creates it, so
        // the finally block deletes it.
        File socket = new File(data.getPath() + ".sock");
        var address = UnixDomainSocketAddress.of(socket.toPath());
        try (var server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(address);
             var client = SocketChannel.open(address);
             var peer = server.accept();
             var file = new FileInputStream(data)) {
            int[] fds = new int[count];
            // The same descriptor is sent count times. The receiving side gets a distinct new
            // descriptor for each copy.
            Arrays.fill(fds, Util.getFD(file.getFD()));
            // JNI fills both slots. The assertion below expects the received count in the first
            // slot and 0 in the second.
            int[] result = new int[2];
            JNI.sendFds(Util.getSocketHandle(client), fds, result);
            // Sized to JNI.MAX_FD_COUNT so that one read can hold the largest message.
            int[] received = new int[JNI.MAX_FD_COUNT];
            JNI.readFds(Util.getSocketHandle(peer), received, result);
            assertArrayEquals(new int[]{count, 0}, result);
            return Arrays.copyOf(received, count);
        } finally {
            socket.delete();
        }
    }

    static boolean isOpen(int fd) {
        // Entries under /proc/self/fd are symbolic links, and NOFOLLOW_LINKS tests the entry
        // itself, not the file it points to.
        return Files.exists(Path.of("/proc/self/fd/" + fd), LinkOption.NOFOLLOW_LINKS);
    }

    static void assertRejectedAndClosed(S2Request.FDReaderState state, int[] fds, String message) {
        assertEquals(message, assertThrows(IOException.class, () -> state.processNewFDs(fds, fds.length)).getMessage());
        for (int fd : fds) {
            assertFalse(isOpen(fd));
        }
    }

    @Test
    void fdReaderStateRejectsExtras() throws Exception {
        // With (2, 1), two descriptors in one message complete the read. Any further message
        // breaks the one-message limit.
        var state = new S2Request.FDReaderState(2, 1);
        int[] stored = receiveDescriptors(2);
        state.processNewFDs(stored, 2);
        assertTrue(state.isReadComplete());
        assertRejectedAndClosed(state, receiveDescriptors(1), "More than 1 FD messages received");
        state.cleanup();
        assertFalse(isOpen(stored[0]));

        // With (2, 2) a second message would be allowed, but three descriptors exceed the limit of
        // two, so all three are closed.
        assertRejectedAndClosed(new S2Request.FDReaderState(2, 2), receiveDescriptors(3), "More than 2 FDs received");
    }

    @Test
    void fdReaderStateValidatesCount() throws Exception {
        var state = new S2Request.FDReaderState(3, 1);
        // Only 2 of the 3 expected descriptors arrive, so validate reports the mismatch.
        state.processNewFDs(receiveDescriptors(2), 2);
        assertEquals("Inconsistent in receiving file descriptors", assertThrows(IOException.class, state::validate).getMessage());
        // Closes the two descriptors that were stored before the failure.
        state.cleanup();
    }
}
