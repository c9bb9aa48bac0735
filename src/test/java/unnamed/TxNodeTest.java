package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TxNodeTest {

    private static TxNode roundTrip(TxNode node) {
        return TxNode.parse(TxNode.serialize(node), 0);
    }

    @Test
    public void treeWithValuesMessagesChildrenAndBinarySurvivesSerialization() {
        TxNode root = new TxNode();
        root.addValue(31);
        root.addValue(-5);
        root.addMessage("Drive To");
        root.addMessage("");
        TxNode child = new TxNode();
        child.addValue(4012345);
        child.addMessage("1 Main St");
        root.addChild(child);
        root.addChild(new TxNode());
        root.binary = new byte[] { 1, 2, 3, (byte) 0xFF };

        TxNode back = roundTrip(root);

        assertEquals(2, back.getValueCount());
        assertEquals(31, back.getFirstValue());
        assertEquals(-5, back.getSecondValue());
        assertEquals(-1, back.getThirdValue());
        assertEquals("Drive To", back.getMessage(0));
        assertEquals("", back.getMessage(1));
        assertEquals(2, back.getChildCount());
        assertEquals(4012345, back.getChild(0).getFirstValue());
        assertEquals("1 Main St", back.getChild(0).getMessage(0));
        assertEquals(0, back.getChild(1).getValueCount());
        assertArrayEquals(root.binary, back.binary);
        assertNull(back.getMessage(2));
    }

    @Test
    public void valuesAtEachByteWidthBoundaryKeepTheirSign() {
        long[] values = { 0, 127, 128, -128, -129, 32767, 32768, -32768, -32769,
                8388607, 8388608, 2147483647L, 2147483648L, -2147483648L, -2147483649L,
                Long.MAX_VALUE, Long.MIN_VALUE };
        TxNode node = new TxNode();
        for (int i = 0; i < values.length; i++) {
            node.addValue(values[i]);
        }
        TxNode back = roundTrip(node);
        assertEquals(values.length, back.getValueCount());
        for (int i = 0; i < values.length; i++) {
            assertEquals("value " + i, values[i], back.getValue(i));
        }
    }
}
