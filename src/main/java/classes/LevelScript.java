package classes;

import javax.microedition.lcdui.Image;

/**
 * The level's images and its hint, shown on each start, restart and return to a checkpoint.
 */
final class LevelScript {
    // Set 0 of the decorations pack, indexed by MenuBase's sprite kinds
    static Image[] sprites;

    private static byte level = -1;

    /**
     * The hint shows on the world's next update: the callers go back to mode 0 right after.
     */
    static void start(byte level) {
        LevelScript.level = level;
    }

    static void update() {
        // -1 means no hint is waiting. It is cleared after one use, so each start shows the hint
        // once.
        if (level >= 0) {
            Game.instance.setHudText(Game.hintTexts[level], (byte) 0);
            // keepText is true, so the hint just set stays on screen.
            Game.instance.world.setMode((byte) 1, true);
            level = -1;
        }
    }
}
