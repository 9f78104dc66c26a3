package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.util.Map;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tests share one started game and run in name order. b needs the game that a starts and the
 * language it picks.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void a_startShowsTheLogosThenTheLanguageListWhoseChoiceSetsTheTexts() throws Exception {
        Play.start("brat2.jad", "memory");
        Play.waitFor(new Play.Condition() {
            public boolean holds() throws Exception {
                return Play.gameState() == 3 && Play.menuState() == 13;
            }
        });
        Play.waitForMenu(111);
        String[] names = brat2.Brat2.languageNames;
        // Down from the first entry picks German, which the texts below check.
        assertEquals("Deutsch", names[1]);
        // Up at the top stays on the first entry; Down moves to the next
        Play.press(Play.UP);
        assertEquals((byte) 0, Play.menu("selectedItem"));
        Play.press(Play.DOWN);
        Play.waitForMenu(111);
        Play.press(Play.ENTER);
        Play.waitForMenu(50);
        assertEquals("Neues Spiel", Game.texts[2]);
        assertTrue(Game.hintTexts[0].startsWith("Links und Rechts"));
        assertEquals("Neues Spiel", Play.current());
        // The main menu wraps: Up from its first entry goes to its last
        Play.press(Play.UP);
        Play.waitForMenu(50);
        assertEquals("Beenden", Play.current());
    }

    // The threads that run the canvas's loop
    private static Vector loops() {
        Vector loops = new Vector();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // A thread is listed once for each frame of GameCanvasLoop.run in its stack.
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals(GameCanvasLoop.class.getName()) && frame.getMethodName().equals("run")) {
                    loops.addElement(thread.getKey());
                }
            }
        }
        return loops;
    }

    @Test
    public void b_oneLoopRunsTheCanvasAndLeavesTheKeysFreeWhileItWaitsForTheNextFrame() throws Exception {
        // The game, started by the test before, hands the canvas its scene while the loop runs, as
        // showCanvas does: the old loop ends, and the one left is the canvas's new thread
        Game.canvasLoop.setScene(Game.instance);
        Play.waitFor(new Play.Condition() {
            public boolean holds() throws Exception {
                Vector loops = loops();
                return loops.size() == 1 && loops.elementAt(0) == Play.get(Game.canvasLoop, "thread");
            }
        });
        // A key event waits for the scene's lock: the loop holds it only while it updates and paints
        Thread loop = (Thread) Play.get(Game.canvasLoop, "thread");
        // Only samples taken while the loop sleeps between frames count, five in all. A loop that
        // never sleeps keeps this test running.
        for (int sleeps = 0; sleeps < 5; Thread.sleep(7)) {
            // Locked monitors are reported only when asked for, hence the true.
            ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(new long[] {loop.getId()}, true, false)[0];
            // TIMED_WAITING alone also matches a timed wait on a lock, so the top frame must be a
            // sleep.
            if (info.getThreadState() == Thread.State.TIMED_WAITING && info.getStackTrace()[0].getMethodName().startsWith("sleep")) {
                for (MonitorInfo monitor : info.getLockedMonitors()) {
                    // MonitorInfo carries only an identity hash, so the scene is matched by its
                    // hash.
                    assertFalse(monitor.getIdentityHashCode() == System.identityHashCode(Game.instance));
                }
                sleeps++;
            }
        }
    }
}
