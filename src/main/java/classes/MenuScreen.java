/*
 * Draws and runs an in-game pop-up menu as a state machine advanced once per tick. The panel grows
 * to full height, shows a list chosen by Game.levelPhase, reacts to keys read from
 * Game.canvasLoop, then shrinks and, if an entry was chosen, runs its action. Lists of more than
 * three entries scroll as a five-row wheel with the selection in the middle; shorter lists stay in
 * place with a sliding cursor. drawMenu reads the same fields, so the positions tick sets are what
 * the next paint shows.
 */
package classes;

import brat2.Brat2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuScreen
        extends MenuBase {
    private String[] labelsPrimary = {Game.texts[Game.nextLevelKey], Game.texts[Game.restartKey], Game.texts[Game.mainMenuKey], Game.texts[Game.exitKey]};
    private byte[] actionsPrimary;
    private String[] labelsSecondary = {Game.texts[0], Game.texts[Game.restartKey], Game.texts[Game.mainMenuKey], Game.texts[Game.exitKey]};
    private byte[] actionsSecondary;
    private String[] labelsTertiary = {Game.texts[0], Game.texts[Game.restartKey], Game.texts[Game.mainMenuKey], Game.texts[Game.exitKey]};
    private byte[] actionsTertiary;
    /**
     * Menu state: 0 opening, 1 waiting for keys, 2 pausing after Select, 3 scrolling up, 4
     * scrolling down, 5 closing, 6 running or dropping the chosen action.
     */
    private byte state;
    private BitmapFont font;
    private short rowHeight;
    /**
     * Row y positions relative to the panel top: five wheel slots in layout 0, one per item in
     * layout 1.
     */
    private short[] itemY;
    private String[] items;
    private byte[] itemActions;
    private byte selected;
    private short cursorY;
    /**
     * Set when the chosen action should run once the panel has closed.
     */
    private boolean pendingAction;
    /**
     * Ticks left in the pause after Select, during which the cursor takes its other colour.
     */
    private byte delayTimer;
    /**
     * Ticks the up arrow shows its pressed image; Up on the wheel sets it to 5.
     */
    private byte upFlashTimer;
    private byte downFlashTimer;
    /**
     * 0 is the scrolling wheel, 1 the fixed short list; setOptions picks it from the item count.
     */
    private byte layoutMode;
    private String[] visibleItems;
    private Image[] highlightImages;
    private Image[] normalImages;
    /**
     * Current panel height, grown to 104 while opening and shrunk while closing.
     */
    private short panelHeight;
    private String[] optionLabels = {Game.texts[Game.soundKey], Game.texts[Game.vibrationKey], Game.texts[Game.backKey]};
    private byte[] optionActions = new byte[]{5, 6, 7};
    private String[] exitLabels = {Game.texts[Game.yesExitKey], Game.texts[Game.noKey]};
    /**
     * Action 9 exits the MIDlet after the panel closes; 10 goes back to the level list.
     */
    private byte[] exitActions = new byte[]{9, 10};

    protected MenuScreen(Image[] highlightImages, Image[] normalImages) {
        super(Game.instance.world, (short) -1, (short) 0, (short) 0, (byte) 0, (byte) 0, (byte) 0);
        this.actionsPrimary = new byte[]{8, 1, 3, 4};
        this.actionsSecondary = new byte[]{0, 1, 3, 4};
        this.actionsTertiary = new byte[]{0, 1, 3, 4};
        this.font = new BitmapFont("/fonts/font.ffp", false);
        this.highlightImages = highlightImages;
        this.normalImages = normalImages;
        // The font draws with whatever array glyphImages holds, so drawMenu swaps it per row and
        // restores the normal set.
        this.font.glyphImages = normalImages;
        // Each row is the font's spaceWidth plus 6 pixels, e.g. 12 gives 18.
        this.rowHeight = (short) (this.font.spaceWidth + 6);
        // state must be 0 before loadMenu, as layoutItems would otherwise move the selection while
        // laying out.
        this.state = 0;
        this.panelHeight = 0;
        this.loadMenu((byte) 0);
        this.delayTimer = 0;
        this.upFlashTimer = 0;
        this.downFlashTimer = 0;
    }

    /**
     * Installs a list and its action codes and lays it out; callers run it only in states 0 and 2,
     * so layoutItems takes its branch that leaves the selection alone.
     */
    private void setOptions(String[] options, byte[] actions, byte current) {
        this.items = options;
        this.itemActions = actions;
        this.selected = current;
        // Up to three items use the fixed list, with the cursor 3 pixels above the selected row.
        if (this.items.length <= 3) {
            this.layoutMode = 1;
            this.itemY = new short[options.length];
            this.visibleItems = this.items;
            this.layoutItems();
            this.cursorY = (short) (this.itemY[current] - 3);
        } else {
            this.layoutMode = 0;
            this.itemY = new short[5];
            this.visibleItems = new String[5];
            this.layoutItems();
            // Longer lists use five wheel slots with the selection in slot 2 at y 58; the cursor
            // then stays at 56.
            this.cursorY = 56;
        }
        this.pendingAction = false;
    }

    /**
     * Picks the list by Game.levelPhase: phase 1 offers action 8 first, phases 0, 3 and 4 offer
     * action 0 instead, and any other phase keeps the current list. Each of these lists has four
     * entries, so it opens as a wheel.
     */
    private void loadMenu(byte selection) {
        switch (Game.levelPhase) {
            case 1: {
                this.setOptions(this.labelsPrimary, this.actionsPrimary, selection);
                return;
            }
            case 4:
            case 3: {
                this.setOptions(this.labelsTertiary, this.actionsTertiary, selection);
                return;
            }
            case 0: {
                this.setOptions(this.labelsSecondary, this.actionsSecondary, selection);
                return;
            }
        }
    }

    /**
     * Moves the selection for states 3 and 4 and sets the starting row positions that tick then
     * animates toward the resting ones.
     */
    private void layoutItems() {
        switch (this.layoutMode) {
            case 0: {
                int n = 0;
                short y = 0;
                switch (this.state) {
                    case 4: {
                        this.selected = (byte) (this.selected + 1);
                        if (this.selected >= this.items.length) {
                            this.selected = 0;
                        }
                        // Moving down starts the rows one row low, so the new centre item is at 58
                        // plus rowHeight and scrolls up 3 pixels a tick; with rowHeight 18 it
                        // reaches 58 after 6 ticks.
                        y = (short) (-this.rowHeight);
                        break;
                    }
                    case 3: {
                        this.selected = (byte) (this.selected - 1);
                        if (this.selected < 0) {
                            this.selected = (byte) (this.items.length - 1);
                        }
                        // Moving up starts them one row high, centre at 58 minus rowHeight, and
                        // they scroll down.
                        y = (short) (-(this.rowHeight * 3));
                        break;
                    }
                    default: {
                        // Otherwise the rows rest centred: 58 - 2r, 58 - r, 58, 58 + r, 58 + 2r.
                        y = (short) (-(this.rowHeight << 1));
                    }
                }
                while (n < this.itemY.length) {
                    this.itemY[n] = (short) (y + 58);
                    y = (short) (y + this.rowHeight);
                    n++;
                }
                // Slot 2 shows the selection, slots 1 and 0 the two before it and slots 3 and 4
                // the two after, wrapping; with four items and 0 selected the slots hold items 2,
                // 3, 0, 1, 2.
                this.visibleItems[2] = this.items[this.selected];
                n = 1;
                short index = this.selected;
                while (n >= 0) {
                    if ((index = (short) (index - 1)) < 0) {
                        index = (short) (this.items.length - 1);
                    }
                    this.visibleItems[n] = this.items[index];
                    --n;
                }
                n = 3;
                index = this.selected;
                while (n < this.visibleItems.length) {
                    if ((index = (short) (index + 1)) > this.items.length - 1) {
                        index = 0;
                    }
                    this.visibleItems[n] = this.items[index];
                    ++n;
                }
                return;
            }
            case 1: {
                switch (this.state) {
                    case 4: {
                        // The short list clamps at its ends instead of wrapping.
                        this.selected = (byte) (this.selected + 1);
                        if (this.selected >= this.items.length) {
                            this.selected = (byte) (this.items.length - 1);
                        }
                        break;
                    }
                    case 3: {
                        this.selected = (byte) (this.selected - 1);
                        if (this.selected < 0) {
                            this.selected = 0;
                        }
                        break;
                    }
                }

                // Centres n rows of spaceWidth with 6 pixels between them in the 48-pixel window
                // starting at 40; for two rows and spaceWidth 12 this gives 40 + (48 - 6 - 24 >>
                // 1) = 49, then 49 + 18 = 67.
                this.itemY[0] = (short) (40 + (48 - 6 * (this.items.length - 1) - this.font.spaceWidth * this.items.length >> 1));
                int n = 1;
                while (n < this.items.length) {
                    this.itemY[n] = (short) (this.itemY[0] + this.rowHeight * n);
                    ++n;
                }
            }
        }
    }

    /**
     * Advances the state machine by one step; each case does one tick's work and returns.
     */
    protected final void tick() {
        switch (this.state) {
            case 5: {
                if (this.panelHeight > 0) {
                    // Shrinks 17 pixels a tick, so a full 104-pixel panel reaches zero or below
                    // after seven ticks.
                    this.panelHeight = (short) (this.panelHeight - 17);
                    return;
                }
                this.state = 6;
                return;
            }
            case 6: {
                if (this.pendingAction) {
                    // Runs the selected entry's action: 9 exits, 0 and 1 call restoreCheckpoint
                    // and restartLevel, 3 sets Game.title to the menuKey text, calls setScreen and
                    // clears Settings.heldItem, and 8 calls Game.nextLevel.
                    switch (this.itemActions[this.selected]) {
                        case 9: {
                            Brat2.instance.exitGame();
                            break;
                        }
                        case 0: {
                            Game.instance.restoreCheckpoint();
                            break;
                        }
                        case 1: {
                            Game.instance.restartLevel();
                            break;
                        }
                        case 3: {
                            Game.title = Game.texts[Game.menuKey];
                            Game.instance.setScreen(new byte[]{4}, new byte[]{3}, (byte) 3);
                            Settings.heldItem = 0;
                            return;
                        }
                        case 8: {
                            Game.nextLevel();
                            return;
                        }
                    }

                    // Actions 3 and 8 return above without this reset or the state change below.
                    this.pendingAction = false;
                }
                // Back to state 0, so the next tick starts growing the panel again; world.dirty is
                // cleared as well.
                this.state = 0;
                Game.instance.world.dirty = false;
                return;
            }
            case 0: {
                if (this.panelHeight < 104) {
                    short step = 17;
                    // The last step is cut to fit, e.g. from 102 the panel grows by 2 to exactly
                    // 104.
                    if (104 - this.panelHeight < step) {
                        step = (short) (104 - this.panelHeight);
                    }
                    this.panelHeight = (short) (this.panelHeight + step);
                    return;
                }
                // The list is rebuilt only once the panel is fully open, with the first entry
                // selected.
                this.loadMenu((byte) 0);
                this.state = 1;
                return;
            }
            case 2: {
                // Select waits 7 ticks before acting, while drawMenu shows the cursor in its other
                // colour.
                if (this.delayTimer > 0) {
                    this.delayTimer = (byte) (this.delayTimer - 1);
                    return;
                }
                switch (this.itemActions[this.selected]) {
                    case 2: {
                        // Action 2 opens the three-entry options list, a short layout, with its
                        // last entry selected.
                        this.setOptions(this.optionLabels, this.optionActions, (byte) 2);
                        this.state = 1;
                        return;
                    }
                    case 4: {
                        // The exit prompt starts on its second entry, the noKey text.
                        this.setOptions(this.exitLabels, this.exitActions, (byte) 1);
                        this.state = 1;
                        return;
                    }
                    case 10: {
                        // Leaving the exit prompt returns to the level list with index 3, the
                        // entry with action 4, selected.
                        this.loadMenu((byte) 3);
                        this.state = 1;
                        return;
                    }
                    case 1:
                    case 3:
                    case 8:
                    case 9:
                    case 0: {
                        // These actions close the panel first and run in state 6.
                        this.pendingAction = true;
                        this.state = 5;
                        return;
                    }
                }

                return;
            }
            case 1: {
                GameCanvasLoop canvas = Game.canvasLoop;
                // Down moves to the next item and Up to the previous one. Each reacts only on
                // the frame the key goes down, because its hold time is still 0 then.
                if (canvas.isDownHeld() && canvas.getDownHoldTime() == 0) {
                    if (this.layoutMode == 0) {
                        this.downFlashTimer = 5;
                    }
                    this.state = 4;
                    this.layoutItems();
                    return;
                }
                if (canvas.isUpHeld() && canvas.getUpHoldTime() == 0) {
                    if (this.layoutMode == 0) {
                        this.upFlashTimer = 5;
                    }
                    this.state = 3;
                    this.layoutItems();
                    return;
                }
                if (canvas.isSelectHeld() && canvas.getSelectHoldTime() == 0) {
                    this.delayTimer = 7;
                    this.state = 2;
                    return;
                }
                // Slots 1 and 2 are the soft keys in GameCanvasLoop's key map; either closes the
                // menu without choosing.
                if (canvas.keyDown[1] && canvas.holdTimes[1] == 0 || canvas.keyDown[2] && canvas.holdTimes[2] == 0) {
                    this.state = 5;
                    return;
                }
                return;
            }
            case 3: {
                switch (this.layoutMode) {
                    case 1: {
                        // The short list slides the cursor 3 pixels a tick toward the row's cursor
                        // position, then snaps onto it.
                        if (this.cursorY > this.itemY[this.selected] - 3) {
                            this.cursorY = (short) (this.cursorY - 3);
                            return;
                        }
                        this.cursorY = (short) (this.itemY[this.selected] - 3);
                        this.state = 1;
                        return;
                    }
                    case 0: {
                        if (this.upFlashTimer > 0) {
                            this.upFlashTimer = (byte) (this.upFlashTimer - 1);
                        }
                        // Rows move 3 pixels a tick until slot 2 reaches 58, then all five snap to
                        // the resting grid, which also removes any overshoot when rowHeight is not
                        // a multiple of 3.
                        if (this.itemY[2] < 58) {
                            int n = 0;
                            while (n < this.itemY.length) {
                                int idx = n++;
                                this.itemY[idx] = (short) (this.itemY[idx] + 3);
                            }
                            return;
                        }
                        this.itemY[0] = (short) (58 - (this.rowHeight << 1));
                        this.itemY[1] = (short) (58 - this.rowHeight);
                        this.itemY[2] = 58;
                        this.itemY[3] = (short) (58 + this.rowHeight);
                        this.itemY[4] = (short) (58 + (this.rowHeight << 1));
                        this.state = 1;
                        return;
                    }
                }

                return;
            }
            case 4: {
                switch (this.layoutMode) {
                    case 0: {
                        if (this.downFlashTimer > 0) {
                            this.downFlashTimer = (byte) (this.downFlashTimer - 1);
                        }
                        // Mirror of the upward case: rows rise 3 pixels a tick until slot 2 is at
                        // or above 58.
                        if (this.itemY[2] > 58) {
                            int n = 0;
                            while (n < this.itemY.length) {
                                int idx = n++;
                                this.itemY[idx] = (short) (this.itemY[idx] - 3);
                            }
                            return;
                        }
                        this.itemY[0] = (short) (58 - (this.rowHeight << 1));
                        this.itemY[1] = (short) (58 - this.rowHeight);
                        this.itemY[2] = 58;
                        this.itemY[3] = (short) (58 + this.rowHeight);
                        this.itemY[4] = (short) (58 + (this.rowHeight << 1));
                        this.state = 1;
                        return;
                    }
                    case 1: {
                        if (this.cursorY < this.itemY[this.selected] - 3) {
                            this.cursorY = (short) (this.cursorY + 3);
                            return;
                        }
                        this.cursorY = (short) (this.itemY[this.selected] - 3);
                        this.state = 1;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Draws the panel centred vertically in the world view at a fixed width of 208; states 0 and 5
     * draw only the growing or shrinking panel, states 1 to 4 add the header, arrows and rows, and
     * state 6 draws nothing.
     */
    protected final void drawMenu(Graphics graphics) {
        short originX = Game.instance.world.originX;
        short originY = Game.instance.world.originY;
        short width = Game.instance.world.width;
        short height = Game.instance.world.height;
        switch (this.state) {
            case 0:
            case 5: {
                // For a view 200 high and a full 104-pixel panel, panelTop is originY + 48.
                short panelTop = (short) (originY + (height - this.panelHeight >> 1));
                graphics.setColor(0);
                graphics.fillRect(originX, panelTop, 208, this.panelHeight);
                graphics.drawRect(originX, panelTop, 208, this.panelHeight - 1);
                graphics.drawImage(Game.globalImages[1], originX, panelTop + 1, 0);
                graphics.drawImage(Game.globalImages[0], originX, panelTop + this.panelHeight - Game.globalImages[0].getHeight() - 1, 0);
                return;
            }
            case 1:
            case 2:
            case 3:
            case 4: {
                short panelTop = (short) (originY + (height - this.panelHeight >> 1));
                graphics.setColor(0);
                graphics.fillRect(originX, panelTop, 208, this.panelHeight);
                graphics.drawRect(originX, panelTop, 208, this.panelHeight - 1);
                graphics.drawImage(Game.globalImages[1], originX, panelTop + 1, 0);
                graphics.drawImage(Game.globalImages[0], originX, panelTop + this.panelHeight - Game.globalImages[0].getHeight() - 1, 0);
                // Images and labels are centred by (208 - width) >> 1; a 100-pixel label starts at
                // originX + 54.
                graphics.drawImage(Game.interfaceImages[2], originX + (208 - Game.interfaceImages[2].getWidth() >> 1), panelTop + 5, 0);
                if (this.layoutMode == 0) {
                    // Arrows appear only for the wheel and show their pressed image while the
                    // flash timer runs.
                    graphics.drawImage(this.upFlashTimer > 0 ? Game.globalImages[3] : Game.globalImages[2], originX + (208 - Game.globalImages[2].getWidth() >> 1), panelTop + 34, 0);
                    graphics.drawImage(this.downFlashTimer > 0 ? Game.globalImages[5] : Game.globalImages[4], originX + (208 - Game.globalImages[4].getWidth() >> 1), panelTop + 93, 0);
                }
                graphics.setColor(this.delayTimer > 0 ? 14090240 : 4011817);
                // Rows are clipped to a 48-pixel window 40 pixels below the panel top, so wheel
                // rows sliding past it are cut off.
                graphics.setClip(originX, panelTop + 40, 208, 48);
                switch (this.layoutMode) {
                    case 0: {
                        graphics.fillRoundRect(originX + 19, panelTop + this.cursorY, 170, 16, 4, 4);
                        this.font.drawString(graphics, originX + (208 - this.font.stringWidth(this.visibleItems[0]) >> 1), panelTop + this.itemY[0], this.visibleItems[0]);
                        this.font.drawString(graphics, originX + (208 - this.font.stringWidth(this.visibleItems[1]) >> 1), panelTop + this.itemY[1], this.visibleItems[1]);
                        // Only slot 2, the selection, uses the highlight glyphs.
                        this.font.glyphImages = this.highlightImages;
                        this.font.drawString(graphics, originX + (208 - this.font.stringWidth(this.visibleItems[2]) >> 1), panelTop + this.itemY[2], this.visibleItems[2]);
                        this.font.glyphImages = this.normalImages;
                        this.font.drawString(graphics, originX + (208 - this.font.stringWidth(this.visibleItems[3]) >> 1), panelTop + this.itemY[3], this.visibleItems[3]);
                        this.font.drawString(graphics, originX + (208 - this.font.stringWidth(this.visibleItems[4]) >> 1), panelTop + this.itemY[4], this.visibleItems[4]);
                        break;
                    }
                    case 1: {
                        graphics.fillRoundRect(originX + 19, panelTop + this.cursorY, 170, 16, 4, 4);
                        this.font.glyphImages = this.normalImages;
                        // In the short list the row matching selected is highlighted, on top of
                        // the cursor box drawn above.
                        if (this.selected == 0) {
                            this.font.glyphImages = this.highlightImages;
                        }
                        this.font.drawString(graphics, originX + (208 - this.font.stringWidth(this.visibleItems[0]) >> 1), panelTop + this.itemY[0], this.visibleItems[0]);
                        this.font.glyphImages = this.normalImages;
                        if (this.selected == 1) {
                            this.font.glyphImages = this.highlightImages;
                        }
                        this.font.drawString(graphics, originX + (208 - this.font.stringWidth(this.visibleItems[1]) >> 1), panelTop + this.itemY[1], this.visibleItems[1]);
                        // The normal glyphs are put back, as the wheel draws its upper rows with them.
                        this.font.glyphImages = this.normalImages;
                    }
                }
                // The clip is reset to the world view so later drawing is not limited to the row
                // window.
                graphics.setClip(originX, originY, width, height);
                graphics.setColor(0);
                return;
            }
        }
    }

    protected final void onEnter() {
    }

    protected final byte getLeftAction(MenuBase menu) {
        return 0;
    }

    protected final byte getRightAction(MenuBase menu) {
        return 0;
    }

    public final void onEvent(byte event, MenuBase source, Object data) {
    }

    protected final byte getUpTarget(byte index) {
        return 0;
    }

    protected final byte getDownTarget(byte index) {
        return 0;
    }
}
