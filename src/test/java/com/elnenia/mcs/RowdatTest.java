/*
 * Round-trips Rowdat's little-endian encoding. Data is written through Guava's
 * LittleEndianDataOutputStream and read back both from a stream and from a little-endian
 * ByteBuffer. Each test checks that the two read paths agree on null entries, malformed UTF-8,
 * null indicators and bad length prefixes. The helpers build a byte array from a writer lambda and
 * wrap it either way, so every test can feed the same bytes to both readers.
 */
package com.elnenia.mcs;

import com.google.common.io.LittleEndianDataInputStream;
import com.google.common.io.LittleEndianDataOutputStream;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RowdatTest {
    interface Writer {
        void write(LittleEndianDataOutputStream out) throws IOException;
    }

    /**
     * Runs the lambda against an in-memory little-endian stream and returns every byte it wrote.
     */
    static byte[] bytes(Writer writer) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writer.write(new LittleEndianDataOutputStream(bytes));
        return bytes.toByteArray();
    }

    static LittleEndianDataInputStream in(byte[] bytes) {
        return new LittleEndianDataInputStream(new ByteArrayInputStream(bytes));
    }

    static ByteBuffer buffer(byte[] bytes) {
        // ByteBuffer defaults to big-endian, so without this order the 8-byte length prefixes
        // would be read with their bytes reversed.
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    static String text(ByteBuffer bb) {
        // A null buffer maps to null, so a list that holds a null entry still compares equal to
        // the strings that were written.
        return bb == null ? null : StandardCharsets.UTF_8.decode(bb).toString();
    }

    @Test
    void stringsAndBuffersWithNulls() throws IOException {
        List<String> strings = Arrays.asList("a", null, "é");
        // The null in the middle checks that a null entry neither drops nor shifts the entries
        // after it. "é" takes two UTF-8 bytes, so the length prefix counts bytes and not chars.
        byte[] written = bytes(out -> Rowdat.writeStrings(out, strings.toArray(new String[0])));
        assertEquals(strings, Rowdat.readStrings(in(written)));
        assertEquals(strings, Rowdat.readStrings(buffer(written)));
        assertEquals(strings, Rowdat.readByteBuffers(in(written)).stream().map(RowdatTest::text).toList());
        assertEquals(strings, Rowdat.readByteBuffers(buffer(written)).stream().map(RowdatTest::text).toList());
    }

    @Test
    void malformedUtf8ReadsAlike() throws IOException {
        byte[] written = bytes(out -> {
            // A length prefix of 3 as a little-endian long, then three bytes. 0xFF is never valid
            // in UTF-8, so both readers must replace it with U+FFFD.
            out.writeLong(3);
            out.write(new byte[]{'a', (byte) 0xFF, 'b'});
        });
        assertEquals("a\uFFFDb", Rowdat.readString(in(written)));
        assertEquals("a\uFFFDb", Rowdat.readString(buffer(written)));
    }

    @Test
    void nullIndicator() throws IOException {
        byte[] written = bytes(out -> {
            Rowdat.writeStringWithNullIndicator(out, null);
            Rowdat.writeStringWithNullIndicator(out, "x");
            // A raw indicator byte of 2 is neither of the values that writeStringWithNullIndicator
            // produces, so the third read fails.
            out.writeByte(2);
        });
        LittleEndianDataInputStream in = in(written);
        assertNull(Rowdat.readStringWithNullIndicator(in));
        assertEquals("x", Rowdat.readStringWithNullIndicator(in));
        assertEquals("Invalid null indicator: 2", assertThrows(IOException.class, () -> Rowdat.readStringWithNullIndicator(in)).getMessage());
    }

    @Test
    void rejectsBadLengths() throws IOException {
        byte[] negative = bytes(out -> out.writeLong(-1));
        assertThrows(IOException.class, () -> Rowdat.readString(in(negative)));
        // For a negative length the ByteBuffer string reader throws IllegalArgumentException,
        // while the other three readers throw IOException. This test pins down that difference.
        assertThrows(IllegalArgumentException.class, () -> Rowdat.readString(buffer(negative)));
        assertThrows(IOException.class, () -> Rowdat.readByteBuffer(in(negative)));
        assertThrows(IOException.class, () -> Rowdat.readByteBuffer(buffer(negative)));

        byte[] shortData = bytes(out -> {
            // The prefix claims 5 bytes but only 2 follow, so the buffer reader must refuse
            // instead of reading past the end.
            out.writeLong(5);
            out.writeShort(1);
        });
        assertEquals("Not enough data in buffer", assertThrows(IOException.class, () -> Rowdat.readByteBuffer(buffer(shortData))).getMessage());
    }
}
