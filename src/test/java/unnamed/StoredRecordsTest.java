package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Favourites, recent places, ratings and tiles keep their data through their stored forms. */
public class StoredRecordsTest {

    /** What the record store keeps: the node's bytes. */
    private static TxNode stored(TxNode node) {
        return TxNode.parse(TxNode.serialize(node), 0);
    }

    private static Address stop() {
        Address a = new Address();
        a.kind = 3;
        a.latitude = 3739000;
        a.longitude = -12203000;
        a.resolved = true;
        a.label = "1 main st";
        a.street = "1 Main St";
        a.city = "Sunnyvale";
        a.state = "CA";
        a.zip = "94085";
        a.name = "Office";
        a.displayName = "Mark 2";
        a.id = "s-17";
        return a;
    }

    @Test
    public void savedStopFavoriteKeepsEveryAddressField() {
        Favorite fav = new Favorite();
        fav.type = 1;
        fav.label = "Office";
        fav.stop = stop();

        Favorite back = Favorite.deserialize(stored(fav.serialize()));

        Address a = back.stop;
        assertEquals(1, back.type);
        assertEquals("Office", back.label);
        assertEquals(3, a.kind);
        assertEquals(3739000, a.latitude);
        assertEquals(-12203000, a.longitude);
        assertTrue(a.resolved);
        assertEquals("1 main st", a.label);
        assertEquals("Mark 2", a.displayName);
        assertEquals("s-17", a.id);
        assertEquals("1 Main St, Sunnyvale, CA 94085", a.toString());
        assertTrue(a.equals(stop(), true));
    }

    @Test
    public void savedPlaceFavoriteKeepsRatingStoreAndItsAddress() {
        PlaceRecord place = new PlaceRecord();
        place.rating = 35;
        place.hasRating = true;
        place.alreadyRated = true;
        place.reviewCount = 12;
        place.points = 240;
        place.timeMillis = 1234567L;
        place.store.storeId = 880;
        place.store.name = "Blue Cafe";
        place.store.tag = "New";
        place.store.address = stop();

        Favorite fav = new Favorite();
        fav.type = 2;
        fav.label = "Blue Cafe";
        fav.poi = place;
        Favorite back = Favorite.deserialize(stored(fav.serialize()));

        PlaceRecord p = back.poi;
        assertEquals(2, back.type);
        assertEquals("Blue Cafe", back.label);
        assertEquals(35, p.rating);
        assertTrue(p.hasRating);
        assertTrue(p.alreadyRated);
        assertEquals(12, p.reviewCount);
        assertEquals(240, p.points);
        assertEquals(1234567L, p.timeMillis);
        assertEquals(880L, p.id);
        assertEquals("New", p.store.tag);
        assertEquals("Sunnyvale", p.store.address.city);
    }

    @Test
    public void olderShorterStopRecordReadsWithEmptyFields() {
        TxNode node = new TxNode();
        node.addValue(5);
        node.addMessage("");
        node.addMessage("");
        node.addMessage("Fresno");

        Address a = Address.deserialize(stored(node));

        assertEquals(5, a.kind);
        assertEquals(0, a.latitude);
        assertFalse(a.resolved);
        assertEquals("Fresno", a.city);
        assertEquals("", a.state);
        assertEquals("", a.id);
        assertNull(Address.deserialize(null));
    }

    @Test
    public void findBoxAndSamePlaceRules() {
        Address a = stop();
        assertTrue(a.matches("sunny"));
        assertTrue(a.matches("OFF"));
        assertFalse(a.matches("vale"));

        Address moved = stop();
        moved.latitude += 1;
        assertFalse(a.equals(moved, false));

        // without positions the address text decides, case ignored
        Address typed = new Address();
        typed.street = "1 main st";
        typed.city = "SUNNYVALE";
        typed.state = "ca";
        typed.zip = "94085";
        Address other = new Address();
        other.street = "1 Main St";
        other.city = "Sunnyvale";
        other.state = "CA";
        other.zip = "94085";
        other.name = "Office";
        assertTrue(typed.equals(other, false));
        assertFalse(typed.equals(other, true));
    }

    @Test
    public void ratingSummaryAndReviewHeaderReadTheirLayouts() {
        TxNode summary = new TxNode();
        long[] v = { 192, 880, 4, 37, 21, 6, 2 };
        for (int i = 0; i < v.length; i++)
            summary.addValue(v[i]);
        summary.addMessage("Blue Cafe");
        summary.addMessage("Coffee");
        summary.addMessage("http://cafe.example");

        RecordParser s = RecordParser.parse(stored(summary));
        assertEquals(880L, s.timeMillis);
        assertEquals(4, s.userRating);
        assertEquals(37, s.averageRating);
        assertEquals(21L, s.ratingCount);
        assertEquals(6L, s.reviewCount);
        assertEquals("Coffee", s.subtitle);

        TxNode header = new TxNode();
        header.addValue(191);
        header.addValue(55);
        header.addValue(1);
        header.addMessage("ann");
        header.addMessage("Great coffee");
        RecordHeader h = RecordHeader.read(stored(header));
        assertEquals(55L, h.timestamp);
        assertEquals("ann", h.label);
        assertEquals("Great coffee", h.title);
        assertNull(RecordParser.parse(header));
    }

    @Test
    public void memoryTileCacheDropsTheOldestTileWhenFull() {
        TileCache tiles = new TileCache(0, false, 2);
        assertTrue(tiles.write(new Long(1), new byte[] { 1 }));
        assertTrue(tiles.write(new Long(2), new byte[] { 2 }));
        assertFalse(tiles.write(new Long(2), new byte[] { 9 }));
        assertTrue(tiles.write(new Long(3), new byte[] { 3 }));

        assertFalse(tiles.contains(new Long(1)));
        assertNull(tiles.read(new Long(1)));
        assertEquals(2, tiles.read(new Long(2))[0]);
        assertEquals(3, tiles.read(new Long(3))[0]);
        assertEquals(2, tiles.size());
    }
}
