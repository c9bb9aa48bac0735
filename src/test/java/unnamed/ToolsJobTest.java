package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Tools & Extras (jobs 40, 42, 43, 46, 47): preferences and name kept across starts, the About screens. */
public class ToolsJobTest {

    private static final class MainMenu extends BaseScreen {
        MainMenu() { super(null); }
        public Displayable createScreen(int id) { return null; }
    }

    private final int[] defaults = (int[]) LookupTables.typeCodes.clone();

    /** A preference as the server pushes it: id, name, then each choice's value and label. */
    private static TxNode pref(int id, String name, String[] labels) {
        TxNode n = new TxNode();
        n.addValue(id);
        n.addMessage(name);
        for (int i = 0; i < labels.length; i++) {
            n.addValue(i + 1);
            n.addMessage(labels[i]);
        }
        return n;
    }

    @Before
    public void toolsAndExtras() throws Exception {
        EmulatorFixture.freshPhone();
        TxNode prefs = new TxNode();
        prefs.addChild(pref(0, "Route Style", new String[] { "Fastest", "Shortest" }));
        prefs.addChild(pref(4, "Voice", new String[] { "Ann@1", "Bob@0" })); // Bob is not bought
        prefs.addChild(pref(8, "Name", new String[] { "" }));
        RecordCache.saveAllPrefs(prefs);
        LookupTables.typeCodes[0] = 1;
        LookupTables.typeCodes[4] = 1;
        new OptionsScreen(new MainMenu()).goBack2(); // main menu [104]
    }

    @After
    public void defaultPrefs() {
        LookupTables.typeCodes = LookupTables.values = defaults;
    }

    /** Picks a row of Tools & Extras, then (if not 0) a row of the screen it opens. */
    private static GameCanvas open(int row, int next) throws Exception {
        EmulatorFixture.choose(EmulatorFixture.top(), row);
        if (next != 0)
            EmulatorFixture.choose(EmulatorFixture.top(), next);
        return EmulatorFixture.top();
    }

    /** Job 40: a changed row, SAVE, "Saved successfully.", and the choice is what the next start reads. */
    @Test
    public void savedPreferenceIsReadBackAtNextStart() throws Exception {
        MenuScreen prefs = (MenuScreen) open(0x65, 0);
        assertTrue(EmulatorFixture.shownText().startsWith("Route Style:\nFastest\n"));
        EmulatorFixture.press(prefs, Canvas.RIGHT);
        EmulatorFixture.choose(prefs, 32);

        assertTrue(EmulatorFixture.shownText().endsWith("Saved successfully.\n"));
        LookupTables.typeCodes[0] = 1;
        EmulatorFixture.restart();
        RecordCache.loadPrefConfig();
        assertEquals(2, LookupTables.typeCodes[0]);
    }

    /** Preferences with a voice not bought: SAVE stays on Preferences with the purchase message and stores nothing. */
    @Test
    public void voiceNotBoughtIsNotSaved() throws Exception {
        MenuScreen prefs = (MenuScreen) open(0x65, 0);
        EmulatorFixture.press(prefs, Canvas.DOWN);
        EmulatorFixture.press(prefs, Canvas.RIGHT);
        EmulatorFixture.choose(prefs, 32);

        assertSame(prefs, EmulatorFixture.top());
        assertTrue(EmulatorFixture.shownText().endsWith("You must first purchase this voice at routeco.example\n"));
        assertFalse(EmulatorFixture.hasStore("prefconfig"));
    }

    /** Job 42: the name row opens "Edit Name"; GO stores the name; leaving Preferences with BACK undoes it. */
    @Test
    public void editedNameIsStoredAndBackOnPreferencesRestoresTheOldOne() throws Exception {
        RecordCache.saveName("Ann", false);
        RecordCache.saveName("Lee", true);
        MenuScreen prefs = (MenuScreen) open(0x65, 0);
        EmulatorFixture.press(prefs, Canvas.DOWN);
        EmulatorFixture.press(prefs, Canvas.DOWN);
        EmulatorFixture.press(prefs, Canvas.FIRE);
        MenuScreen edit = (MenuScreen) EmulatorFixture.top();
        assertEquals("Ann", edit.getEntryName(0));
        assertEquals("Lee", edit.getEntryName(1));

        edit.createMenu(1).setText("");
        EmulatorFixture.choose(edit, 4);
        assertTrue(EmulatorFixture.shownText().endsWith("Please enter last name\n"));
        edit.commandAction(edit.leftCommand, edit); // the CLOSE soft key closes the message
        assertTrue(EmulatorFixture.shownText().endsWith("Edit Name\n"));
        edit.createMenu(0).setText("Bea");
        edit.createMenu(1).setText("Moss");
        EmulatorFixture.choose(edit, 4);
        prefs = (MenuScreen) EmulatorFixture.top(); // Preferences again, with the new name in its row
        assertTrue(EmulatorFixture.shownText().indexOf("Name:\nBea Moss\n") > 0);
        EmulatorFixture.restart();
        assertEquals("Bea", RecordCache.loadName(false));
        assertEquals("Moss", RecordCache.loadName(true));

        EmulatorFixture.choose(prefs, 2);
        assertEquals("Ann", RecordCache.loadName(false));
        assertEquals("Lee", RecordCache.loadName(true));
    }

    /** Job 43: About RouteCo Navigator shows the version and build the JAD gives. */
    @Test
    public void aboutShowsVersionAndBuildFromTheJad() throws Exception {
        open(0x66, 100);
        String shown = EmulatorFixture.shownText();
        assertTrue(shown, shown.startsWith("RouteCo GPS Navigator\nVersion: 1.0.0\nBuild: 1\n"));
    }

    /** Jobs 46 and 47 without server data or with a short code: their own messages, no request. */
    @Test
    public void noFeedbackItemsAndShortReferralCode() throws Exception {
        open(0x66, 103);
        assertTrue(EmulatorFixture.shownText().indexOf(OptionsScreen.noFeedbackMessage) >= 0);
        EmulatorFixture.choose(EmulatorFixture.top(), 2);

        EmulatorFixture.choose(EmulatorFixture.top(), 104); // back on About
        MenuScreen referral = (MenuScreen) EmulatorFixture.top();
        referral.createMenu(0).setText("408555");
        EmulatorFixture.choose(referral, 4);
        assertTrue(EmulatorFixture.shownText().endsWith("Referral Code must be 10 digits.\n"));
        assertSame(referral, EmulatorFixture.top());
    }
}
