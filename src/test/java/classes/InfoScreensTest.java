/*
 * Checks the help and credits screens from the main menu, with the game started once in language 0
 * for every test. Name order puts the credits test before the help test, and each test ends back
 * on the main menu for the next. The help test checks that scrolling stops at 0 and at the line
 * count minus 9. The credits test reads Game's fields through Play.get. It checks the title
 * images, the line at stayHereLine, and that scrollY falls over time. It also checks that Up stops
 * the scroll and that aboutLines is cleared on leaving.
 */
package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InfoScreensTest {

    @BeforeClass
    public static void start() throws Exception {
        Play.startIn(0);
    }

    private static int helpScroll() throws Exception {
        return ((Short) Play.menu("helpScroll")).intValue();
    }

    @Test
    public void helpScrollsToItsEndAndAConfirmKeyReturns() throws Exception {
        Play.choose("Help");
        Play.waitForMenu(70);
        // This needs more than 10 help lines, so both limits can be reached.
        int last = ((String[]) Play.menu("helpLines")).length - 9;
        assertTrue(last > 1);
        Play.press(Play.UP);
        assertEquals(0, helpScroll());
        // Two presses beyond the end check that the scroll stays at last.
        for (int i = 0; i < last + 2; i++) {
            Play.press(Play.DOWN);
        }
        assertEquals(last, helpScroll());
        Play.press(Play.UP);
        assertEquals(last - 1, helpScroll());
        Play.press(Play.F2);
        Play.waitForMenu(50);
    }

    @Test
    public void creditsScrollAtTheChosenSpeedAndAKeyReturns() throws Exception {
        Play.choose("About");
        Play.waitForGame(6);
        Image[] titles = (Image[]) Play.get(Game.instance, "titleImages");
        assertNotNull(titles[0]);
        assertNotNull(titles[1]);
        String[] lines = (String[]) Play.get(Game.instance, "aboutLines");
        assertEquals("Programming", lines[((Short) Play.get(Game.instance, "stayHereLine")).intValue()]);
        short before = (Short) Play.get(Game.instance, "scrollY");
        Thread.sleep(500);
        // The credits move up, so scrollY falls over time.
        assertTrue((Short) Play.get(Game.instance, "scrollY") < before);
        // Up slows the credits down to a stop, Down speeds them up
        Play.press(Play.UP);
        assertEquals((short) 0, Play.get(Game.instance, "scrollSpeed"));
        Play.press(Play.UP);
        // A second Up keeps the speed at 0; it never turns positive.
        assertEquals((short) 0, Play.get(Game.instance, "scrollSpeed"));
        before = (Short) Play.get(Game.instance, "scrollY");
        Thread.sleep(300);
        // At speed 0, scrollY does not change.
        assertEquals(before, ((Short) Play.get(Game.instance, "scrollY")).shortValue());
        Play.press(Play.DOWN);
        Play.press(Play.DOWN);
        // Two Down presses from 0 reach -2.
        assertEquals((short) -2, Play.get(Game.instance, "scrollSpeed"));
        Play.press(Play.F1);
        Play.waitForMenu(50);
        // Leaving the credits drops their lines.
        assertEquals(null, Play.get(Game.instance, "aboutLines"));
    }
}
