package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A traffic request's reply goes through AbstractServerRequest.processResponse to TrafficTask and its handler. */
public class TrafficReplyTest {

    /** Records what the request hands back to its screen handler. */
    static final class Handler extends ResponseHandler {
        int okStatus = -1;
        int errorCode = -1;

        Handler() {
            super(null);
        }

        public void onFailure(TxNode request, int status) {
            okStatus = status;
        }

        public long onRequestError(TxNode request, int code) {
            errorCode = code;
            return 0;
        }
    }

    private static TxNode node(long[] values) {
        TxNode n = new TxNode();
        for (int i = 0; i < values.length; i++) {
            n.addValue(values[i]);
        }
        return n;
    }

    private static TxNode request(int command) {
        TxNode root = new TxNode();
        root.addChild(node(new long[] { command }));
        return root;
    }

    @Test
    public void routeTrafficSummaryIsReadIntoSegments() throws Exception {
        TxNode result = node(new long[] { 0, 3, 0 });
        TxNode segment = node(new long[] { 55, 1, 800, 240, 600, 420, 1600 });
        segment.addMessage("I-280 S");
        segment.addChild(node(new long[] { 54, 2, 0, 0, 0, 0, 0, 900, 2 }));
        result.addChild(segment);
        TxNode status = node(new long[] { 0, 200, 64 });
        status.addChild(result);
        TxNode reply = new TxNode();
        reply.addChild(status);

        Handler handler = new Handler();
        TrafficTask task = new TrafficTask(handler, null);
        task.processResponse(TxNode.parse(TxNode.serialize(reply), 0), request(200), 0, true);

        assertEquals(64, handler.okStatus);
        assertEquals(3, task.resultCode);
        IncidentInfo info = (IncidentInfo) task.entries5.elementAt(0);
        assertEquals("I-280 S", info.description);
        assertEquals(240, info.delay);
        assertEquals(1600, info.count);
        assertEquals(900, info.incidents[0].position);
    }

    @Test
    public void errorsReachTheHandler() throws Exception {
        Handler handler = new Handler();
        TrafficTask task = new TrafficTask(handler, null);
        TxNode status = node(new long[] { 0, 201, 65 });
        TxNode text = new TxNode();
        text.addMessage("Traffic not available");
        status.addChild(text);
        TxNode reply = new TxNode();
        reply.addChild(status);
        task.processResponse(reply, request(201), 0, true);
        assertEquals(65, handler.okStatus);          // any status but 1/5 goes to onFailure

        task.processResponse(null, request(201), 10, true);
        assertEquals(10, handler.errorCode);         // no reply: the connection code

        ConnectionManager.submit(null, task);
        assertEquals(7, handler.errorCode);          // nothing to send: refused before the queue
    }
}
