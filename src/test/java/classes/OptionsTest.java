/*
 * Walks the options menu and checks the settings it changes and saves. The test wraps the
 * emulator's Device in a proxy that counts vibrate calls and passes every call on, so the
 * vibration toggle can be seen to vibrate. select moves the highlight with Up or Down until the
 * menu's selectedItem equals the wanted index. After Back, the options record store is read, and
 * its first record must hold the six settings as ints, in order.
 */
package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class OptionsTest {
    private int vibrations;

    private void select(int item) throws Exception {
        // Up runs while the highlight is past the target and Down while it is short of it; the 200
        // ms sleep lets the menu settle after the last move.
        while (((Byte) Play.menu("selectedItem")).intValue() > item) {
            Play.press(Play.UP);
        }
        while (((Byte) Play.menu("selectedItem")).intValue() < item) {
            Play.press(Play.DOWN);
        }
        Thread.sleep(200);
    }

    @Test
    public void soundVibrationAndGraphicsAreSetAndBackSavesThem() throws Exception {
        Play.startIn(0);
        final Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("vibrate")) {
                            ++vibrations;
                        }
                        return method.invoke(device, args);
                    }
                }));
        Play.choose("Options");
        Play.waitForMenu(60);
        // Entry 0 opens the help text (menu state 110), and Enter returns to the options (state
        // 60).
        select(0);
        Play.press(Play.ENTER);
        Play.waitForMenu(110);
        assertTrue(((String[]) Play.menu("helpLines"))[0].startsWith("This version of the game"));
        Play.press(Play.ENTER);
        Play.waitForMenu(60);

        // Entry 1 switches settings[1] on, with exactly one vibration, and a second Enter switches
        // it off without another.
        select(1);
        Play.press(Play.ENTER);
        Thread.sleep(400);
        assertEquals(1, Game.settings[1]);
        assertEquals(1, vibrations);
        Play.press(Play.ENTER);
        Thread.sleep(400);
        assertEquals(0, Game.settings[1]);
        assertEquals(1, vibrations);

        // Entry 2 opens the graphics choice, whose first label is Low; choosing 0 and then 1 sets
        // settings[2] to each, and entry 3 returns to the options.
        select(2);
        Play.press(Play.ENTER);
        Play.waitForMenu(100);
        assertEquals("Low", ((String[]) Play.menu("labels"))[0]);
        select(0);
        Play.press(Play.ENTER);
        Thread.sleep(400);
        assertEquals(0, Game.settings[2]);
        select(1);
        Play.press(Play.ENTER);
        Thread.sleep(400);
        assertEquals(1, Game.settings[2]);
        select(3);
        Play.press(Play.ENTER);
        Play.waitForMenu(60);

        // Entry 3 of the options goes back to the main menu (state 50), after which the record
        // holds the settings.
        select(3);
        Play.press(Play.ENTER);
        Play.waitForMenu(50);
        RecordStore store = RecordStore.openRecordStore("RMS.Brat2.options", false);
        // Only the first record in the enumeration is read, and its six ints must equal
        // settings[0] through settings[5].
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
        for (int i = 0; i < 6; i++) {
            assertEquals(Game.settings[i], saved.readInt());
        }
        assertTrue(Game.settings[2] == 1);
    }
}
