package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class DistanceFormatTest {
    private final int saved = LookupTables.typeCodes[1];

    @After
    public void restore() {
        LookupTables.typeCodes[1] = saved;
        DistanceFormat.flush();
    }

    @Test
    public void distancesFollowTheUnitPreference() {
        LookupTables.typeCodes[1] = 1;  // imperial
        assertEquals("73 ft", DistanceFormat.format(20));        // 20 DM5 = 22 m
        assertEquals("550 ft", DistanceFormat.format(150));      // rounded to 10 ft
        assertEquals("0.7 mi", DistanceFormat.format(1000));
        assertEquals("45 mi", DistanceFormat.format(65000));
        LookupTables.typeCodes[1] = 0;  // metric
        assertEquals("22 m", DistanceFormat.format(20));
        assertEquals("5.6 km", DistanceFormat.formatDistance(5000));
        assertEquals("111 km", DistanceFormat.formatValue(100000));
    }

    @Test
    public void cachedTextIsKeptApartByUnit() {
        LookupTables.typeCodes[1] = 0;
        assertEquals("1.1 km", DistanceFormat.format(1000));
        LookupTables.typeCodes[1] = 1;
        assertEquals("0.7 mi", DistanceFormat.format(1000));
    }

    @Test
    public void durationsDelaysAndSpeeds() {
        assertEquals("12 min", DistanceFormat.formatDuration(720));
        assertEquals("1 hr 5 min", DistanceFormat.formatDuration(3900, false));
        assertEquals("2h", DistanceFormat.formatDuration(7200, true));
        assertEquals("4", DistanceFormat.formatDelay(240, false));
        assertEquals("4 min", DistanceFormat.formatDelay(240, true));
        LookupTables.typeCodes[1] = 1;
        assertEquals("62 mph", DistanceFormat.formatMeasure(100, true));
        LookupTables.typeCodes[1] = 0;
        assertEquals("100", DistanceFormat.formatMeasure(100, false));
    }
}
