/*
 * Covers Util's query and settings helpers: splitting a URI query into a multimap, redacting named
 * parameters, typed parameter lookups with defaults, and global settings read from system
 * properties or the environment. It also checks hex encoding of bytes.
 */
package com.elnenia.mcs;

import org.junit.jupiter.api.Test;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UtilTest {
    @Test
    void splitQuery() {
        // Repeated "a" collects 1 and 2 in order. "b" without "=" maps to a null value, the pair
        // with an empty name is dropped, and %20 decodes to a space.
        Map<String, List<String>> m = Util.splitQuery(URI.create("f?a=1&b&a=2&=x&c=%20d"));
        assertEquals(Map.of("a", List.of("1", "2"), "b", Arrays.asList((String) null), "c", List.of(" d")), m);
        assertTrue(Util.splitQuery(URI.create("f")).isEmpty());
    }

    @Test
    void redact() {
        String[] names = {"token"};
        // The token pair is removed along with its separator. The pairs that remain come back
        // decoded, so %41 becomes A.
        assertEquals("f?a=1&c=A", Util.redact(URI.create("f?a=1&token=x&c=%41"), names));
        assertEquals("f", Util.redact(URI.create("f?token=x"), names));
        // A bare "token" with no value is kept, so only pairs that carry a value are removed.
        assertEquals("f?token", Util.redact(URI.create("f?token"), names));
    }

    @Test
    void paramDefaults() {
        URI uri = URI.create("f?i=3&l=4&d=0.5&b=true&e");
        assertEquals(3, Util.getParamAsInt(uri, "i", 7));
        assertEquals(7, Util.getParamAsInt(uri, "missing", 7));
        assertEquals(4L, Util.getParamAsLong(uri, "l"));
        assertEquals(0L, Util.getParamAsLong(uri, "missing"));
        assertEquals(0.5, Util.getParamAsDouble(uri, "d"));
        assertEquals(1.5, Util.getParamAsDouble(uri, "missing", 1.5));
        assertTrue(Util.getParamAsBoolean(uri, "b"));
        assertTrue(Util.getParamAsBoolean(uri, "missing", true));
        assertEquals("def", Util.getParam(uri, "missing", "def"));
        // "e" is present without a value, so it yields null. The default applies only when the
        // name is absent.
        assertNull(Util.getParam(uri, "e", "def"));
        // "0.5" is not an integer, so the int lookup throws instead of truncating.
        assertThrows(NumberFormatException.class, () -> Util.getParamAsInt(uri, "d"));
    }

    @Test
    void globalProperties() {
        // The first key is never set, so the lookup falls through to PATH.
        String[] keys = {"MCS_TEST_UNSET", "PATH"};
        System.setProperty("PATH", "from property");
        try {
            // With true, a system property is preferred over the environment. With false, the
            // environment value is returned even though the property is set.
            assertEquals("from property", Util.getGlobalProperty(keys, true));
            assertEquals(System.getenv("PATH"), Util.getGlobalProperty(keys, false));
        } finally {
            System.clearProperty("PATH");
        }

        String[] intKeys = {"MCS_TEST_ALIAS", "MCS_TEST_INT"};
        // Neither key is set anywhere, so the default of 5 comes back.
        assertEquals(5, Util.getGlobalPropertyAsInt(intKeys, 5, true));
        System.setProperty("MCS_TEST_INT", "abc");
        try {
            // With false only the environment is read, so the unparsable property is not seen and
            // the default is returned. With true the property is parsed, and the error message
            // lists all the keys.
            assertEquals(5, Util.getGlobalPropertyAsInt(intKeys, 5, false));
            String message = assertThrows(NumberFormatException.class, () -> Util.getGlobalPropertyAsInt(intKeys, 5, true)).getMessage();
            assertTrue(message.startsWith("Error parsing [MCS_TEST_ALIAS, MCS_TEST_INT]"), message);
        } finally {
            System.clearProperty("MCS_TEST_INT");
        }
    }

    @Test
    void bytesToHex() {
        // Each byte becomes two upper-case hex digits with its leading zero kept, so three bytes
        // give six characters.
        assertEquals("000AFF", Util.bytesToHex(new byte[]{0, 0x0A, (byte) 0xFF}));
    }
}
