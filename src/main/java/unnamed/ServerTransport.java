/*
 * Sends a request byte array to a server and returns the response bytes. Each call chooses between
 * an HTTP POST, a socket opened for that one exchange, or a persistent socket kept in an indexed
 * slot. On sockets both directions are framed by a 4-byte little-endian length; over HTTP the body
 * length comes from the response headers. initialize must run before any slot is used, since it
 * creates the slot arrays; streamLock guards those arrays and indexLock guards the port rotation.
 * The read helpers share static buffers and counters across instances and threads, and chunked
 * responses reach the request through complete instead of being returned.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

public final class ServerTransport {
	/**
	 * Number of ports, counting up from secondaryPort, that connectSocket rotates through.
	 */
	public static int poolSize = 1;
	/**
	 * Number of persistent slots and pool workers created by initialize.
	 */
	public static int connectionCount = 1;
    private int roundRobinIndex;
    public WorkerPool connectionPool;
    private StreamConnection[] connections;
    private OutputStream[] outputStreams;
    private InputStream[] inputStreams;
    private Object indexLock;
    private Object streamLock;
    public static boolean keepAlive = true;
    /**
     * Read at the start of each sendRequest; when true, every request goes over HTTP.
     */
    public static boolean useHttp = false;
    // set while the account check runs at start-up, and while the server settings are not yet loaded
    public static boolean shouldForceAutoReconnect = false;
    public static boolean configPending = true;
    /**
     * Set by sendHttp from the response and read by readResponse as the body length in HTTP mode.
     */
    public static long contentLength = 0L;
    /**
     * Sent as a request header on later HTTP requests when not null.
     */
    private static String msisdn = null;
    /**
     * Copied from useHttp on each sendRequest, and decides whether writeRequest and readResponse
     * use the length prefix.
     */
    private boolean httpMode;

    public ServerTransport() {
        super();
        this.roundRobinIndex = 0;
        this.connectionPool = null;
        this.connections = null;
        this.outputStreams = null;
        this.inputStreams = null;
        this.indexLock = new Object();
        this.streamLock = new Object();
        this.httpMode = false;
    }

    /**
     * Returns false only if creating the arrays or the pool throws; the persistent path, closeAll
     * and closeSlot all index these arrays.
     */
    public final boolean initialize() {
        try {
            synchronized (this.streamLock) {
                this.connections = new StreamConnection[ServerTransport.connectionCount];
                this.outputStreams = new OutputStream[ServerTransport.connectionCount];
                this.inputStreams = new InputStream[ServerTransport.connectionCount];
            }
            this.connectionPool = new WorkerPool(ServerTransport.connectionCount);
            return true;
        }
        catch (Exception ex2) {
            return false;
        }
    }

    /**
     * Opens slot n's persistent socket and checks it with a serialized handshake node, making up
     * to n2 attempts, each on the next rotated port. Returns the port whose handshake got a
     * response, -1 when no attempt got one, or -2 after any exception.
     */
    private int connectSocket(final String str, final int n, final int n2, final PendingRequest pendingRequest) {
        final TxNode txNode;
        (txNode = new TxNode()).addValue(110496L);
        // current time in 15-minute units
        txNode.addValue(System.currentTimeMillis() / 900000L);
        final byte[] array = TxNode.serialize(txNode);
        byte[] readResponse = null;
        int nextPort = -1;
        for (int attempt = 0; attempt < n2; attempt++) {
            try {
                nextPort = this.nextPort();
                final StreamConnection streamConnection = (StreamConnection)Connector.open("socket://" + str + ":" + nextPort, 3, true);
                final OutputStream outputStream = streamConnection.openOutputStream();
                final InputStream inputStream = streamConnection.openInputStream();
                synchronized (this.streamLock) {
                    // The slot is filled before the handshake, so a later closeSlot(n) also closes
                    // a socket whose handshake failed.
                    this.connections[n] = streamConnection;
                    this.outputStreams[n] = outputStream;
                    this.inputStreams[n] = inputStream;
                }
                if (this.writeRequest(outputStream, array, null)) {
                    readResponse = this.readResponse(inputStream, pendingRequest);
                }
                if (readResponse != null) {
                    break;
                }
            }
            catch (Exception ex) {
                ConnectionManager.disableSweep();
                return -2;
            }
        }
        if (readResponse == null) {
            return -1;
        }
        return nextPort;
    }

    /**
     * With secondaryPort 9000 and poolSize 3, successive calls give 9000, 9001, 9002, then 9000
     * again; the reset keeps the index below poolSize.
     */
    private int nextPort() {
        final int n;
        synchronized (this.indexLock) {
            if (this.roundRobinIndex >= ServerTransport.poolSize) {
                this.roundRobinIndex = 0;
            }
            n = ConnectionManager.secondaryPort + this.roundRobinIndex % ServerTransport.poolSize;
            ++this.roundRobinIndex;
        }
        return n;
    }

    /**
     * HTTP takes priority when useHttp is set. Otherwise keepAlive, or a request priority other
     * than -1, selects a one-shot socket, and only the remaining case uses persistent slot n. The
     * cancelled flag is checked between steps, so a cancelled request returns null without further
     * I/O.
     */
    public final byte[] sendRequest(final byte[] array, final int n, final PendingRequest pendingRequest) {
        this.httpMode = ServerTransport.useHttp;
        if (this.httpMode) {
            return this.sendHttp(array, n, pendingRequest);
        }
        if (ServerTransport.keepAlive || pendingRequest.priority != -1) {
            return this.sendSocket(array, pendingRequest);
        }
        byte[] readResponse = null;
        StreamConnection streamConnection2;
        synchronized (this.streamLock) {
            streamConnection2 = this.connections[n];
        }

        if (pendingRequest.cancelled) {
            return null;
        }
        if (streamConnection2 == null) {
            // An empty slot gets one connect attempt; on -1 or -2 the slot is cleared and the
            // request falls back to a one-shot socket.
            final int connectSocket = this.connectSocket(pendingRequest.address, n, 1, pendingRequest);
            if (pendingRequest.cancelled) {
                return null;
            }
            if (connectSocket == -1 || connectSocket == -2) {
                this.closeSlot(n);
                return this.sendSocket(array, pendingRequest);
            }
        }
        final OutputStream outputStream2;
        final InputStream inputStream;
        synchronized (this.streamLock) {
            outputStream2 = this.outputStreams[n];
            inputStream = this.inputStreams[n];
        }

        if (outputStream2 != null && inputStream != null) {
            if (pendingRequest.cancelled) {
                return null;
            }
            if (this.writeRequest(outputStream2, array, pendingRequest)) {
                readResponse = this.readResponse(inputStream, pendingRequest);
            }
        }
        if (pendingRequest.cancelled) {
            return null;
        }
        // A failed exchange clears the slot, so the next call reconnects, and the request is tried
        // once more on a one-shot socket.
        if (readResponse == null) {
            this.closeSlot(n);
            return this.sendSocket(array, pendingRequest);
        }
        return readResponse;
    }

    public static void setMsisdn(final String msisdn) {
        ServerTransport.msisdn = msisdn;
    }

    private byte[] sendHttp(final byte[] array, final int n, final PendingRequest pendingRequest) {
        if (pendingRequest.cancelled) {
            return null;
        }
        // A priority other than -1 is used as the port.
        int port = ConnectionManager.udpPort;
        if (pendingRequest.priority != -1) {
            port = pendingRequest.priority;
        }
        final String url = "http://" + pendingRequest.address + ":" + port;
        HttpConnection httpConnection = null;
        OutputStream openOutputStream = null;
        InputStream openInputStream = null;
        try {
            httpConnection = (HttpConnection)Connector.open(url, 3, true);
            int length = 0;
            if (array != null) {
                length = array.length;
            }
            // Content-Length counts only the body, since writeRequest adds no length prefix in
            // HTTP mode.
            httpConnection.setRequestProperty("Content-Length", "" + length);
            if (ServerTransport.msisdn != null) {
                httpConnection.setRequestProperty("msisdn", ServerTransport.msisdn);
            }
            httpConnection.setRequestMethod("POST");
            openOutputStream = httpConnection.openOutputStream();
            byte[] readResponse = null;
            final boolean written = this.writeRequest(openOutputStream, array, pendingRequest);
            openInputStream = httpConnection.openInputStream();
            // The response code is read only after a successful write, and only a 200 response
            // body is read.
            if (written) {
                final int responseCode = httpConnection.getResponseCode();
                httpConnection.getHeaderField("Cache-Control");
                if (responseCode == 200) {
                    // getLength returns -1 when the server sends no length, and readBody then
                    // returns null.
                    ServerTransport.contentLength = httpConnection.getLength();
                    if ((readResponse = this.readResponse(openInputStream, pendingRequest)) == null) {
                        this.closeSlot(n);
                    }
                }
            }
            return readResponse;
        }
        catch (Exception ex2) {
            ConnectionManager.disableSweep();
            return null;
        }
        finally {
            closeQuietly(null, openOutputStream, openInputStream);
            try {
                // The connection is closed on its own; if opening failed it is still null, and the
                // resulting exception is caught and ignored.
                httpConnection.close();
            }
            catch (Exception ex) {}
        }
    }

    private byte[] sendSocket(final byte[] array, final PendingRequest pendingRequest) {
        if (pendingRequest.cancelled) {
            return null;
        }
        int port = ConnectionManager.tcpPort;
        if (pendingRequest.priority != -1) {
            port = pendingRequest.priority;
        }
        final String str = "socket://" + pendingRequest.address + ":" + port;
        SocketConnection socketConnection = null;
        OutputStream openOutputStream = null;
        InputStream openInputStream = null;
        try {
            (socketConnection = (SocketConnection)Connector.open(str, 3, true)).setSocketOption((byte)0, 0);
            socketConnection.setSocketOption((byte)1, 20);
            socketConnection.setSocketOption((byte)2, 20);
            openOutputStream = socketConnection.openOutputStream();
            openInputStream = socketConnection.openInputStream();
            byte[] readResponse = null;
            if (this.writeRequest(openOutputStream, array, pendingRequest)) {
                readResponse = this.readResponse(openInputStream, pendingRequest);
            }
            return readResponse;
        }
        catch (Exception ex) {
            ConnectionManager.disableSweep();
            return null;
        }
        finally {
            closeQuietly(socketConnection, openOutputStream, openInputStream);
        }
    }

    /**
     * Reports progress stage 2 at 0 percent, then writes the body; returns false on any write
     * error.
     */
    private boolean writeRequest(final OutputStream outputStream, final byte[] array, final PendingRequest pendingRequest) {
        try {
            if (pendingRequest != null && pendingRequest.callback != null && !pendingRequest.cancelled) {
                pendingRequest.callback.reportProgress(2, 0);
            }
            int n = array.length;
            // For example, a 300-byte body (0x12C) is prefixed with the bytes 2C 01 00 00.
            if (!this.httpMode) {
                // little-endian length prefix
                for (int i = 0; i < 4; ++i) {
                    outputStream.write(n & 0xFF);
                    n >>= 8;
                }
            }
            outputStream.write(array);
            if (!this.httpMode) {
                outputStream.flush();
            }
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Resets the shared counters, takes the expected length from the HTTP header or the socket
     * prefix, and reads that many bytes. A socket prefix shorter than 4 bytes leaves the length at
     * 0, which yields an empty array.
     */
    private byte[] readResponse(final InputStream inputStream, final PendingRequest pendingRequest) {
        try {
        	ServerTransport.expectedLength = 0;
        	ServerTransport.totalBytesRead = 0;
            if (this.httpMode) {
                ServerTransport.expectedLength = (int)ServerTransport.contentLength;
            }
            else {
                ServerTransport.headerBytesRead = readFully(inputStream, ServerTransport.lengthHeader, 0, 4, null);
                if (ServerTransport.headerBytesRead == 4) {
                    ServerTransport.expectedLength = FixedMath.readIntLE(ServerTransport.lengthHeader, 0);
                }
            }

            final byte[] readBody = readBody(inputStream, ServerTransport.expectedLength, pendingRequest);
            if (pendingRequest != null && pendingRequest.callback != null && !pendingRequest.cancelled) {
                pendingRequest.callback.reportProgress(3, 100);
            }
            return readBody;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reads a body of n bytes, or hands off to readChunks when the first four bytes are the chunk
     * marker. timedOut is cleared here and set only in the chunked case, and any short read gives
     * null.
     */
    private static byte[] readBody(final InputStream inputStream, final int n, final PendingRequest pendingRequest) throws Exception {
        pendingRequest.timedOut = false;
        if (n < 0) {
            return null;
        }
        // A body under 4 bytes cannot hold the marker, so it is read in one go.
        if (n < 4) {
            final byte[] array = new byte[n];
            if (readFully(inputStream, array, 0, n, null) == -1) {
                return null;
            }
            return array;
        }
        final int n2;
        if ((n2 = readFully(inputStream, lengthHeader, 0, 4, null)) < 4) {
            return null;
        }
        // marker for a chunked response
        if (FixedMath.readIntLE(lengthHeader, 0) == 983276845) {
            // n - 4 is what remains after the marker.
            pendingRequest.timedOut = true;
            return readChunks(inputStream, pendingRequest, n - 4);
        }
        final int n3 = n2;
        // the body grows with the bytes actually received
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(lengthHeader, 0, n3);
        final byte[] block = new byte[4096];
        // The four bytes already read count toward n, so for n = 10000 the rest arrives in blocks
        // of 4096, 4096 and 1804.
        int remaining = n - n3;
        while (remaining > 0) {
            final int size = remaining < block.length ? remaining : block.length;
            final int read = readFully(inputStream, block, 0, size, pendingRequest);
            if (read < size) {
                return null;
            }
            body.write(block, 0, read);
            remaining -= read;
        }
        return body.toByteArray();
    }

    /**
     * Reads until n bytes have arrived or 20 end-of-stream results have been seen, sleeping 50 ms
     * after each, which gives about one second of waiting at most. Returns the count actually
     * read, which may be short. retries is shared static state, reset on every call.
     */
    private static int readFully(final InputStream inputStream, final byte[] array, int offset, final int n, final PendingRequest pendingRequest) throws Exception {
        int total = 0;
        retries = 0;
        while (total < n && retries < 20) {
            final int read;
            if ((read = inputStream.read(array, offset, n - total)) < 0) {
                Thread.sleep(50L);
                retries = (byte)(retries + 1);
                continue;
            }
            total += read;
            offset += read;
            ServerTransport.totalBytesRead += read;
            if (pendingRequest != null && pendingRequest.callback != null) {
                // Progress divides by the shared expectedLength, so 2048 of 8192 bytes reports 25;
                // only callers that pass a request reach this line, and readResponse sets
                // expectedLength before they run.
                pendingRequest.callback.reportProgress(3, ServerTransport.totalBytesRead * 100 / ServerTransport.expectedLength);
            }
            if (read > 4096) {
                Thread.yield();
            }
        }
        return total;
    }

    /**
     * Reads a header block, then length-prefixed chunks, until n bytes (the count after the
     * marker) are used up. Each chunk is passed to complete together with the header, with the
     * last one flagged. Any length outside 1 to 500000 stops the read. Returns null on every path,
     * since results are delivered only through complete.
     */
    private static byte[] readChunks(final InputStream inputStream, final PendingRequest pendingRequest, final int n) {
        try {
            if (readFully(inputStream, lengthHeader, 0, 4, null) < 4) {
                return null;
            }
            ServerTransport.headerBytesRead = FixedMath.readIntLE(lengthHeader, 0);
            if (ServerTransport.headerBytesRead > 0 && ServerTransport.headerBytesRead <= 500000) {
                // first chunk is a header passed along with every following chunk
                final byte[] header = new byte[ServerTransport.headerBytesRead];
                // n5 counts bytes used after the marker: with n = 1000 and a 96-byte header it
                // starts at 100, a 400-byte chunk raises it to 504 (not last), and a 492-byte
                // chunk raises it to 1000, which is last.
                int n5 = 4 + ServerTransport.headerBytesRead;
                if (readFully(inputStream, header, 0, ServerTransport.headerBytesRead, null) < ServerTransport.headerBytesRead) {
                    return null;
                }
                while (n5 < n) {
                    if (readFully(inputStream, ServerTransport.lengthHeader, 0, 4, null) < 4) {
                        return null;
                    }
                    if ((ServerTransport.headerBytesRead = FixedMath.readIntLE(ServerTransport.lengthHeader, 0)) > 500000 || ServerTransport.headerBytesRead <= 0) {
                        return null;
                    }
                    n5 += 4;
                    final byte[] chunk = new byte[ServerTransport.headerBytesRead];
                    if (pendingRequest != null && pendingRequest.callback != null && !pendingRequest.cancelled) {
                        pendingRequest.callback.reportProgress(3, n5 * 100 / n);
                    }
                    if (readFully(inputStream, chunk, 0, ServerTransport.headerBytesRead, pendingRequest) < ServerTransport.headerBytesRead) {
                        return null;
                    }
                    if ((n5 += ServerTransport.headerBytesRead) >= n) {
                        if (pendingRequest != null && pendingRequest.callback != null && !pendingRequest.cancelled) {
                            pendingRequest.callback.reportProgress(3, 100);
                        }
                        if (!pendingRequest.cancelled) {
                            pendingRequest.complete(header, chunk, true);
                        }
                        return null;
                    }
                    if (!pendingRequest.cancelled) {
                        pendingRequest.complete(header, chunk, false);
                    }
                }
                return null;
            }
            if (pendingRequest != null && pendingRequest.callback != null && !pendingRequest.cancelled) {
                pendingRequest.callback.reportProgress(3, 100);
            }
            return null;
        }
        catch (Exception ex5) {
            ex5.printStackTrace();
            return null;
        }
    }

    /**
     * Java monitors are reentrant, so closeSlot can take streamLock again inside this loop.
     */
    public final void closeAll() {
        synchronized (this.streamLock) {
            for (int i = 0; i < this.connections.length; ++i) {
                this.closeSlot(i);
            }
        }
    }

    private void closeSlot(final int n) {
        synchronized (this.streamLock) {
            closeQuietly(this.connections[n], this.outputStreams[n], this.inputStreams[n]);
            this.connections[n] = null;
            this.outputStreams[n] = null;
            this.inputStreams[n] = null;
        }
    }

    /**
     * Closes the input, the output, then the connection, each in its own try so that one failure
     * does not skip the others.
     */
    private static void closeQuietly(final StreamConnection streamConnection, final OutputStream outputStream, final InputStream inputStream) {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        catch (Exception ex3) {}
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        }
        catch (Exception ex2) {}
        try {
            if (streamConnection != null) {
                streamConnection.close();
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Static read state shared by every instance and thread: the progress counters, and a 4-byte
     * buffer reused for each length prefix and the marker.
     */
    private static int headerBytesRead = 0;
    private static int expectedLength = 0;
    private static int totalBytesRead = 0;
    public static byte retries = 0;
	private static byte[] lengthHeader = new byte[4];
}
