/*
 * Reads and writes a binary encoding of strings and byte blobs over DataInput/DataOutput or a
 * ByteBuffer, with byte order set by the stream or buffer passed in. A value is an 8-byte length
 * followed by its bytes, which are UTF-8 for strings. A list is a run of entries, each led by a
 * flag byte: bit 1 marks null with no payload, and bit 2 says another entry follows. The plain,
 * list and null-indicator forms are not self-describing, so reader and writer must use the same
 * one.
 */
package com.elnenia.mcs;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Rowdat {
	public static List<String> readStrings(DataInput in) throws IOException {
		List<String> l = new ArrayList<String>();
		while (true) {
			byte b = in.readByte();
			// Example: the bytes 02 [len "a"] 03 00 [len "b"] read as ["a", null, "b"].
			if ((b&1) == 1) {
				l.add(null);
			} else {
				l.add(readString(in));
			}

			// The loop always reads at least one flag, so the list form has no encoding for zero
			// entries.
			if ((b&2) == 0) {
				break;
			}
		}
		return l;
	}

	public static String readString(DataInput in) throws IOException {
		long l = in.readLong();
		// Negative lengths and lengths over Integer.MAX_VALUE are refused before allocating,
		// because Java arrays are int-indexed. readFully then waits for every byte or throws
		// EOFException.
		if (l < 0 || l > Integer.MAX_VALUE) {
			throw new IOException("Invalid length: " + l);
		}
		byte buf[] = new byte[(int)l];
		in.readFully(buf);
		return new String(buf, StandardCharsets.UTF_8);
	}

	public static List<String> readStrings(ByteBuffer buffer) {
		List<String> result = new ArrayList<String>();
		while (true) {
			byte b = buffer.get();
			if ((b&1) == 1)
				result.add(null);
			else
				result.add(readString(buffer));
			if ((b&2) == 0)
				break;
		}
		return result;
	}

    // Malformed bytes become U+FFFD, as in readString(DataInput), instead of ending the string
    private static final ThreadLocal<CharsetDecoder> DECODER = ThreadLocal.withInitial(() -> StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE));
	private static final ThreadLocal<CharBuffer> CHAR_BUFFER_CACHE = ThreadLocal.withInitial(() -> CharBuffer.allocate(8192)); // Cache 8K-char buffers

	    /**
	     * UTF-8 yields at most one char per byte, so byteLen chars always suffice. A larger
	     * request allocates double the size (10000 bytes gives 20000 chars), and that buffer stays
	     * cached for the thread.
	     */
	    private static CharBuffer getCharBuffer(int requiredSize) {
        CharBuffer buffer = CHAR_BUFFER_CACHE.get();
        if (buffer.capacity() < requiredSize) {
            buffer = CharBuffer.allocate(requiredSize * 2); // Allocate a larger buffer if needed
            CHAR_BUFFER_CACHE.set(buffer);
        }
        buffer.clear();
        return buffer;
    }

	public static String readString(ByteBuffer buffer) {
		long len = buffer.getLong();
		if (len < 0 || len > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("Invalid string length: " + len);
		}

		int byteLen = (int) len;
		// The duplicate shares content but has its own limit, which bounds the decode to this
		// string. The caller's buffer moves past the string before decoding starts.
		ByteBuffer slice = buffer.duplicate();
		slice.limit(slice.position() + byteLen);
		buffer.position(buffer.position() + byteLen);

		CharsetDecoder decoder = DECODER.get();
		// The decoder is reused per thread, so its state from the previous string must be cleared.
		decoder.reset();

		CharBuffer charBuffer = getCharBuffer(byteLen);
		decoder.decode(slice, charBuffer, true);
		decoder.flush(charBuffer);
		// flip makes the decoded chars readable, and toString copies them out, so the cached
		// buffer can be reused on the next call.
		charBuffer.flip();
		return charBuffer.toString();
	}

    public static String readStringWithNullIndicator(DataInput in) throws IOException {
        byte isNull = in.readByte();
        // Only 0 and 1 are accepted; any other byte throws.
        if (isNull == 1) {
            return null;
        } else if (isNull == 0) {
            return readString(in);
        } else {
            throw new IOException("Invalid null indicator: " + isNull);
        }
    }
	public static List<ByteBuffer> readByteBuffers(DataInput in) throws IOException {
		List<ByteBuffer> l = new ArrayList<ByteBuffer>();
		while (true) {
			byte b = in.readByte();
			if ((b&1) == 1) {
				l.add(null);
			} else {
				l.add(readByteBuffer(in));
			}
			if ((b&2) == 0) {
				break;
			}
		}
		return l;
	}

	public static ByteBuffer readByteBuffer(DataInput in) throws IOException {
		long l = in.readLong();
		if (l < 0 || l > Integer.MAX_VALUE) {
			throw new IOException("Invalid length: " + l);
		}
		byte buf[] = new byte[(int) l];
		in.readFully(buf);
		return ByteBuffer.wrap(buf);
	}

	public static List<ByteBuffer> readByteBuffers(ByteBuffer buffer) throws IOException {
		List<ByteBuffer> l = new ArrayList<ByteBuffer>();
		while (true) {
			byte b = buffer.get();
			if ((b&1) == 1) {
				l.add(null);
			} else {
				l.add(readByteBuffer(buffer));
			}
			if ((b&2) == 0) {
				break;
			}
		}
		return l;
	}

	public static ByteBuffer readByteBuffer(ByteBuffer buffer) throws IOException {
		long len = buffer.getLong();
		if (len < 0 || len > Integer.MAX_VALUE) {
			throw new IOException("Invalid length: " + len);
		}
		int intLen = (int) len;
		// The remaining bytes are checked before copying, and the result wraps a fresh array that
		// shares nothing with the source.
		if (buffer.remaining() < intLen) {
			throw new IOException("Not enough data in buffer");
		}
		byte[] data = new byte[intLen];
		buffer.get(data);
		return ByteBuffer.wrap(data);
	}

	public static void writeStrings(DataOutput out, String[] array) throws IOException {
		// A null array writes nothing, not even a flag byte.
		if (array == null) {
			return;
		}

		for (int i = 0; i < array.length; ++i) {
			byte b = 0;
			if (array[i] == null) {
				b |= 1;
			}
			// Bit 2 is set on every entry but the last. For example, {"x", null} writes 02, length
			// 1, "x", then 01.
			if (i + 1 < array.length) {
				b |= 2;
			}

			out.writeByte(b);
			if (array[i] != null) {
				writeString(out, array[i]);
			}
		}
	}

	/**
	 * Returns the bytes written: 8 plus the UTF-8 length, so "é" gives 10. Null is written as
	 * length 0, the same as "", so a reader gets "" back.
	 */
	public static int writeString(DataOutput out, String s) throws IOException {
		int len = 0;
		if (s != null) {
			byte buf[] = s.getBytes(StandardCharsets.UTF_8);
			out.writeLong(buf.length);
			len += 8;
			out.write(buf);
			len += buf.length;
		} else {
			out.writeLong(0);
			len += 8;
		}
		return len;
	}

    public static int writeStringWithNullIndicator(DataOutput out, String s) throws IOException {
        // The total includes the flag byte: null gives 1, and "ab" gives 1 + 8 + 2 = 11.
        out.writeByte(s == null ? 1 : 0);
        int len = 1;
        if (s != null) {
            len += writeString(out, s);
        }
        return len;
    }
}
