package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** KeyMapper turns the letters of QWERTY phones into the digits printed on their keys. */
public class KeyMapperTest {

    @After
    public void restore() {
        KeyMapper.deviceModel = null;
    }

    @Test
    public void lettersBecomeCapitalsOutsideTheDigitMode() {
        assertEquals('G', KeyMapper.mapKey('g', 0));
        assertEquals('5', KeyMapper.mapKey('5', 0));
    }

    @Test
    public void inDigitModeTheDeviceKeyGivesItsDigit() {
        KeyMapper.deviceModel = "Cingular_Nokia_E62";
        assertEquals('5', KeyMapper.mapKey('g', 1));
        assertEquals('#', KeyMapper.mapKey('J', 1));
        KeyMapper.deviceModel = "Cingular_Motorola_Norman";
        assertEquals('0', KeyMapper.mapKey('+', 1));
    }

    @Test
    public void inDigitModeOtherKeysAndDevicesKeepTheKey() {
        KeyMapper.deviceModel = "Cingular_Nokia_E62";
        assertEquals('Q', KeyMapper.mapKey('q', 1));
        KeyMapper.deviceModel = "TMobile_SE_Bella";
        assertEquals('G', KeyMapper.mapKey('g', 1));
    }
}
