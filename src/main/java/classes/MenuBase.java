package classes;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every object of the level, and the pause menu. Positions are in map pixels.
 */
abstract class MenuBase {
    // The index of each kind's image in LevelScript.sprites
    static final byte PLAYER = 0;
    static final byte MAN = 1;
    static final byte NPC = 2;
    static final byte CHECKPOINT = 3;
    static final byte HAZARD = 4;
    static final byte HEALTH = 5;
    static final byte AMMO = 6;
    static final byte ITEM = 7;
    static final byte OTHER = 8;

    final Viewport world;
    short type;
    short x;
    short y;
    short width;
    short height;
    byte life;
    byte state;
    boolean flipped;
    boolean solid;
    boolean enabled = true;
    boolean interactive;
    boolean fixed;
    boolean collidable = true;
    boolean collideHorizontal = true;
    boolean collideVertical = true;
    boolean toggled;
    short speedY;
    byte moveMode;
    // Frames left during which the object blinks and is not hurt
    short frame;
    private Image image;

    MenuBase(Viewport world, short type, short x, short y, byte life, byte layer, byte level) {
        this.world = world;
        this.type = type;
        this.x = x;
        this.y = y;
        this.life = life;
    }

    protected abstract void tick();

    protected abstract void drawMenu(Graphics graphics);

    final void setSprite(byte kind) {
        // The sprites must be loaded before any object is made. The object's size is always its
        // image's size.
        this.image = LevelScript.sprites[kind];
        this.width = (short) this.image.getWidth();
        this.height = (short) this.image.getHeight();
    }

    final void drawSprite(Graphics graphics) {
        // Blinks two frames on, two off: frame 20 draws, 19 and 18 do not, 17 and 16 draw again.
        if (this.frame == 0 || (this.frame & 2) == 0) {
            graphics.drawImage(this.image, this.x, this.y, 0);
        }
    }

    void setState(byte state) {
        this.state = state;
    }

    /**
     * Short.MIN_VALUE as the speed keeps the current one.
     */
    final void setMotion(int frames, short speedY, byte mode) {
        // This sets the same counter that blinks the object and keeps it from being hurt.
        this.frame = (short) frames;
        if (speedY != Short.MIN_VALUE) {
            this.speedY = speedY;
        }
        this.moveMode = mode;
    }

    final boolean overlaps(MenuBase other) {
        // Rectangles that only touch at an edge do not overlap, because the tests are strict.
        return ResourceLoader.rectsOverlap(this.x, this.y, this.width, this.height, other.x, other.y, other.width, other.height);
    }

    // A wall tile or a solid object in the way of this object at nx, ny
    final boolean blockedAt(int nx, int ny) {
        if (this.world.isWall(nx, ny, this.width, this.height)) {
            return true;
        }
        // An object is never blocked by itself, and a non-solid object blocks nothing.
        for (int i = this.world.objects.size() - 1; i >= 0; --i) {
            MenuBase other = (MenuBase) this.world.objects.elementAt(i);
            if (other != this && other.solid && ResourceLoader.rectsOverlap(nx, ny, this.width, this.height, other.x, other.y, other.width, other.height)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves a pixel at a time and stops in front of what blocks; true when something did.
     */
    final boolean moveBy(int dx, int dy) {
        while (dx != 0 || dy != 0) {
            // Each step moves one pixel on each axis that has distance left. So (3, 1) steps (1,
            // 1), then (1, 0) twice.
            int stepX = dx > 0 ? 1 : (dx < 0 ? -1 : 0);
            int stepY = dy > 0 ? 1 : (dy < 0 ? -1 : 0);
            // It stops just before the blocked pixel, and the rest of the move is dropped.
            if (this.blockedAt(this.x + stepX, this.y + stepY)) {
                return true;
            }
            this.x = (short) (this.x + stepX);
            this.y = (short) (this.y + stepY);
            dx -= stepX;
            dy -= stepY;
        }
        return false;
    }

    final void fall() {
        // Gravity adds 1 per tick, up to 8 pixels per tick. Landing or hitting a ceiling sets the
        // speed back to 0.
        this.speedY = (short) Math.min(this.speedY + 1, 8);
        if (this.moveBy(0, this.speedY)) {
            this.speedY = 0;
        }
    }

    /**
     * Walks to and fro, turning at walls and where the floor ends.
     */
    final void patrol(int speed) {
        int step = this.flipped ? -speed : speed;
        // The second test looks one pixel below the spot one body width ahead, so an empty spot
        // there means a ledge. A tick that turns does not move.
        if (this.blockedAt(this.x + step, this.y) || !this.blockedAt(this.x + (this.flipped ? -this.width : this.width), this.y + 1)) {
            this.flipped = !this.flipped;
        } else {
            this.x = (short) (this.x + step);
        }
        this.fall();
    }
}
