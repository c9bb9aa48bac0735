package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.Test;

/**
 * Favourites and recent places through their own screens (jobs 33, 35, 36, 37): the options popup of a row,
 * the "Find:" filter, the category name form and the empty Recent Places.
 */
public class FavoritesScreensJobTest {

    /** Where the user came from (Drive To or Tools & Extras). */
    private static final class Entry extends BaseScreen {
        Entry() { super(null); }
        public Displayable createScreen(int id) {
            return AppInfo.createMessageScreen(1, "Drive To", "Favorites", 4, 2, this, null);
        }
    }

    private static Favorite place(String name, int lat, boolean favorite) {
        Address a = new Address();
        a.name = name;
        a.street = "1 Main St";
        a.city = name;
        a.state = "CA";
        a.latitude = lat;
        a.longitude = -12203000;
        return FavoritesManager.newStopFavorite(a, favorite);
    }

    private static MenuScreen open(int state) throws Exception {
        Entry entry = new Entry();
        entry.pushScreen(1);
        new FavoritesScreen(entry).setState(state, null);
        return (MenuScreen) EmulatorFixture.top();
    }

    /** DOWN to the row, then the OPTIONS soft key on it: the popup the screen filled for it. */
    private static String options(MenuScreen list, int row) throws Exception {
        list.selectAbsoluteIndex(0);
        for (int i = 0; i < row; i++)
            EmulatorFixture.press(list, Canvas.DOWN);
        list.commandAction(list.middleCommand, list);
        assertTrue(list.popup.isEnabled());
        StringBuffer rows = new StringBuffer(); // its rows; a greyed-out one in brackets
        for (int i = 0; i < list.popup.children.size(); i++) {
            MenuItem item = (MenuItem) list.popup.children.elementAt(i);
            rows.append(item.visible ? item.label : "(" + item.label + ")").append('\n');
        }
        return rows.toString();
    }

    @Before
    public void phone() throws Exception {
        EmulatorFixture.freshPhone();
    }

    /** Job 37 and 33: a recent place's options save it as a favourite, or delete it until none is left. */
    @Test
    public void recentPlaceIsSavedToFavoritesThenDeleted() throws Exception {
        FavoritesManager.saveFavorite(place("Oakland", 3780440, false));
        MenuScreen recents = open(1);

        String popup = options(recents, 1);
        assertEquals("Save To Favorites\nDelete\n", popup);
        EmulatorFixture.choose(recents, 1234);
        MenuScreen form = (MenuScreen) EmulatorFixture.top();
        String shown = EmulatorFixture.shownText();
        assertTrue(shown, shown.indexOf("Create Favorite") >= 0 && shown.indexOf("Oakland") >= 0);
        EmulatorFixture.choose(form, 32);
        EmulatorFixture.waitForText(FavoritesScreen.SAVED_MSG, 10000);
        assertTrue(FavoritesManager.hasFavorite("Oakland"));

        recents = open(1);
        options(recents, 1);
        EmulatorFixture.choose(recents, 1235);
        shown = EmulatorFixture.shownText();
        assertTrue(shown, shown.indexOf("Do you want to remove Oakland?") >= 0);
        EmulatorFixture.choose(EmulatorFixture.top(), -112);
        assertEquals(0, FavoritesManager.getFavorites().size());
        open(1);
        shown = EmulatorFixture.shownText();
        assertTrue(shown, shown.endsWith("There are no recent places stored.\n"));
    }

    /** Job 35: letters typed on the favourites list go to "Find:" and leave the matching rows only. */
    @Test
    public void findKeepsTheMatchingFavorites() throws Exception {
        FavoritesManager.addFavorite(FavoritesManager.resetFavorite(place("Office", 1, true)));
        FavoritesManager.addFavorite(FavoritesManager.resetFavorite(place("Gym", 2, true)));
        MenuScreen list = open(5);
        assertTrue(EmulatorFixture.shownText().indexOf("Gym") >= 0);

        TextInput find = list.bottomList.getItem(0).inputField;
        find.update(false, true, "gy"); // what the keys g, y do to the field
        String shown = EmulatorFixture.shownText();
        for (int i = 0; i < 200 && (shown.indexOf("Office") >= 0 || shown.indexOf("Gym") < 0); i++) {
            Thread.sleep(20);
            shown = EmulatorFixture.shownText();
        }
        assertTrue(shown, shown.indexOf("Gym") >= 0);
        assertFalse(shown, shown.indexOf("Office") >= 0);
    }

    /** Job 36: a category's options; Rename refuses a blank name, then renames it on the list. */
    @Test
    public void categoryIsRenamedFromItsOptions() throws Exception {
        StoredRecord work = new StoredRecord();
        work.label = "Work";
        work.kind = 2;
        FavoritesManager.addContact(work);
        MenuScreen list = open(5);
        String shown;
        assertEquals("View\n(Rename)\n(Delete)\n", options(list, 2)); // Received Addresses is kept
        list.popup.close();
        assertEquals("View\nRename\nDelete\n", options(list, 3));
        EmulatorFixture.choose(list, 1226);
        MenuScreen form = (MenuScreen) EmulatorFixture.top();
        form.createMenu(0).setText(" ");
        EmulatorFixture.choose(form, 4);
        assertTrue(EmulatorFixture.shownText().endsWith("Name field cannot be blank.\n"));
        form.createMenu(0).setText("Job");
        EmulatorFixture.choose(form, 4);
        shown = EmulatorFixture.waitForText("Category renamed.", 5000);
        assertTrue(shown, shown.indexOf("Job") >= 0);
        assertTrue(FavoritesManager.hasContact("Job"));
        assertFalse(FavoritesManager.hasContact("Work"));
    }

    /** Job 33: letters typed on a favourite's Categories list filter it; on a category row DONE stays, to save the choice. */
    @Test
    public void categoriesFilteredByFindKeepDone() throws Exception {
        StoredRecord work = new StoredRecord();
        work.label = "Work";
        work.kind = 2;
        FavoritesManager.addContact(work);
        FavoritesManager.saveFavorite(place("Oakland", 3780440, false));
        MenuScreen recents = open(1);
        options(recents, 1);
        EmulatorFixture.choose(recents, 1234); // Save To Favorites
        EmulatorFixture.choose(EmulatorFixture.top(), 1236); // Category:
        MenuScreen categories = (MenuScreen) EmulatorFixture.top();
        String shown = EmulatorFixture.shownText();
        assertTrue(shown, shown.indexOf("Work") >= 0);
        ItemScreen row = categories.topList.getItem(1);
        categories.bottomList.getItem(0).inputField.update(false, true, "wo");
        for (int i = 0; i < 200 && (categories.topList.getItemCount() != 2 || categories.topList.getItem(1) == row); i++)
            Thread.sleep(20); // the list refreshed (not painted meanwhile: the refresh holds the list)
        synchronized (categories.listener) { // until the refresh ends
            categories.selectAbsoluteIndex(1);
        }
        assertTrue(categories.middleCommand == null); // the row's own command would take the right soft key
        assertEquals(46, categories.rightCommandId);
    }
}
