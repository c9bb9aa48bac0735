package unnamed;

import java.util.Vector;

public final class SearchThread extends Thread {
    
    public boolean running;
    public RouteEntryScreen listener;
    public DataStore source;
    public SearchController2 target;
    public SearchController controller;
    public String query;
    public Vector queue;
    public Vector results;
    public int mode;
    
    public SearchThread(final RouteEntryScreen listener, final DataStore source, final int mode) {
        this.running = false;
        this.query = "";
        this.queue = new Vector();
        this.results = new Vector();
        this.listener = listener;
        this.source = source;
        this.mode = mode;
    }

    public SearchThread(final SearchController2 target,
     final SearchController controller, final int mode) {
        this.running = false;
        this.query = "";
        this.queue = new Vector();
        this.results = new Vector();
        this.target = target;
        this.controller = controller;
        this.mode = mode;
    }
    
    public final void run() {
        while (this.running) {
            try {
                synchronized (this.queue) {
                    while (this.queue.size() == 0) {
                        try {
                            this.queue.wait();
                        } catch (InterruptedException ex) {
                        }
                        if (!this.running) {
                            break;
                        }
                    }
                    if (!this.running) {
                        return;
                    }
                    // only the most recently queued query is processed
                    if (this.queue.size() > 0) {
                        this.query = (String)this.queue.elementAt(0);
                    }
                    this.queue.removeAllElements();
                }
                if (this.mode == 1) {
                    if (this.query.equals("")) {
                        this.results = this.source.recent(5);
                    }
                    else {
                        this.results = this.source.search(this.query);
                        Vector cityCache;
                        if (this.results != null &&
                         this.results.size() < 5 &&
                         (cityCache = RecordCache.getCityCache()) !=
                         null) {
                            for (int i = 0; i < cityCache.size(); ++i) {
                                final Address address;
                                if ((address = (Address)cityCache.elementAt(i)).matches(this.query)) {
                                    boolean b = false;
                                    for (int j = 0; j < this.results.size(); ++j) {
                                        final Address address2 = (Address)this.results.elementAt(j);
                                        if (address2.id.equals(address.id)) {
                                            b = true;
                                            break;
                                        }
                                    }
                                    if (!b) {
                                        this.results.addElement(address);
                                    }
                                }
                            }
                        }
                    }
                    this.listener.onSuggestionsUpdated(this.results, this.mode);
                }
                else if (this.mode == 4) {
                    this.results = this.source.search(this.query, 10);
                    this.listener.onSuggestionsUpdated(this.results, this.mode);
                }
                else if (this.mode == 5) {
                    if (!this.query.equals("")) {
                        this.results = DataStore.filter(this.query);
                    }
                    else {
                        this.results.removeAllElements();
                    }
                    this.listener.onSuggestionsUpdated(this.results, this.mode);
                }
                else if (this.mode == 10) {
                    if (!this.query.equals("")) {
                        this.results = this.controller.lookup(this.query, 10);
                    }
                    else {
                        this.results.removeAllElements();
                    }
                    this.target.receiveSuggestions(this.results, this.mode);
                }
            } catch (Throwable t) {
                (TaskWorker.errorHandler).report(t);
            }
        }
    }
    
    public final void requestStop() {
        this.running = false;
        synchronized (this.queue) {
            this.queue.notify();
        }
        if (this.results != null) {
            this.results = null;
        }
    }
    
    /** Stops the thread (see requestStop()). */
    public final void cancel() {
        requestStop();
    }

    public final void enqueue(final String s) {
        synchronized (this.queue) {
            this.queue.insertElementAt(s, 0);
            this.queue.notify();
        }
    }
}
