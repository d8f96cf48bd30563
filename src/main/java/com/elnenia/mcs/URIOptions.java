package com.elnenia.mcs;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * URIOptions provides an API for setting the options provided in UDF URL.
 * The fields marked with {@code @Option} annotation will be considered as UDF
 * options and can be set by calling any of the {@code populateOptions} methods.
 *
 * See the implementation for supported types.
 *
 * For example:
 *
 * <pre>
 * {@code
 * import com.elnenia.mcs.*;
 *
 * public class ExampleOptions extends URIOptions {
 *     @Option
 *     String str;
 * }
 *
 * public class ExampleServer extends Server {
 *     ...
 * }
 * ExampleOptions opt = new ExampleOptions() ;
 * opt.populateOptions(opt, URI.create("http://example.com?str=hello-server"));
 *
 * System.out.println(opt.str);// => hello-server
 * }
 * </pre>
 */
public class URIOptions {
    /**
     * Reflection results are cached per concrete class. Two threads may build the same entry at
     * once, and since both results are equal, the last put wins harmlessly.
     */
    static ConcurrentMap<Class<?>, ClassInfo> classInfoByClass = new ConcurrentHashMap<>();

    /**
     * Populates UDF options specified in URL.
     *
     * @param obj   The object where the options would be populated.
     * @param uri   The URI containing the query string.
     *
     * @throws Exception Thrown when an invalid option is found in the {@code map}.
     */
    public static void populateOptions(Object obj, URI uri) throws Exception {
        // A null object or URI leaves the object untouched.
        if (obj == null || uri == null) {
            return;
        }
        var m = Util.splitQuery(uri);
        populateOptions(obj, m);
    }

    /**
     * Populates UDF options specified in {@code map}.
     *
     * @param obj   The object where the options would be populated.
     * @param m     Map containing the options and some other UDF metadata.
     *
     * @throws Exception Thrown when an invalid option is found in the {@code map}.
     */
    public static void populateOptions(Object obj, Map<String, List<String>> m) throws Exception {
        if (obj == null || m == null) {
            return;
        }

        populateOptions(obj, getClassInfo(obj), m, false);
    }

    /**
     * When removeProcessed is true (JSON input), a key matching no option is an error. URI input
     * ignores such keys because the query also carries other UDF metadata.
     */
    private static void populateOptions(Object obj, ClassInfo classInfo, Map<String, List<String>> m, boolean removeProcessed) throws Exception {
        var processedKeys = new ArrayList<String>();
        for (var key : m.keySet()) {
            Field f = classInfo.getField(key);
            if (f == null) {
                continue;
            }
            var values = m.get(key);
            // Scalar types take only the first value, while list and array types take all of them.
            // An empty JSON array gives no value, so scalar types see an empty string.
            var value = values.isEmpty() ? "" : values.getFirst();
            Option optionAnnotation = classInfo.getOption(key);
            // The order of checks matters. This branch matches any supertype of ArrayList, so a
            // field declared List or Object receives the raw value list.
            if (f.getType().isAssignableFrom(ArrayList.class)) {
                f.set(obj, values);
            } else if (f.getType().isAssignableFrom(String.class)) {
                f.set(obj, value);
            } else if (f.getType().isAssignableFrom(int.class)) {
                // The min/max check runs on the long before narrowing. With wider bounds, a value
                // outside the int range is rejected rather than wrapped.
                long n = parseLong(optionAnnotation, key, value);
                if (n != (int)n) {
                    throw new Exception("Invalid value " + value + " for parameter " + key);
                }
                f.set(obj, (int)n);
            } else if (f.getType().isAssignableFrom(long.class)) {
                f.set(obj, parseLong(optionAnnotation, key, value));
            } else if (f.getType().isAssignableFrom(double.class)) {
                try {
                    var d = Double.parseDouble(value);
                    f.set(obj, d);
                } catch (NumberFormatException ex) {
                    throw new Exception("Invalid value " + value + " for parameter " + key);
                }
            } else if (f.getType().isAssignableFrom(boolean.class)) {
                // Never fails: any text other than "true" (case-insensitive) sets false.
                f.set(obj, Boolean.parseBoolean(value));
            } else if (f.getType().isArray() && long.class.isAssignableFrom(f.getType().getComponentType())) {
                var result = new long[values.size()];
                for (var i = 0; i < values.size(); i++) {
                    result[i] = parseLong(optionAnnotation, key, values.get(i));
                }
                f.set(obj, result);
            } else if (JsonParser.class.isAssignableFrom(f.getType())) {
                // An existing instance is reused, otherwise a public no-arg constructor is
                // required. parseJson may still return a different object.
                var parser = (JsonParser)getOrCreate(obj, f);
                f.set(obj, parseJson(parser, getClassInfo(parser), value));
            } else if (f.getType().isArray() && JsonParser.class.isAssignableFrom(f.getType().getComponentType())) {
                var clz = f.getType().getComponentType();
                Object result = Array.newInstance(clz, values.size());
                for (var i = 0; i < values.size(); i++) {
                    // Array elements are always fresh instances, never existing field contents.
                    var parser = (JsonParser)clz.getConstructor().newInstance();
                    Array.set(result, i, parseJson(parser, getClassInfo(parser), values.get(i)));
                }

                f.set(obj, result);
            } else {
                // Fallback branch: the value must be a JSON object, and it is merged into the
                // object already held by the field. That object must be non-null, because
                // getClassInfo calls getClass on it.
                JSONObject object;
                try {
                    object = new JSONObject(value);
                } catch (JSONException ex) {
                    var errorMsg = "Unsupported type %s for parameter %s".formatted(f.getType().getName(), key);
                    throw new Exception(errorMsg);
                }

                var o = f.get(obj);
                handleJSON(o, getClassInfo(o), object);
            }

            // Add to list of processed keys
            processedKeys.add(key);

            // Runs right after this field is set, so the validator cannot see options set by keys
            // processed later.
            if (f.get(obj) instanceof OptionValidator) {
                ((OptionValidator)(f.get(obj))).validate();
            }
        }

        if (removeProcessed) {
            for (var key : processedKeys) {
                m.remove(key);
            }

            // Only one leftover key is reported, and which one depends on HashMap order.
            if (!m.isEmpty()) {
                throw new Exception("Invalid parameter " + m.keySet().iterator().next());
            }
        }
    }

    private static Object getOrCreate(Object obj, Field f) throws Exception{
        var o = f.get(obj);
        if (o == null) {
            o = f.getType().getConstructor().newInstance();
        }

        return o;
    }

    /**
     * Populates UDF options included in the JSON payload from the caller.
     *
     * @param obj        The object where the options would be populated.
     * @param jsonObject The JSON object populated by the caller.
     *
     * @throws Exception Thrown when an invalid field in the JSON.
     */
    public static void handleJSON(Object obj, JSONObject jsonObject) throws Exception {
        handleJSON(obj, getClassInfo(obj), jsonObject);
    }

    private static void handleJSON(Object obj, ClassInfo classInfo, JSONObject jsonObject) throws Exception {
        Map<String, List<String>> values = new HashMap<>();
        for (var key : jsonObject.keySet()) {
            var value = new ArrayList<String>();
            // JSON arrays become one string per element. Nested objects and numbers are passed on
            // as their text, e.g. 5 becomes "5", and are reparsed by the field's type.
            if (jsonObject.optJSONArray(key) != null) {
                var array = jsonObject.getJSONArray(key);
                for (var i = 0; i < array.length(); i++) {
                    value.add(array.get(i).toString());
                }
            } else {
                value.add(jsonObject.get(key).toString());
            }
            values.put(key, value);
        }
        populateOptions(obj, classInfo, values, true);
    }

    private static JsonParser parseJson(JsonParser option, ClassInfo classInfo, String value) throws Exception {
        // The parser's own parseJson takes precedence. A null result falls back to setting its
        // fields one by one, and unknown keys are then rejected.
        var parsedOption = option.parseJson(value);
        if (parsedOption == null) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(value);
            } catch (JSONException ex) {
                throw new IOException(option.getParsingErrorMessage(ex));
            }

            handleJSON(option, classInfo, jsonObject);
        } else {
            option = parsedOption;
        }

        return option;
    }

    protected static long parseLong(Option optionAnnotation, String key, String value) throws Exception {
        try {
            // Only parse failures map to "Invalid value". Range errors are plain Exceptions and
            // pass through the catch unchanged. Both bounds are inclusive.
            long n = Long.parseLong(value);
            if (optionAnnotation != null) {
                if (n < optionAnnotation.min()) {
                    throw new Exception("Value " + value + " for parameter " + key + " is less than the minimum value of " + optionAnnotation.min());
                } else if (n > optionAnnotation.max()) {
                    throw new Exception("Value " + value + " for parameter " + key + " is greater than the maximum value of " + optionAnnotation.max());
                }
            }
            return n;
        } catch (NumberFormatException ex) {
            throw new Exception("Invalid value " + value + " for parameter " + key);
        }
    }

    /**
     * Checks if the fields in obj are marked with the {@code @Option} annotation.
     *
     * @param obj The object to check options.
     */
    public static boolean hasOptions(Object obj) {
        return !getClassInfo(obj).classFields.isEmpty();
    }

    private static ClassInfo getClassInfo(Object obj) {
        ClassInfo classInfo = classInfoByClass.get(obj.getClass());
        if (classInfo != null) {
            return classInfo;
        }

        Map<String, Field> fieldMap = new HashMap<>();
        Map<String, Field> aliases = new HashMap<>();
        Map<Field, Option> annotationOptions = new HashMap<>();

        // Fetch and cache all the fields and their annotations.
        for (var clz = obj.getClass(); clz != null; clz = clz.getSuperclass()) {
            // Fields are collected from the concrete class up through its superclasses. On a name
            // clash the superclass field is put last and replaces the subclass one.
            for (Field f : clz.getDeclaredFields()) {
                Option o = f.getAnnotation(Option.class);
                // Static fields are skipped even when annotated.
                if (o != null && !Modifier.isStatic(f.getModifiers())) {
                    // A caller's option class may sit in another package with non-public fields
                    f.setAccessible(true);
                    fieldMap.put(f.getName(), f);
                    annotationOptions.put(f, o);
                    if (o.aliases() != null) {
                        for (String alias : o.aliases()) {
                            aliases.put(alias, f);
                        }
                    }
                }
            }
        }

        classInfo = new ClassInfo(fieldMap, aliases, annotationOptions);
        classInfoByClass.put(obj.getClass(), classInfo);
        return classInfo;
    }

    static class ClassInfo {
        Map<String, Field> classFields;
        Map<String, Field> aliases;
        Map<Field, Option> annotationOptions;

        public ClassInfo(Map<String, Field> classFields, Map<String, Field> aliases, Map<Field, Option> annotationOptions) {
            this.classFields = classFields;
            this.aliases = aliases;
            this.annotationOptions = annotationOptions;
        }

        /**
         * An exact field name wins over an alias spelled the same.
         */
        public Field getField(String name) {
            Field f = classFields.get(name);
            if (f == null) {
                f = aliases.get(name);
            }
            return f;
        }

        public Option getOption(String name) {
            // Resolved through the field, so an alias gets the same min/max bounds as the field's
            // own name.
            return annotationOptions.get(getField(name));
        }
    }
}
