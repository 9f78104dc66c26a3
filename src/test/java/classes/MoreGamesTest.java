/*
 * Choosing More games must make one platform request for the link and then end the MIDlet, in that
 * order in Play's host log.
 */
package classes;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MoreGamesTest {

    @Test
    public void moreGamesAsksTheDeviceToOpenTheLinkAndEndsTheGame() throws Exception {
        Play.startIn(0);
        Play.choose("More games");
        Play.waitForExit();
        assertEquals("platformRequest http://localhost:8080/games\nnotifyDestroyed\n", Play.host.toString());
    }
}
