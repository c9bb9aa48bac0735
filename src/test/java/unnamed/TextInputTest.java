package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The text field takes keypad keys: multi-tap letters, digits, the clear key and the caret keys. */
public class TextInputTest {

    @BeforeClass
    public static void style() {
        if (Config.settings == null) {
            Config.settings = new StyleConfig();
        }
    }

    /** A field inside a panel without a display, where a key code is its own game action. */
    private static TextInput field(String text) {
        TextInput input = new TextInput(text);
        new ContainerWidget().addChild(input);
        return input;
    }

    @Test
    public void sameKeyWithinTheDelayCyclesItsLetters() {
        TextInput input = field("");
        input.typeKey('2', 0L);
        input.typeKey('2', 400L);
        assertEquals("B", input.getText());
        input.typeKey('2', 800L);
        input.typeKey('2', 1200L);
        input.typeKey('2', 1600L);
        assertEquals("cycle ends with the digit, then starts again", "A", input.getText());
        input.typeKey('2', 5000L);
        input.typeKey('3', 5100L);
        assertEquals("AAD", input.getText());
        assertEquals(3, input.cursorPosition);
        assertTrue(input.hasContent);
    }

    @Test
    public void numericModeTypesDigitsUpToTheMaximumLength() {
        TextInput input = field("");
        input.setInputMode(TextInput.NUMERIC);
        input.setMaxLength(3);
        for (int i = 0; i < 5; i++) {
            input.typeKey('7', i * 10L);
        }
        assertEquals("777", input.getText());
    }

    @Test
    public void caretKeysMoveAndClearDeletesBeforeTheCaret() {
        TextInput input = field("ABC");
        assertTrue(input.handlesKey(Canvas.LEFT));
        assertTrue(input.handlesKey(Config.settings.clearKey));
        assertEquals("AC", input.getText());
        assertEquals(1, input.cursorPosition);
        assertTrue(input.handlesKey('5'));
        assertEquals("AJC", input.getText());
        assertTrue(input.handlesKey(Canvas.RIGHT));
        assertFalse("at the end RIGHT is left to the screen", input.handlesKey(Canvas.RIGHT));
    }

    @Test
    public void fieldThatIsNotEditableOrGreyedOutTakesNoKeys() {
        TextInput input = field("AB");
        input.editable = false;
        assertFalse(input.handlesKey('5'));
        input.editable = true;
        input.active = false;
        assertFalse(input.handlesKey(Config.settings.clearKey));
        assertEquals("AB", input.getText());
    }
}
