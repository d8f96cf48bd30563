/*
 * Checks that InputChannel wraps a raw file descriptor as a readable channel. The channel is
 * opened only on first request and cached afterwards. A bad or absent descriptor surfaces as an
 * IOException from getChannel, not from the constructor.
 */
package com.elnenia.mcs;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class InputChannelTest {
    @Test
    void opensDescriptorLazily() throws Exception {
        File f = File.createTempFile("mcs-input-", ".tmp");
        Files.writeString(f.toPath(), "content");
        // Util.getFD turns the stream's FileDescriptor into its number. The try block then closes
        // the channel first and the stream second.
        try (var in = new FileInputStream(f); var channel = new InputChannel(Util.getFD(in.getFD()))) {
            ByteBuffer bb = ByteBuffer.allocate(7);
            channel.getChannel().read(bb);
            assertEquals("content", new String(bb.array()));
            // Getting the identical object on a second call shows that the channel is cached after
            // the first open.
            assertSame(channel.getChannel(), channel.getChannel());
        }

        // Nothing is opened until the channel is asked for
        var closed = new InputChannel(Integer.MAX_VALUE);
        // Integer.MAX_VALUE is not an open descriptor, yet the constructor succeeds and the
        // failure appears only on getChannel.
        assertThrows(IOException.class, closed::getChannel);

        assertEquals("Missing file descriptor", assertThrows(IOException.class, () -> new InputChannel(null, null).getChannel()).getMessage());
    }
}
