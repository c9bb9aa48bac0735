/*
 * Builds and drives the tools menu and its sub-screens: preferences, about, feedback, referral
 * code, PIN, support info, voice picker and name editor. createScreen builds a form for a numeric
 * screen id, stores that id in the form's pendingAction and makes this object its listener, so
 * handleResult can later dispatch on both the id and the result code. Preference editing shares
 * state through voiceIndex, guideToneIndex, fakeTrafficIndex, selectedIndex, hasUnsavedEdits and
 * the pending names, which createScreen fills and handleResult and savePreferences read and clear.
 * Network work for feedback, PIN and referral goes through feedbackSender, whose replies come back
 * in onCommand.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public final class OptionsScreen extends BaseScreen implements CommandListener {
    /**
     * The form that last produced a result or was built; handleResult and onCommand read its
     * pendingAction to know which screen is active.
     */
    private GameCanvas currentForm;
    /**
     * Row positions on the preferences screen of the rows with type codes 4, 3 and 8, recorded
     * while building screen 3. handleResult compares them with the selected row.
     */
    public int voiceIndex = 0;
    public int guideToneIndex = 0;
    public int fakeTrafficIndex = 0;
    /**
     * Chosen voice option index, -1 when none. It is set from the tools menu (0x65) or the voice
     * picker, shown as the voice row's selection on screen 3, and reset when leaving preferences.
     */
    private int selectedIndex = -1;
    /**
     * Names saved just before Edit Name overwrites them. On Back from preferences, if both are
     * non-empty they are written back, undoing the edit; a successful savePreferences clears them.
     */
    private String pendingFirstName;
    private String pendingLastName;
    /**
     * Set when a preference option is cycled; makes the voice row ask whether to save edits before
     * checking purchases.
     */
    private boolean hasUnsavedEdits = false;
    public NavigationScreen2 feedbackSender;

    /**
     * Key under which feedbackSender stores the server message that onCommand shows for command 6.
     */
    public static Object submitKey;

    static {
        new Object();
        new Object();
        new Object();
        new Object();
        new Object();
        new Object();
        submitKey = new Object();
        new Object();
    }

    public static String noFeedbackMessage = "There are currently no feedback items.";

    static {
        String[] feedbackActionLabels = {"Confirm to delete it", "Yes", "No"};
    }

    public static final String[] toolsMenuItems = {
        UiConstants.favoritesLabel,
        "Preferences",
        "About"
    };
    public static final String[] aboutMenuItems = {
        "About RouteCo Navigator",
        "Support Info",
        "Your PIN Number",
        "Give Feedback",
        "Referral Code"
    };

    public OptionsScreen(BaseScreen parent) {
        super(parent);
        this.feedbackSender = new NavigationScreen2(this);
    }

    /**
     * Drops back to the first screen on the stack and redisplays it.
     */
    public final void goBack2() {
        resetStackTo(0);
        syncDisplay();
    }

    /**
     * Builds the displayable for a screen id. Every case except 0x0B and the default assigns
     * currentForm and falls through to the shared setup at the end; 0x0B returns a plain Form at
     * once.
     */
    public final Displayable createScreen(final int screenId) {
        this.currentForm = null;
        switch (screenId) {
            case 0x00: {
                this.currentForm = createTitledMenu("Tools & Extras");
                ((MenuScreen) this.currentForm).autoScroll = true;
                // Entry result codes are 0x64 plus the item index, so the three tools items report
                // 100, 101 and 102, which handleResult case 0 matches.
                for (int i = 0; i < toolsMenuItems.length; i++) {
                    ((MenuScreen) this.currentForm).addColoredEntry(toolsMenuItems[i], 4, 0x64 + i);
                }
                break;
            }
            case 0x03: {
                this.currentForm = new MenuScreen();
                this.currentForm.setTitle("Preferences");
                this.currentForm.setRightCommandId(32);
                int typeCode;
                // One row per preference slot in LookupTables order; a negative id from
                // getPrefIdAt ends the list early. Row i is later read back by savePreferences
                // through createMenu(i).
                for (int i = 0; i < LookupTables.indexOrder.length; i++) {
                    typeCode = RecordCache.getPrefIdAt(i);
                    int[] values = NavigationScreen2.getOptionIds(typeCode);
                    String prefName = RecordCache.getPrefNameById(typeCode);
                    String[] options = NavigationScreen2.getOptionLabels(typeCode);
                    if (typeCode < 0) {
                        break;
                    }
                    int selected = 0;
                    // Preselects the option whose id equals the value currently stored in
                    // LookupTables.typeCodes; it stays 0 if none matches.
                    for (int j = 0; j < values.length; j++) {
                        if (LookupTables.typeCodes[typeCode] == values[j]) {
                            selected = j;
                            break;
                        }
                    }
                    if (typeCode == 0x04) {
                        this.voiceIndex = i;
                        for (int j = 0; j < options.length; j++) {
                            // Voice labels carry a flag after '@' (char 64), and only the part
                            // before it is shown; for example, "Voice A@1" displays as "Voice A".
                            int delimiter = options[j].indexOf(64);
                            if (delimiter != -1) {
                                options[j] = options[j].substring(0, delimiter);
                            }
                        }
                        // The voice row shows selectedIndex instead of the stored value, so a pick
                        // from the voice picker or from the tools-menu lookup is what appears.
                        selected = this.selectedIndex;
                    } else if (typeCode == 0x03) {
                        this.guideToneIndex = i;
                    } else if (typeCode == 0x08) {
                        this.fakeTrafficIndex = i;
                    }
                    if (typeCode == 0x04) {
                        ((MenuScreen) this.currentForm).addOptionsChecked(new StringBuffer().append(prefName).append(":").toString(), options, selected, false);
                    } else if (typeCode == 0x08) {
                        String name = "";
                        try {
                            // The first option of the type 8 row is replaced with "first last"
                            // from the saved names; if loading throws, it becomes an empty string.
                            name = new StringBuffer().append(RecordCache.loadName(false)).append(" ").append(RecordCache.loadName(true)).toString();
                        } catch (final Throwable e) {
                        }
                        options[0] = name;
                        ((MenuScreen) this.currentForm).addOptionsChecked(new StringBuffer().append(prefName).append(":").toString(), options, selected, false);
                    } else if (typeCode == 0x03 && this.selectedIndex != 0) {
                        ((MenuScreen) this.currentForm).addOptionsChecked(new StringBuffer().append(prefName).append(":").toString(), options, selected, false);
                    } else {
                        ((MenuScreen) this.currentForm).addOptions(new StringBuffer().append(prefName).append(":").toString(), options, selected);
                    }
                }
                break;
            }
            case 0x04: {
                this.currentForm = createTitledMenu("About");
                for (int i = 0; i < aboutMenuItems.length; i++) {
                    // The fifth About item (referral code) is hidden once a referral code exists.
                    // Items keep the code 0x64+i, so 104 always means referral.
                    if (i != 4 || !RecordCache.hasReferralCode()) {
                        ((MenuScreen) this.currentForm).addColoredEntry(aboutMenuItems[i], 4, 0x64 + i);
                    }
                }
                break;
            }
            case 0x05: {
                this.currentForm = new ScrollHintPanel();
                this.currentForm.setTitle("Feedback");
                this.currentForm.setRightCommandId(4);
                if (RecordCache.categoryNames != null) {
                    for (int i = 0; i < RecordCache.categoryNames.length; i++) {
                        int selected = 0;
                        // Preselects the keyword equal to the category's current label, ignoring
                        // case. When several match, the last one wins; a null label leaves the
                        // choice at 0.
                        for (int j = 0; j < RecordCache.categoryKeywords[i].length; j++) {
                            if (RecordCache.categoryLabels[i] == null) {
                                break;
                            }
                            if (RecordCache.categoryKeywords[i][j].equalsIgnoreCase(RecordCache.categoryLabels[i])) {
                                selected = j;
                            }
                        }
                        ((MenuScreen) this.currentForm).addOptions(new StringBuffer().append(RecordCache.categoryNames[i]).append(":").toString(), RecordCache.categoryKeywords[i], selected);
                    }
                    ((MenuScreen) this.currentForm).addColoredEntry("Submit", 4, 4);
                } else {
                    ((MenuScreen) this.currentForm).addPlainRow("Feedback", noFeedbackMessage);
                }
                break;
            }
            case 0x0B: {
                // Returns a call form directly, skipping the shared setup below; this object
                // becomes its command listener, so commandAction handles it.
                final Form callForm = RouteEntryScreen.createCallForm("555-0100");
                callForm.setCommandListener(this);
                return callForm;
            }
            case 0x0C: {
                final MenuScreen editor = new MenuScreen();
                editor.pendingAction = screenId;
                editor.setTitle("Referral Code");
                editor.setLeftCommandId(2);
                editor.setRightCommandId(4);
                editor.listener = this;
                // Single text entry for the referral code; handleResult case 0x0C checks its
                // length on submit.
                editor.addEntryPair("Referral Code:", "", 1, 10);
                editor.addLine("Done", 4);
                this.currentForm = editor;
                break;
            }
            case 0x0D: {
                this.currentForm = new GameCanvas(false, true, 3);
                this.currentForm.setTitle("About");
                this.currentForm.setLeftCommandId(2);
                this.currentForm.listener = this;
                final ContainerWidget layer = this.currentForm.softKeyLayer;
                // width holds the running y position: it starts at topMargin and grows by each
                // label's height plus 5 pixels, so the title, version and build labels stack
                // downward.
                int fontId = Config.settings.labelFont;
                int width = Config.settings.topMargin;
                final ScrollingLabel title = new ScrollingLabel("RouteCo GPS Navigator", fontId, layer.width);
                title.disabledTextColor = 0xFFFFFF;
                title.alignment = 2;
                title.x = 0;
                title.y = width;
                width += title.height + 5;
                layer.addChild(title);

                // Version and build come from the MIDlet's application properties; an absent
                // property gives whatever getAppProperty returns, appended after the prefix.
                String version = ((MIDlet) AppController.getInstance().midlet).getAppProperty("MIDlet-Version");
                version = new StringBuffer().append("Version: ").append(version).toString();
                final ScrollingLabel versionLabel = new ScrollingLabel(version, fontId, layer.width);
                versionLabel.disabledTextColor = 0xFFFFFF;
                versionLabel.alignment = 2;
                versionLabel.x = 0;
                versionLabel.y = width;
                width += versionLabel.height + 5;
                layer.addChild(versionLabel);

                String buildNumber = ((MIDlet) AppController.getInstance().midlet).getAppProperty("MIDlet-BuildNumber");
                buildNumber = new StringBuffer().append("Build: ").append(buildNumber).append("").toString();
                final ScrollingLabel buildLabel = new ScrollingLabel(buildNumber, fontId, layer.width);
                buildLabel.disabledTextColor = 0xFFFFFF;
                buildLabel.alignment = 2;
                buildLabel.x = 0;
                buildLabel.y = width;
                width += buildLabel.height + 5;
                layer.addChild(buildLabel);

                // The attribution text uses font 6 and starts 37 pixels below the build label's
                // bottom: 5 already added, plus 20 here, plus 12 on its y.
                width += 20;
                String attributions = RecordCache.getAttributions();
                final ScrollingLabel attribLabel = new ScrollingLabel(attributions, 6, layer.width);
                attribLabel.disabledTextColor = 0xFFFFFF;
                attribLabel.alignment = 2;
                attribLabel.x = 0;
                attribLabel.y = width + 12;
                layer.addChild(attribLabel);

                // The fake traffic note is added only when the flag is positive; its x is left at
                // the label's default.
                if (AppInfo.getInstance().fakeTrafficFlag > 0) {
                    width += attribLabel.height + 2;
                    final ScrollingLabel fakeLabel = new ScrollingLabel("With Fake Traffic", fontId, layer.width);
                    fakeLabel.disabledTextColor = 0xFFFFFF;
                    fakeLabel.alignment = 2;
                    fakeLabel.y = width;
                    layer.addChild(fakeLabel);
                }
                break;
            }
            case 0x0E: {
                this.currentForm = new MenuScreen();
                this.currentForm.setTitle("PIN #");
                this.currentForm.setLeftCommandId(2);
                this.currentForm.listener = this;
                // The PIN is the second element of the stored login info, shown read-only.
                String pin = (String) RecordCache.loadLoginInfo().elementAt(1);
                ((MenuScreen) this.currentForm).addSplitEntry("PIN Number:", pin, -1, -1);
                break;
            }
            case 0x0F: {
                // Support Info text screen; any result from it opens the call form 0x0B in
                // handleResult.
                this.currentForm = AppInfo.createTrafficScreen(screenId,
                        "Support Info",
                        "Visit www.routeco.example for  a lot more tips & tricks to use RouteCo. Call 555-0100 or email care@routeco.example for support.",
                        0x22, 0x02, this, null);
                break;
            }
            case 0x11: {
                this.currentForm = new MenuScreen();
                this.currentForm.setTitle("Select Guide Tone");
                // Each voice string has the form label@flag. Flag "1" gives a coloured entry and
                // anything else a grey (0x808080) one. A string with no '@' after position 0 shows
                // whole and counts as unavailable. Result codes are 0x64 plus the index.
                String[] toneStrings = RecordCache.getPrefStrings(4);
                for (int i = 0; i < toneStrings.length; i++) {
                    int delimiter = toneStrings[i].indexOf(64);
                    String label = "";
                    String flag = "";
                    if (delimiter > 0) {
                        label = toneStrings[i].substring(0, delimiter);
                        flag = toneStrings[i].substring(delimiter + 1);
                    } else {
                        label = toneStrings[i];
                    }
                    if (flag.equals("1")) {
                        ((MenuScreen) this.currentForm).addColoredEntry(label, 4, 0x64 + i);
                    } else {
                        ((MenuScreen) this.currentForm).addEntry(label, 4, 0x64 + i, 0x808080);
                    }
                }
                break;
            }
            case 0x12: {
                this.currentForm = new MenuScreen();
                this.currentForm.setTitle("Edit Name");
                this.currentForm.setRightCommandId(4);
                // Fields are prefilled with the saved names, up to 30 characters each.
                String firstName = RecordCache.loadName(false);
                String lastName = RecordCache.loadName(true);
                ((MenuScreen) this.currentForm).addEntryPair("First Name:", firstName, 3, 30);
                ((MenuScreen) this.currentForm).addEntryPair("Last Name:", lastName, 3, 30);
                break;
            }
            case 0xCA: {
                this.currentForm = createTitledMenu("Submit");
                ((MenuScreen) this.currentForm).addPlainRow("You have submitted.", "");
                break;
            }
            default:
                break;
        }
        // Shared setup: tags the form with its screen id and sets left command 2 on every built
        // form; handleResult treats result 2 as Back.
        this.currentForm.pendingAction = screenId;
        this.currentForm.setLeftCommandId(2);
        // The excluded ids keep what their own case set. For example, Preferences keeps right
        // command 32, which handleResult treats as Save.
        if (screenId != 0x03 && screenId != 0x02 && screenId != 0x0D && screenId != 0x0E && screenId != 0x0F) {
            this.currentForm.setRightCommandId(4);
        }
        // Only the tools menu is passed to notifyAddressesShared.
        if (screenId == 0x00) {
            AppInfo.notifyAddressesShared(this.currentForm);
        }
        this.currentForm.listener = this;
        return this.currentForm;
    }

    /**
     * Handles a result code from a form built by createScreen, using its pendingAction to tell
     * which screen sent it. Result 2 is Back and 3 hides feedbackSender on any screen; all other
     * codes are routed per screen, and most paths end with syncDisplay.
     */
    public final void handleResult(final GameCanvas source, int result) {
        super.handleResult(source, result);
        this.currentForm = source;
        final int menuId = this.currentForm.pendingAction;
        if (result == 2) {
            // Leaving Preferences drops unsaved edits and the voice choice. If Edit Name replaced
            // the names without a save, the names held in pendingFirstName and pendingLastName are
            // written back.
            if (menuId == 0x03) {
                this.hasUnsavedEdits = false;
                this.selectedIndex = -1;
                if (this.pendingFirstName != null && this.pendingFirstName.length() > 0) {
                    if (this.pendingLastName != null && this.pendingLastName.length() > 0) {
                        RecordCache.saveNameChanged(false);
                        RecordCache.saveName(this.pendingFirstName, false);
                        RecordCache.saveName(this.pendingLastName, true);
                        this.pendingFirstName = null;
                        this.pendingLastName = null;
                    }
                }
            }
            this.popScreen();
            // After the pop, currentForm follows the now-visible MenuScreen, so the next result is
            // read against the right pendingAction.
            Displayable current = currentDisplayable();
            if (current instanceof MenuScreen) {
                this.currentForm = (MenuScreen) current;
            }
            syncDisplay();
            return;
        }
        if (result == 3) {
            this.feedbackSender.hide();
            refreshScreen();
            return;
        }
        String prefStr;
        switch (menuId) {
            case 0x00: {
                BaseScreen screen = null;
                switch (result) {
                    case 0x64: {
                        // Favourites (100) opens a route entry screen directly, without pushing a
                        // screen of this menu.
                        RouteEntryScreen addressForm = new RouteEntryScreen(this, 10);
                        addressForm.open();
                        break;
                    }
                    case 0x65: {
                        // Preferences (101) first finds which voice option matches the stored
                        // value, so screen 3 preselects it. If none matches, selectedIndex is left
                        // as it was.
                        int[] values = RecordCache.getPrefValues(0x04);
                        int typeCode = LookupTables.typeCodes[0x04];
                        for (int i = 0; i < values.length; i++) {
                            if (typeCode == values[i]) {
                                this.selectedIndex = i;
                            }
                        }
                        screen = this;
                        result = 3;
                        break;
                    }
                    case 0x66: {
                        // About (102) is pushed as screen 4.
                        screen = this;
                        result = 4;
                        break;
                    }
                    default:
                        break;
                }
                if (screen != null) {
                    this.addScreen(result);
                }
                syncDisplay();
                break;
            }
            case 0x03: {
                GameCanvas form = null;
                // Results 110 and 111 answer the purchase question and 112 and 113 the save-edits
                // question, as mapped by the showPoints calls below. 111 opens the voice picker,
                // 110 resets and refreshes through feedbackSender, 112 saves then asks about
                // purchases, and 113 asks without saving.
                if (result == 111) {
                    this.pushScreen(17);
                    return;
                }
                if (result == 110) {
                    resetScreen();
                    this.feedbackSender.refresh();
                    return;
                }
                if (result == 112) {
                    savePreferences();
                    showPoints("Check for new website purchases?",
                            new int[]{0x12, 0x13},
                            new int[]{0x6E, 0x6F}, false);
                    return;
                }
                if (result == 0x71) {
                    showPoints("Check for new website purchases?",
                            new int[]{0x12, 0x13},
                            new int[]{0x6E, 0x6F}, false);
                    return;
                }
                // -121 acts on the selected row. The voice row asks a question, first about saving
                // if edits are pending. The name row opens Edit Name. The guide tone row cycles
                // its option, with a warning unless voice index 0 is chosen.
                if (result == -121) {
                    if (((MenuScreen) this.currentForm).getAbsoluteIndex() == this.voiceIndex) {
                        if (this.hasUnsavedEdits) {
                            showPoints("Save your edits before processing?",
                                    new int[]{0x12, 0x13},
                                    new int[]{0x70, 0x71}, false);
                        } else {
                            showPoints("Check for new website purchases?",
                                    new int[]{0x12, 0x13},
                                    new int[]{0x6E, 0x6F}, false);
                        }
                    } else if (((MenuScreen) this.currentForm).getAbsoluteIndex() != this.guideToneIndex) {
                        if (((MenuScreen) this.currentForm).getAbsoluteIndex() == this.fakeTrafficIndex) {
                            this.pushScreen(0x12);
                        }
                    } else {
                        if (this.selectedIndex != 0) {
                            this.currentForm.showMessage("'Instructions Only' is recommended with the guide tone selected.");
                        }
                        ItemScreen item = ((MenuScreen) this.currentForm).getSelectedEntry();
                        item.advanceChoice();
                    }
                } else if (result == -0x7A) {
                    form = this.currentForm;
                    // -122 on the guide tone row scrolls the list up, but only when the list panel
                    // exists and is disabled.
                    if (((MenuScreen) form).getAbsoluteIndex() == this.guideToneIndex) {
                        if (form.listPanel != null && !((Widget) form.listPanel).enabled) {
                            form.listPanel.scrollUp();
                        }
                    }
                } else if (result == -101) {
                    // -101 cycles the option on the selected row and marks edits as unsaved.
                    ItemScreen item = ((MenuScreen) this.currentForm).getSelectedEntry();
                    item.advanceChoice();
                    this.hasUnsavedEdits = true;
                } else if (result == 32 && savePreferences()) {
                    goBack();
                    ((GameCanvas) ScreenStack.peekScreen()).showNotice("Saved successfully.", 2);
                } else if (result == 36 && this.currentForm.listPanel != null && ((Widget) this.currentForm.listPanel).enabled) {
                    this.currentForm.listPanel.scrollDown();
                }
                return;
            }
            case 0x04: {
                BaseScreen pushTarget = null;
                // About items map to screens: 100 to the about panel 13, 101 to support 15, 103 to
                // feedback 5 after loading config, and 104 to referral 12. 102 asks feedbackSender
                // for the PIN instead, and the reply arrives as command 8 in onCommand.
                switch (result) {
                    case 100: {
                        pushTarget = this;
                        result = 13;
                        break;
                    }
                    case 101: {
                        pushTarget = this;
                        result = 15;
                        break;
                    }
                    case 102: {
                        this.currentForm.showInfoDialog("Getting PIN");
                        this.feedbackSender.cancel();
                        return;
                    }
                    case 103: {
                        pushTarget = this;
                        RecordCache.loadConfig();
                        result = 5;
                        break;
                    }
                    case 104: {
                        pushTarget = this;
                        result = 12;
                        break;
                    }
                    default:
                        syncDisplay();
                        return;
                }
                if (pushTarget != null) {
                    pushTarget.addScreen(result);
                }
                break;
            }
            case 0x05: {
                // -101 cycles the selected category's keyword without submitting.
                if (result == -101) {
                    ItemScreen item = ((MenuScreen) this.currentForm).getSelectedEntry();
                    item.advanceChoice();
                    return;
                }
                // Submit (4 or -106) copies each category's chosen keyword into categoryLabels,
                // saves them, shows a progress dialog and starts the send; onCommand handles the
                // reply.
                if (result == 0x04 || result == -0x6A) {
                    if (RecordCache.categoryNames == null) {
                        return;
                    }
                    for (int i = 0; i < RecordCache.categoryNames.length; i++) {
                        ItemScreen menu = ((MenuScreen) this.currentForm).createMenu(i);
                        int selected = menu.getSelectedIndex();
                        RecordCache.categoryLabels[i] = RecordCache.categoryKeywords[i][selected];
                    }
                    RecordCache.saveCategoryKeywords(RecordCache.categories);
                    this.currentForm.showInfoDialog("Submitting");
                    this.feedbackSender.startNavigation();
                    return;
                }
                if (result == 36 && this.currentForm.listPanel != null && ((Widget) this.currentForm.listPanel).enabled) {
                    this.currentForm.listPanel.scrollDown();
                }
                return;
            }
            case 0x0C: {
                if (result == 0x04 || result == -0x6A) {
                    final MenuScreen editor = (MenuScreen) this.currentForm;
                    String code = editor.getEntryName(0);
                    // The code must have at least 10 characters; for example, a 9-character entry
                    // is rejected with a message and the screen stays open.
                    if (code == null || code.length() < 10) {
                        this.currentForm.showMessage("Referral Code must be 10 digits.");
                        return;
                    }
                    this.currentForm.showInfoDialog("Submitting");
                    this.feedbackSender.setInput(code);
                    break;
                }
                break;
            }
            case 0x0F: {
                this.addScreen(0x0B);
                break;
            }
            case 0x11: {
                // Codes 100 to 199 select voice index result-100; for example, 103 picks
                // toneStrings[3] and sets selectedIndex to 3. A string without a flag of "1" is
                // refused with a message.
                if (result >= 0x64 && result < 0xC8) {
                    String[] toneStrings = RecordCache.getPrefStrings(0x04);
                    int index = result - 0x64;
                    prefStr = toneStrings[index];
                    this.selectedIndex = result - 0x64;
                    int delimiter = prefStr.indexOf(64);
                    String label = "";
                    String prefix = "";
                    if (delimiter > 0) {
                        label = prefStr.substring(0, delimiter);
                        prefix = prefStr.substring(delimiter + 1);
                    }
                    boolean available = false;
                    if (prefix.equals("1")) {
                        available = true;
                    }
                    if (!available) {
                        this.currentForm.showMessage("You must first purchase this voice at routeco.example");
                        break;
                    }
                    // For an available voice, the screens are popped and the voice row is selected
                    // on the MenuScreen now shown.
                    this.popScreens(2, 3);
                    MenuScreen menu = (MenuScreen) BaseScreen.currentDisplayable();
                    menu.selectAbsoluteIndex(this.voiceIndex);
                }
                break;
            }
            case 0x12: {
                if (result == 4) {
                    MenuScreen editor = (MenuScreen) this.currentForm;
                    // The current names are kept before being overwritten, so Back from
                    // Preferences can restore them. Each name is saved as soon as it passes its
                    // non-empty check, and the screens are popped only when both pass.
                    pendingFirstName = RecordCache.loadName(false);
                    pendingLastName = RecordCache.loadName(true);
                    String firstName = editor.getEntryName(0);
                    if (firstName != null && firstName.length() > 0) {
                        RecordCache.saveName(firstName, false);
                        String lastName = editor.getEntryName(1);
                        if (lastName != null && lastName.length() > 0) {
                            RecordCache.saveName(lastName, true);
                            RecordCache.saveNameChanged(true);
                            this.popScreens(2, 3);
                        } else {
                            editor.showMessage("Please enter last name");
                        }
                    } else {
                        editor.showMessage("Please enter first name");
                    }
                }
                break;
            }
            default:
                break;
        }
        syncDisplay();
    }

    /**
     * Handles replies from feedbackSender, read against currentForm's pendingAction at that
     * moment. 4 is success: after a referral (12), two screens are popped and the tools menu is
     * re-added; otherwise one is popped, then the new top shows a message. 6 shows the stored
     * server message or a default. 8 opens the PIN screen, and 12 opens the voice picker.
     */
    public final void onCommand(final Registry source, final int commandId) {
        if (source == this.feedbackSender) {
            int menuId = this.currentForm.pendingAction;
            GameCanvas canvas;
            switch (commandId) {
                case 4: {
                    if (menuId == 12) {
                        this.popScreen();
                        this.popScreen();
                        this.addScreen(0);
                    } else {
                        this.popScreen();
                    }
                    syncDisplay();
                    canvas = (GameCanvas) ScreenStack.peekScreen();
                    if (canvas != null) {
                        canvas.showMessage("Submitted successfully.");
                    }
                    break;
                }
                case 6: {
                    String msg = (String) this.feedbackSender.getValue(submitKey);
                    if (msg == null || msg.length() == 0) {
                        msg = "Can't connect to server. Please try again later.";
                    }
                    canvas = (GameCanvas) ScreenStack.peekScreen();
                    if (canvas != null) {
                        canvas.showMessage(msg);
                    }
                    break;
                }
                case 8: {
                    refreshScreen();
                    this.addScreen(0x0E);
                    syncDisplay();
                    return;
                }
                case 12: {
                    this.pushScreen(0x11);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * -3 from a child only redisplays. -4 clears this stack and passes -4 up to the parent. Other
     * codes are ignored.
     */
    public final void onChildResult(final BaseScreen child, final int returnCode) {
        switch (returnCode) {
            case -3:
                syncDisplay();
                break;
            case -4:
                clearStack();
                this.parent.onChildResult(this, -4);
                return;
            default:
                break;
        }
    }

    /**
     * Handles the call form from screen 0x0B: callCommand closes the form and backCommand dials
     * the stored call message. Any throwable stays inside this method.
     */
    public final void commandAction(final Command cmd, final Displayable disp) {
        try {
            if (cmd == RouteEntryScreen.callCommand) {
                this.handleFormClosed(disp);
                return;
            }
            if (cmd == RouteEntryScreen.backCommand) {
                AppController.getInstance().dial(RouteEntryScreen.callMessage);
            }
        } catch (final Throwable e) {
        }
    }

    private static MenuScreen createTitledMenu(final String title) {
        final MenuScreen menu = new MenuScreen();
        menu.setTitle(title);
        return menu;
    }

    /**
     * Walks the preference rows in the same order as createScreen(3), writing each selected option
     * id into LookupTables.typeCodes. A voice option without a "1" flag stops the walk with a
     * message and returns false; rows already walked stay written, and the pending names are kept.
     * Once the loop completes, the result is true even if persisting throws, and the pending names
     * and unsaved flag are cleared.
     */
    private boolean savePreferences() {
        for (int i = 0; i < LookupTables.indexOrder.length; i++) {
            int typeId = RecordCache.getPrefIdAt(i);
            if (typeId < 0) {
                break;
            }
            ItemScreen item = ((MenuScreen) this.currentForm).createMenu(i);
            int selected = item.getSelectedIndex();
            int[] values = NavigationScreen2.getOptionIds(typeId);
            boolean invalidSelection = false;
            if (typeId == 4) {
                String[] labels = NavigationScreen2.getOptionLabels(typeId);
                String choice = labels[selected];
                int delimiter = choice.indexOf(64);
                String label = "";
                String flag = "";
                if (delimiter > 0) {
                    label = choice.substring(0, delimiter);
                    flag = choice.substring(delimiter + 1);
                }
                if (!flag.equals("1")) {
                    invalidSelection = true;
                }
            }
            if (invalidSelection) {
                this.currentForm.showMessage("You must first purchase this voice at routeco.example");
                return false;
            }
            int[] typeCodeTable = LookupTables.typeCodes;
            typeCodeTable[typeId] = values[selected];
        }
        try {
            RecordCache.savePrefConfig();
        } catch (final Exception e) {
        } finally {
            this.pendingFirstName = null;
            this.pendingLastName = null;
            this.hasUnsavedEdits = false;
        }
        return true;
    }

    /**
     * Destroys feedbackSender and drops it and the current form, then requests garbage collection.
     */
    public final void onHidden() {
        this.feedbackSender.destroy();
        this.currentForm = null;
        this.feedbackSender = null;
        AppInfo.tryRunGc();
    }
}
