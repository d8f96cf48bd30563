package com.elnenia.mcs;

import com.google.common.io.CountingOutputStream;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

// S2Request wrapper class for FDs passed from server.
public class S2Request implements Closeable {
    // Class for the flags in the Cache Info Payload
    // Whether the file id is part of the request message or not
    // Whether the ancillary buffer is part of the request message or not
    public enum Flags {
        /**
         * Flag values are tested against the upper 32 bits of the request flags, which getMCSFlags
         * extracts.
         */
        FILE_ID_INCLUDED(0x01),
        ANCILLARY_BUFFER_INCLUDED(0x02),
        ;
        public final long value;
        Flags(long v) {
            value = v;
        }
        /**
         * True only when every bit of v is set in flag.
         */
        private static boolean isFlagActive(long flag, Flags v) {
            return (flag & v.value) == v.value;
        }
    }

    // Request attributes
    private long version;
    private long fileDescriptorCount;
    private long payloadLength;
    private long fdMessageCount;
    private long flags;
    private String functionName;
    private long length;


    // Cache info messages
    private InputChannel ancillaryFileChannel;
    private InputChannel[] auxFileChannels;

    // Request and response io.
    private FileChannel requestIn;
    private CountingOutputStream responseOut;

    public static class FDReaderState {
        int totalFDCount;   // Total FD to process
        int fdCursor = 0;   // How many FDs we have marshaled actively
        int[] fdHandles;    // OS handles to open FDs
        long totalFDMessages; // Total FD messages that will be sent
        long totalFDMessagesReceived = 0; // How many FD messages were received

        FDReaderState(long totalFDCount_, long totalFDMessages_) throws IOException {
            totalFDMessages = totalFDMessages_;
            // When FD messages are expected, at least two FDs (request and response) are required.
            // The count must fit in an int because it sizes the handle array.
            if ((totalFDMessages > 0 && totalFDCount_ < 2) || totalFDCount_ > Integer.MAX_VALUE) {
                throw new IOException("Internal error: Invalid FD count [%d]".formatted(totalFDCount_));
            }

            totalFDCount = (int) totalFDCount_;
            assert totalFDCount >= 0;
            fdHandles = new int[totalFDCount];
        }

        // TODO: Get consensus for the case when number of handles are too less for number of fd messages
        // Q. Should we return an error to the caller when fd messages are more than count of FDs?
        public void processNewFDs(int[] handles, int actualFDCount) throws IOException {
            // The extra message's handles are closed here because they are never stored, so
            // close() could not release them.
            if (totalFDMessages <= totalFDMessagesReceived) {
                for (int i = 0; i < actualFDCount; i++) {
                    JNI.close(handles[i]);
                }
                throw new IOException("More than %d FD messages received".formatted(totalFDMessages));
            }
            // Counted before the capacity check, so a message rejected below still uses up one of
            // the expected messages.
            totalFDMessagesReceived++;

            // Capacity is checked before copying, so a rejected message leaves no handles in
            // fdHandles. Its handles are closed instead.
            if (fdHandles.length < fdCursor + actualFDCount) {
                for (int i = 0; i < actualFDCount; i++) {
                    JNI.close(handles[i]);
                }

                throw new IOException("More than %d FDs received".formatted(totalFDCount));
            }

            for (int i = 0; i < actualFDCount; i++) {
                fdHandles[fdCursor++] = handles[i];
            }
        }

        void validate() throws IOException {
            // Fails only once all expected messages have arrived and fewer FDs were received than
            // announced. While messages are still outstanding, a shortfall is not an error.
            if (totalFDMessages == totalFDMessagesReceived && !isReadComplete()) {
                throw new IOException("Inconsistent in receiving file descriptors");
            }
        }

        public boolean expectingMoreMessages() {
            return totalFDMessagesReceived < totalFDMessages;
        }

        boolean isReadComplete() {
            // With no FD messages expected, the read is complete even though fdHandles stays
            // empty.
            return totalFDMessages == 0 || (fdHandles != null && fdCursor == fdHandles.length);
        }

        /**
         * Closes only the handles stored so far (fdCursor), so a partial read releases exactly
         * what it holds.
         */
        void cleanup() {
            // Close all OS handles.
            for (int i = 0; i < fdCursor ; i++) {
                JNI.close(fdHandles[i]);
            }
        }
    }

    // We maintain a list of duplicated request channels
    // so we can close them when a request ends.
    private final ArrayList<FileChannel> duplicateRequestChannels = new ArrayList<>();

    // FD Reader State
    FDReaderState fdReaderState;

    public void initialize() throws IOException {
        fdReaderState = new FDReaderState(fileDescriptorCount, fdMessageCount);
    }

    // Setters and getters
    public void setVersion(long v) { version = v; }

    public long getVersion() { return version; }

    public long getFlags() { return flags; }

    /**
     * Unsigned shift so the top bit does not sign-extend. For example, flags 0x0000000300000000
     * gives 3: file ID and ancillary buffer both set.
     */
    public long getMCSFlags() { return getFlags() >>> 32; }

    public boolean isFlagSet(Flags v) {
        return Flags.isFlagActive(getMCSFlags(), v);
    }

    public void setFileDescriptorCount(long v) { fileDescriptorCount = v; }

    public long getFileDescriptorCount() { return fileDescriptorCount; }

    public void setFdMessageCount(long v) { fdMessageCount = v; }

    public long getFdMessageCount() { return fdMessageCount; }

    public void setPayloadLength(long v) { payloadLength = v; }

    /**
     * Counts the trailing cache-info bytes. This stays 0 until initFileDescriptors has created the
     * aux channels, and the ancillary buffer is never counted.
     */
    public long getCacheInfoPayloadSize() {
        long cacheInfoSize = 0;
        if (isFlagSet(Flags.FILE_ID_INCLUDED) && auxFileChannels != null && auxFileChannels.length > 0) {
            cacheInfoSize += 8; // Number of FDs in the aux FD message. => auxFileChannels.length;
            cacheInfoSize += 8; // Length of the file ID.
            // 16 bytes per aux file. With 3 aux channels the total is 8 + 8 + 48 = 64.
            cacheInfoSize += 16 * auxFileChannels.length; // File ID
        }

        return cacheInfoSize; // TODO: Process ancillary buffer
    }

    /**
     * For example, a payload of 200 bytes with 3 aux channels and the file ID flag set leaves 200
     * - 64 = 136 bytes.
     */
    public long getFunctionLength() {
        // Sub caching data payload.
        return payloadLength - getCacheInfoPayloadSize();
    }

    public void setFlags(long v) { flags = v; }

    public void setFunctionName(String v) { functionName = v; }

    public String getFunctionName() { return functionName; }

    public void setLength(long v) { length = v; }

    public long getLength() { return length; }

    // Setups request and response channel from the received file descriptors.
    public void initFileDescriptors() throws IOException {
        // Validation runs before the early return, so an inconsistent FD count fails even when no
        // FD message is expected.
        fdReaderState.validate();
        if (fdMessageCount == 0) { // We have no message to read file.
            return;
        }

        assert fdReaderState.isReadComplete();
        int[] fd = fdReaderState.fdHandles;
        assert fd.length >= 2;

        boolean hasAncillary = isFlagSet(Flags.ANCILLARY_BUFFER_INCLUDED);
        int ancillaryOffset = hasAncillary ? 1 : 0;

        // File Descriptor Consumption
        // ===========================
        // Mandatory => 1 x Request Content (read) and 1 x Response (Write) Content.
        // Optional => 1 x Ancillary Buffer (if flag is set)
        // Remaining => N x Auxiliary

        // File descriptor layout consumption
        // Request (read), Response(write), [0..1] Ancillary Buffer, [0..N] Auxiliary
        // [0]     => Request,                               (read)
        // [1]     => Response,                              (write)
        // [2]     => (If ancillary flag is set) Ancillary   ,(read),
        // [rest]  => Aux                                    ,(read),
        //

        int auxStartIndex = ancillaryOffset + 2;
        // Aux channels are whatever follows the request, the response and the optional ancillary
        // FD. For example, 5 FDs with the ancillary flag set give 2 aux channels.
        auxFileChannels = new InputChannel[fd.length - auxStartIndex];
        requestIn = Util.getRequestFile(fd[0]);
        FileChannel response = Util.getResponseFile(fd[1]);
        // The count covers bytes written into this stream, including any still held by the buffer.
        responseOut = new CountingOutputStream(new BufferedOutputStream(Channels.newOutputStream(response)));

        if (hasAncillary) {
            FileChannel ancillary = Util.getRequestFile(fd[2]);
            ancillaryFileChannel = new InputChannel(ancillary, null);
        }

        for (int i = auxStartIndex; i < fd.length; i++) {
            FileChannel aux = Util.getRequestFile(fd[i]);
            auxFileChannels[i - auxStartIndex] = new InputChannel(aux, null);
        }
    }

    public void setIOFileChannels(FileChannel request, FileChannel response, InputChannel[] auxFiles) throws IOException {
        requestIn = request;
        responseOut = new CountingOutputStream(new BufferedOutputStream(Channels.newOutputStream(response)));
        auxFileChannels = auxFiles;
    }


    public FileChannel getRequestIn() { return requestIn; }

    /**
     * Synchronized because the tracking list is a plain ArrayList. Every duplicate is recorded so
     * that close() releases it.
     */
    public synchronized FileChannel getDuplicateRequest() throws IOException{
        // Opens a new channel on the request FD, positioned at the start.
        FileChannel duplicateChannel = Util.getRequestFile(fdReaderState.fdHandles[0]);
        duplicateRequestChannels.add(duplicateChannel);
        // Position reset so the caller reads the request from its first byte.
        duplicateChannel.position(0);
        return duplicateChannel;
    }

    public CountingOutputStream getResponseOut() { return responseOut; }
    public void flushResponse() throws IOException { responseOut.flush(); }
    /**
     * Includes bytes written but still buffered; flushResponse pushes them to the channel.
     */
    public long flushedCount() { return responseOut.getCount(); }

    public InputChannel getAncillaryFileChannel() { return ancillaryFileChannel; }

    public InputChannel[] getAuxFileChannels() { return auxFileChannels; }

    // Closes all received FDs and the channels opened on them.
    @Override
    public void close() {
        // fdReaderState is null when initialize() was never called.
        if (fdReaderState != null) {
            fdReaderState.cleanup();
        }

        // Each close ignores failures, so one failing channel does not stop the rest from closing.
        Util.closeAndIgnore(requestIn);
        Util.closeAndIgnore(responseOut);
        Util.closeAndIgnore(ancillaryFileChannel);
        if (auxFileChannels != null) {
            for (InputChannel ic : auxFileChannels) {
                Util.closeAndIgnore(ic);
            }
        }
        for (FileChannel duplicateChannel : duplicateRequestChannels) {
            Util.closeAndIgnore(duplicateChannel);
        }

        // Cleared so a later close() does not close the same duplicates again.
        duplicateRequestChannels.clear();
    }

    @Override
    public String toString() {
        return "S2Request{" +
            "version=" + version +
            ", fileDescriptorCount=" + fileDescriptorCount +
            ", fdMessageCount=" + fdMessageCount +
            ", functionName='" + functionName + '\'' +
            ", length=" + length +
            '}';
    }
}
