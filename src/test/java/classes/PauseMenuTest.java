/*
 * Drives the pause menu of a running level, with the tests run in name order, each relying on
 * where the last left the game. The class starts in language 0 and enters a new game through play.
 * open and move press a key and then wait until the pause menu's state byte is 1. choose presses
 * Enter and waits until the world is gone or no longer paused, so each step goes on only after the
 * menu has acted. Player lookups reuse LevelPlayTest's helpers.
 */
package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Play.startIn(0);
        play("New game");
    }

    // From the main menu into the level, past its briefing (F1 skips it) and its hint
    private static void play(String entry) throws Exception {
        Play.choose(entry);
        Play.waitForGame(2);
        // After the briefing the level loads (game state 4), and Enter closes its start hint.
        Play.press(Play.F1);
        Play.waitForGame(4);
        Play.press(Play.ENTER);
    }

    private static Object pause(String name) throws Exception {
        // Reads a private field of the world's pause menu by reflection.
        return Play.get(Game.instance.world.pauseMenu, name);
    }

    // Opens the pause menu and waits for it to take keys
    private static void open() throws Exception {
        move(Play.F1);
    }

    private static void move(int key) throws Exception {
        Play.press(key);
        Play.waitFor(new Play.Condition() {
            public boolean holds() throws Exception {
                return ((Byte) pause("state")).intValue() == 1;
            }
        });
    }

    private static void choose() throws Exception {
        Play.press(Play.ENTER);
        Play.waitFor(new Play.Condition() {
            public boolean holds() throws Exception {
                // A null world covers choices that leave the level, such as going back to the main
                // menu.
                return Game.instance.world == null || !Game.instance.world.paused;
            }
        });
    }

    @Test
    public void a_pauseStopsTheLevelAndContinueResumesIt() throws Exception {
        open();
        assertTrue(Game.instance.world.paused);
        assertEquals("Continue", ((String[]) pause("items"))[0]);
        short x = LevelPlayTest.player().x;
        // While paused, holding Right for 300 ms leaves x unchanged; after Continue the same hold
        // moves him.
        Play.hold(Play.RIGHT, 300);
        assertEquals(x, LevelPlayTest.player().x);
        choose();
        Play.hold(Play.RIGHT, 300);
        assertTrue(LevelPlayTest.player().x > x);
    }

    @Test
    public void b_restartLevelStartsItAnew() throws Exception {
        Settings before = LevelPlayTest.player();
        // Taking an item first shows that Restart resets it: the player object is new, starts at x
        // 32 and heldItem is 0, and the hint is up again (mode 1) until Enter closes it.
        LevelPlayTest.putOn(LevelPlayTest.find(510, 519));
        assertEquals(1, Settings.heldItem);
        open();
        move(Play.DOWN);
        assertEquals(1, ((Byte) pause("selected")).intValue());
        choose();
        assertNotSame(before, LevelPlayTest.player());
        assertEquals(32, LevelPlayTest.player().x);
        assertEquals(0, Settings.heldItem);
        Thread.sleep(200);
        assertEquals(1, Game.instance.world.mode);
        Play.press(Play.ENTER);
    }

    @Test
    public void c_mainMenuLeavesTheLevel() throws Exception {
        open();
        // Two Downs reach the third item; choosing it clears the world and returns to the main
        // menu with Continue highlighted.
        move(Play.DOWN);
        move(Play.DOWN);
        choose();
        Play.waitForMenu(50);
        assertNull(Game.instance.world);
        assertEquals("Continue", Play.current());
    }

    @Test
    public void d_lowGraphicsLeaveOutTheDecorations() throws Exception {
        Play.choose("Options");
        Play.waitForMenu(60);
        // Sets graphics to Low through the options menu, checked by settings[2] being 0, then
        // backs out to the main menu and continues the level, where no type 75 objects are present
        // but creatures of 40..49 remain.
        Play.press(Play.UP);
        Play.waitForMenu(60);
        Play.press(Play.ENTER);
        Play.waitForMenu(100);
        Play.press(Play.UP);
        Play.waitForMenu(100);
        Play.press(Play.ENTER);
        Thread.sleep(300);
        assertEquals(0, Game.settings[2]);
        for (int i = 0; i < 3; i++) {
            Play.press(Play.DOWN);
            Play.waitForMenu(100);
        }
        Play.press(Play.ENTER);
        Play.waitForMenu(60);
        Play.press(Play.ENTER);
        Play.waitForMenu(50);
        play("Continue");
        assertNull(LevelPlayTest.find(75, 75));
        assertTrue(LevelPlayTest.find(40, 49) != null);
        // The map is drawn from buffered cells now, and the game goes on
        short x = LevelPlayTest.player().x;
        Play.hold(Play.RIGHT, 500);
        assertTrue(LevelPlayTest.player().x > x);
    }

    @Test
    public void e_exitAsksYesOrNo() throws Exception {
        open();
        // After one Up, Exit shows at visibleItems[2]; Enter on it offers a choice with No
        // highlighted.
        move(Play.UP);
        assertEquals("Exit", ((String[]) pause("visibleItems"))[2]);
        move(Play.ENTER);
        assertEquals("No", ((String[]) pause("items"))[((Byte) pause("selected")).intValue()]);
        // Enter on No returns with selected 3 and no notifyDestroyed in the log; then Enter opens
        // the choice again, Up moves above No, and Enter ends the MIDlet.
        move(Play.ENTER);
        assertEquals(3, ((Byte) pause("selected")).intValue());
        assertFalse(Play.host.toString().contains("notifyDestroyed"));
        move(Play.ENTER);
        move(Play.UP);
        Play.press(Play.ENTER);
        Play.waitForExit();
    }
}
