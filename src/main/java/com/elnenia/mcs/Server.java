/*
 * Runs a request server over Unix domain sockets. run reads settings, registers routes and starts
 * a main listener, plus an optional control listener on its own thread, each driven by the
 * selector loop in processRequests. Each connection gets a ReadableChannel that parses a
 * little-endian binary header step by step through ReadState and then hands the finished request
 * to a thread pool. There, processRequest resolves the function route, runs its HttpHandler and
 * writes a status and byte count back on the socket. Both loops share the route maps, the shutdown
 * flags, lastActivity for idle shutdown, and the lock-guarded channel and selector lists that
 * shutdown closes and wakes.
 */
package com.elnenia.mcs;

import com.elnenia.mcs.handlers.Ping;
import com.sun.net.httpserver.HttpHandler;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.StandardProtocolFamily;
import java.net.URI;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import picocli.CommandLine;

/**
 * Implements Runnable so picocli's execute, called from startServer, fills the annotated option
 * fields and then invokes run. Subclasses customise behaviour through the empty or default hook
 * methods.
 */
public abstract class Server implements Runnable {
    public final static String serverBasePathKey = "S2_SERVER_BASE_PATH";
    /**
     * Property key read in run. A value above 100000 is capped there.
     */
    public final static String maxThreadsKey = "S2_MCS_MAX_CONN";
    /**
     * Used as both the core and the maximum size of the main and the control executor.
     */
    protected int maxThreads = 512;
    public final static String maxIdleSecondsKey = "S2_MCS_MAX_IDLE";
    /**
     * If nothing has been accepted, read or completed for longer than this and no pool task is
     * running, the select loop calls shutdown.
     */
    protected Duration maxIdleSeconds = Duration.ofMinutes(30);
    public final static String sentinelDurationKey = "S2_MCS_SENTINEL_DURATION";
    /**
     * Minimum gap between two sentinel file writes from the main loop.
     */
    protected Duration sentinelDuration = Duration.ofSeconds(5);
    public final static String authTokenKey = "S2_MCS_AUTH_TOKEN";
    /**
     * Loaded in run, which returns before serving if it is missing, so every request must carry a
     * matching token query parameter.
     */
    protected String authToken;
    /**
     * Query parameter holding the token. It is also redacted from logged URIs.
     */
    final static String tokenKey = "token";
    public final static int statusUnauthorized = 401;
    public final static int statusServerError = 500;
    public final static String oomMessage = "The JVM encountered an OutOfMemoryError";
    /**
     * Encoded once, so the out-of-memory reply does not need to encode the message again.
     */
    public final static byte[] oomMessageBuf = oomMessage.getBytes(StandardCharsets.UTF_8);
    
    // Each handler can optional log to a separate logger
    Map<String, Logger> handlerLoggers = new HashMap<>();
    
    // Standard logger used by request processing
    protected Logger logger;
    
    /**
     * Null unless a log path was given. Once set, it is attached to the main logger and to every
     * handler logger.
     */
    FileHandler fileHandler;
    /**
     * Maps a property key to an alternative name. getPropertyKeys places the alternative before
     * the key.
     */
    Map<String, String> envAliases = new HashMap<>();
    /**
     * Routes served on the main socket. Every registered function lands here.
     */
    Map<String, HttpHandler> routes = new HashMap<>();
    /**
     * Routes served on the control socket: shutdown, metrics and functions marked control.
     */
    Map<String, HttpHandler> controlRoutes = new HashMap<>();
    McsThreadPoolExecutor executorService;
    McsThreadPoolExecutor controlService;
    /**
     * Set by shutdown(). Loops stop accepting new connections, stop writing the sentinel, and exit
     * once idle.
     */
    AtomicBoolean shutdownInitiated = new AtomicBoolean(false);
    /**
     * Set in the finally block when either select loop ends, so the other loop also exits at its
     * next idle select.
     */
    AtomicBoolean shutdown = new AtomicBoolean(false);
    /**
     * Guarded by lock, because each listener thread registers here while shutdown may be
     * iterating.
     */
    List<ServerSocketChannel> serverChannels = new ArrayList<>();
    List<Selector> selectors = new ArrayList<>();
    Lock lock = new ReentrantLock();
    /**
     * Refreshed on accept, read and request completion. The idle check compares against it.
     */
    AtomicLong lastActivity = new AtomicLong(System.currentTimeMillis());
    /**
     * Created at the start of run, before any thread can use it.
     */
    Metrics metrics;
    
    /**
     * Resolved relative to the user's home directory in processRequests.
     */
    @CommandLine.Option(names = {"-n", "--socketName"}, description = "Domain socket name", required = true)
    protected String socketName;
    @CommandLine.Option(names = {"-c", "--controlSocketName"}, description = "Control socket name")
    protected String controlSocketName;
    @CommandLine.Option(names = {"-t", "--test"}, description = "Enables some test features")
    protected boolean isTest;
    @CommandLine.Option(names = {"-l", "--log"}, description = "Log file path")
    protected String logPath;
    /**
     * Used only by the main listener. The control loop is started with a null sentinel path.
     */
    @CommandLine.Option(names = {"-s", "--sentinel"}, description = "Sentinel file path")
    protected String sentinelPath;

    /**
     * The logger is named after the concrete subclass, so each server type logs under its own
     * name.
     */
    public Server() {
        logger = Logger.getLogger(this.getClass().getName());
    }

    /**
     * Start the server using command line arguments args
     * @param server The object to start
     * @param args Standard command line arguments
     * @return The exit code
     */
    public static int startServer(Runnable server, String[] args) {
        // Stays 1 when picocli itself throws instead of returning a code.
        int exitCode = 1;
    
        try {
            exitCode = new CommandLine(server).execute(args);
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }

        return exitCode;
    }

    /**
     * Get the FileHandler created
     * @return The FileHandler
     */
    public FileHandler getFileHandler() {
        return fileHandler;
    }

    /**
     * Runnable threaded run method
     */
    public void run() {
        metrics = createMetrics();

        // Reads the token under the key and any alias. run aborts just below if the token is still
        // null.
        authToken = Util.getGlobalProperty(getPropertyKeys(authTokenKey), this.isTest);

        if (authToken == null) {
            logger.severe("Missing " + authTokenKey);
            return;
        }

        try {
            if (logPath != null && !logPath.isEmpty()) {
                // SimpleFormatter pattern: date, time with milliseconds, level, source, message
                // and any throwable. It is set before the formatter below is created.
                System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tF %1$tT.%1$tL %4$s %2$s %5$s%6$s%n");
                
                // Rotates at 32 MiB across 5 files and appends to existing logs.
                fileHandler = new FileHandler(logPath, 32 * 1024 * 1024, 5, true);
                fileHandler.setFormatter(new SimpleFormatter());
                // Resets and reloads logging configuration. The file handler is attached only
                // afterwards, so the reset does not close it.
                LogManager.getLogManager().reset();
                LogManager.getLogManager().readConfiguration();
                addFileHandler(logger);
            }
        } catch (IOException ex) {
            logger.severe(ex.toString());
            return;
        }

        // Make sure we handle uncaught exceptions and java.util.logging logs them
        Thread.setDefaultUncaughtExceptionHandler(new McsUncaughtExceptionHandler());
        logger.info("Registered the UncaughtExceptionHandler");

        // The configured value, or the current default of 512 when none is set.
        maxThreads = Util.getGlobalPropertyAsInt(getPropertyKeys(maxThreadsKey), maxThreads, this.isTest);

        final int maxMaxThreads = 100000;
        // Example: a configured 250000 becomes 100000.
        maxThreads =  Math.min(maxThreads, maxMaxThreads);
        maxIdleSeconds = Util.getGlobalPropertyAsDuration(getPropertyKeys(maxIdleSecondsKey), maxIdleSeconds, this.isTest);
        sentinelDuration = Util.getGlobalPropertyAsDuration(getPropertyKeys(sentinelDurationKey), sentinelDuration, this.isTest);
        logger.info("Starting server with %d threads".formatted(maxThreads));
        logger.info("Listening on %s".formatted(socketName));
        if (controlSocketName != null) {
            logger.info("Listening on control %s".formatted(controlSocketName));
        }
        logger.info("%d : Answer to the Ultimate Question of Life, the Universe, and Everything".formatted(JNI.giveMeANumber()));
        
        try {
            // Routes must exist before either listener starts. A scan failure ends run without
            // serving.
            createRoutes();
        } catch (IOException ex) {
            logger.severe(ex.toString());
            return;
        }

        // Core size equals max size with an unbounded queue, so the pool never grows past
        // maxThreads. Surplus requests wait in the queue instead of being rejected.
        executorService = new McsThreadPoolExecutor(maxThreads, maxThreads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        controlService = new McsThreadPoolExecutor(maxThreads, maxThreads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        // Names the listening thread. Pool threads are later renamed to the function they run.
        Thread.currentThread().setName("main");

        try {
            // An exception from the subclass hook is logged, and the server still starts.
            this.init();
        } catch (Exception ex) {
            logger.severe(ex.toString());
        }
        
        // The control listener runs on its own thread and shares the shutdown flags, so a shutdown
        // request on it also stops the main loop.
        if (controlSocketName != null) {
            (new Thread(() -> startProcessing(controlSocketName, controlService, controlRoutes, null), "control")).start();
        }

        // Blocks until the main select loop exits.
        startProcessing(socketName, executorService, routes, sentinelPath);
        
        // Show metrics on exit
        try {
            // Logs final metrics once the main loop has returned.
            logger.info(getMetrics());
        } catch (Exception ex) {
            logger.severe(ex.getMessage());
        }
    }

    /**
     * Shutdown the server
     */
    protected void shutdown() {
        // The same lock processRequests takes when registering, so the lists are not changed
        // mid-iteration.
        lock.lock();

        try {
            shutdownInitiated.set(true);
            logger.info("Shutdown initiated");

            try {
                // Closing the server channels stops new accepts. Waking the selectors makes a
                // blocked select return at once, so loops see the flag without waiting for the
                // one-second timeout.
                for (var ch: serverChannels) {
                    ch.close();
                }

                serverChannels.clear();

                for (var s: selectors) {
                    s.wakeup();
                }

                // Cleared so a second call finds nothing left to close or wake.
                selectors.clear();
            } catch (IOException e) {
                // safe to ignore
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Get the metrics data
     * @return The metrics in JSON format
     */
    protected String getMetrics() throws Exception {
        // Runs the subclass hook first, then adds the live active-task counts of both pools.
        updateMetrics();
        return metrics.toJSON(executorService.getActiveCount(), controlService.getActiveCount());
    }

    /**
     * Initialize the server
     */
    public void init() throws Exception {
    }

    /**
     * Get the function package names (if non-null) or the default
     * @return The function package names
     */
    public String[] getHandlerPackageNames() {
        // Null means only the built-in package next to Ping is scanned for handlers.
        return null;
    }

    /**
     * Create the Metrics object
     * @return The newly created Metrics
     */
    public Metrics createMetrics() {
        return new Metrics();
    }

    /**
     * Update the Metrics object
     */
    public void updateMetrics() {
    }

    /**
     * On select method
     */
    public void onSelect() {
    }

    /**
     * Pre handle callback
     * @param request The request
     * @param functionName The function name
     * @param exchange The HTTP exchange
     */
    public void preHandle(S2Request request, String functionName, HttpExchangeImpl exchange) {
    }

    /**
     * Create a new request
     * @return A newly created request
     */
    public S2Request createRequest() {
        return new S2Request();
    }

    /**
     * Get property keys for an environment variable
     * @param key The key
     * @return The array with key and alias
     */
    private String[] getPropertyKeys(String key) {
        // Example: after addEnvironmentAlias(maxThreadsKey, "X") this returns {"X",
        // "S2_MCS_MAX_CONN"}. Without an alias it returns just the key.
        String alias = envAliases.get(key);
        if (alias == null) {
            return new String[]{key};
        }
        return new String[]{ alias, key };
    }

    /**
     * Run processRequests() and log any failure
     * @param socketName The socket name (relative to the home directory)
     * @param executor The executor
     * @param routes The function routes
     * @param sentinelPath The sentinel file path (optional)
     */
    private void startProcessing(String socketName, McsThreadPoolExecutor executor, Map<String, HttpHandler> routes, String sentinelPath) {
        // Any failure ends only this listener after logging. processRequests' finally has already
        // marked the server as shut down.
        try {
            processRequests(socketName, executor, routes, sentinelPath);
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            logger.severe(ex.toString());
        }
    }
    
    /**
     * Process socket requests
     * @param socketName The socket name (relative to the home directory)
     * @param executor The executor
     * @param routes The function routes
     * @param sentinelPath The sentinel file path (optional)
     */
    private void processRequests(String socketName, McsThreadPoolExecutor executor, Map<String, HttpHandler> routes, String sentinelPath) throws IOException {
        // The socket file lives under user.home. A leftover file is deleted first because binding
        // a Unix domain socket fails when the path already exists.
        Path socketFile = Path.of(System.getProperty("user.home")).resolve(socketName);
        Files.deleteIfExists(socketFile);
        socketFile.toFile().deleteOnExit();

        var address = UnixDomainSocketAddress.of(socketFile);
        logger.info("Binding to " + address);

        boolean useSentinel = sentinelPath != null && !sentinelPath.isEmpty();
        if (useSentinel) {
            logger.info("Sentinel at " + sentinelPath);
        }
        // Starting at zero makes the first loop pass write the sentinel at once.
        long lastSentinel = 0L;

        var selector = Selector.open();

        var serverChannel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        serverChannel.configureBlocking(false);
        serverChannel.bind(address);

        // The channel and selector are registered before the loop, so a concurrent shutdown can
        // close and wake them.
        try {
            lock.lock();
            serverChannels.add(serverChannel);
            selectors.add(selector); 
        } finally {
            lock.unlock();
        }
        
        serverChannel.register(selector, SelectionKey.OP_ACCEPT);

        // Computed once. Later changes to maxIdleSeconds do not affect a running loop.
        long idleMs = maxIdleSeconds.toMillis();

        try {
            while (true) {
                // The one-second timeout makes the sentinel, shutdown and idle checks run even
                // when no traffic arrives.
                int n = selector.select(1000);
                onSelect();

                // The sentinel write runs on a pool thread, so file I/O never stalls the selector.
                if (useSentinel && !shutdown.get() && !shutdownInitiated.get() && System.currentTimeMillis() - lastSentinel >= sentinelDuration.toMillis()) {
                    lastSentinel = System.currentTimeMillis();
                    executor.submit(() -> updateSentinel(this.sentinelPath));
                }

                // With no ready keys, the loop ends only after shutdown is flagged and no task is
                // active, so requests already running finish before the server channel closes.
                if (n == 0) {
                    if ((shutdown.get() || shutdownInitiated.get()) && executor.getActiveCount() == 0) {
                        break;
                    }
                    // Example: with the 30-minute default, if the last activity was 31 minutes ago
                    // and nothing is running, shutdown() sets the flag and the next idle pass
                    // breaks out.
                    if ((System.currentTimeMillis() - lastActivity.get()) > idleMs && executor.getActiveCount() == 0) {
                        shutdown();
                    }
                    continue;
                }
                
                Set<SelectionKey> keys = selector.selectedKeys();
                Iterator<SelectionKey> iterator = keys.iterator();
                
                while (iterator.hasNext()) {
                    SelectionKey key = iterator.next();
                    // Removed by hand, because the selector never clears its selected-key set and
                    // would report the key again.
                    iterator.remove();

                    if (!key.isValid()) {
                        continue;
                    }
        
                    // After shutdown starts, pending accepts are ignored. Reads on existing
                    // connections continue.
                    if (key.isAcceptable() && !shutdownInitiated.get()) {
                        lastActivity.set(System.currentTimeMillis());
                        SocketChannel socketChannel = serverChannel.accept();

                        // A non-blocking accept returns null when another event already took the
                        // connection.
                        if (socketChannel == null) {
                            continue;
                        }

                        socketChannel.configureBlocking(false);
                        // Registered without an attachment. The first readable event creates the
                        // parse state.
                        socketChannel.register(selector, SelectionKey.OP_READ);
                        metrics.incrementConnections();
                    }
        
                    if (key.isReadable()) {
                        lastActivity.set(System.currentTimeMillis());
                        // The attachment carries a partial parse across readable events. Null
                        // means a new request is starting on this connection, either its first or
                        // one after an earlier request was dispatched.
                        var ch = (ReadableChannel)key.attachment();

                        if (ch == null) {
                            SocketChannel socketChannel = (SocketChannel)key.channel();
                            ch = new ReadableChannel(this, executor, socketChannel, selector, key, routes);
                            key.attach(ch);
                            // Balanced by the decrement in processRequest or in the failure path
                            // below.
                            metrics.incrementWaiting(1);
                        }
                        
                        try {
                            ch.read();
                        } catch (Throwable ex) {
                            // End-of-stream and socket errors mean the client went away, so they
                            // are logged only at FINE.
                            if ((ex instanceof EOFException) || (ex instanceof SocketException)) {
                                if (logger.isLoggable(Level.FINE)) {
                                    logger.fine("Dropping closed connection");
                                }
                            } else {
                                logger.log(Level.SEVERE, ex.toString(), ex);
                            }
                            
                            // Detaching, uncounting and closing the socket drops the connection.
                            // readInternal has already closed any partial request.
                            key.attach(null);
                            metrics.incrementWaiting(-1);
                            Util.closeAndIgnore(ch.channel);
                        }
                    }
                }
            }
        } finally {
            shutdown.set(true);
            serverChannel.close();
            logger.info("Exiting " + Thread.currentThread().getName() + " thread");
        }
    }

    private void updateSentinel(String sentinelPath) {
        // Serialises sentinel writes, so two pool tasks never write the file at the same time.
        synchronized(this) {
            try (FileOutputStream fos = new FileOutputStream(sentinelPath)) {
                // The file is rewritten whole with the current metrics JSON, encoded in the
                // platform default charset.
                fos.write(getMetrics().getBytes());
            } catch (Exception ex) {
                logger.severe("Error updating sentinel " + sentinelPath + ": " + ex);
            }
        }
    }

    private void addFileHandler(Logger logger) throws IOException {
        if (fileHandler != null) {
            logger.addHandler(fileHandler);
        }
    }

    private void createRoutes() throws IOException {
        // Add built-in routes
        controlRoutes.put("shutdown", new ShutdownHandler(this));

        MetricsHandler metricsHandler = new MetricsHandler(this);
        routes.put("metrics", metricsHandler);
        controlRoutes.put("metrics", metricsHandler);

        // The built-in handler package is always scanned. Subclass packages follow and may replace
        // a route with the same name.
        this.createRoutes(Ping.class.getPackageName());
        
        String[] handlerPackages = this.getHandlerPackageNames();
        if (handlerPackages != null) {
            for (var packageName : handlerPackages) {
                this.createRoutes(packageName);
            }
        }
    }

    private void createRoutes(String packageName) throws IOException {
        // Null means the package yielded nothing, so no routes are added.
        Set<Class<?>> handlerClasses = Util.findAllClasses(packageName);
        if (handlerClasses == null) {
            return;
        }

        for (Class<?> clz : handlerClasses) {
            Function f = clz.getAnnotation(Function.class);
            if (f == null) {
                continue;
            }

            // Functions flagged as test-only are registered only when running with --test.
            if (!isTest && f.test()) {
                continue;
            }

            try {
                // A handler needs a public no-argument constructor. This one instance serves all
                // requests unless it has URI options, in which case processRequest builds a fresh
                // one per request.
                Object o = clz.getDeclaredConstructor().newInstance();
                if (o instanceof HttpHandler == false) {
                    throw new Exception("Class " + clz.getName() + " does not implement HttpHandler");
                }

                logger.info("Registering %s as function %s".formatted(clz.getName(), f.name()));
                routes.put(f.name(), (HttpHandler)o);

                if (f.control()) {
                    logger.info("Registering %s as control function %s".formatted(clz.getName(), f.name()));
                    controlRoutes.put(f.name(), (HttpHandler)o);
                }
            } catch (Exception ex) {
                logger.severe("Unable to instantiate %s: %s".formatted(clz.getName(), ex.getMessage()));
            }

            // The per-function logger is registered even when instantiation failed above, and gets
            // the shared file handler.
            Logger handlerLogger = Logger.getLogger(clz.getName());
            handlerLoggers.put(f.name(), handlerLogger);
            addFileHandler(handlerLogger);
        }
    }

    /**
     * Parse steps for one request, in order: Header, FileDescriptors, CacheInfo,
     * FunctionNameAndMessageLength. Each read returns without advancing when its bytes are not all
     * in yet, and it is retried on the next readable event. A null next state means the request is
     * complete and gets dispatched.
     */
    private enum ReadState {
        Header {
            ReadState nextState() {
                return FileDescriptors;
            }

            void read(ReadableChannel rc) throws IOException {
                // 40 bytes are five little-endian longs: version, descriptor count, descriptor
                // message count, payload length and flags.
                if (rc.isReadComplete(40)) {
                    S2Request request = rc.server.createRequest();
                    request.setVersion(rc.getLong());
                    request.setFileDescriptorCount(rc.getLong());
                    request.setFdMessageCount(rc.getLong());
                    request.setPayloadLength(rc.getLong());
                    request.setFlags(rc.getLong());
                    request.initialize();
                    rc.request = request;
                    rc.nextState();
                }
            }
        },

        FileDescriptors {
            ReadState nextState() {
                return CacheInfo;
            }

            void read(ReadableChannel rc) throws IOException {
                S2Request.FDReaderState fdState = rc.request.fdReaderState;
                assert(fdState != null);

                // Descriptors arrive as socket ancillary data and are read through the native
                // socket handle. This may take several events before fdState reports completion.
                JNI.readFileDescriptors(rc.getSocketHandle(), fdState);

                if (fdState.isReadComplete()) {
                    rc.request.initFileDescriptors();
                    rc.nextState();
                }
            }
        },

        CacheInfo {
            ReadState nextState() {
                return FunctionNameAndMessageLength;
            }

            void read(ReadableChannel rc) throws IOException {
                // The cache info block is optional. It holds an 8-byte database id, an 8-byte
                // size, and then one 16-byte id for each auxiliary channel.
                if (rc.request.getCacheInfoPayloadSize() > 0) {
                    if (rc.isReadComplete((int) rc.request.getCacheInfoPayloadSize())) {
                        String databaseId = rc.getHexString(8);
                        long cacheInfoSize = rc.getLong();

                        long indexCount = rc.request.getAuxFileChannels().length;
                        // Example: 3 auxiliary channels require a size of 48. Any other value
                        // fails the read and drops the connection.
                        if (cacheInfoSize != indexCount * 16) {
                            throw new IOException("cacheInfoSize does not match with index file count");
                        }

                        for (InputChannel index: rc.request.getAuxFileChannels()) {
                            // Each auxiliary channel's id is the hex database id followed by its
                            // own 16 bytes in hex, assigned in channel order.
                            index.setId(databaseId + rc.getHexString(16));
                        }

                        rc.nextState();
                    }
                } else {
                    rc.nextState();
                }
            }
        },
        
        FunctionNameAndMessageLength {
            ReadState nextState() {
                return null;
            }

            void read(ReadableChannel rc) throws IOException {
                // The function name of the announced length is followed by one 8-byte long for the
                // message length. Example: a 7-byte name needs a 15-byte buffer.
                if (rc.isReadComplete((int)rc.request.getFunctionLength() + 8)) {
                    rc.request.setFunctionName(rc.getString((int)rc.request.getFunctionLength()));
                    rc.request.setLength(rc.getLong());
                    rc.nextState();
                }
            }
        };

        abstract ReadState nextState();
        abstract void read(ReadableChannel rc) throws IOException;
    }

    /**
     * Parse state for one request on one connection. It lives as the selection key's attachment
     * until the request is dispatched.
     */
    private class ReadableChannel {
        Server server;
        McsThreadPoolExecutor executor;
        SocketChannel channel;
        Selector selector;
        SelectionKey key;
        Map<String, HttpHandler> routes;
        S2Request request;
        boolean firstRead;
        /**
         * Set when the first readable event of the request creates this object. processRequest
         * measures queue and parse wait from it.
         */
        long created = System.currentTimeMillis();
        long readCount;
        long waitDuration;

        ReadState state;
        /**
         * A fresh buffer per state, sized exactly to that state's need. readPos is a separate
         * cursor for taking fields out without moving the position that tracks how much has
         * arrived.
         */
        ByteBuffer bb;
        int readPos = 0;

        private ReadableChannel(Server server, McsThreadPoolExecutor executor, SocketChannel channel, Selector selector, SelectionKey key, Map<String, HttpHandler> routes) {
            this.server = server;
            this.executor = executor;
            this.channel = channel;
            this.selector = selector;
            this.key = key;
            this.routes = routes;

            setReadState(ReadState.Header);
        }

        private void setReadState(ReadState state) {
            this.state = state;
            // Clearing the buffer makes the next isReadComplete allocate one sized for the new
            // state.
            this.bb = null;
            this.readPos = 0;
        }

        /**
         * Returns true once the buffer holds exactly len bytes. Example: for the 40-byte header, a
         * read of 24 bytes returns false, and a later read of 16 returns true. A state must ask
         * for the same len on every retry.
         */
        private boolean isReadComplete(int len) throws IOException {
            if (bb == null) {
                assert(readPos == 0);
                bb = ByteBuffer.allocateDirect(len);
                bb.order(ByteOrder.LITTLE_ENDIAN);
            }

            assert(bb.limit() == len);

            int n = channel.read(bb);
            // A negative count means the peer closed. The EOFException is treated as a normal
            // disconnect by the select loop.
            if (n < 0) {
                throw new EOFException();
            }

            // Counts at most one non-empty read per readable event, so readCount is the number of
            // events that delivered data.
            if (firstRead && n > 0) {
                readCount += 1;
                metrics.incrementReadCount(1);
                firstRead = false;
            }
            
            return bb.position() == len;
        }

        /**
         * Reads at readPos and then restores the position, so the fill check in isReadComplete
         * still sees the full buffer.
         */
        private long getLong() {
            int pos = bb.position();
            bb.position(readPos);
            long l = bb.getLong();
            bb.position(pos);
            readPos += 8;
            return l;
        }

        private String getString(int len) {
            byte[] buf = new byte[len];
            int pos = bb.position();
            bb.position(readPos);
            bb.get(buf);
            bb.position(pos);
            String s = new String(buf, StandardCharsets.UTF_8);
            readPos += len;
            return s;
        }

        private String getHexString(int len) {
            byte[] buf = new byte[len];
            int pos = bb.position();
            bb.position(readPos);
            bb.get(buf);
            bb.position(pos);
            String s = Util.bytesToHex(buf);
            readPos += len;
            return s;
        }

        /**
         * On the last state, the key is detached so the connection's next bytes start a new
         * request, and the request goes to the pool. Otherwise the next state is tried at once,
         * since its bytes may already have arrived.
         */
        private void nextState() throws IOException {
            ReadState nextState = state.nextState();
            
            if (nextState == null) {
                key.attach(null);
                start();
            } else {
                setReadState(nextState);
                readInternal();
            }
        }

        private void start() {
            // The request task is handed over together with a callback that closes the socket. The
            // pool's largest size and queue length feed the metrics.
            executor.submit(() -> processRequest(this), () -> Util.closeAndIgnore(this.channel));
            metrics.updateMaxThreads(executor.getLargestPoolSize(), executor.getQueue().size());
        }

        private void read() throws IOException {
            // Marks a new readable event for the read counting in isReadComplete.
            firstRead = true;
            readInternal();
        }

        /**
         * On a parse failure, the partial request is closed before the error reaches the select
         * loop, which then drops the connection.
         */
        private void readInternal() throws IOException {
            try {
                state.read(this);
            } catch (IOException e) {
                if (request != null) {
                    request.close();
                }

                throw e;
            }
        }

        /**
         * Writes the given longs little-endian. The loop is needed because a non-blocking channel
         * may accept only part of the buffer per write.
         */
        private void write(long... values) throws IOException {
            ByteBuffer bb = ByteBuffer.allocateDirect(8 * values.length);
            bb.order(ByteOrder.LITTLE_ENDIAN);

            for (long value: values) {
                bb.putLong(value);
            }

            bb.flip();
            while (bb.hasRemaining()) {
                channel.write(bb);
            }
        }

        private int getSocketHandle() throws IOException {
            return Util.getSocketHandle(channel);
        }
    }

    /**
     * Process an incoming request
     * @param readableChannel The request
     */
    private void processRequest(ReadableChannel readableChannel) {
        // Runs on a pool thread. It parses the function URI, checks the token, opens files named
        // in the query when no descriptors were passed, runs the handler, then writes status and
        // byte count to the socket.
        long startTime = System.currentTimeMillis();
        metrics.incrementRequests();
        // Balances the increment made when this request's parse began.
        metrics.incrementWaiting(-1);
        readableChannel.waitDuration = System.currentTimeMillis() - readableChannel.created;
        metrics.incrementWaitDuration(readableChannel.waitDuration);

        S2Request request = readableChannel.request;
        String functionName = request.getFunctionName();
        boolean haveFunctionName = false;

        try {
            // The function field is a URI. Its path picks the route and its query carries the
            // token and options. Example: "metrics?token=abc" routes to "metrics".
            URI uri = new URI(functionName);
            functionName = uri.getPath();
            haveFunctionName = true;

            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Processing %s".formatted(redact(uri)));
                logger.fine("FD message count is: %d and FD count is: %d".formatted(request.getFdMessageCount(), request.getFileDescriptorCount()));
            }

            Map<String, List<String>> splitQuery = Util.splitQuery(uri);

            // run never serves without a token, so this check applies to every request.
            if (authToken != null) {
                String token = Util.getParam(splitQuery, tokenKey);
                if (token == null || !token.equals(authToken)) {
                    throw new StatusCodeException(statusUnauthorized, "User is not authorized");
                }
            }

            // A descriptor message count of zero means no descriptors came with the request, so
            // the files named in the query are opened here instead.
            if (request.getFdMessageCount() == 0) {
                // No file descriptors were passed, so open the files named in the query
                var handshakeOptions = new HandshakeOptions();
                URIOptions.populateOptions(handshakeOptions, splitQuery);

                FileChannel requestIn = null;
                FileChannel responseOut = null;
                InputChannel[] auxIn = null;
    
                try {
                    if (handshakeOptions.requestPath != null) {
                        var path = FileSystems.getDefault().getPath(handshakeOptions.requestPath);
                        requestIn = FileChannel.open(path, StandardOpenOption.READ);
                    }
    
                    if (handshakeOptions.responsePath != null) {
                        var path = FileSystems.getDefault().getPath(handshakeOptions.responsePath);
                        responseOut = FileChannel.open(path, StandardOpenOption.READ, StandardOpenOption.WRITE);
                    }
    
                    if (handshakeOptions.auxiliaryPaths != null)  {
                        // Paths and ids are split on the platform path separator and matched by
                        // index. If there are fewer ids than paths, indexing throws and the catch
                        // below closes whatever was opened.
                        String paths[] = handshakeOptions.auxiliaryPaths.split(File.pathSeparator);
                        String ids[] = null;

                        if (handshakeOptions.auxiliaryIds != null) {
                            ids = handshakeOptions.auxiliaryIds.split(File.pathSeparator);
                        }
    
                        auxIn = new InputChannel[paths.length];
                        for (int i = 0; i < paths.length; i++) {
                            var path = FileSystems.getDefault().getPath(paths[i]);
                            String id = null;

                            if (ids != null) {
                                id = ids[i];
                            }

                            auxIn[i] = new InputChannel(FileChannel.open(path, StandardOpenOption.READ), id);
                        }
                    }

                    // Both the request and the response file are required. The check comes after
                    // opening, so an incomplete set still reaches the cleanup.
                    if (requestIn == null || responseOut == null) {
                        throw new IOException("Invalid request");
                    }
                } catch (Throwable ex) {
                    // Files opened before the failure are not in the request yet, so close them here
                    Util.closeAndIgnore(requestIn);
                    Util.closeAndIgnore(responseOut);
                    if (auxIn != null) {
                        for (InputChannel ic : auxIn) {
                            Util.closeAndIgnore(ic);
                        }
                    }

                    throw ex;
                }

                request.setIOFileChannels(requestIn, responseOut, auxIn);
            }

            // The listener's own map is used, so the control socket sees only control routes and
            // the main socket never sees shutdown.
            var handler = readableChannel.routes.get(functionName);
            if (handler == null) {
                throw new Exception("Invalid route " + functionName);
            }

            metrics.incrementRequests(functionName, readableChannel.readCount, readableChannel.waitDuration);
            // Renames the pool thread so log lines show which function is running.
            Thread.currentThread().setName(functionName);

            Logger handlerLogger = handlerLoggers.get(functionName);
            // Handlers with URI options get a new instance per request, so option fields filled
            // from one query are not shared by concurrent requests.
            if (URIOptions.hasOptions(handler)) {
                try {
                    handler = handler.getClass().getConstructor().newInstance();
                } catch (Exception ex) {
                    logger.severe(ex.getMessage());
                    throw ex;
                }
            }

            URIOptions.populateOptions(handler, splitQuery);
            var exchange = new HttpExchangeImpl(request, handlerLogger);
            
            preHandle(request, functionName, exchange);

            long functionStartTime = System.currentTimeMillis();
            handler.handle(exchange);
            long functionDuration = (System.currentTimeMillis() - functionStartTime);

            metrics.incrementFunctionDuration(functionDuration);
            metrics.incrementFunctionDuration(functionName, functionDuration);

            // The response is flushed before counting. If the handler never set a code but wrote
            // bytes, 200 is assumed. Example: no code and 120 bytes gives (200, 120); no code and
            // no bytes gives (-1, 0).
            request.flushResponse();
            int responseCode = exchange.getResponseCode();

            long count = request.flushedCount();
            if (responseCode == -1 && count > 0) {
                responseCode = 200;
            }

            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Sending response for %s: %d with %d bytes".formatted(functionName, responseCode, count));
            }

            // The reply is two longs: the status and the number of bytes written to the response
            // file.
            readableChannel.write(responseCode, count);
            metrics.incrementCompleted();
            metrics.incrementCompleted(functionName);
        } catch (OutOfMemoryError oom) {
            // A fixed message is written for out-of-memory errors, with no logging or string
            // building on that path.
            respondWithOOM(readableChannel, request.getResponseOut());
            readableChannel.key.attach(null);
            metrics.incrementErrors();

            if (haveFunctionName) {
                metrics.incrementErrors(functionName);
            }
        } catch (Throwable err) {
            // Detaches the key so any further bytes on the connection start a fresh request.
            readableChannel.key.attach(null);
            metrics.incrementErrors();

            if (haveFunctionName) {
                metrics.incrementErrors(functionName);
            }
            
            logger.log(Level.SEVERE, "Error processing " + functionName, err);

            // Defaults to 500. A StatusCodeException supplies its own code, such as 401 for a
            // token mismatch.
            int statusCode = statusServerError;
            if (err instanceof StatusCodeException statusCodeException) {
                statusCode = statusCodeException.getCode();
            }

            respondWithError(readableChannel.channel, request.getResponseOut(), statusCode, err);
        } finally {
            // Runs on success and failure alike, so the idle timer counts from when the request
            // finished.
            lastActivity.set(System.currentTimeMillis());
        }

        // Closed only after the reply, since the error paths still write to its response stream.
        request.close();

        long elapsed = System.currentTimeMillis() - startTime;
        metrics.incrementExecuteDuration(elapsed);
        if (haveFunctionName) {
            metrics.incrementExecuteDuration(functionName, elapsed);
        }
    }

    /**
     * Redact a URI
     * @param uri The URI to redact
     * @return The redacted URI string
     */
    private String redact(URI uri) {
        return Util.redact(uri, new String[]{tokenKey});
    }

    /**
     * Respond with an error code and message
     * @param ch The communication channel
     * @param msgOut The response stream
     * @param statusCode The status code
     * @param err The error
     */
    protected void respondWithError(WritableByteChannel ch, OutputStream msgOut, int statusCode, Throwable err) {
        // Falls back to toString when the throwable has no message.
        String msg = err.getMessage() != null ? err.getMessage() : err.toString();

        logger.info("Sending error %d: %s".formatted(statusCode, msg));

        try {
            // The status always goes first. With no response stream, the length is 0 and no
            // message is written.
            Util.writeLong(ch, statusCode);
        
            if (msgOut == null || msg == null) {
                Util.writeLong(ch, 0L);
                return;
            }

            byte[] buf = msg.getBytes(StandardCharsets.UTF_8);
            msgOut.write(buf);
            msgOut.flush();

            // The byte length of the UTF-8 message written to the response stream, not its
            // character count.
            Util.writeLong(ch, buf.length);
        } catch (IOException ex) {
            // Closing the socket when the reply cannot be written lets the client see a disconnect
            // instead of waiting.
            Util.closeAndIgnore(ch);
            logger.severe(ex.getMessage());
        }
    }

    /**
     * Respond with a standard JVM OutOfMemory message
     * @param rc The process request
     * @param msgOut The stream to write to
     */
    protected void respondWithOOM(ReadableChannel rc, OutputStream msgOut) {
        try {
            // The message goes to the response stream before the socket gets 500 and the message
            // length.
            msgOut.write(oomMessageBuf);
            msgOut.flush();
            rc.write(statusServerError, oomMessageBuf.length);
        } catch (IOException ex) {
            Util.closeAndIgnore(rc.channel);
        }
    }

    /**
     * Add an alias for an existing route
     * @param routeName The route to add
     * @param alias The alias
     * @throws Exception If the source route does not exist or the alias exists
     */
    public void addRouteAlias(String routeName, String alias) throws Exception {
        // The alias is added to whichever maps hold the source route. A name already used in
        // either map is rejected, so no existing route is replaced.
        HttpHandler handler = routes.get(routeName);
        HttpHandler controlHandler = controlRoutes.get(routeName);

        if (handler == null && controlHandler == null) {
            throw new Exception("Invalid route: " + routeName);
        }

        if (routes.get(alias) != null || controlRoutes.get(alias) != null) {
            throw new Exception("Route already exists: " + alias);
        }

        if (handler != null) {
            routes.put(alias, handler);
        }
        
        if (controlHandler != null) {
            controlRoutes.put(alias, controlHandler);
        }
    }

    /**
     * Add an alias for an existing environment variable
     * @param envName The environment variable
     * @param alias The alias
     */
    public void addEnvironmentAlias(String envName, String alias) {
        // A second alias for the same key replaces the first, since the map keeps one alias per
        // key.
        envAliases.put(envName, alias);
    }
}
