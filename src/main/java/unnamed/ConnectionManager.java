package unnamed;

public final class ConnectionManager {
    
    public static long timeout = 120000L;
    public static long readTimeout = 150000L;
    public static int udpPort = 45001;
    public static int tcpPort = 55000;
    public static int secondaryPort = 55001;
    public static String serverHost = "203.0.113.40";
    private static int maxPending = 15;
    private static int activeCount = 0;
    public static PollLoop bridge = null;
    private static ConnectionManager instance = new ConnectionManager();
    public static int requestCount = 0;
    public static boolean enabled = true;
    public static ListMenu statsSink;
    private ServerTransport transport;
    private WorkerPool scheduler;
    
    public static ConnectionManager getInstance() {
        return instance;
    }
    
    private ConnectionManager() {
        this.transport = new ServerTransport();
        this.scheduler = new WorkerPool(1);
        ConnectionManager.bridge = new PollLoop(this.transport);
        this.scheduler.enqueue(ConnectionManager.bridge);
    }
    
    public static void configure(final ListMenu listMenu, final String host, final int secondary, final int tcp, final int udp, final boolean applyNow, final boolean enableStats) {
        configureDefaults(listMenu, host, secondary, tcp, applyNow, enableStats);
        ConnectionManager.udpPort = udp;
    }
    
    private static void configureDefaults(final ListMenu listMenu, final String host, final int secondary, final int tcp, final boolean applyNow, final boolean enableStats) {
        applyConfig(listMenu, host, secondary, tcp, (int)ConnectionManager.readTimeout, (int)ConnectionManager.timeout, applyNow, enableStats);
    }
    
    private static void applyConfig(final ListMenu statsSink, final String serverHost, final int secondaryPort, final int tcpPort, final int newReadTimeout, final int newTimeout, final boolean applyNow, final boolean enabled) {
        ConnectionManager.serverHost = serverHost;
        ConnectionManager.secondaryPort = secondaryPort;
        ConnectionManager.tcpPort = tcpPort;
        ConnectionManager.readTimeout = newReadTimeout;
        ConnectionManager.timeout = newTimeout;
        ConnectionManager.statsSink = statsSink;
        ConnectionManager.enabled = enabled;
        if (applyNow) {
            setTimeout(newReadTimeout);
        }
    }
    
    public final void shutdown() {
        if (this.transport != null) {
            transport.connectionPool.shutdown();
        }
        if (this.scheduler != null) {
            scheduler.shutdown();
        }
        this.transport = null;
        this.scheduler = null;
    }
    
    public final void refreshTimeout() {
        setTimeout(ConnectionManager.timeout);
    }
    
    public static void setTimeout(final long n) {
        ConnectionManager.timeout = n;
        ConnectionManager.bridge.active = true;
    }
    
    public static void disableSweep() {
        ConnectionManager.bridge.active = false;
    }
    
    public static synchronized void beginSession() {
        if (!enabled) {
            return;
        }
        ++activeCount;
        if (activeCount == 1) {
            statsSink.confirm();
        }
    }
    
    public static synchronized void endSession() {
        if (!enabled) {
            return;
        }
        --activeCount;
        if (activeCount == 0) {
            statsSink.cancel();
        }
    }
    
    public static void flushQueue() {
        if (bridge != null) {
            bridge.owner.connectionPool.clearPending();
        }
    }
    
    public static PendingRequest submit(final TxNode txNode, final AbstractServerRequest abstractServerRequest) {
        ++requestCount;
        return (PendingRequest)dispatch(txNode, serverHost, ConnectionManager.readTimeout, false, abstractServerRequest, -1);
    }
    
    // when blocking, waits up to the given time for the reply and returns it; otherwise returns the queued request
    private static Object dispatch(final TxNode txNode, final String s, final long n, final boolean b, final AbstractServerRequest abstractServerRequest, final int priority) {
        TxNode result = null;
        try {
            if (txNode == null) {
                if (abstractServerRequest != null && !b) {
                    abstractServerRequest.processResponse((TxNode)null, txNode, 7, true);
                }
                return null;
            }
            final ServerTransport owner;
            if (!((owner = bridge.owner).connectionPool == null) && owner.connectionPool.pending.size() < maxPending) {
                final Object monitor = new Object();
                final PendingRequest request = new PendingRequest(txNode, monitor, b, abstractServerRequest, bridge, n, s, priority);
                owner.connectionPool.enqueue(request);
                synchronized (bridge.wakeLock) {
                    bridge.wakeRequested = true;
                    bridge.wakeLock.notify();
                }
                if (!b) {
                    return request;
                }
                synchronized (monitor) {
                    final long now = System.currentTimeMillis();
                    final long end = now + n;
                    for (long remaining = end - now; !request.responded && remaining > 0L; remaining = end - System.currentTimeMillis()) {
                        try {
                            monitor.wait(remaining);
                        }
                        catch (InterruptedException ex) {}
                    }
                    request.responded = true;
                    return result = request.response;
                }
            }
            if (abstractServerRequest != null) {
                abstractServerRequest.processResponse((TxNode)null, txNode, 11, true);
            }
            return null;
        }
        catch (Exception ex3) {
            if (abstractServerRequest != null) {
                try {
                    abstractServerRequest.processResponse((TxNode)null, txNode, 6, true);
                }
                catch (Exception ex2) {}
            }
            return result;
        }
    }
}
