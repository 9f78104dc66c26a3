package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsTheLogosThenTheLanguageListWhoseChoiceSetsTheTexts() throws Exception {
        Play.start("brat2.jad", "memory");
        Play.waitFor(new Play.Condition() {
            public boolean holds() throws Exception {
                return Play.gameState() == 3 && Play.menuState() == 13;
            }
        });
        Play.waitForMenu(111);
        String[] names = (String[]) brat2.Brat2.strings;
        assertEquals("Deutsch", names[1]);
        // Up at the top stays on the first entry; Down moves to the next
        Play.press(Play.UP);
        assertEquals((byte) 0, Play.menu("selectedItem"));
        Play.press(Play.DOWN);
        Play.waitForMenu(111);
        Play.press(Play.ENTER);
        Play.waitForMenu(50);
        assertEquals("Neues Spiel", Game.texts[2]);
        assertTrue(Game.menuTexts[0].startsWith("Links und Rechts"));
        assertEquals("Neues Spiel", Play.current());
        // The main menu wraps: Up from its first entry goes to its last
        Play.press(Play.UP);
        Play.waitForMenu(50);
        assertEquals("Beenden", Play.current());
    }
}
