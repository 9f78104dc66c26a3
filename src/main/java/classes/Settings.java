/*
 * The player (type 0) and the men of the level as one MenuBase kind. Each tick counts down the
 * blink frames and the shot line; men of types 10..13 may patrol and fire at the player, while
 * type 14 does nothing more. The player reads Game.canvasLoop only while Game.levelPhase is 0 and
 * he is alive: he moves, jumps, picks a weapon and fires, then falls and handles what he overlaps.
 * Touching items and leaving the map write back to Game.levelPhase, and a checkpoint copies his
 * life, ammunition and heldItem into its params.
 */
package classes;

import javax.microedition.lcdui.Graphics;

/**
 * The men of the level: the player (type 0), the men who walk and shoot (10..13), and the ones
 * who only stand (14).
 */
final class Settings extends MenuBase {
    // Mission items taken, of 3
    static byte heldItem;

    /**
     * The last checkpoint touched: its params hold life at 0, values at 1..5 and heldItem at 6.
     */
    LevelObject checkpoint;
    byte action;
    byte facing;
    /**
     * The selected weapon, an index into values; Down cycles it through 0..3, so the spare slot 4
     * is never chosen.
     */
    byte iconIndex;
    // Ammunition of the four weapons, and a spare slot
    byte[] values;
    /**
     * Both start at the starting life; setHealth changes only scaleNum, so scaleDen keeps the
     * starting life and caps health pickups.
     */
    byte scaleNum;
    byte scaleDen;
    private final byte speed;
    private final boolean walks;
    // How far in front a man sees the player to shoot him
    private final short sight;
    /**
     * Ticks until a man may fire again; it is set to 30 only after a shot that reaches the player.
     */
    private byte cooldown;
    // Where the last shot ended, drawn as a line while shotFrames runs
    private short shotX;
    private byte shotFrames;

    Settings(short type, short x, short y, byte life, boolean flipped, byte iconIndex, byte[] values, byte speed, boolean walks, short sight, byte layer, byte level) {
        super(Game.instance.world, type, x, y, life, layer, level);
        this.flipped = flipped;
        this.facing = (byte) (flipped ? -1 : 1);
        this.iconIndex = iconIndex;
        this.values = values;
        this.speed = speed;
        this.walks = walks;
        this.sight = sight;
        this.scaleNum = life;
        this.scaleDen = life;
        this.setSprite(type == 0 ? PLAYER : MAN);
    }

    final boolean isDead() {
        return this.life <= 0;
    }

    final void resetState() {
        this.speedY = 0;
        this.frame = 0;
        this.shotFrames = 0;
        this.setAction((byte) 0);
    }

    // 0 stands, 1 walks, 2 is in the air
    final void setAction(byte action) {
        this.action = action;
    }

    final void setHealth(byte health) {
        this.life = health;
        this.scaleNum = health;
    }

    /**
     * Ignored while frame is above 0. Otherwise life drops by damage but not below 0 (life 3,
     * damage 5 gives 0), and 20 frames of blinking and immunity start.
     */
    final void hurt(int damage) {
        if (this.frame == 0) {
            this.setHealth((byte) Math.max(0, this.life - damage));
            this.frame = 20;
        }
    }

    protected final void tick() {
        if (this.frame > 0) {
            --this.frame;
        }
        if (this.shotFrames > 0) {
            --this.shotFrames;
        }
        // Men count down their timers too; of them only types 10..13 walk and shoot.
        if (this.type != 0) {
            if (Game.isRange10To13(this.type)) {
                if (this.walks) {
                    this.patrol(this.speed);
                }
                if (this.cooldown > 0) {
                    --this.cooldown;
                } else if (this.shoot() == this.world.player) {
                    ((Settings) this.world.player).hurt(1);
                    this.cooldown = 30;
                }
            }
            return;
        }
        // Any levelPhase other than 0 freezes the player, as does death.
        if (Game.levelPhase != 0 || this.isDead()) {
            return;
        }
        GameCanvasLoop keys = Game.canvasLoop;
        int dx = 0;
        // Left wins when both Left and Right are held.
        if (keys.isLeftHeld()) {
            dx = -2;
        } else if (keys.isRightHeld()) {
            dx = 2;
        }
        if (dx != 0) {
            this.flipped = dx < 0;
            this.facing = (byte) (dx < 0 ? -1 : 1);
        }
        // A jump starts only on the first tick Up is held, and only when the pixel below is
        // blocked, that is, when he stands on something.
        if (keys.isUpHeld() && keys.getUpHoldTime() == 0 && this.blockedAt(this.x, this.y + 1)) {
            this.speedY = -11;
        }
        if (keys.isDownHeld() && keys.getDownHoldTime() == 0) {
            this.iconIndex = (byte) ((this.iconIndex + 1) % 4);
        }
        // One round per press, and only while the selected weapon has ammunition.
        if (keys.isSelectHeld() && keys.getSelectHoldTime() == 0 && this.values[this.iconIndex] > 0) {
            --this.values[this.iconIndex];
            MenuBase target = this.shoot();
            // Shot-stopping LevelObjects end the shot without harm; an enemy loses one life and
            // leaves the world at 0.
            if (target != null && isEnemy(target) && --target.life <= 0) {
                this.world.objects.removeElement(target);
            }
        }
        this.moveBy(dx, 0);
        this.fall();
        this.setAction((byte) (this.speedY != 0 ? 2 : (dx != 0 ? 1 : 0)));
        this.touch();
        // Falling past the bottom of the map sets levelPhase 4.
        if (this.y > this.world.mapHeight) {
            Game.levelPhase = 4;
        }
    }

    private static boolean isEnemy(MenuBase other) {
        return other instanceof Npc || Game.isRange10To13(other.type);
    }

    /**
     * The first man, creature or shot-stopping object in front at this one's height (for a man,
     * only the player counts, within sight); null when there is none.
     */
    private MenuBase shoot() {
        MenuBase target = null;
        int middle = this.x + (this.width >> 1);
        // The player's shot has no limit; a man sees only as far as sight. reach then shrinks to
        // each nearer hit, so the closest one wins.
        int reach = this.type == 0 ? Integer.MAX_VALUE : this.sight;
        for (int i = this.world.objects.size() - 1; i >= 0; --i) {
            MenuBase other = (MenuBase) this.world.objects.elementAt(i);
            boolean stops = this.type == 0 ? isEnemy(other) || other instanceof LevelObject && ((LevelObject) other).collideShots
                    : other == this.world.player;
            // The gap from this one's middle to the other's near edge; a negative gap means
            // behind. Facing right with middle 100 and other.x 130, it is 30.
            int distance = this.flipped ? middle - (other.x + other.width) : other.x - middle;
            if (other != this && stops && distance >= 0 && distance <= reach && other.y < this.y + this.height
                    && this.y < other.y + other.height) {
                reach = distance;
                target = other;
            }
        }
        // The player always draws a shot, reaching 208 pixels from his middle when it hits
        // nothing; a man draws one only when it hits.
        if (target != null || this.type == 0) {
            this.shotX = (short) (target == null ? (this.flipped ? middle - 208 : middle + 208)
                    : (this.flipped ? target.x + target.width : target.x));
            this.shotFrames = 3;
        }
        return target;
    }

    // What the player meets: checkpoint, creatures and men, hazards, pickups and mission items
    private void touch() {
        // Walking backwards keeps the indices still to visit valid when a pickup is removed.
        for (int i = this.world.objects.size() - 1; i >= 0; --i) {
            MenuBase other = (MenuBase) this.world.objects.elementAt(i);
            if (other == this || !this.overlaps(other)) {
                continue;
            }
            if (other.type == 30 && !this.isDead()) {
                LevelObject point = (LevelObject) other;
                point.params[0] = this.life;
                System.arraycopy(this.values, 0, point.params, 1, 5);
                point.params[6] = heldItem;
                this.checkpoint = point;
            } else if (isEnemy(other)) {
                this.hurt(1);
            } else if (Game.isHazard(other.type)) {
                this.hurt(((LevelObject) other).params[0]);
            } else if (Game.isRange450To459(other.type)) {
                // Adds the pickup's life, capped at the starting life: scaleDen 5, life 3, pickup
                // 4 gives 5.
                this.setHealth((byte) Math.min(this.scaleDen, this.life + other.life));
                this.world.objects.removeElement(other);
            } else if (Game.isRange500To509(other.type)) {
                // The type's offset masked to 0..3 picks the weapon: 505 gives 1, 504 gives 0.
                // Each slot stops at 99.
                this.values[other.type - 500 & 3] = (byte) Math.min(99, this.values[other.type - 500 & 3] + other.life);
                this.world.objects.removeElement(other);
            } else if (Game.isRange510To519(other.type)) {
                ++heldItem;
                this.world.messageBox.showProgress(true);
                this.world.objects.removeElement(other);
                // The third mission item sets levelPhase 1.
                if (heldItem >= 3) {
                    Game.levelPhase = 1;
                }
            }
        }
    }

    protected final void drawMenu(Graphics graphics) {
        this.drawSprite(graphics);
        if (this.shotFrames > 0) {
            graphics.setColor(0xFFFFFF);
            // The shot line runs at a quarter of the height, from the middle to where the shot
            // ended.
            graphics.drawLine(this.x + (this.width >> 1), this.y + (this.height >> 2), this.shotX, this.y + (this.height >> 2));
        }
    }
}
