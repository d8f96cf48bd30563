/*
 * Runs a harness test against a server over Unix domain sockets. doTest has the test case write
 * the request and auxiliary files, starts the server on an executor thread or as a child JVM, and
 * polls until it is ready. It then runs the configured threads, each timing its iterations over
 * one connection. processRequest frames each request: a five-long header, optional descriptors
 * sent through JNI, a cache block, the path and query, and the request length. When all threads
 * finish, a shutdown request goes to the control socket, and any recorded thread failure is
 * rethrown.
 */
package com.elnenia.mcs.test;

import com.google.common.io.LittleEndianDataInputStream;
import com.google.common.io.LittleEndianDataOutputStream;
import com.elnenia.mcs.JNI;
import com.elnenia.mcs.S2Request;
import com.elnenia.mcs.Server;
import com.elnenia.mcs.Util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.StandardProtocolFamily;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class ServerTestUtil {
    public static ServerTestStats[] doTest(ServerTestOptions testOptions) throws Exception {

        // Checked first, before any property, temp file or server is set up.
        if (testOptions.testCase == null) {
            throw new Exception("Missing testCase");
        }

        // A missing key is generated and written back into the options, so the server token, the
        // child environment and the shutdown request share one value.
        if (testOptions.authKey == null) {
            testOptions.authKey = UUID.randomUUID();
        }
        // These properties configure an in-process server. The base path is resolved from the
        // working directory.
        System.setProperty("S2_MCS_AUTH_TOKEN", testOptions.authKey.toString());
        System.setProperty("S2_MCS_SENTINEL_DURATION", "1");
        System.setProperty("S2_SERVER_BASE_PATH", System.getProperty("user.dir") + "/../../memsqlbin/");
        // Only a count other than DONT_USE_INDEX_THREADPOOL turns on the index service.
        if (testOptions.indexThreadPoolCount != ServerTestOptions.DONT_USE_INDEX_THREADPOOL) {
            System.setProperty("S2_JLUCENE_USE_INDEX_SERVICE", "true");
            System.setProperty("S2_JLUCENE_INDEX_SERVICE_THREADS", Integer.toString(testOptions.indexThreadPoolCount));
            System.out.println("\u001B[1;33m" + "Using index thread pool with " + testOptions.indexThreadPoolCount + " threads" + "\u001B[0m");
        }
        // Runs after the harness sets its properties, so a test case can override any of them.
        testOptions.testCase.setProperties();

        JNI.giveMeANumber();
        ExecutorService executorService = Executors.newSingleThreadExecutor();

        // Creating and then deleting a temp file leaves a unique path that does not exist, which
        // the server can bind as its socket. deleteOnExit removes the socket file when the JVM
        // exits.
        File socketFile = File.createTempFile("mcs-", ".tmp");
        socketFile.deleteOnExit();
        //noinspection ResultOfMethodCallIgnored
        socketFile.delete();
        UnixDomainSocketAddress address = UnixDomainSocketAddress.of(socketFile.getPath());

        System.out.println("Socket file " + address);

        // The control socket gets the same treatment; it receives the shutdown request at the end.
        File controlSocketFile = File.createTempFile("mcs-control-", ".tmp");
        controlSocketFile.deleteOnExit();
        //noinspection ResultOfMethodCallIgnored
        controlSocketFile.delete();
        UnixDomainSocketAddress controlAddress = UnixDomainSocketAddress.of(controlSocketFile.getPath());

        System.out.println("Control file " + controlAddress);


        // A caller-supplied request file is appended to, not truncated.
        File requestFile = testOptions.requestFile;
        if (requestFile == null) {
            requestFile = File.createTempFile("mcs-", ".tmp");
            requestFile.deleteOnExit();
        }
        FileOutputStream requestOut = new FileOutputStream(requestFile, true);
        LittleEndianDataOutputStream requestDataOut = new LittleEndianDataOutputStream(requestOut);
        testOptions.testCase.WriteRequest(requestDataOut);
        requestOut.close();

        // Each auxiliary file is appended to in turn, with its position in auxIn passed as the
        // index.
        if (testOptions.auxIn != null) {
            for (int auxIdx = 0; auxIdx < testOptions.auxIn.length; auxIdx++) {
                File aux = testOptions.auxIn[auxIdx];
                requestOut = new FileOutputStream(aux, true);
                requestDataOut = new LittleEndianDataOutputStream(requestOut);
                testOptions.testCase.WriteAuxiliaryFile(requestDataOut, auxIdx);
                requestOut.close();
            }
        }

        ServerTestStats[] runStats = new ServerTestStats[testOptions.threads];

        // A one-element array, so the shutdown handler's inner class can clear it; a null future
        // means there is no in-process server to wait for.
        Future<Integer>[] serverFuture = new Future[]{null};
        // Server arguments: both socket paths, an optional sentinel path, the --test switch, and
        // then any caller arguments last.
        List<String> optionsList = new ArrayList<>();
        optionsList.add("--socketName");
        optionsList.add(socketFile.getPath());
        optionsList.add("--controlSocketName");
        optionsList.add(controlSocketFile.getPath());
        if (testOptions.sentinelFile != null) {
            optionsList.add("--sentinel");
            optionsList.add(testOptions.sentinelFile.getPath());
        }
        optionsList.add("--test");
        if(testOptions.commandLineArguments != null) {
            optionsList.addAll(Arrays.asList(testOptions.commandLineArguments));
        }
        // Out of process, the server class is launched as the main class of a new JVM on the
        // current classpath, so that class needs its own main method.
        if (testOptions.outOfProcess) {
            String classpath = System.getProperty("java.class.path");
            List<String> command = new ArrayList<>();
            command.add("java");
            command.add("-cp"); //Specify the classpath
            command.add(classpath); //Classpath
            command.add("--add-opens=java.base/java.io=ALL-UNNAMED");
            command.add("--add-opens=java.base/java.nio=ALL-UNNAMED");
            command.add("--add-opens=java.base/sun.nio.ch=ALL-UNNAMED");
            command.add("--add-opens=java.base/java.util=ALL-UNNAMED");
            command.add(testOptions.server.getClass().getName());
            command.addAll(optionsList);
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            // Stderr is merged into stdout, so the single reader thread below echoes and drains
            // both.
            processBuilder.redirectErrorStream(true);

            // The child JVM does not inherit this JVM's system properties, so the same three
            // settings go through its environment.
            processBuilder.environment().put("S2_MCS_AUTH_TOKEN", testOptions.authKey.toString());
            processBuilder.environment().put("S2_MCS_SENTINEL_DURATION", "1");
            processBuilder.environment().put("S2_SERVER_BASE_PATH", System.getProperty("user.dir") + "/../../memsqlbin/");


            Process p = processBuilder.start();
            System.out.println("Started process " + p.pid());

            Thread output = new Thread(() -> {
                String line;
                try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                    while ((line = in.readLine()) != null) {
                        System.out.println(line);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            });
            output.start();
        } else {
            // In process, the future completes when startServer returns; doTest waits for that
            // after the shutdown.
            serverFuture[0] = executorService.submit(() -> Server.startServer(testOptions.server, optionsList.toArray(new String[0])));
        }

        // Polls the socket the threads use for about 3 s (30 checks, 100 ms apart), then proceeds
        // even if it never took a connection.
        for (int pause = 0; ; pause++) {
            // Waits on the control socket when the threads will use it, and on the main socket
            // otherwise.
            if (accepts(testOptions.controlFunction ? controlAddress : address) || pause >= 30) {
                break;
            }
            Thread.sleep(100L);
        }

        // Timing starts after the readiness poll, so server startup is not part of the reported
        // total.
        long start = System.currentTimeMillis();
        // Each thread counts down after its try block, so a failing thread still releases the
        // wait.
        CountDownLatch latch = new CountDownLatch(testOptions.threads);
        AtomicReference<Throwable> firstThrowable = new AtomicReference<>();

        for (int thread = 0; thread < testOptions.threads; thread++) {
            ServerTestStats stats = new ServerTestStats();
            stats.iterations = testOptions.iterations;
            runStats[thread] = stats;
            File finalRequestFile = requestFile;
            // Each thread opens one connection and reuses it for all its iterations, so its
            // requests run one after another.
            new Thread(() -> {
                try (SocketChannel ch = SocketChannel.open(StandardProtocolFamily.UNIX)) {
                    if (testOptions.controlFunction) {
                        ch.connect(controlAddress);
                    } else {
                        ch.connect(address);
                    }
                    // Output is buffered, so processRequest has to flush before the server sees
                    // anything.
                    LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(new BufferedOutputStream(Channels.newOutputStream(ch)));
                    LittleEndianDataInputStream in = new LittleEndianDataInputStream(Channels.newInputStream(ch));

                    for (int i = 0; i < testOptions.iterations; i++) {
                        long iterationStart = System.currentTimeMillis();
                        try {
                            processRequest(ch, testOptions, finalRequestFile, in, out);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // True rethrows, which ends this thread and records the failure. False
                            // keeps looping, and the failed iteration's time still counts.
                            if (testOptions.testCase.HandleException(ex)) {
                                throw ex;
                            }
                        }
                        long elapsed = System.currentTimeMillis() - iterationStart;
                        if (elapsed > stats.testHighDuration) {
                            stats.testHighDuration = elapsed;
                        }
                        stats.totalElapsed += elapsed;
                    }
                    in.close();
                    out.close();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    if (firstThrowable.get() == null) {
                        firstThrowable.set(ex);
                    }
                }
                // Divides by the configured iterations, not the completed ones. For example, three
                // iterations with a failure after the first at 40 ms give 40 / 3 ≈ 13.3. Zero
                // iterations give NaN.
                stats.testAverageDuration = (double) stats.totalElapsed / stats.iterations;
                latch.countDown();
            }).start();
        }
        latch.await();
        // The in-process server keeps running on its thread until the shutdown below
        executorService.shutdown();

        if (testOptions.iterations == 1) {
            System.out.println("Test complete in " + (System.currentTimeMillis() - start));
        }

        // Shutdown always goes through the control socket, whichever socket the threads used. A
        // failure here is only printed, so the cleanup below still runs.
        try (SocketChannel ch = SocketChannel.open(StandardProtocolFamily.UNIX)) {
            ch.connect(controlAddress);
            // An empty temp file serves as the request, so the request length sent is 0.
            File rFile = File.createTempFile("mcs-", ".tmp");
            rFile.deleteOnExit();
            LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(new BufferedOutputStream(Channels.newOutputStream(ch)));
            LittleEndianDataInputStream in = new LittleEndianDataInputStream(Channels.newInputStream(ch));
            // The handler accepts 200 or unauthorized. Unauthorized clears the future, so doTest
            // skips waiting on the in-process server.
            ServerTestOptions shutdownOptions = new ServerTestOptions(testOptions.server, "shutdown", new ServerTestCase() {
                @Override
                public void HandleResponse(LittleEndianDataInputStream channelIn, LittleEndianDataInputStream fileIn) throws Exception {
                    long statusCode = channelIn.readLong();
                    if (statusCode != 200L && statusCode != Server.statusUnauthorized) {
                        throw new Exception("Invalid status from shutdown");
                    }
                    if (statusCode == Server.statusUnauthorized) {
                        serverFuture[0] = null;
                    }
                }
            }).withFilesInURI(true).withAuthKey(testOptions.authKey);
            // A null channel works here only because filesInURI skips sending descriptors.
            processRequest(null, shutdownOptions, rFile, in, out);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Blocks until the in-process server returns; get rethrows a server failure wrapped in
        // ExecutionException.
        if (serverFuture[0] != null) {
            serverFuture[0].get();
        }
        //noinspection ResultOfMethodCallIgnored
        socketFile.delete();
        //noinspection ResultOfMethodCallIgnored
        controlSocketFile.delete();
        //noinspection ResultOfMethodCallIgnored
        requestFile.delete();
        // A failed thread is reported only after the server is shut down
        if (firstThrowable.get() != null) {
            throw new Exception("Exception when invoking " + testOptions.functionName, firstThrowable.get());
        }
        return runStats;
    }

    /**
     * Sends one request on an open connection, then passes the socket input and the response file
     * to the test case. The request, ancillary and auxiliary files reach the server either as
     * paths in the query or as descriptors passed over the socket.
     */
    protected static void processRequest(SocketChannel ch, ServerTestOptions testOptions, File requestFile, LittleEndianDataInputStream in, LittleEndianDataOutputStream out) throws Exception {
        Closeable[] closeables = null;
        int[] fds = null;
        int messageCount = 0;
        // functionName is parsed as a URI. Its path becomes the request path, and its query
        // becomes the map that the token and file parameters are added to.
        URI uri = new URI(testOptions.functionName);
        Map<String, List<String>> m = Util.splitQuery(uri);
        // requestAuthKey, when set, replaces authKey as the token for this request only.
        UUID t = testOptions.requestAuthKey;
        if (t == null) {
            t = testOptions.authKey;
        }
        // UUID text is hex digits and hyphens, which URLEncoder leaves as they are, so encoding it
        // again when the query is built does not change it.
        m.put("token", Collections.singletonList(URLEncoder.encode(t.toString(), StandardCharsets.UTF_8)));

        // A new, empty response file for each request; it is opened for reading before the server
        // writes to it.
        File responseFile = File.createTempFile("mcs-m", ".tmp");
        responseFile.deleteOnExit();

        FileInputStream responseIn = new FileInputStream(responseFile);
        LittleEndianDataInputStream responseDataIn = new LittleEndianDataInputStream(responseIn);
        long headerFlags = 0;
        ByteArrayOutputStream cacheInfo = new ByteArrayOutputStream();
        LittleEndianDataOutputStream cacheOutput = new LittleEndianDataOutputStream(new BufferedOutputStream(cacheInfo));

        // Counts the auxiliary files plus one for the ancillary file. For example, two aux files
        // and an ancillary file give 3, so five descriptors in all.
        int nAux = 0;
        if (testOptions.auxIn != null) {
            nAux = testOptions.auxIn.length;
        }
        if (testOptions.ancillaryFile != null) {
            nAux++;
        }

        if (testOptions.filesInURI) {
            // Put the paths in the API call and don't use sendfd
            m.put("requestPath", List.of(requestFile.getPath()));
            m.put("responsePath", List.of(responseFile.getPath()));
            if (testOptions.ancillaryFile != null) {
                m.put("ancillaryPath", List.of(testOptions.ancillaryFile.getPath()));
            }
            if (testOptions.auxIn != null) {
                // Paths, and ids when requested, are each joined with File.pathSeparator into one
                // query value, such as /tmp/a:/tmp/b on Unix.
                StringBuilder auxList = new StringBuilder();
                StringBuilder auxIdsList = new StringBuilder();
                for (File aux : testOptions.auxIn) {
                    if (!auxList.isEmpty()) {
                        auxList.append(File.pathSeparator);
                    }
                    auxList.append(aux.getPath());
                    if (testOptions.auxFileIds) {
                        if (!auxIdsList.isEmpty()) {
                            auxIdsList.append(File.pathSeparator);
                        }
                        auxIdsList.append(getFileHexString(getFileId(aux)));
                    }
                }
                m.put("auxiliaryPaths", List.of(auxList.toString()));
                if (testOptions.auxFileIds) {
                    m.put("auxiliaryIds", List.of(auxIdsList.toString()));
                }
            }
        } else {
            // Use sendFD
            int ancillaryOffset = (testOptions.ancillaryFile != null ? 1 : 0);
            // Descriptor slots are 0 for the request, 1 for the response, 2 for the ancillary file
            // when present, and then the auxiliary files. closeables keeps each stream at the same
            // index so it can be closed after the response.
            fds = new int[2 + nAux];
            closeables = new Closeable[fds.length];

            FileInputStream fin = new FileInputStream(requestFile);
            fds[0] = Util.getFD(fin.getFD());
            closeables[0] = fin;

            FileOutputStream fout = new FileOutputStream(responseFile);
            fds[1] = Util.getFD(fout.getFD());
            closeables[1] = fout;
            if (testOptions.ancillaryFile != null) {
                headerFlags |= enableMcsFlag(S2Request.Flags.ANCILLARY_BUFFER_INCLUDED.value);

                FileInputStream ancillaryIn = new FileInputStream(testOptions.ancillaryFile);
                fds[2] = Util.getFD(ancillaryIn.getFD());
                closeables[2] = ancillaryIn;
            }
            if (testOptions.auxIn != null) {
                if (testOptions.auxFileIds) {
                    headerFlags |= enableMcsFlag(S2Request.Flags.FILE_ID_INCLUDED.value);
                    cacheOutput.writeLong(999); // Cache version
                    // Length of the id block in bytes, at two longs per file; for example, three
                    // aux files give 48.
                    cacheOutput.writeLong(16 * testOptions.auxIn.length);
                }
                for (int i = 0; i < testOptions.auxIn.length; i++) {
                    fin = new FileInputStream(testOptions.auxIn[i]);
                    // Aux file i goes to slot i + 2, or to i + 3 when an ancillary file takes slot
                    // 2.
                    fds[i + 2 + ancillaryOffset] = Util.getFD(fin.getFD());
                    closeables[i + 2 + ancillaryOffset] = fin;
                    if (testOptions.auxFileIds) {
                        long[] id = getFileId(testOptions.auxIn[i]);
                        cacheOutput.writeLong(id[0]);
                        cacheOutput.writeLong(id[1]);
                    }
                }
            }

            // At most 253 descriptors are sent per message
            messageCount = (fds.length / 253) + ((fds.length % 253 > 0) ? 1 : 0);
        }

        // Rebuilds the path and query from the URI path and every map entry, with each key and
        // value URL-encoded. The AtomicBoolean holds the first-separator state, which the lambda
        // could not reassign as a local.
        StringBuilder sb = new StringBuilder();
        sb.append(uri.getPath());
        AtomicBoolean first = new AtomicBoolean(true);
        m.forEach((k, l) -> l.forEach(v -> {
            sb.append(first.get() ? "?" : "&");
            first.set(false);
            sb.append(URLEncoder.encode(k, StandardCharsets.UTF_8));
            sb.append("=");
            sb.append(URLEncoder.encode(v, StandardCharsets.UTF_8));
        }));
        // Flushes the buffer so that cacheInfo.size() counts every id byte written.
        cacheOutput.flush();
        // Header: five little-endian longs: 123, descriptor count, message count, payload length
        // (cache block and path-and-query), flags. The descriptor count equals fds.length, and is
        // 0 when no descriptors are sent.
        out.writeLong(123);
        out.writeLong(messageCount == 0 ? 0 : (nAux + 2)); // Number of descriptors: request, response, optional ancillary and auxiliary files
        out.writeLong(messageCount);
        out.writeLong(cacheInfo.size() + sb.length());
        out.writeLong(headerFlags);
        out.flush();
        // Descriptors go out after the header is flushed and before the cache block and the path. A
        // count other than messageCount fails the request.
        if (!testOptions.filesInURI) {
            // JNI returns the number of messages sent, which is checked against the count
            // announced in the header.
            int sentMessages = JNI.sendFileDescriptors(Util.getSocketHandle(ch), fds);
            if (sentMessages != messageCount) {
                throw new IOException("Test exception: error sending FDs");
            }
        }
        // The cache block is empty unless aux file ids are sent by descriptor.
        out.write(cacheInfo.toByteArray());
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        // Follows the payload and is not counted in its length; for the shutdown request it is 0.
        out.writeLong(requestFile.length());
        out.flush();

        try {
            if (testOptions.testCase != null) {
                testOptions.testCase.HandleResponse(in, responseDataIn);
            }
        } finally {
            // The response file is closed and deleted after HandleResponse, even when it throws;
            // the sent descriptors' streams are closed last.
            responseDataIn.close();
            //noinspection ResultOfMethodCallIgnored
            responseFile.delete();
            if (closeables != null) {
                for (Closeable closeable : closeables) {
                    closeable.close();
                }
            }
        }
    }

    /**
     * Whether the server takes a connection on the address yet. Its socket file exists from the
     * bind, a moment before the server listens on it.
     */
    private static boolean accepts(UnixDomainSocketAddress address) {
        // Any IOException, whether from a missing socket file or a refused connection, counts as
        // not ready. A successful probe connection is closed at once.
        try (SocketChannel ch = SocketChannel.open(StandardProtocolFamily.UNIX)) {
            ch.connect(address);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Builds an id from the file length and the CRC32 of its UTF-8 path, without reading the
     * contents. Files of equal length at the same path therefore share an id. For example, a
     * 10-byte file gives id[0] = 10.
     */
    private static long[] getFileId(File f) {
        long[] id = new long[2];
        id[0] = f.length();
        String path = f.getPath();
        Checksum checksum = new CRC32();
        checksum.update(path.getBytes(StandardCharsets.UTF_8));
        id[1] = checksum.getValue();
        return id;
    }

    /**
     * Writes both longs big-endian through DataOutputStream, unlike the little-endian socket
     * protocol, so the hex form covers 16 bytes with id[0] first.
     */
    private static String getFileHexString(long[] id) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeLong(id[0]);
        dos.writeLong(id[1]);
        dos.flush();
        return Util.bytesToHex(baos.toByteArray());
    }

    /**
     * Rejects flags that use the upper 32 bits, then shifts the flag into them; for example, 0x4
     * becomes 0x400000000.
     */
    private static long enableMcsFlag(long flag) throws IllegalArgumentException {
        if ((flag & 0xFFFFFFFF00000000L) != 0) {
            throw new IllegalArgumentException(
                    String.format("Flag value 0x%X uses bits beyond lower 32 bits. Only lower 32 bits are allowed.", flag)
            );
        }
        return flag << 32;
    }
}
