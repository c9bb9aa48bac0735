package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

/** Config builds the soft key commands from the label table. */
public class ConfigCommandsTest {

    /** Commands need MicroEmulator's device (its UI factory), nothing more. */
    @BeforeClass
    public static void device() {
        if (DeviceFactory.getDevice() == null) {
            DeviceFactory.setDevice(new J2SEDevice());
        }
    }

    @After
    public void restore() {
        Config.confirmEnabled = false;
        Config.useOkCommand = false;
    }

    @Test
    public void leftCommandsAreCancelCommandsWithTheirLabel() {
        Command back = Config.labelFor(2);
        assertEquals("BACK", back.getLabel());
        assertEquals(Command.CANCEL, back.getCommandType());
        assertEquals(Command.CANCEL, Config.createLeftCommand(7).getCommandType());
    }

    @Test
    public void rightCommandsAreOkCommandsUnlessConfirmIsOn() {
        Command call = Config.commandFor(34);
        assertEquals("CALL", call.getLabel());
        assertEquals(Command.OK, call.getCommandType());
        Config.confirmEnabled = true;
        assertEquals(Command.CANCEL, Config.createCommand(34).getCommandType());
        Config.useOkCommand = true;
        assertEquals(Command.OK, Config.createCommand(34).getCommandType());
    }

    @Test
    public void noLabelGivesNoCommand() {
        assertNull(Config.createLeftCommand(-1));
        assertNull(Config.createCommand(-1));
    }
}
