package unnamed;

public final class PendingRequest implements TaskListener
{
    private static int instanceCount;
    public TxNode message;
    public TxNode response;
    private Object monitor;
    public boolean responded;
    public AbstractServerRequest callback;
    private PollLoop manager;
    public String address;
    public int priority;
    public boolean cancelled;
    private Object cancelLock;
    public long deadline;
    public boolean timedOut;
    public boolean waitForResult;
    
    static {
        PendingRequest.instanceCount = 0;
    }
    
    public PendingRequest(final TxNode message, final Object monitor, final boolean waitForResult, final AbstractServerRequest callback, final PollLoop manager, final long n, final String address, final int priority) {
        ++PendingRequest.instanceCount;
        cancelLock = new Object();
        timedOut = false;
        this.message = message;
        this.monitor = monitor;
        this.waitForResult = waitForResult;
        this.callback = callback;
        this.manager = manager;
        this.address = address;
        this.priority = priority;
        this.deadline = System.currentTimeMillis() + n;
        synchronized (manager.alarmLock) {
            manager.pendingAlarms.addElement((Object)this);
        }
    }
    
    public final void start() {
        synchronized (this.cancelLock) {
            this.cancelled = true;
        }
    }
    
    public final boolean isFinished() {
        return this.cancelled;
    }
    
    public final void setProgress(final int n) {
        TxNode parse = null;
        int status = 0;
        if (this.cancelled) {
            synchronized (manager.alarmLock) {
                manager.pendingAlarms.removeElement(this);
            }
            return;
        }
        try {
            ConnectionManager.beginSession();
            final ServerTransport owner = manager.owner;
            final byte[] reply = owner.sendRequest(TxNode.serialize(this.message), n, this);
            if (reply != null && !this.cancelled) {
                try {
                    parse = TxNode.parse(reply, 0);
                    status = 0;
                }
                catch (Exception ex) {
                    status = 8;
                }
            }
        } catch (Exception ex3) {
            ConnectionManager.endSession();
            if (parse == null && !this.timedOut && status == 0) {
                status = 10;
            }
            if (this.waitForResult) {
                synchronized (this.monitor) {
                    if (!this.responded) {
                        this.responded = true;
                        this.response = this.cancelled ? null : parse;
                        this.monitor.notify();
                    }
                }
            }
            if (!this.cancelled && !this.timedOut) {
                this.deliver(parse, status);
            }
            synchronized (manager.alarmLock) {
                manager.pendingAlarms.removeElement(this);
                this.cancelled = true;
            }
            return;
        } catch (Throwable t) {
            ConnectionManager.endSession();
            if (parse == null && !this.timedOut && status == 0) {
                status = 10;
            }
            if (this.waitForResult) {
                synchronized (this.monitor) {
                    if (!this.responded) {
                        this.responded = true;
                        this.response = this.cancelled ? null : parse;
                        this.monitor.notify();
                    }
                }
            }
            if (!this.cancelled && !this.timedOut) {
                this.deliver(parse, status);
            }
            synchronized (manager.alarmLock) {
                manager.pendingAlarms.removeElement(this);
                this.cancelled = true;
            }
            throw t;
        }
        ConnectionManager.endSession();
        if (parse == null && !this.timedOut && status == 0) {
            status = 10;
        }
        if (this.waitForResult) {
            synchronized (this.monitor) {
                if (!this.responded) {
                    this.responded = true;
                    this.response = this.cancelled ? null : parse;
                    this.monitor.notify();
                }
            }
        }
        if (!this.cancelled && !this.timedOut) {
            this.deliver(parse, status);
        }
        synchronized (manager.alarmLock) {
            manager.pendingAlarms.removeElement(this);
            this.cancelled = true;
        }
    }
    
    public final void deliver(final TxNode txNode, final int n) {
        if (this.callback == null || this.waitForResult) {
            return;
        }
        boolean cancelled = true;
        if (!this.cancelled) {
            synchronized (this.cancelLock) {
                cancelled = this.cancelled;
                this.cancelled = true;
            }
        }
        if (cancelled) {
            return;
        }
        try {
            this.callback.processResponse(txNode, this.message, n, true);
        }
        catch (Exception ex) {}
    }
    
    public final void complete(final byte[] array, final byte[] array2, final boolean b) {
        if (this.callback == null || this.waitForResult) {
            return;
        }
        boolean cancelled = false;
        cancelled = this.cancelled;
        if (b) {
            ConnectionManager.endSession();
            synchronized (manager.alarmLock) {
                manager.pendingAlarms.removeElement(this);
            }
            if (!this.cancelled) {
                synchronized (this.cancelLock) {
                    this.cancelled = true;
                }
            }
        }
        try {
            if (!cancelled) {
                final TxNode parse = TxNode.parse(array, 0);
                parse.addChild((Object)TxNode.parse(array2, 0));
                this.callback.processResponse(parse, this.message, 0, b);
            }
        }
        catch (Exception ex) {}
    }
}
