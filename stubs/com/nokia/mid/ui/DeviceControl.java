/* Stand-in for Nokia UI's com.nokia.mid.ui.DeviceControl, which no registry serves: the emulated
 * phone has no backlight to drive, so asking for a light level does nothing. */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
