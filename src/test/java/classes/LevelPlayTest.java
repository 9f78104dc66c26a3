/*
 * Plays the first level through the running game, one test continuing from the state the previous
 * one left. The class boots the game once, and the helpers reach into the live world. find scans
 * the level's object list by type range. putAt moves the player directly and then sleeps so frames
 * can react to the new spot. The wait helpers poll through Play.waitFor, which fails after 20
 * seconds.
 */
package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order is required: each test starts where the last left the level, the player and the saved
 * progress, so running one alone or out of order breaks its assertions.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelPlayTest {

    @BeforeClass
    public static void start() throws Exception {
        // Runs once for the class: boots the game, skips the logos and takes language 0, leaving
        // the main menu (state 50) up.
        Play.startIn(0);
    }

    static Settings player() {
        return (Settings) Game.instance.world.player;
    }

    // The first object of the level whose type lies in min..max
    static MenuBase find(int min, int max) {
        // Scans in list order and returns the first match, or null when none is left, which lets
        // tests check that an object was removed or never added.
        for (int i = 0; i < Game.instance.world.objects.size(); i++) {
            MenuBase object = (MenuBase) Game.instance.world.objects.elementAt(i);
            if (object.type >= min && object.type <= max) {
                return object;
            }
        }
        return null;
    }

    // Puts the player, standing, at x on the floor of the level
    static void putAt(int x) throws InterruptedException {
        // Passes 208 as the floor's bottom, so the player's y becomes 208 minus his height.
        putAt(x, 208);
    }

    static void putAt(int x, int bottom) throws InterruptedException {
        // The writes are made inside the Game.instance monitor; speedY 0 keeps a fall already
        // under way from carrying on from the new spot.
        synchronized (Game.instance) {
            player().x = (short) x;
            player().y = (short) (bottom - player().height);
            player().speedY = 0;
        }
        // The 200 ms sleep gives the game frames to act on the new spot, such as touches, pickups
        // and the camera, before assertions read it.
        Thread.sleep(200);
    }

    // Waits till the player no longer blinks, and touch hurts him again
    static void waitTillHurtable() throws Exception {
        Play.waitFor(new Play.Condition() {
            public boolean holds() {
                // Tests call this before a second touch, so that blinking left over from the first
                // hit does not swallow the damage.
                return player().frame == 0;
            }
        });
    }

    // Level complete and death take F1 after 25 frames, the checkpoint prompt (4) at once
    static void waitForEndPhase(final int phase) throws Exception {
        Play.waitFor(new Play.Condition() {
            public boolean holds() throws Exception {
                // For phase 4 the check passes as soon as the phase is set; for other phases
                // idleFrames, a Byte read by reflection, must also reach 25, or the following F1
                // press would be ignored.
                return Game.levelPhase == phase && (phase == 4 || ((Byte) Play.get(Game.instance, "idleFrames")).intValue() >= 25);
            }
        });
    }

    static void putOn(MenuBase object) throws InterruptedException {
        // Lines up the player's x and his feet with the object's x and its bottom edge, so the two
        // overlap.
        putAt(object.x, object.y + object.height);
    }

    @Test
    public void a_briefingShowsTheLevelsPagesThenLoadsTheLevel() throws Exception {
        Play.choose("New game");
        Play.waitForGame(2);
        String[] page = (String[]) Play.get(Game.instance, "pageTextLines");
        assertTrue(page[0].startsWith("Level 1."));
        // Enter turns from the page that starts "Level 1." to the next page.
        Play.press(Play.ENTER);
        page = (String[]) Play.get(Game.instance, "pageTextLines");
        assertEquals("Nobody said it would be easy.", page[0]);
        // F2 leaves the briefing from its second page, the level loads, and its title is set while
        // briefLines is cleared.
        Play.press(Play.F2);
        Play.waitForGame(4);
        assertEquals("The bank", Game.title);
        assertNull(Play.get(Game.instance, "briefLines"));
    }

    @Test
    public void b_theHintShowsAtTheStartAndClosesWithAKey() throws Exception {
        // Mode is 1 while the start hint is up; F2 closes it and sets mode 0 without pausing the
        // world.
        assertEquals(1, Game.instance.world.mode);
        String[] hint = (String[]) Play.get(Game.instance, "hudLines");
        assertTrue(hint[0].startsWith("Left and Right walk"));
        Play.press(Play.F2);
        assertEquals(0, Game.instance.world.mode);
        assertFalse(Game.instance.world.paused);
        assertNull(Play.get(Game.instance, "hudLines"));
        // Decorations are there at High graphics
        assertEquals(60, find(75, 75).x);
    }

    @Test
    public void c_thePlayerWalksJumpsAndWallsStopHim() throws Exception {
        final Settings player = player();
        short x = player.x;
        Play.hold(Play.RIGHT, 400);
        assertTrue(player.x > x + 8);
        final short floor = player.y;
        // A 100 ms tap of Up is enough for a jump: the first wait needs him more than 20 pixels
        // above the floor y, the second needs him back on exactly that y.
        Play.hold(Play.UP, 100);
        Play.waitFor(new Play.Condition() {
            public boolean holds() {
                return player.y < floor - 20;
            }
        });
        Play.waitFor(new Play.Condition() {
            public boolean holds() {
                return player.y == floor;
            }
        });
        // The left wall is the map's first column
        Play.hold(Play.LEFT, 1500);
        assertEquals(16, player.x);
        // The camera follows him and stays inside the map
        assertEquals(0, Game.instance.world.viewX);
        putAt(500);
        // The camera centres him in a 208-pixel-wide view: at x 500, viewX = 500 + width/2 - 104,
        // so a width of 16 would give 404.
        assertEquals(500 + player.width / 2 - 104, Game.instance.world.viewX);
        assertEquals(48, Game.instance.world.viewY);
    }

    @Test
    public void d_weaponsFireWhileTheyHaveAmmunitionAndEnemiesGoAtNoLife() throws Exception {
        Settings player = player();
        // Two Downs move the selected icon to index 2; Enter fires it, which leaves values[2] at
        // 0.
        Play.press(Play.DOWN);
        Play.press(Play.DOWN);
        assertEquals(2, player.iconIndex);
        Play.press(Play.ENTER);
        assertEquals(0, player.values[2]);
        Play.press(Play.DOWN);
        assertEquals(3, player.iconIndex);
        MenuBase creature = find(40, 49);
        // From 60 pixels left of the creature and facing right, one Enter spends a round of
        // values[3] (8 left) and takes the creature to life 1, and the second removes it from the
        // world.
        putAt(creature.x - 60);
        player.flipped = false;
        Play.press(Play.ENTER);
        assertEquals(8, player.values[3]);
        assertEquals(1, creature.life);
        Play.press(Play.ENTER);
        assertFalse(Game.instance.world.containsObject(creature));
        // Facing away hits nothing
        MenuBase man = find(10, 13);
        // Standing 40 pixels right of the man while facing right, the shot goes away from him and
        // his life stays 3.
        putAt(man.x + 40);
        player.flipped = false;
        Play.press(Play.ENTER);
        assertEquals(3, man.life);
    }

    @Test
    public void e_touchHurtsAndPickupsGiveHealthAmmunitionAndMissionItems() throws Exception {
        Settings player = player();
        // Between the checkpoint and the spikes nothing touches him
        putAt(70);
        waitTillHurtable();
        int life = player.life;
        // Standing on the first 400..409 object costs 2 life, and scaleNum follows the new life.
        putAt(find(400, 409).x);
        assertEquals(life - 2, player.life);
        assertEquals(player.life, player.scaleNum);
        // He returns to the quiet spot and waits for blinking to end; otherwise the man's touch
        // would be ignored, and it now costs 1 more, 3 in all.
        putAt(70);
        waitTillHurtable();
        MenuBase man = find(10, 13);
        putAt(man.x);
        assertEquals(life - 3, player.life);
        MenuBase health = find(450, 459);
        // The health pickup sets life to 10 and leaves the world.
        putAt(health.x);
        assertEquals(10, player.life);
        assertFalse(Game.instance.world.containsObject(health));
        int ammunition = player.values[0];
        // A 500..509 pickup adds 5 to values[0].
        putAt(find(500, 509).x);
        assertEquals(ammunition + 5, player.values[0]);
        // Touching a 510..519 item sets heldItem to 1, and the message box shows the count as 1/3.
        putOn(find(510, 519));
        assertEquals(1, Settings.heldItem);
        assertEquals("1/3", Play.get(Game.instance.world.messageBox, "messageText"));
    }

    @Test
    public void f_deathAndAFallGoBackToTheCheckpointWithWhatItStored() throws Exception {
        Settings player = player();
        LevelObject checkpoint = player.checkpoint;
        // The checkpoint's params[0] is 10, the life he is given back after the first death below.
        assertEquals(10, checkpoint.params[0]);
        assertEquals(0, checkpoint.params[6]);
        synchronized (Game.instance) {
            // Health 1 and frame 0 together make the next spike touch fatal at once, with no
            // blinking to shield him.
            player.setHealth((byte) 1);
            player.frame = 0;
        }
        putAt(find(400, 409).x);
        assertTrue(player.isDead());
        assertEquals(3, Game.levelPhase);
        waitForEndPhase(3);
        // F1 restarts at the checkpoint: phase 0, x and life reset, values[0] 5 and values[3] 9,
        // heldItem cleared, the mission item back in the level, and the hint up again (mode 1),
        // which Enter closes.
        Play.press(Play.F1);
        assertEquals(0, Game.levelPhase);
        assertEquals(checkpoint.x, player.x);
        assertEquals(10, player.life);
        assertEquals(5, player.values[0]);
        assertEquals(9, player.values[3]);
        assertEquals(0, Settings.heldItem);
        assertNotNull(find(510, 519));
        assertEquals(1, Game.instance.world.mode);
        Play.press(Play.ENTER);
        synchronized (Game.instance) {
            // Moving him to x 642, y 100 makes him fall, which brings phase 4 with no idle wait;
            // F1 then returns him to the checkpoint as well.
            player.x = 642;
            player.y = 100;
        }
        waitForEndPhase(4);
        assertEquals(4, Game.levelPhase);
        Play.press(Play.F1);
        assertEquals(0, Game.levelPhase);
        assertEquals(checkpoint.x, player.x);
        Play.press(Play.ENTER);
        // Killed by the creature on the checkpoint, he comes back with the health it held before
        synchronized (Game.instance) {
            player.setHealth((byte) 1);
        }
        putOn(player.checkpoint);
        MenuBase creature = find(40, 49);
        // The creature is moved onto his checkpoint spot under the monitor, so its touch kills him
        // on the next frames; this time the respawn gives life 1, not 10.
        synchronized (Game.instance) {
            creature.x = player.x;
            creature.y = player.y;
        }
        waitForEndPhase(3);
        Play.press(Play.F1);
        assertEquals(0, Game.levelPhase);
        assertEquals(checkpoint.x, player.x);
        assertEquals(1, player.life);
        Play.press(Play.ENTER);
    }

    @Test
    public void g_theThirdMissionItemEndsTheLevelAndSavesTheProgress() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Each find returns the next item still in the level, since taken ones leave the list;
            // the third one ends the level (phase 1) and sets settings[3] and settings[4] to 1.
            putOn(find(510, 519));
        }
        assertEquals(1, Game.levelPhase);
        assertEquals(1, Game.settings[3]);
        assertEquals(1, Game.settings[4]);
        waitForEndPhase(1);
        Play.press(Play.F1);
        Play.waitForGame(2);
        // After F1 the next briefing opens with levelCode 1 and heldItem cleared.
        assertEquals(1, Game.instance.levelCode);
        assertEquals(0, Settings.heldItem);
    }

    @Test
    public void h_afterTheLastLevelComeTheEndingAndTheCreditsThenTheMenu() throws Exception {
        // F1 skips the second level's briefing, and Enter closes its hint.
        Play.press(Play.F1);
        Play.waitForGame(4);
        Play.press(Play.ENTER);
        // Setting levelIndex to 7 by reflection makes this level count as the last, so finishing
        // it gives levelCode 8 and the ending pages.
        Play.set(Game.instance, "levelIndex", (byte) 7);
        for (int i = 0; i < 3; i++) {
            putOn(find(510, 519));
        }
        waitForEndPhase(1);
        Play.press(Play.F1);
        Play.waitForGame(2);
        assertEquals(8, Game.instance.levelCode);
        String[] page = (String[]) Play.get(Game.instance, "pageTextLines");
        assertTrue(page[0].startsWith("The job is done."));
        // Two Enters page through the ending to state 6; one more returns to the main menu, where
        // Continue is now highlighted.
        Play.press(Play.ENTER);
        Play.press(Play.ENTER);
        Play.waitForGame(6);
        Play.press(Play.ENTER);
        Play.waitForMenu(50);
        assertEquals("Continue", Play.current());
    }

    @Test
    public void i_selectLevelOffersTheLevelsReached() throws Exception {
        Play.choose("Select level");
        Play.waitForMenu(90);
        String[] levels = (String[]) Play.menu("levelLabels");
        // The list has eight levels plus Back, 9 labels; Down then Enter picks the second entry,
        // which loads levelCode 1.
        assertEquals(9, levels.length);
        assertEquals("Back", levels[8]);
        Play.press(Play.DOWN);
        Play.waitForMenu(90);
        Play.press(Play.ENTER);
        Play.waitForGame(2);
        assertEquals(1, Game.instance.levelCode);
    }
}
