package com.elnenia.mcs;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Handles native method calls for file descriptor operations via JNI.
 */
public class JNI {

	/**
     * Maximum number of file descriptors that can be read in a single call.
     */
	final static int MAX_FD_COUNT = 255;

	static {
		// The library path is the S2_SERVER_BASE_PATH setting plus this suffix. If loading fails,
		// the JNI class itself fails to initialize.
		String libPath = "/mcs/libmcs.so";
		System.load(new File(Util.getGlobalProperty(
				new String[]{"S2_SERVER_BASE_PATH"}, true) + libPath).getAbsolutePath());
	}

	/**
     * Indexes into the result array filled by the native read and send calls.
     */
	enum ReadResultIndex {
		FDCount,
		ErrorCode
	}

	/**
     * Reads file descriptors from a handle.
     *
     * @param handle The handle from which to read the FDs.
     * @param state  State object holding the current reading context.
     * @throws IOException if any error occurs during reading.
     */
	public static void readFileDescriptors(int handle, S2Request.FDReaderState state) throws IOException {
		while (state.expectingMoreMessages()) {
			// Each round uses a fresh result array. ErrorCode starts at -1, so an array the native
			// call leaves untouched reads as a failure.
			var result = new int[ReadResultIndex.values().length];
			result[ReadResultIndex.FDCount.ordinal()] = 0;
			result[ReadResultIndex.ErrorCode.ordinal()] = -1;
			var fdBuffer = new int[MAX_FD_COUNT];
			readFds(handle, fdBuffer, result); // Native method call.
			int resultCode = result[ReadResultIndex.ErrorCode.ordinal()];
			int fdCount = result[ReadResultIndex.FDCount.ordinal()];
			assert fdCount >= 0;
			if (resultCode != 0) {
				throw new IOException(String.format("Error %d while reading file descriptors", resultCode));
			}
			// Zero descriptors means nothing more arrived. The loop stops even if the state still
			// expects messages.
			if (fdCount <= 0) {
				break;
			}
			state.processNewFDs(fdBuffer, fdCount);
		}
	}

	/**
     * Native method to call read of file descriptors from a handle.
     *
     * @param handle  The handle from which FDs are to be read.
     * @param fds     Array to store the read file descriptors.
     * @param result  Result array to store the quantity of read FDs (in [0] position) and error code (in [1] position).
     */
	public static native void readFds(int handle, int[] fds, int[] result);

	/**
     * Native method to close a handle.
     *
     * @param handle The handle to close.
     */
	public static native void close(int handle);

	/**
     * Native method to obtain a number from JNI.
     */
	public static native int giveMeANumber();

	/**
     * Native method to send an array of file descriptors over a handle.
     *
     * @param handle  The handle over which FDs are to be sent.
     * @param fds     Array containing the file descriptors to send.
     * @param result  Result array; the error code is stored in [1] position.
     */
	public static native void sendFds(int handle, int[] fds, int[] result);

	/**
     * Sends file descriptors in chunks of a predefined maximum size.
     *
     * @param handle  The handle over which to send file descriptors.
     * @param fds     Array containing the file descriptors to send.
     * @return The number of chunks of file descriptors sent.
     * @throws IOException if sending the file descriptors fails.
     */
	public static int sendFileDescriptors(int handle, int[] fds) throws IOException {
		// Each message carries two fewer than the read limit, so 253. For example, 600 fds go out
		// as 253, 253 and 94, which is three messages.
		int MAX_FD_COUNT_SEND = MAX_FD_COUNT - 2;
		int offset = 0;
		int messageCount = 0;
		while (offset < fds.length) {
			var result = new int[ReadResultIndex.values().length];
			result[ReadResultIndex.FDCount.ordinal()] = 0;
			result[ReadResultIndex.ErrorCode.ordinal()] = -1;
			// The last chunk is trimmed to what remains. An empty array sends nothing and returns
			// 0.
			var buffer = Arrays.copyOfRange(fds, offset, Math.min(fds.length, offset + MAX_FD_COUNT_SEND));
			sendFds(handle, buffer, result);
			int resultCode = result[ReadResultIndex.ErrorCode.ordinal()];
			if (resultCode != 0) {
				throw new IOException("Error sending FDs");
			}
			// On the last chunk, stepping by the full size can pass the end, which ends the loop.
			offset += MAX_FD_COUNT_SEND;
			messageCount++;
		}
		return messageCount;
	}
}
