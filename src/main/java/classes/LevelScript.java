package classes;

import javax.microedition.lcdui.Image;

/**
 * The level's images and its hint, shown on each start, restart and return to a checkpoint.
 */
final class LevelScript {
    // Set 0 of the decorations pack, indexed by MenuBase's sprite kinds
    static Image[] sprites;

    static void start(byte level) {
        Game.instance.setHudText(Game.menuTexts[level], (byte) 0);
        Game.instance.world.setMode((byte) 1, true);
    }
}
