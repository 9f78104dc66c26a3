package classes;

import javax.microedition.lcdui.Graphics;

/**
 * The creatures of the level (types 40..49 and 60..89): they walk to and fro and hurt on touch.
 */
final class Npc extends MenuBase {

    Npc(Viewport world, short type, short x, short y, byte life, byte layer, byte level) {
        super(world, type, x, y, life, layer, level);
        this.setSprite(NPC);
    }

    protected final void tick() {
        // It moves one pixel per tick. Touch damage is handled by the player in Settings.touch.
        this.patrol(1);
    }

    protected final void drawMenu(Graphics graphics) {
        this.drawSprite(graphics);
    }
}
