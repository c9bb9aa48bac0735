package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** A panel gives keys to its focused child and moves the focus over the children that can take it. */
public class WidgetFocusTest {

    @BeforeClass
    public static void style() {
        if (Config.settings == null) {
            Config.settings = new StyleConfig();
        }
    }

    @Test
    public void upAndDownSkipChildrenThatCannotTakeTheFocus() {
        ContainerWidget panel = new ContainerWidget();
        TextInput first = new TextInput("");
        TextInput greyed = new TextInput("");
        TextInput last = new TextInput("");
        greyed.active = false;
        panel.addChild(first);
        panel.addChild(greyed);
        panel.addChild(last);
        assertSame("the first child that can take the focus gets it", first, panel.getSelectedChild());

        assertTrue(panel.handlesKey(Canvas.DOWN));
        assertSame(last, panel.getSelectedChild());
        assertFalse("no child below the last", panel.handlesKey(Canvas.DOWN));
        assertTrue(panel.handlesKey(Canvas.UP));
        assertSame(first, panel.getSelectedChild());
    }

    @Test
    public void keysGoToTheFocusedChildFirstAndGameActionsBubbleToTheRoot() {
        ContainerWidget root = new ContainerWidget();
        ContainerWidget panel = new ContainerWidget();
        root.addChild(panel);
        TextInput input = new TextInput("");
        panel.addChild(input);
        assertEquals(Canvas.LEFT, input.indexOf2(Canvas.LEFT));
        assertTrue(root.handlesKey('9'));
        assertEquals("W", input.getText());
    }
}
