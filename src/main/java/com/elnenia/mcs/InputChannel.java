package com.elnenia.mcs;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Manages input FileChannel reading based on provided file descriptor.
 */
public class InputChannel implements Closeable {
    /**
     * Either channel or descriptor is set at construction. An instance built from a descriptor
     * opens its channel lazily, on the first getChannel call.
     */
    private FileChannel channel;
    private String id;
    private Integer descriptor;

    /**
     * Initializes a new instance with a given file channel and ID.
     *
     * @param channel FileChannel to read from.
     * @param id      Identifier for the channel.
     */
    public InputChannel(FileChannel channel, String id) {
        this.channel = channel;
        this.id = id;
    }

    /**
     * Initializes a new instance with a file descriptor.
     *
     * @param descriptor File descriptor as an integer.
     */
    public InputChannel(int descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * Gets the FileChannel. If initialized with a descriptor, opens the channel.
     *
     * @return FileChannel for reading.
     * @throws IOException if channel cannot be opened.
     */
    public FileChannel getChannel() throws IOException {
      // A cached channel is returned as is, so repeated calls reuse one open file.
      if (channel != null) {
        return channel;
      }
      else if (descriptor != null) {
        try {
          channel = getRequestFile(descriptor);
        } catch (Exception e) {
          // Any failure opening the file is wrapped, so callers only handle IOException.
          throw new IOException(e);
        }
      }
      else {
        throw new IOException("Missing file descriptor");
      }
      return channel;
    }

    /**
     * Sets the ID for this channel.
     *
     * @param id Identifier to set.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the ID of this channel.
     *
     * @return Identifier of the channel.
     */
    public String getId() {
        return id;
    }

    /**
     * Retrieves the request file using the given file descriptor.
     *
     * @param fd File descriptor of the desired file.
     * @return FileChannel for the requested file.
     * @throws Exception if any error occurs while accessing the file.
     */
    protected FileChannel getRequestFile(int fd) throws Exception {
        String path = Util.getProcessFileName(fd);
        // Mode r makes the returned channel read-only.
        return new ReadOnlyRandomAccessFile(path, "r").getChannel();
    }

    @Override
    public void close() throws IOException {
        // Only an opened channel is closed. A descriptor that was never used leaves nothing to
        // release.
        if (channel != null) {
            channel.close();
        }
    }
}
