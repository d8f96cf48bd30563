/*
 * Static helpers shared across the server: hex encoding, URI query parsing and redaction,
 * classpath scanning for the classes of one package, reflective reads of native descriptor
 * numbers, opening /dev/fd paths as channels, and configuration lookup from system properties and
 * environment variables. The query getters form a chain: each typed getParamAs* calls getParam,
 * which calls getParams, which calls splitQuery. So every call re-parses the raw query of the URI,
 * and no parsed state is cached between calls. The getGlobalProperty* family works the same way,
 * each typed variant delegating to the String[] form of getGlobalProperty.
 */
package com.elnenia.mcs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Util {
  /**
   * Base directory for per-descriptor paths; getProcessFileName appends the platform separator and
   * the number, so fd 5 gives "/dev/fd/5" on a Unix-like system.
   */
  static final String devFdPath = "/dev/fd";

  final static private char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

  /**
   * Each byte becomes two uppercase hex digits, high nibble first, so {0x0A, (byte)0xFF} gives
   * "0AFF". Masking with 0xFF keeps negative bytes from sign-extending into an index outside
   * 0..15.
   */
  public static String bytesToHex(byte[] bytes) {
    char[] hexChars = new char[bytes.length * 2];
    for (int j = 0; j < bytes.length; j++) {
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = HEX_ARRAY[v >>> 4];
      hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
    }
    return new String(hexChars);
  }

  public static String redact(URI uri, String[] names) {
    String s = uri.toString();
    if (names == null || names.length == 0) {
      return s;
    }

    String query = uri.getRawQuery();
    if (query == null || query.isEmpty()) {
      return s;
    }

    String[] nameValues = query.split("&");
    StringBuilder sb = new StringBuilder();
    for (String nameValue : nameValues) {
      for (String name : names) {
        if (nameValue.startsWith(name + "=")) {
          nameValue = "";
          break;
        }
      }
      if (!nameValue.isEmpty()) {
        if (sb.isEmpty()) {
          sb.append("?");
        } else {
          sb.append("&");
        }
        sb.append(URLDecoder.decode(nameValue, StandardCharsets.UTF_8));
      }
    }

    // The raw query is located in the toString form. If it is not found, the unredacted string is
    // returned. Any text after the query, such as a fragment, is not carried into the result.
    int pos = s.indexOf("?" + query);
    if (pos < 0) {
      return s;
    }
    return s.substring(0, pos) + sb;
  }

  /**
   * Maps each decoded name to its decoded values in query order, so "a=1&a=2&b" gives {a:[1,2],
   * b:[null]}. Only the first "=" splits a pair, so "a=b=c" yields value "b=c". Pairs starting
   * with "=" are skipped, and a null query gives an empty map.
   */
  public static Map<String, List<String>> splitQuery(URI uri) {
    Map<String, List<String>> params = new HashMap<String, List<String>>();
    String query = uri.getRawQuery();

    if (query == null) {
      return params;
    }

    String[] nameValues = query.split("&");

    for (String nameValue : nameValues) {
      int pos = nameValue.indexOf("=");
      if (pos == 0) {
        continue;
      }

      String key;
      String value;
      if (pos < 0) {
        key = URLDecoder.decode(nameValue, StandardCharsets.UTF_8);
        value = null;
      } else {
        key = URLDecoder.decode(nameValue.substring(0, pos), StandardCharsets.UTF_8);
        value = URLDecoder.decode(nameValue.substring(pos + 1),  StandardCharsets.UTF_8);
      }
      if (!params.containsKey(key)) {
        params.put(key, new LinkedList<String>());
      }
      params.get(key).add(value);
    }

    return params;
  }

  /**
   * Reads the package resource line by line and loads each line ending in ".class" as a class of
   * that package. It then adds whatever the jar scan finds. It returns null when the system class
   * loader has no resource for the package path.
   */
  public static Set<Class<?>> findAllClasses(String packageName) {
    InputStream stream = ClassLoader.getSystemClassLoader().getResourceAsStream(packageName.replaceAll("[.]", "/"));
    if (stream == null) {
      return null;
    }
    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
    Set<Class<?>> set = reader.lines()
                              .filter(line -> line.endsWith(".class"))
                              .map(line -> getClass(line, packageName))
                              .collect(Collectors.toSet());
    // The reader is closed before the jar scan runs; close errors are ignored.
    closeAndIgnore(reader);
    set.addAll(findAllClassesFromJar(packageName));

    return set;
  }

  /**
   * Only a "jar:" resource URI is scanned. The jar is mounted as a zip filesystem and walked to
   * depth 1, so subpackages are not included. Other schemes return an empty set. Any exception is
   * printed, whatever was collected so far is returned, and the filesystem is closed in finally.
   */
  private static Set<Class<?>> findAllClassesFromJar(String packageName) {
    String fileName = packageName.replaceAll("[.]", "/");
    Set<Class<?>> set = new HashSet<Class<?>>();
    FileSystem fileSystem = null;
    try {
      URI uri = ClassLoader.getSystemClassLoader().getResource(fileName).toURI();
      if(uri.getScheme().equals("jar")) {
        fileSystem = FileSystems.newFileSystem(uri, Collections.<String, Object>emptyMap());
        Path myPath = fileSystem.getPath(fileName);

        Stream<Path> walk = Files.walk(myPath, 1);
        Iterator<Path> it = walk.iterator();
        while(it.hasNext()){
          String name = it.next().toString();
          if(name.endsWith(".class")){
            // Replacing "/" with "." keeps the length, so cutting the 6 characters of ".class"
            // turns "com/elnenia/mcs/Util.class" into "com.elnenia.mcs.Util".
            Class<?> clz = ClassLoader.getSystemClassLoader().loadClass(name.replaceAll("/",".").substring(0, name.length() - 6));
            set.add(clz);
          }
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if (fileSystem != null) {
        try {
          fileSystem.close();
        } catch (Exception ex) {
        }
      }
    }
    return set;
  }

  /**
   * Cuts at the last dot and prefixes the package, so "Echo.class" in "com.elnenia.mcs.handlers"
   * loads "com.elnenia.mcs.handlers.Echo". A class that cannot be found yields null.
   */
  private static Class<?> getClass(String className, String packageName) {
    try {
      return Class.forName(packageName + "." + className.substring(0, className.lastIndexOf('.')));
    } catch (ClassNotFoundException e) {
      return null;
    }
  }

  /**
   * Reads the private int field "fd" of FileDescriptor by reflection. Any reflection failure
   * propagates to the caller.
   */
  public static int getFD(FileDescriptor fd) throws Exception {
    Field fld = FileDescriptor.class.getDeclaredField("fd");
    fld.setAccessible(true);
    return fld.getInt(fd);
  }

  /**
   * Writes the value least significant byte first, so 1 becomes 01 00 00 00 00 00 00 00. The loop
   * repeats because a single channel write may take fewer bytes than remain.
   */
  public static void writeLong(WritableByteChannel ch, long value) throws IOException {
    ByteBuffer bb = ByteBuffer.allocateDirect(8);
    bb.order(ByteOrder.LITTLE_ENDIAN);
    bb.putLong(value);
    bb.flip();
    while (bb.hasRemaining()) {
      ch.write(bb);
    }
  }

  /**
   * A null argument is a no-op, and an IOException from close is swallowed; other exceptions still
   * propagate.
   */
  public static void closeAndIgnore(Closeable c) {
    if (null == c)
      return;

    try {
      c.close();
    } catch (IOException ex) {
    }
  }

  /**
   * Reads the fdVal field declared on sun.nio.ch.SocketChannelImpl. Every failure, including a
   * channel of another class, is rethrown wrapped in an IOException.
   */
  public static int getSocketHandle(SocketChannel ch) throws IOException {
    try { 
      Class<?> implClass = Class.forName("sun.nio.ch.SocketChannelImpl");
      Field fdValField = implClass.getDeclaredField("fdVal");
      fdValField.setAccessible(true);
      return (int)fdValField.get(ch);
    } catch (Exception ex) {
      throw new IOException(ex);
    }
  }

  /**
   * Opens the /dev/fd path for the descriptor in "r" mode and returns only its channel.
   */
  public static FileChannel getRequestFile(int fd) throws IOException {
    return (new ReadOnlyRandomAccessFile(getProcessFileName(fd), "r")).getChannel();
  }

  /**
   * Same path scheme as getRequestFile, but opened "rw" so the caller can write through the
   * returned channel.
   */
  public static FileChannel getResponseFile(int fd) throws IOException {
    return (new RandomAccessFile(getProcessFileName(fd), "rw")).getChannel();
  }

  public static String getProcessFileName(int fd) {
    return devFdPath + File.separator + fd;
  }

  // getGlobalProperty returns a global environment property.
  // When isTest is set it first checks the system properties; if none of the
  // keys is found there, it checks the env properties.
  public static String getGlobalProperty(String key, boolean isTest) {
    return getGlobalProperty(new String[]{key}, isTest);
  }

  /**
   * Keys are tried in array order. With isTest, the first key found among system properties wins
   * and the environment is not consulted. Otherwise the first key present in the environment wins,
   * so keys {"A","B"} with only B set return B's value. The result is null when no key is set.
   */
  public static String getGlobalProperty(String keys[], boolean isTest) {
    String value = null;
    if (isTest) {
      for (String key : keys) {
        value = System.getProperty(key);
        if (value != null) {
          break;
        }
      }
    }
    if (value == null) {
      for (String key : keys) {
        value = System.getenv(key);
        if (value != null) {
          return value;
        }
      }
    }
    return value;
  }

  // getGlobalPropertyAsInt gets a global environment property as an Integer value.
  public static int getGlobalPropertyAsInt(String key, int defaultValue, boolean isTest) throws NumberFormatException {
    return getGlobalPropertyAsInt(new String[]{key}, defaultValue, isTest);
  }

  /**
   * A missing or empty value yields defaultValue, so "30" gives 30 and "" gives the default. A
   * non-numeric value raises NumberFormatException naming all the keys.
   */
  public static int getGlobalPropertyAsInt(String keys[], int defaultValue, boolean isTest) throws NumberFormatException {
    String s = getGlobalProperty(keys, isTest);
    int value = defaultValue;
    if (s != null && !s.isEmpty()) {
      try {
        value = Integer.parseInt(s);
      } catch (NumberFormatException nfe) {
        throw new NumberFormatException("Error parsing " + Arrays.toString(keys) + " " + nfe);
      }
    }
    return value;
  }

  // getGlobalPropertyAsDuration gets a global environment property, given in seconds, as a Duration value.
  public static Duration getGlobalPropertyAsDuration(String key, Duration defaultValue, boolean isTest) throws NumberFormatException {
    return getGlobalPropertyAsDuration(new String[]{key}, defaultValue, isTest);
  }

  /**
   * The default is truncated to whole seconds and cast to int before the lookup. The value found
   * is read as seconds, so "90" gives 90 seconds.
   */
  public static Duration getGlobalPropertyAsDuration(String keys[], Duration defaultValue, boolean isTest) throws NumberFormatException {
    return Duration.ofSeconds(getGlobalPropertyAsInt(keys, (int)defaultValue.toSeconds(), isTest));
  }

  public static String getParam(URI uri, String key) {
    return getParam(uri, key, null);
  }

  public static String getParam(Map<String, List<String>> m, String key) {
    return getParam(m, key, null);
  }

  /**
   * Returns the first value of the key, so "?k=1&k=2" gives "1". A bare "?k" stores a list holding
   * one null, so the result is null, not defaultValue.
   */
  public static String getParam(URI uri, String key, String defaultValue) {
    List<String> l = getParams(uri, key);
    if (l == null || l.isEmpty()) {
      return defaultValue;
    }
    return l.getFirst();
  }

  public static String getParam(Map<String, List<String>> m, String key, String defaultValue) {
    List<String> l = getParams(m, key);
    if (l == null || l.isEmpty()) {
      return defaultValue;
    }
    return l.getFirst();
  }

  /**
   * Re-parses the query on every call and returns null when the key is absent.
   */
  public static List<String> getParams(URI uri, String key) {
    Map<String, List<String>> m = splitQuery(uri);
    return getParams(m, key);
  }

  public static List<String> getParams(Map<String, List<String>> m, String key) {
    return m.get(key);
  }

  public static boolean getParamAsBoolean(URI uri, String key) {
    return getParamAsBoolean(uri, key, false);
  }

  /**
   * Boolean.parseBoolean gives true only for "true" in any case; any other present value gives
   * false. An absent key, or a bare key with no "=", gives defaultValue.
   */
  public static boolean getParamAsBoolean(URI uri, String key, boolean defaultValue) {
    String s = getParam(uri, key, null);
    if (s == null) {
      return defaultValue;
    }
    return Boolean.parseBoolean(s);
  }

  public static int getParamAsInt(URI uri, String key) {
    return getParamAsInt(uri, key, 0);
  }

  /**
   * A present but non-numeric value throws NumberFormatException instead of falling back to
   * defaultValue.
   */
  public static int getParamAsInt(URI uri, String key, int defaultValue) {
    String s = getParam(uri, key, null);
    if (s == null) {
      return defaultValue;
    }
    return Integer.parseInt(s);
  }

  public static long getParamAsLong(URI uri, String key) {
    return getParamAsLong(uri, key, 0);
  }

  /**
   * As with getParamAsInt, a malformed value throws rather than returning defaultValue.
   */
  public static long getParamAsLong(URI uri, String key, long defaultValue) {
    String s = getParam(uri, key, null);
    if (s == null) {
      return defaultValue;
    }
    return Long.parseLong(s);
  }

  public static double getParamAsDouble(URI uri, String key) {
    return getParamAsDouble(uri, key, 0);
  }

  /**
   * Double.parseDouble also throws NumberFormatException on a malformed value.
   */
  public static double getParamAsDouble(URI uri, String key, double defaultValue) {
    String s = getParam(uri, key, null);
    if (s == null) {
      return defaultValue;
    }
    return Double.parseDouble(s);
  }
}
