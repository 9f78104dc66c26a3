package classes;

import javax.microedition.lcdui.Graphics;

/**
 * A thing of the level: checkpoint, hazard, pickup, mission item, and every other type that is
 * only drawn.
 */
final class LevelObject extends MenuBase {
    final byte[] params;
    final boolean[] flags = new boolean[8];
    // The level byte it was read with
    final byte room;
    boolean collideShots;

    LevelObject(short type, short x, short y, byte life, byte layer, byte level, byte paramCount) {
        super(Game.instance.world, type, x, y, life, layer, level);
        this.params = new byte[paramCount];
        this.room = level;
        // The image sets the object's size, so LevelScript.sprites must be loaded first. Type 30
        // is a checkpoint, 450..459 health, 500..509 ammo and 510..519 mission items.
        this.setSprite(type == 30 ? CHECKPOINT : Game.isHazard(type) ? HAZARD : Game.isRange450To459(type) ? HEALTH
                : Game.isRange500To509(type) ? AMMO : Game.isRange510To519(type) ? ITEM : OTHER);
    }

    final void setFlag(int index, boolean value) {
        this.flags[index] = value;
    }

    // Flags of linked objects start at the first one
    final byte getFlagOffset() {
        return 0;
    }

    final void configure(boolean flipped, byte state) {
        this.flipped = flipped;
        this.setState(state);
    }

    // A short kept in two params, high byte first
    final void setValue(int index, short value) {
        // For example, setValue(2, (short) 300) stores params[2] = 1 and params[3] = 44. index + 1
        // must still be inside params.
        this.params[index] = (byte) (value >> 8);
        this.params[index + 1] = (byte) value;
    }

    final byte getFacing() {
        return (byte) (this.flipped ? -1 : 1);
    }

    protected final void tick() {
        // Counts down to 0 and stays there; drawSprite blinks while it runs.
        if (this.frame > 0) {
            --this.frame;
        }
    }

    protected final void drawMenu(Graphics graphics) {
        this.drawSprite(graphics);
    }
}
