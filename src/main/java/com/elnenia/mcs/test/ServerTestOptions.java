/*
 * Collects the settings for one harness run. Each with-method sets one field and returns the same
 * object for chaining. doTest passes the object to ServerTestUtil.doTest, which reads the fields
 * directly and may fill in authKey. Unset options mean one thread, one iteration, an in-process
 * server, descriptors rather than paths in the URI, and no index thread pool.
 */
package com.elnenia.mcs.test;

import com.elnenia.mcs.Server;

import java.io.File;
import java.util.UUID;

public class ServerTestOptions {
    /**
     * Any other value turns on the index service with that many threads.
     */
    public static final int DONT_USE_INDEX_THREADPOOL = -1;
    protected Server server;
    protected String[] commandLineArguments;
    protected String functionName;
    protected ServerTestCase testCase;
    /**
     * Sends the test requests to the control socket, and waits for that socket to accept before
     * starting.
     */
    protected boolean controlFunction;
    /**
     * Null means a generated temp file is used; a given file is appended to and is deleted after
     * the run.
     */
    protected File requestFile;
    /**
     * Sent as descriptor slot 2, or as ancillaryPath when filesInURI is set.
     */
    protected File ancillaryFile;
    protected File[] auxIn;
    protected int threads = 1;
    protected int iterations = 1;
    protected boolean outOfProcess;
    protected int indexThreadPoolCount = DONT_USE_INDEX_THREADPOOL;

    protected File sentinelFile;
    protected boolean filesInURI;
    protected UUID authKey;
    /**
     * Replaces authKey as the token of the test requests only; the closing shutdown request still
     * uses authKey.
     */
    protected UUID requestAuthKey;
    /**
     * Also sends each aux file's length and path checksum.
     */
    protected boolean auxFileIds;


    public ServerTestOptions(Server server, String functionName, ServerTestCase testCase) {
        this.server = server;
        this.functionName = functionName;
        this.testCase = testCase;
    }

    public ServerTestOptions withAuthKey(UUID u) {
        authKey = u;
        return this;
    }

    public ServerTestOptions withRequestAuthKey(UUID u) {
        requestAuthKey = u;
        return this;
    }

    public ServerTestOptions withIndexThreadPoolCount(int threadPoolSize) {
        indexThreadPoolCount = threadPoolSize;
        return this;
    }

    public ServerTestOptions withCommandLineArguments(String[] arguments) {
        commandLineArguments = arguments;
        return this;
    }

    public ServerTestOptions withControlFunction(boolean o) {
        controlFunction = o;
        return this;
    }

    public ServerTestOptions withRequestFile(File f) {
        requestFile = f;
        return this;
    }

    public ServerTestOptions withAncillaryFile(File f) {
        ancillaryFile = f;
        return this;
    }

    public ServerTestOptions withAuxIn(File... f) {
        auxIn = f;
        return this;
    }

    public ServerTestOptions withThreads(int t) {
        threads = t;
        return this;
    }

    public ServerTestOptions withIterations(int i) {
        iterations = i;
        return this;
    }

    public ServerTestOptions withOutOfProcess(boolean o) {
        outOfProcess = o;
        return this;
    }

    public ServerTestOptions withSentinelFile(File f) {
        sentinelFile = f;
        return this;
    }

    public ServerTestOptions withFilesInURI(boolean f) {
        filesInURI = f;
        return this;
    }

    public ServerTestOptions withAuxFileIds(boolean f) {
        auxFileIds = f;
        return this;
    }

    public ServerTestStats[] doTest() throws Exception {
        return ServerTestUtil.doTest(this);
    }

}
