/*
 * Exercises URIOptions.populateOptions, which fills @Option fields of an object from a multimap of
 * query parameters. The fixture classes cover each supported field kind: scalars, a list, a
 * primitive array, an object parsed from JSON, an array of those, and a nested options object.
 * Point implements JsonParser to take over non-JSON input and to give its own parse error text,
 * and OptionValidator to veto values after filling. The tests check the conversions, the alias and
 * range rules, and the exact error messages.
 */
package com.elnenia.mcs;

import org.json.JSONException;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class URIOptionsTest {
    public static class Point implements JsonParser, OptionValidator {
        @Option
        public int x;
        @Option
        public int y;

        public JsonParser parseJson(String json) {
            // "origin" yields a fresh Point with x and y at 0. Any other input returns null, and
            // then normal JSON decoding applies, as the points value {"x":3} shows.
            return "origin".equals(json) ? new Point() : null;
        }

        public String getParsingErrorMessage(JSONException e) {
            return "Not a point";
        }

        public void validate() throws Exception {
            // Runs after the fields are filled, so {"x":101} parses and is then rejected here.
            if (x > 100) {
                throw new Exception("x is too large");
            }
        }
    }

    public static class Label {
        @Option
        public String text;
    }

    public static class All {
        @Option
        public String s;
        @Option(aliases = {"i"}, min = -5, max = 5)
        public int n;
        @Option
        public long l;
        @Option
        public double d;
        @Option
        public boolean b;
        @Option
        public List<String> list;
        @Option
        public long[] longs;
        @Option
        public Point point;
        @Option
        public Point[] points;
        /**
         * Filled from a JSON object. A value that is not a JSON object gives "Unsupported type",
         * as rejectsBadValues shows.
         */
        @Option
        public Label label = new Label();
    }

    static All populate(String... keyValues) throws Exception {
        Map<String, List<String>> m = new HashMap<>();
        // Consumes key/value pairs. A repeated key appends its value in order, as the list and
        // array fields need.
        for (int i = 0; i < keyValues.length; i += 2) {
            m.computeIfAbsent(keyValues[i], k -> new java.util.ArrayList<>()).add(keyValues[i + 1]);
        }
        All all = new All();
        URIOptions.populateOptions(all, m);
        return all;
    }

    @Test
    void fillsEachFieldType() throws Exception {
        // "i" reaches field n through its alias, and "TRUE" in upper case still gives true. The
        // unknown key is ignored and causes no error.
        All all = populate("s", "text", "i", "-5", "l", "42", "d", "2.5", "b", "TRUE", "list", "a", "list", "b",
                "longs", "1", "longs", "2", "point", "{\"x\":1,\"y\":2}", "points", "{\"x\":3}", "points", "origin",
                "label", "{\"text\":\"inner\"}", "unknown", "ignored");
        assertEquals("text", all.s);
        assertEquals(-5, all.n);
        assertEquals(42L, all.l);
        assertEquals(2.5, all.d);
        assertTrue(all.b);
        assertEquals(List.of("a", "b"), all.list);
        assertArrayEquals(new long[]{1, 2}, all.longs);
        assertEquals(1, all.point.x);
        assertEquals(2, all.point.y);
        assertEquals(3, all.points[0].x);
        // The "origin" entry went through Point.parseJson, so its x stays 0.
        assertEquals(0, all.points[1].x);
        assertEquals("inner", all.label.text);
    }

    static void assertRejected(String message, String key, String value) {
        assertEquals(message, assertThrows(Exception.class, () -> populate(key, value)).getMessage());
    }

    @Test
    void rejectsBadValues() {
        assertRejected("Value 6 for parameter i is greater than the maximum value of 5", "i", "6");
        assertRejected("Value -6 for parameter n is less than the minimum value of -5", "n", "-6");
        // Array elements are held to a minimum of 0 even though no min is declared on longs.
        assertRejected("Value -1 for parameter longs is less than the minimum value of 0", "longs", "-1");
        assertRejected("Invalid value x for parameter l", "l", "x");
        assertRejected("Invalid value x for parameter d", "d", "x");
        // An unknown key inside the JSON object is rejected, unlike an unknown query parameter.
        assertRejected("Invalid parameter z", "point", "{\"x\":1,\"z\":2}");
        // "[1]" is not a JSON object, so Point's own parse error text is reported.
        assertRejected("Not a point", "point", "[1]");
        assertRejected("x is too large", "point", "{\"x\":101}");
        assertRejected("Unsupported type " + Label.class.getName() + " for parameter label", "label", "text");
    }
}
