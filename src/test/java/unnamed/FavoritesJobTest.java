package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.Test;

/** Favourites and recent places (jobs 33, 35, 37), kept in the phone's record stores across starts. */
public class FavoritesJobTest {

    /** The place details the favourite is saved from. */
    private static final class Details extends BaseScreen {
        Details() { super(null); }
        public Displayable createScreen(int id) {
            return AppInfo.createMessageScreen(27, "Details", "1 Main St", 4, 2, this, null);
        }
    }

    private static Address place(String name, int lat) {
        Address a = new Address();
        a.name = name;
        a.street = "1 Main St";
        a.city = "Sunnyvale";
        a.state = "CA";
        a.zip = "94085";
        a.latitude = lat;
        a.longitude = -12203000;
        return a;
    }

    @Before
    public void phone() throws Exception {
        EmulatorFixture.freshPhone();
    }

    /** Job 33: Save To Favorites on a place: "Create Favorite", Save, and the favourite is there at the next start. */
    @Test
    public void savedFavoriteIsReadBackAtNextStart() throws Exception {
        new Details().pushScreen(27);
        new FavoritesScreen(new Details()).setState(2, place("Office", 3739000));
        MenuScreen form = (MenuScreen) EmulatorFixture.top();
        assertEquals("Office", form.getEntryName(2));

        EmulatorFixture.choose(form, 32);

        String shown = EmulatorFixture.waitForText(FavoritesScreen.SAVED_MSG, 10000);
        assertTrue(shown, shown.indexOf(FavoritesScreen.SAVED_MSG) >= 0);
        EmulatorFixture.restart();
        Vector stored = RecordCache.getFavorites();
        assertEquals(1, stored.size());
        Favorite f = (Favorite) stored.elementAt(0);
        assertEquals("Office", f.label);
        assertEquals("Sunnyvale", f.stop.city);
        assertEquals(3739000, f.stop.latitude);
        assertTrue(FavoritesManager.hasFavorite("OFFICE"));
    }

    @Test
    public void labelInUseOrBlankIsRefusedOnTheForm() throws Exception {
        FavoritesManager.addFavorite(FavoritesManager.newStopFavorite(place("Office", 1), true));
        new FavoritesScreen(new Details()).setState(2, place("office", 3739000));
        MenuScreen form = (MenuScreen) EmulatorFixture.top();

        EmulatorFixture.choose(form, 32);
        assertTrue(EmulatorFixture.shownText().endsWith("This label is already in use. Please use another label.\n"));
        form.createMenu(2).setText("  ");
        EmulatorFixture.choose(form, 32);
        assertTrue(EmulatorFixture.shownText().endsWith("Name field cannot be blank.\n"));

        assertSame(form, EmulatorFixture.top());
        assertEquals(1, RecordCache.getFavorites().size());
    }

    /** Job 35: a favourite added on the phone goes at once; one the server knows stays marked for the next sync. */
    @Test
    public void deletedFavoriteIsGoneButSyncedOneIsKeptMarked() throws Exception {
        Vector fromServer = new Vector(); // as a sync leaves them: known to the server by their ids
        for (int i = 1; i <= 2; i++) {
            Favorite f = FavoritesManager.resetFavorite(FavoritesManager.newStopFavorite(place(i == 1 ? "Gym" : "Home", i), true));
            f.id = 700 + i;
            fromServer.addElement(f);
        }
        FavoritesManager.reloadFavorites(fromServer);
        FavoritesManager.addFavorite(FavoritesManager.newStopFavorite(place("Cafe", 3), true));

        FavoritesManager.removeFavorite(FavoritesManager.newStopFavorite(place("cafe", 3), true));
        FavoritesManager.removeFavorite(FavoritesManager.newStopFavorite(place("Home", 2), true));

        EmulatorFixture.restart();
        Vector stored = RecordCache.getFavorites();
        assertEquals(2, stored.size());
        assertFalse(FavoritesManager.hasFavorite("Cafe"));
        assertFalse(FavoritesManager.hasFavorite("Home"));
        assertTrue(FavoritesManager.hasFavorite("Gym"));
    }

    /** Job 37: every place used goes first in Recent Places; the same place moves up; at most 100 are kept. */
    @Test
    public void recentPlacesKeepTheLatestHundredNewestFirst() throws Exception {
        for (int i = 0; i <= FavoritesManager.maxCount; i++)
            FavoritesManager.saveFavorite(FavoritesManager.newStopFavorite(place("P" + i, 1000 + i), false));
        FavoritesManager.saveFavorite(FavoritesManager.newStopFavorite(place("again", 1050), false));

        EmulatorFixture.restart();
        Vector recents = FavoritesManager.getFavorites();
        assertEquals(100, recents.size());
        assertEquals(1050, ((Favorite) recents.elementAt(0)).stop.latitude);
        assertEquals(1100, ((Favorite) recents.elementAt(1)).stop.latitude);
        assertEquals(1001, ((Favorite) recents.elementAt(99)).stop.latitude);
    }

    private static void favorite(String label, String[] categories) {
        Favorite f = FavoritesManager.resetFavorite(FavoritesManager.newStopFavorite(place(label, label.length()), true));
        for (int i = 0; i < categories.length; i++)
            FavoritesManager.insertStringSorted(categories[i], f.labels);
        FavoritesManager.addFavorite(f);
    }

    private static StoredRecord category(String label) {
        StoredRecord c = new StoredRecord();
        c.label = label;
        return c;
    }

    /** Job 36: a renamed category takes its favourites along; "Category & Favorites" deletes those only in it. */
    @Test
    public void renamedCategoryKeepsItsFavoritesAndDeletingItTakesTheOnlyOnes() throws Exception {
        FavoritesManager.addContact(category("Work"));
        FavoritesManager.addContact(category("Club"));
        favorite("Office", new String[] { "Work" });
        favorite("Gym", new String[] { "Work", "Club" });

        FavoritesManager.renameContact(category("work"), "Job");
        EmulatorFixture.restart();
        assertFalse(FavoritesManager.hasContact("Work"));
        assertEquals(2, FavoritesManager.getItemsByName("Job").size());

        FavoritesManager.markContactDeleted(category("Job"), true);
        EmulatorFixture.restart();
        assertFalse(FavoritesManager.hasContact("Job"));
        assertTrue(FavoritesManager.hasContact("Club"));
        assertFalse(FavoritesManager.hasFavorite("Office"));
        assertEquals(1, FavoritesManager.getItemsByName("Club").size());
    }
}
