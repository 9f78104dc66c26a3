/*
 * Runs the game's screens as a state machine, stores six option bytes in a record store, loads
 * each screen's resources on a background thread, and turns level entity records into world
 * objects. A screen change goes through setScreen, which records the resource types to free, the
 * types to load and the state to end in. The next update frees the pending types and starts a
 * loader thread. That thread's run loads each type, marks it in typeLoaded and then enters
 * finalState. update and paint both lock this Game, and the loader takes that lock only to drop
 * the loading images at the end. readEntity is called while a map loads and adds each object to
 * the shared Viewport.
 */
package classes;

import brat2.Brat2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class Game implements GameScene, Runnable {

    // --- Static / global state ---
    public static Game instance;
    /**
     * Shared frame loop, created in the static initializer; showCanvas makes it the current
     * display and registers this Game as its scene.
     */
    public static GameCanvasLoop canvasLoop;
    private static String settingsStoreName = "RMS.Brat2.options";
    /**
     * Six option bytes saved as ints. In the code, index 1 equal to 1 turns vibration on. Index 2
     * is the detail level, capped at 2, passed to world.setDetail and used by isVisible. Index 3
     * holds the current level. Index 4 holds the highest level reached. Index 5 selects the
     * language folder in Brat2.languages.
     */
    public static byte[] settings;
    /**
     * Shared bitmap font; code that switches glyphImages to the gray set switches it back to the
     * white set after drawing.
     */
    public static BitmapFont font;
    private static Image[] whiteImages;
    private static Image[] grayImages;
    /**
     * Index 1 is drawn as the strip under a title at y 27, and index 0 as the strip near the
     * bottom at y 184.
     */
    public static Image[] globalImages;

    // --- Main state ---
    private MenuScreen2 scene;
    Viewport world;
    /**
     * State 0 has no case in update or paint, so nothing is drawn or handled while the loader
     * thread runs without a loading screen.
     */
    private byte state; // 0=waiting for loader, 1=loading, 2=briefing, 3=menu, 4=gameplay, 6=credits, 8=form, 9=progress, 10-15=message screens
    /**
     * State that run enters once every requested type has been loaded.
     */
    private byte finalState;
    /**
     * Resource types to free at the start of the next update; their typeLoaded entries are cleared
     * so a later load rebuilds them.
     */
    private byte[] pendingTypes;
    /**
     * Types run loads, in array order; entries index typeLoaded and needsLoadingImage, so each
     * must be 0 to 16.
     */
    private byte[] loadTypes;
    /**
     * run skips a type whose entry is already true, so re-requesting a type that was never
     * released costs nothing.
     */
    private boolean[] typeLoaded = new boolean[17];
    /**
     * Set by setScreen and consumed by update, so the loader thread is started only after the
     * pending types have been freed.
     */
    private boolean loadStarted;
    /**
     * Only the menu (3) and level (4) loads switch to the loading screen in state 1; every other
     * load runs with the blank state 0.
     */
    private static final boolean[] needsLoadingImage = {
        false, false, false, true, true,
        false, false, false, false, false,
        false, false, false, false, false,
        false, false
    };
    /**
     * Level whose map was loaded last. It is set at the end of the level load and used by
     * nextLevel, restartLevel and checkpoint restores.
     */
    private byte levelIndex;
    /**
     * Level requested by loadLevel and read by the level load in run.
     */
    private byte levelNumber;
    private Image[] progressImages = null;
    private Image[] loadingImages = null;
    /**
     * Loaded with each level and dropped when type 4 is released; entries 8, 10 and 11 serve as
     * HUD icons.
     */
    public static Image[] interfaceImages;
    /**
     * Wrapped hint text for the gameplay frame; null hides the text, the icon and the two soft key
     * labels.
     */
    private String[] hudLines;
    /**
     * Pixel spacing used by the HUD: margin from the frame edge, gap between icon and text, and
     * offset of the first line.
     */
    public static byte margin = 2;
    public static byte gap = 2;
    private static byte lineOffset = 1;
    /**
     * 0 draws text only. 10, 20 and 30 draw the icon on the left. 11, 21 and 31 draw it on the
     * right. The tens digit picks the icon in setHudText.
     */
    private byte hudMode;
    public static Image hudIcon;
    /**
     * Every line of the language's brief.txt; pageIndex points at the line currently shown, after
     * it has been wrapped into pageTextLines.
     */
    private String[] briefLines;
    private int pageIndex;
    /**
     * Level requested by loadLevel; it picks which "[brief]" marker the briefing starts after, and
     * 8 makes skipping go to the credits.
     */
    public byte levelCode;
    private String[] pageTextLines = null;
    /**
     * Number of wrapped briefing lines per page; pageCursor is the first of them on screen.
     */
    private byte linesPerPage;
    private byte pageCursor;
    private Image[] titleImages;
    private String[] aboutLines;
    /**
     * Index of the "[flysoft]" marker row in the wrapped credits, or -1 when absent; stayHereLine
     * is the index of the "[stay_here]" row.
     */
    private short logoLine;
    private short stayHereLine;
    /**
     * scrollY is the top of the first title image, scrollBottom the y of the first line after the
     * stay marker, and scrollHeight the height of the block above that marker.
     */
    private short scrollY;
    private short scrollBottom;
    private short scrollHeight;
    /**
     * Pixels added per frame to the credit positions; negative moves text up, and update keeps it
     * between -7 and 0.
     */
    private short scrollSpeed = -1;
    /**
     * These key bytes index the localized texts array; levelKey plus a level number picks that
     * level's title.
     */
    private static byte aboutKey = 8;
    static byte exitKey = 9;
    static byte soundKey = 10;
    static byte vibrationKey = 11;
    static byte backKey = 12;
    static byte restartKey = 13;
    static byte mainMenuKey = 14;
    static byte levelKey = 15;
    static byte nextLevelKey = 23;
    private static byte skipKey = 24;
    private static byte nextKey = 25;
    private static byte missionKey = 27;
    static byte yesExitKey = 29;
    static byte noKey = 30;
    static byte graphicsKey = 31;
    static byte highKey = 32;
    static byte mediumKey = 33;
    static byte lowKey = 34;
    private static byte deadKey = 35;
    static byte menuKey = 36;
    private static byte levelCompleteKey = 37;
    private static byte checkpointKey = 38;
    static byte sendKey = 39;
    static byte phoneNumberKey = 40;
    static byte latinKey = 41;
    private static byte sendingKey = 42;
    private static byte formKey = 43;
    private static byte sentKey = 45;
    private static byte notSentKey = 46;
    private static byte quitKey = 47;
    private static byte nameKey = 50;
    private static byte keyLabel = 51;
    private static byte valueKey = 52;
    /**
     * String tables indexed by the key bytes above.
     */
    static String[] hintTexts;
    static String[] texts;
    public static byte levelPhase; // 0=playing, 1=level complete, 3=player dead, 4=checkpoint prompt
    private String[] messageLines;
    private FriendForm form;
    public static String title;
    /**
     * Loading progress, kept between 0 and progressMax by addProgress; in state 9 it is reused as
     * a 0 to 20 animation counter.
     */
    private static int progress;
    private static int progressMax;
    /**
     * Frames since the current level phase began; the phase banner and its keys wait until 25
     * frames have passed, except in phase 4.
     */
    private byte idleFrames = 0;
    /**
     * Soft key captions drawn at the bottom corners of message screens and of the gameplay banner.
     */
    private String leftLabel = "";
    private String rightLabel = "";
    /**
     * Tile set folder per level index 0 to 7; the level load reads /tiles/ followed by the entry
     * for the current level.
     */
    private static final String[] tileNames;

    static {
        canvasLoop = new GameCanvasLoop();
        settings = new byte[6];
        // Load saved options, falling back to defaults
        try {
            // With create set to false a missing store throws, which lands in the catch and
            // installs the defaults.
            RecordStore rs = RecordStore.openRecordStore(settingsStoreName, false);
            RecordEnumeration re = rs.enumerateRecords(null, null, true);
            // Only the first record is read; each of its six ints is narrowed to a byte. An empty
            // store leaves all six bytes at 0, including the detail level.
            if (re.numRecords() > 0) {
                ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(re.nextRecordId()));
                DataInputStream dis = new DataInputStream(bais);
                for (int i = 0; i < 6; i++) {
                    settings[i] = (byte) dis.readInt();
                }
            }
            // Keeps the detail level within 0 to 2 for world.setDetail and isVisible.
            if (settings[2] > 2) {
                settings[2] = 2;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // Any failure, including one halfway through reading, overwrites all six bytes with
            // the defaults, so no mix of read and default values survives.
            settings[0] = 0;
            settings[1] = 0;
            settings[2] = 2;
            settings[3] = -1;
            settings[4] = 0;
            settings[5] = 0;
        }
        title = null;
        tileNames = new String[]{
            "bank", "underfloor", "bank", "america",
            "underfloor", "america", "office", "office"
        };
    }

    /**
     * Deletes the store and recreates it so that it always holds a single record, the one the
     * static initializer reads back. Each byte is written as an int in index order, matching that
     * reader. Record store errors leave through rethrow as unchecked throwables, and the callers
     * in this class catch Exception around it.
     */
    public static void saveSettings() {
        try {
            try {
                RecordStore.deleteRecordStore(settingsStoreName);
            } catch (RecordStoreNotFoundException rsnfe) {
                // nothing stored yet
            }
            RecordStore rs = RecordStore.openRecordStore(settingsStoreName, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < 6; i++) {
                dos.writeInt(settings[i]);
            }
            byte[] data = baos.toByteArray();
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Every slot receives the same reference; no element is copied.
     */
    static MenuBase[] newObjectArray(MenuBase element, int count) {
        MenuBase[] a = new MenuBase[count];
        for (int i = 0; i < count; i++) {
            a[i] = element;
        }
        return a;
    }

    static byte[] fillBytes(byte value, int count) {
        byte[] b = new byte[count];
        for (int i = 0; i < count; i++) {
            b[i] = value;
        }
        return b;
    }

    /**
     * Sets instance before anything else, so static code reached during loading can find this
     * Game. If loading any of the fonts, language names or images fails, the rest are skipped and
     * their fields stay null.
     */
    public Game() {
        instance = this;
        state = 0;
        try {
            font = new BitmapFont("/fonts/font.ffp", false);
            Brat2.languageNames = ResourceLoader.readLines("/languages.txt", 0);
            whiteImages = ResourceLoader.loadImages("/fonts/white.fpi", null, null)[0];
            grayImages = ResourceLoader.loadImages("/fonts/gray.fpi", null, null)[0];
            font.glyphImages = whiteImages;
            globalImages = ResourceLoader.loadImages("/global.fpi", null, null)[0];
        } catch (Throwable t) {
            // swallowed
        }
    }

    /**
     * Vibrates for 500 milliseconds, but only when option byte 1 is exactly 1.
     */
    public static void vibrate() {
        if (settings[1] == 1) {
            Display.getDisplay(Brat2.instance).vibrate(500);
        }
    }

    /**
     * Clamps after adding. For example, with progressMax 10000 and progress 9800, adding 600 gives
     * 10000. A negative sum gives 0.
     */
    static void addProgress(int amount) {
        progress += amount;
        if (progress > progressMax) {
            progress = progressMax;
        } else if (progress < 0) {
            progress = 0;
        }
    }

    /**
     * True for the player code 0, the codes 10 to 13, and 600.
     */
    public static boolean isSupportedCode(short code) {
        return code == 0 || isRange10To13(code) || code == 600;
    }

    /**
     * Each loaded object advances the level loading bar by 7 and each layer by 600, against the
     * 10000 maximum setScreen picks for level loads.
     */
    public static void objectLoaded() {
        addProgress(7);
    }

    public static void layerLoaded() {
        addProgress(600);
    }

    /**
     * Both bounds are inclusive; for example, 13 is inside 10 to 13.
     */
    private static boolean inRange(short val, short min, short max) {
        return val >= min && val <= max;
    }

    static boolean isRange10To13(short code) {
        return inRange(code, (short) 10, (short) 13);
    }

    static boolean isRange0Or10To13(short code) {
        return code == 0 || isRange10To13(code);
    }

    static boolean isRange50To54(short code) {
        return inRange(code, (short) 50, (short) 54);
    }

    static boolean isRange55To59(short code) {
        return inRange(code, (short) 55, (short) 59);
    }

    static boolean isRange93To99(short code) {
        return inRange(code, (short) 93, (short) 99);
    }

    static boolean isRange100To149(short code) {
        return inRange(code, (short) 100, (short) 149);
    }

    static boolean isRange150To199(short code) {
        return inRange(code, (short) 150, (short) 199);
    }

    static boolean isRange250To299(short code) {
        return inRange(code, (short) 250, (short) 299);
    }

    static boolean isRange200To299(short code) {
        return inRange(code, (short) 200, (short) 299);
    }

    static boolean isRange340To350(short code) {
        return inRange(code, (short) 340, (short) 350);
    }

    static boolean isRange340To399(short code) {
        return inRange(code, (short) 340, (short) 399);
    }

    /**
     * Covers 400 to 449 but leaves out 411 to 419 and 420 to 429. So 405 and 430 are hazards,
     * while 415 and 422 are not.
     */
    static boolean isHazard(short code) {
        return inRange(code, (short) 400, (short) 449) && !isRange420To429(code) && !isRange411To419(code);
    }

    static boolean isRange400To409(short code) {
        return inRange(code, (short) 400, (short) 409);
    }

    static boolean isRange411To419(short code) {
        return inRange(code, (short) 411, (short) 419);
    }

    static boolean isRange420To429(short code) {
        return inRange(code, (short) 420, (short) 429);
    }

    static boolean isRange450To499(short code) {
        return inRange(code, (short) 450, (short) 499);
    }

    static boolean isRange450To459(short code) {
        return inRange(code, (short) 450, (short) 459);
    }

    static boolean isRange500To509(short code) {
        return inRange(code, (short) 500, (short) 509);
    }

    static boolean isRange510To519(short code) {
        return inRange(code, (short) 510, (short) 519);
    }

    /**
     * Returns the index of the first element at or after startIndex whose type lies in min..max,
     * or -1. A null array or a start past the end also gives -1. Elements scanned must not be
     * null.
     */
    static byte findIndex(MenuBase[] arr, short min, short max, short startIndex) {
        if (arr == null) {
            return -1;
        }
        int len = arr.length;
        if (startIndex >= len) {
            return -1;
        }
        for (byte i = (byte) startIndex; i < len; i++) {
            if (inRange(arr[i].type, min, max)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws the black frame and the hint text around the gameplay view, and draws nothing while a
     * level phase banner is up. The frame's top is y minus h, and the view spans h to h2 inside a
     * 208 pixel square. Mode 0 draws only the message panel. Mode 1 adds the hint text and soft
     * key labels to the frame. Modes 2 and 3 draw only the frame.
     */
    public final void paint(Graphics g, short x, short y, short w, short w2, short h, short h2, short mode) {
        if (levelPhase != 0) {
            return;
        }
        short left = x;
        short top;

        switch (mode) {
            case 0:
                if (this.world.messageBox.visible) {
                    this.world.messageBox.drawPanel(g, left, (short) (y - h), (short) 208);
                }
                break;
            case 1:
                // Frame around the view with the hint text
                top = (short) (y - h);
                short px = left;
                short py = top;

                // Blacks out the bands outside the view rectangle so nothing from the scrolling
                // world shows through.
                g.setColor(0);
                g.fillRect(px, py, x - px, 208);
                g.fillRect(x + w, y, x - px, 208);
                g.fillRect(x, py, 208, h);
                g.fillRect(x, py + h2, 208, 208 - h2);

                // Places the top strip so it ends at the view's top edge, and the bottom strip at
                // the view's bottom edge.
                g.drawImage(globalImages[1], x, py + h - globalImages[1].getHeight(), 0);
                g.drawImage(globalImages[0], x, py + h2, 0);

                if (hudLines != null) {
                    // Centers the icon in the 39 pixel band above the view. For example, a 15
                    // pixel icon gives (39 - 15) >> 1 = 12.
                    int iconY = py + (39 - hudIcon.getHeight() >> 1);
                    mode = hudMode; // reuse mode
                    BitmapFont f = font;
                    switch (mode) {
                        case 0:
                            for (int i = 0; i < hudLines.length; i++) {
                                // The line step is spaceWidth - 1, so the font's spaceWidth serves
                                // as the line height here.
                                f.drawString(g, px + margin,
                                        py + lineOffset + i * (f.spaceWidth - 1),
                                        hudLines[i]);
                            }
                            break;
                        case 10:
                        case 20:
                        case 30:
                            // Icon on the left, so the text starts after the icon width plus gap,
                            // the same space setHudText reserved when wrapping.
                            g.drawImage(hudIcon, px + margin, iconY, 0);
                            for (int i = 0; i < hudLines.length; i++) {
                                f.drawString(g,
                                        px + margin + hudIcon.getWidth() + gap,
                                        py + lineOffset + i * (f.spaceWidth - 1),
                                        hudLines[i]);
                            }
                            break;
                        case 11:
                        case 21:
                        case 31:
                            // Icon on the right edge, so the text keeps the left margin; the wrap
                            // width already excludes the icon.
                            g.drawImage(hudIcon,
                                    px + w - hudIcon.getWidth() - margin, iconY, 0);
                            for (int i = 0; i < hudLines.length; i++) {
                                f.drawString(g, px + margin,
                                        py + lineOffset + i * (f.spaceWidth - 1),
                                        hudLines[i]);
                            }
                            break;
                    }
                    // draw labels
                    f.drawString(g, px + 5, py + 208 - f.spaceWidth - 3, texts[skipKey]);
                    f.drawString(g,
                            px + 208 - f.stringWidth(texts[nextKey]) - 5,
                            py + 208 - f.spaceWidth - 3, texts[nextKey]);
                }
                break;
            case 2:
            case 3:
                top = (short) (y - h);
                px = left;
                py = top;
                g.setColor(0);
                g.fillRect(px, py, x - px, 208);
                g.fillRect(x + w, y, x - px, 208);
                g.fillRect(x, py, 208, h);
                g.fillRect(x, py + h2, 208, 208 - h2);
                g.drawImage(globalImages[1], x, py + h - globalImages[1].getHeight(), 0);
                g.drawImage(globalImages[0], x, py + h2, 0);
                break;
        }
    }

    /**
     * Sets the hint text and layout mode for the gameplay frame. Modes with an icon pick it from
     * interfaceImages, so a level must be loaded first. Mode 0 wraps to 208 - 2 * margin = 204
     * pixels. Icon modes also subtract the icon width and gap. For any other mode hudLines keeps
     * its old text, while hudMode still changes. A null text clears the lines and keeps the old
     * mode.
     */
    public final void setHudText(String text, byte mode) {
        if (text == null) {
            hudLines = null;
            return;
        }
        hudMode = mode;
        switch (hudMode) {
            case 10:
            case 11:
                hudIcon = interfaceImages[8];
                break;
            case 20:
            case 21:
                hudIcon = interfaceImages[11];
                break;
            case 30:
            case 31:
                hudIcon = interfaceImages[10];
                break;
        }
        BitmapFont f = font;
        switch (hudMode) {
            case 0:
                hudLines = ResourceLoader.wrapText(text, 208 - (margin << 1), f);
                return;
            case 10:
            case 11:
            case 20:
            case 21:
            case 30:
            case 31:
                hudLines = ResourceLoader.wrapText(text,
                        208 - (margin << 1) - hudIcon.getWidth() - gap, f);
                return;
        }
    }

    // The GameScene.update method
    public final void update(GameCanvasLoop loop) {
        // Runs once per frame on the loop's thread. It first frees pending resource types, then
        // starts any requested load, then handles input for the current state. Holding the Game
        // lock keeps paint and the end of run from seeing half-released fields.
        synchronized (this) {
            int i;
            // Freeing happens before the loader starts, so a type that is both released and
            // requested is rebuilt from scratch. A pending type that was never loaded is ignored.
            if (pendingTypes != null) {
                for (i = 0; i < pendingTypes.length; i++) {
                    byte type = pendingTypes[i];
                    if (typeLoaded[type]) {
                        switch (type) {
                            case 2:
                                pageTextLines = null;
                                briefLines = null;
                                break;
                            case 3:
                                scene.release();
                                scene = null;
                                break;
                            case 4:
                                interfaceImages = null;
                                hudIcon = null;
                                LevelScript.sprites = null;
                                // The world is released before the interface images are reloaded,
                                // and any later use of world needs a new type 4 load.
                                world.release();
                                world = null;
                                break;
                            case 6:
                                aboutLines = null;
                                titleImages = null;
                                break;
                            case 8:
                                form = null;
                                break;
                            case 9:
                                progressImages = null;
                                break;
                        }
                        // Cleared for every loaded pending type, including message types 10 to 14
                        // that have nothing to free, so their text is rebuilt on the next load.
                        typeLoaded[type] = false;
                    }
                }
                pendingTypes = null;
            }

            if (loadStarted) {
                boolean needsImages = false;
                for (i = 0; i < loadTypes.length; i++) {
                    if (needsLoadingImage[loadTypes[i]]) {
                        needsImages = true;
                        break;
                    }
                }
                // The loading image is read fresh for each load that shows the loading screen. run
                // drops it when finished.
                if (needsImages) {
                    try {
                        loadingImages = ResourceLoader.loadImages("/loading.fpi", null, null)[0];
                    } catch (IOException ioe) {
                        // swallowed
                    }
                    state = 1;
                }
                // A new loader thread per load; it reads loadTypes and finalState, which setScreen
                // set before raising the flag.
                new Thread(this).start();
                loadStarted = false;
            }

            switch (state) {
                case 1:
                    // The loader's polled count is multiplied by 8. For example, a poll of 5 adds
                    // 40 to the bar.
                    addProgress(ResourceLoader.pollProgress() << 3);
                    break;
                case 2:
                    // Next page on Select or the right soft key, skip the briefing on the left one
                    if ((loop.isSelectHeld() && loop.getSelectHoldTime() == 0) || (loop.keyDown[2] && loop.holdTimes[2] == 0)) {
                        // When the page passes the last wrapped line, the next brief line is
                        // wrapped. Reaching the next "[brief]" marker ends this level's briefing
                        // and loads the level. Running past the file's end goes to the credits.
                        pageCursor += linesPerPage;
                        if (pageCursor >= pageTextLines.length) {
                            pageCursor = 0;
                            pageIndex++;
                            if (pageIndex < briefLines.length) {
                                if (briefLines[pageIndex].compareTo("[brief]") == 0) {
                                    setScreen(new byte[]{2}, new byte[]{4}, (byte) 4);
                                    return;
                                }
                                pageTextLines = ResourceLoader.wrapText(briefLines[pageIndex], 186, font);
                            } else {
                                setScreen(new byte[]{2}, new byte[]{6}, (byte) 6);
                                return;
                            }
                        }
                    } else if (loop.keyDown[1] && loop.holdTimes[1] == 0) {
                        // Skipping the briefing normally loads the level; level code 8 goes to the
                        // credits instead.
                        switch (levelCode) {
                            case 8:
                                setScreen(new byte[]{2}, new byte[]{6}, (byte) 6);
                                break;
                            default:
                                setScreen(new byte[]{2}, new byte[]{4}, (byte) 4);
                                break;
                        }
                    }
                    break;
                case 3:
                    scene.update(loop);
                    break;
                case 4:
                    // Main gameplay update
                    Settings player = (Settings) instance.world.player;
                    boolean showMenu = true;

                    // Death check
                    if (player.isDead()) {
                        levelPhase = 3;
                    }

                    if (levelPhase != 0) {
                        // On level completion the next level number, capped at 7, is stored as the
                        // current level and raises the highest level reached. For example,
                        // levelIndex 2 stores 3, and levelIndex 7 stores 7.
                        if (levelPhase == 1) {
                            byte curLevel = (byte) (instance.levelIndex < 7 ? instance.levelIndex + 1 : 7);
                            settings[3] = curLevel;
                            if (curLevel > settings[4]) {
                                settings[4] = curLevel;
                            }
                            try {
                                saveSettings();
                            } catch (Exception e) {
                                // swallowed
                            }
                        }
                        // Returns the world to mode 0 while a phase banner is shown.
                        if (world.mode != 0) {
                            world.setMode((byte) 0, false);
                        }
                        // Waits 25 frames before accepting the left soft key. Phase 4 skips the
                        // wait and takes input at once.
                        if (idleFrames < 25 && levelPhase != 4) {
                            idleFrames++;
                        } else if (!world.paused) {
                            if (loop.keyDown[1] && loop.holdTimes[1] == 0) {
                                switch (levelPhase) {
                                    case 1:
                                        nextLevel();
                                        // The world was just replaced or reloaded, so its update
                                        // is skipped for this frame.
                                        showMenu = false;
                                        break;
                                    case 3:
                                    case 4:
                                        restoreCheckpoint();
                                        showMenu = false;
                                        break;
                                }
                            }
                        }
                    } else {
                        idleFrames = 0;
                    }

                    if (showMenu) {
                        // Either soft key pressed during normal play, with the world in mode 0 and
                        // not already paused, pauses it before the world's own update runs.
                        boolean pressed = (loop.keyDown[1] && loop.holdTimes[1] == 0) || (loop.keyDown[2] && loop.holdTimes[2] == 0);
                        if (!world.paused && pressed && world.mode == 0) {
                            world.paused = true;
                        }
                        world.update(loop);
                    }
                    break;
                case 6:
                    // Credits scrolling
                    if (scrollY + scrollHeight > 0) {
                        scrollY += scrollSpeed;
                    }
                    // The lower block follows the same speed but stops at y 65. For example, at
                    // speed -1 it climbs one pixel per frame until it reaches 65, then stays
                    // there.
                    if (scrollBottom > 65) {
                        scrollBottom += scrollSpeed;
                    } else {
                        scrollBottom = 65;
                    }
                    // check for skip/end
                    if ((loop.isSelectHeld() && loop.getSelectHoldTime() == 0)
                            || (loop.keyDown[1] && loop.holdTimes[1] == 0)
                            || (loop.keyDown[2] && loop.holdTimes[2] == 0)) {
                        // Leaving the credits frees the credit and briefing resources and loads
                        // the menu.
                        byte[] pending = new byte[]{6, 2};
                        title = texts[menuKey];
                        setScreen(pending, new byte[]{3}, (byte) 3);
                        return;
                    }
                    // Up slows the scroll toward 0, which stops it; Down speeds it up to at most 7
                    // pixels per frame.
                    if (loop.isUpHeld() && loop.getUpHoldTime() == 0) {
                        scrollSpeed++;
                        if (scrollSpeed > 0) {
                            scrollSpeed = 0;
                        }
                    } else if (loop.isDownHeld() && loop.getDownHoldTime() == 0) {
                        scrollSpeed--;
                        if (scrollSpeed < -7) {
                            scrollSpeed = -7;
                        }
                    }
                    break;
                case 9:
                    // Animates the sending bar. The counter wraps from 21 back to 0, and paint
                    // divides by 20.
                    progress++;
                    if (progress > 20) {
                        progress = 0;
                    }
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                    if (canvasLoop.keyDown[1] && canvasLoop.holdTimes[1] == 0) {
                        // Goes back to the menu without loading anything. Listing the current
                        // state as pending clears its typeLoaded entry.
                        setScreen(new byte[]{state}, null, (byte) 3);
                        return;
                    }
                    leftLabel = texts[backKey];
                    rightLabel = "";
                    break;
                case 14:
                    if (canvasLoop.keyDown[2] && canvasLoop.holdTimes[2] == 0) {
                        title = texts[menuKey];
                        // Empty arrays still go through the loader path: the thread runs with no
                        // types, stays in state 0, and then enters the menu state.
                        setScreen(new byte[]{}, new byte[]{}, (byte) 3);
                        return;
                    }
                    if (!(canvasLoop.keyDown[1] && canvasLoop.holdTimes[1] == 0) && canvasLoop.isSelectHeld()) {
                        canvasLoop.getSelectHoldTime();
                    }
                    rightLabel = texts[backKey];
                    break;
                case 15:
                    if (canvasLoop.keyDown[1] && canvasLoop.holdTimes[1] == 0) {
                        setScreen(new byte[]{}, null, (byte) 3);
                        return;
                    }
                    leftLabel = texts[backKey];
                    rightLabel = "";
                    break;
            }
        }
    }

    // The GameScene.paint method
    public final void paint(Graphics g) {
        // Resets any translation, then draws the screen for the current state on the 208 by 208
        // canvas. The same lock as update keeps the release of resources from happening mid-draw.
        // States 0 and 8 draw nothing here.
        synchronized (this) {
            int i;
            // The canvas keeps one Graphics: undo the camera translation the world left on it
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            switch (state) {
                case 1:
                    // Loading screen
                    g.setColor(0);
                    g.fillRect(0, 0, 208, 208);
                    if (title != null) {
                        // With the >> precedence this is (208 - width) / 2, which centers the
                        // title horizontally.
                        font.drawString(g, 208 - font.stringWidth(title) >> 1, 8, title);
                        g.drawImage(globalImages[1], 0, 27, 0);
                    }
                    // Draw progress bar
                    font.glyphImages = grayImages;
                    font.drawString(g, 208 - font.stringWidth("loading") >> 1, 102, "loading");
                    font.glyphImages = whiteImages;
                    g.drawImage(loadingImages[0], 47, 115, 0);
                    // Clips the filled bar to the fraction done. For example, a 114 pixel bar at
                    // 5000 of 10000 shows 57 pixels.
                    g.setClip(47, 115,
                            loadingImages[1].getWidth() * progress / progressMax,
                            loadingImages[1].getHeight());
                    g.drawImage(loadingImages[1], 47, 115, 0);
                    g.setClip(0, 0, 208, 208);
                    break;
                case 2:
                    // Mission briefing
                    g.setColor(0);
                    g.fillRect(0, 0, 208, 208);
                    font.drawString(g, 208 - font.stringWidth(texts[missionKey]) >> 1, 8, texts[missionKey]);
                    font.drawString(g, 5, 203 - font.spaceWidth, texts[skipKey]);
                    font.drawString(g, 203 - font.stringWidth(texts[nextKey]), 203 - font.spaceWidth, texts[nextKey]);
                    g.drawImage(globalImages[1], 0, 27, 0);
                    g.drawImage(globalImages[0], 0, 184, 0);
                    int line = 0;
                    // Draws at most linesPerPage lines and stops early on the last page.
                    for (i = pageCursor; i < pageCursor + linesPerPage && i != pageTextLines.length; i++) {
                        font.drawString(g, 10, 35 + font.spaceWidth * line++, pageTextLines[i]);
                    }
                    break;
                case 3:
                    scene.paint(g);
                    break;
                case 4:
                    // Gameplay HUD
                    world.paint(g);
                    boolean drawBanner = true;
                    String bannerLabel = "";
                    switch (levelPhase) {
                        case 0:
                            drawBanner = false;
                            break;
                        case 1:
                            bannerLabel = texts[levelCompleteKey];
                            leftLabel = texts[nextKey];
                            rightLabel = texts[menuKey];
                            break;
                        case 3:
                            bannerLabel = texts[deadKey];
                            // Death and checkpoint prompts use texts entry 0 for the left key, the
                            // key that restores the checkpoint in update.
                            leftLabel = texts[0];
                            rightLabel = texts[menuKey];
                            break;
                        case 4:
                            bannerLabel = texts[checkpointKey];
                            leftLabel = texts[0];
                            rightLabel = texts[menuKey];
                            break;
                    }
                    // Drawn only once the same 25 frame wait that gates input in update has
                    // passed, and hidden while the pause menu is up.
                    if (drawBanner && (idleFrames >= 25 || levelPhase == 4) && !world.paused) {
                        short camX = instance.world.viewX;
                        short camY = instance.world.viewY;
                        short camH = instance.world.viewOffsetY;
                        short px = camX;
                        short py = (short) (camY - camH);
                        // A 30 pixel banner at offset 89 centers on the screen's middle row: 89 +
                        // 15 = 104.
                        short panelY = (short) (py + 89);
                        byte h = 30;
                        font.drawString(g, px + 5, py + 208 - font.spaceWidth - 3, leftLabel);
                        font.drawString(g, px + 208 - font.stringWidth(rightLabel) - 5, py + 208 - font.spaceWidth - 3, rightLabel);
                        g.setColor(0);
                        g.fillRect(px, panelY, 208, h);
                        font.drawString(g, px + (208 - font.stringWidth(bannerLabel) >> 1), panelY + (h - font.spaceWidth >> 1), bannerLabel);
                        g.drawImage(globalImages[1], px, panelY, 0);
                        g.drawImage(globalImages[0], px, panelY + h - globalImages[0].getHeight(), 0);
                    }
                    break;
                case 6:
                    // Credits scrolling
                    g.setColor(0);
                    g.fillRect(0, 0, 208, 208);
                    font.drawString(g, 208 - font.stringWidth(texts[aboutKey]) >> 1, 8, texts[aboutKey]);
                    // Restricts drawing to the band between the two strips, y 29 to 183.
                    g.setClip(0, 29, 208, 154);
                    short h1 = (short) titleImages[0].getHeight();
                    short h2 = (short) titleImages[1].getHeight();
                    int drawY;
                    // Draw first title image
                    if ((drawY = scrollY) > 29 - titleImages[0].getHeight() && drawY < 183) {
                        // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so x 104 centers the
                        // image.
                        g.drawImage(titleImages[0], 104, drawY, 17);
                    }
                    // Lines before the [stay_here] marker scroll below the first title image
                    i = 0;
                    for (; i < stayHereLine; i++) {
                        // Each line steps by spaceWidth + 1 below the first image. Lines outside
                        // the visible band are skipped.
                        if ((drawY = scrollY + h1 + (font.spaceWidth + 1) * i) > 29 - font.spaceWidth && drawY < 183) {
                            font.drawString(g, 0 + (208 - font.stringWidth(aboutLines[i]) >> 1), drawY, aboutLines[i]);
                        }
                    }
                    // Lines up to the logo marker follow the bottom part
                    for (; i < logoLine; i++) {
                        // Lines after the stay marker are measured from scrollBottom, which stops
                        // at 65, so they hold still once the upper block has scrolled away.
                        if ((drawY = scrollBottom + (font.spaceWidth + 1) * (i - stayHereLine)) > 29 - font.spaceWidth && drawY < 183) {
                            font.drawString(g, 0 + (208 - font.stringWidth(aboutLines[i]) >> 1), drawY, aboutLines[i]);
                        }
                    }
                    // Draw second title image
                    if (drawY > 29 - titleImages[1].getHeight() && drawY < 183) {
                        g.drawImage(titleImages[1], 104, drawY, 17);
                    }
                    // Draw remaining lines
                    for (; i < aboutLines.length; i++) {
                        // Rows after the logo are shifted down by the second image's height.
                        if ((drawY = scrollBottom + h2 + (font.spaceWidth + 1) * (i - stayHereLine)) > 29 - font.spaceWidth && drawY < 183) {
                            font.drawString(g, 0 + (208 - font.stringWidth(aboutLines[i]) >> 1), drawY, aboutLines[i]);
                        }
                    }
                    g.setClip(0, 0, 208, 208);
                    g.drawImage(globalImages[1], 0, 27, 0);
                    g.drawImage(globalImages[0], 0, 184, 0);
                    break;
                case 9:
                    g.setColor(0);
                    g.fillRect(0, 0, 208, 208);
                    font.glyphImages = grayImages;
                    // Stacks the message so it ends just above the bar at y 115. For example, 2
                    // lines with spaceWidth 10 start at 115 - 22 = 93.
                    int lineStartY = 115 - messageLines.length * (font.spaceWidth + 1);
                    for (i = 0; i < messageLines.length; i++) {
                        font.drawString(g, 208 - font.stringWidth(messageLines[i]) >> 1, lineStartY, messageLines[i]);
                        lineStartY += font.spaceWidth + 1;
                    }
                    font.glyphImages = whiteImages;
                    g.drawImage(this.progressImages[0], 47, 115, 0);
                    // The clip width follows the 0 to 20 counter from update, not progressMax.
                    g.setClip(47, 115, this.progressImages[1].getWidth() * progress / 20, this.progressImages[1].getHeight());
                    g.drawImage(this.progressImages[1], 47, 115, 0);
                    g.setClip(0, 0, 208, 208);
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    // Message screen
                    g.setColor(0);
                    g.fillRect(0, 0, 208, 208);
                    font.glyphImages = whiteImages;
                    // Total height counts one pixel between lines. For example, 3 lines with
                    // spaceWidth 10 give 32, and the first line starts at (208 - 32) >> 1 = 88.
                    int totalH = messageLines.length * font.spaceWidth + (messageLines.length - 1);
                    lineStartY = 208 - totalH >> 1;
                    for (i = 0; i < messageLines.length; i++) {
                        font.drawString(g, 208 - font.stringWidth(messageLines[i]) >> 1, lineStartY, messageLines[i]);
                        lineStartY += font.spaceWidth + 1;
                    }
                    g.drawImage(globalImages[1], 0, 27, 0);
                    g.drawImage(globalImages[0], 0, 184, 0);
                    font.drawString(g, 5, 203 - font.spaceWidth, leftLabel);
                    font.drawString(g, 203 - font.stringWidth(rightLabel), 203 - font.spaceWidth, rightLabel);
                    break;
            }
        }
    }

    public final void showCanvas() {
        // Starts the menu load before the canvas is shown. The canvas then gets this Game as its
        // scene and triggers the loader on its first update.
        setScreen(null, new byte[]{3}, (byte) 3);
        Display.getDisplay(Brat2.instance).setCurrent(canvasLoop);
        canvasLoop.setScene(this);
    }

    /**
     * Takes the title from texts at levelKey plus the level. It frees the menu and world, loads
     * the briefing, and shows it in state 2. levelPhase is reset after setScreen, because the
     * state 4 branch in setScreen is not taken here.
     */
    final void loadLevel(byte level) {
        levelNumber = level;
        levelCode = level;
        title = texts[levelKey + level];
        setScreen(new byte[]{3, 4}, new byte[]{2}, (byte) 2);
        levelPhase = 0;
    }

    /**
     * Records what to free and, when a load list is given, blanks the screen with state 0 and
     * raises the loader flag. Otherwise it enters nextState at once. progressMax follows the first
     * menu or level type in the list, 30 or 10000. Any other list keeps the previous maximum.
     */
    public final void setScreen(byte[] pending, byte[] loadTypesIn, byte nextState) {
        pendingTypes = pending;
        if (loadTypesIn != null) {
            enterState((byte) 0);
            loadStarted = true;
            loadTypes = loadTypesIn;
            finalState = nextState;
            progress = 0;
            for (int i = 0; i < loadTypesIn.length; i++) {
                byte t;
                if ((t = loadTypesIn[i]) == 3) {
                    progressMax = 30;
                    break;
                }
                if (t == 4) {
                    progressMax = 10000;
                    break;
                }
            }
        } else {
            enterState(nextState);
        }
        // Entering gameplay clears every held key, then runs one update immediately. That update
        // frees the pending types and starts the level loader now instead of on the next frame.
        // The nested lock needs canvasLoop.scene to be set.
        if (nextState == 4) {
            synchronized (this) {
                synchronized (canvasLoop.scene) {
                    canvasLoop.keyDown = new boolean[20];
                    canvasLoop.holdTimes = new short[20];
                }
                update(canvasLoop);
                progress = 0;
            }
        }
    }

    /**
     * Changing to state 8 detaches the canvas scene and shows the friend form. Its number field is
     * prefilled from the first record of the friend number store when one exists. The method waits
     * until the form is on screen before forcing the repaint.
     */
    private void enterState(byte s) {
        state = s;
        if (s == 8) {
            canvasLoop.setScene(null);
            try {
                RecordStore rs = RecordStore.openRecordStore("frndNumRMS", true);
                if (rs.getNumRecords() > 0) {
                    RecordEnumeration re = rs.enumerateRecords(null, null, true);
                    ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
                    DataInputStream dis = new DataInputStream(bais);
                    form.numberField.setString(dis.readUTF());
                }
                rs.closeRecordStore();
            } catch (Exception ex) {
                // swallowed
            }
            Display.getDisplay(Brat2.instance).setCurrent(form);
            // Busy-waits with yields; this returns only after the display reports the form as
            // shown.
            while (!form.isShown()) {
                Thread.yield();
            }
            // Appending and removing an item forces the form to repaint
            form.append("Shit");
            form.delete(form.size() - 1);
        }
    }

    /**
     * Loader thread body. It builds each requested type in order, marks each one in typeLoaded,
     * then switches to finalState. A type is marked loaded after its case ends, even when the case
     * swallowed an IOException.
     */
    public final void run() {
        int i;
        for (i = 0; i < loadTypes.length; i++) {
            byte type = loadTypes[i];
            if (typeLoaded[type]) {
                continue;
            }
            switch (type) {
                case 2:
                    try {
                        briefLines = ResourceLoader.readLines(
                                "/" + Brat2.languages[settings[5]] + "/brief.txt", 0);
                        // Starts at the line after the marker numbered levelCode; for example,
                        // code 0 starts after the first "[brief]".
                        pageIndex = ResourceLoader.findLines(briefLines, "[brief]")[levelCode] + 1;
                        pageTextLines = ResourceLoader.wrapText(briefLines[pageIndex], 186, font);
                        // Fits the 157 pixel text area, minus one line. For example, spaceWidth 12
                        // gives 157 / 12 - 1 = 12 lines.
                        linesPerPage = (byte) (157 / font.spaceWidth - 1);
                        pageCursor = 0;
                    } catch (IOException ioe) {
                        // swallowed
                    }
                    break;
                case 3:
                    scene = new MenuScreen2(whiteImages, grayImages);
                    scene.enter();
                    break;
                case 4:
                    world = new Viewport(this);
                    world.setDetail(settings[2]);
                    try {
                        byte curLevel = levelNumber;
                        // Saves the level being entered as the current level before the map loads;
                        // a failed save does not stop the load.
                        settings[3] = curLevel;
                        try {
                            saveSettings();
                        } catch (Exception ex) {
                            // swallowed
                        }
                        // Gives the bar an initial 900 of its 10000; objectLoaded and layerLoaded
                        // add the rest as the map is read.
                        addProgress(900);
                        // Level files are numbered from 1, so level 0 reads /levels/1 with
                        // tileNames[0].
                        String mapPath = "/levels/" + (curLevel + 1);
                        String tileSet = "/tiles/" + tileNames[curLevel];
                        world.load(mapPath, "", new String[]{"", "", ""}, tileSet, "/gamedec.fpi");
                        interfaceImages = ResourceLoader.loadImages("/interface.fpi", null, null)[0];
                        // The HUD icon defaults to entry 8, the same icon that setHudText picks
                        // for modes 10 and 11.
                        hudIcon = interfaceImages[8];
                        world.pauseMenu = new MenuScreen(whiteImages, grayImages);
                        world.messageBox = new StatusPanel(font);
                        LevelScript.start(curLevel);
                        // levelIndex changes only after the whole level has loaded; checkpoints,
                        // restarts and nextLevel all rely on it.
                        levelIndex = curLevel;
                    } catch (IOException ioe) {
                        // swallowed
                    }
                    break;
                case 6:
                    try {
                        scrollSpeed = -1;
                        aboutLines = ResourceLoader.readLines(
                                "/" + Brat2.languages[settings[5]] + "/about.txt", 0);
                        Vector v = new Vector();
                        // Empty lines are kept as blank rows; other lines are wrapped to the full
                        // 208 pixel width.
                        for (int k = 0; k < aboutLines.length; k++) {
                            if (aboutLines[k].length() == 0) {
                                v.addElement(aboutLines[k]);
                            } else {
                                String[] lines = ResourceLoader.wrapText(aboutLines[k], 208, font);
                                for (int m = 0; m < lines.length; m++) {
                                    v.addElement(lines[m]);
                                }
                            }
                        }
                        String[] second = new String[v.size()];
                        for (int k = 0; k < second.length; k++) {
                            second[k] = (String) v.elementAt(k);
                        }
                        int[] idx = ResourceLoader.findLines(second, "[flysoft]");
                        logoLine = idx.length > 0 ? (short) idx[0] : -1;
                        // Needs a "[stay_here]" line in the file, since the first match is taken
                        // without a check.
                        stayHereLine = (short) ResourceLoader.findLines(second, "[stay_here]")[0];
                        // Sized for the rows minus the removed markers. For example, 20 rows with
                        // both markers give 18.
                        aboutLines = new String[logoLine != -1 ? second.length - 2 : second.length - 1];
                        int k2 = 0;
                        for (int m = 0; m < second.length; m++) {
                            if (second[m].compareTo("[flysoft]") != 0
                                    && second[m].compareTo("[stay_here]") != 0) {
                                aboutLines[k2++] = second[m];
                            }
                        }
                        titleImages = ResourceLoader.loadImages("/titres.fpi", null, null)[0];
                    } catch (IOException ioe) {
                        // swallowed
                    }
                    scrollY = 69;
                    // The first block is the rows before the stay marker plus the first title
                    // image. The lower block starts right after it, below y 69.
                    scrollHeight = (short) (stayHereLine * (font.spaceWidth + 1) + titleImages[0].getHeight());
                    scrollBottom = (short) (scrollY + scrollHeight);
                    break;
                case 8:
                    form = new FriendForm(texts[formKey]);
                    break;
                case 9:
                    // Message screens wrap to 156 pixels, leaving a 26 pixel border on each side
                    // of the 208 pixel screen.
                    messageLines = ResourceLoader.wrapText(texts[sendingKey], 156, font);
                    progress = 0;
                    try {
                        progressImages = ResourceLoader.loadImages("/loading.fpi", null, null)[0];
                    } catch (IOException ioe) {
                        // swallowed
                    }
                    break;
                case 10:
                    messageLines = ResourceLoader.wrapText(texts[sentKey], 156, font);
                    break;
                case 11:
                    messageLines = ResourceLoader.wrapText(texts[notSentKey], 156, font);
                    break;
                case 12:
                    messageLines = ResourceLoader.wrapText(texts[nameKey], 156, font);
                    break;
                case 13:
                    messageLines = ResourceLoader.wrapText(
                            texts[keyLabel] + " " + null + " "
                            + texts[valueKey] + " " + null + " " + null,
                            156, font);
                    break;
                case 14:
                    messageLines = ResourceLoader.wrapText(texts[quitKey], 156, font);
                    break;
            }
            typeLoaded[type] = true;
        }
        // The state changes before the loading images are dropped, so paint is no longer in state
        // 1 when they become null.
        enterState(finalState);
        synchronized (this) {
            loadingImages = null;
        }
    }

    /**
     * Reloads the current level's map at the given room and hides the message box's progress
     * display.
     */
    private void startLevel(byte room) throws IOException {
        levelPhase = 0;
        world.reloadMap("/levels/" + (levelIndex + 1), room);
        instance.world.messageBox.showProgress(false);
    }

    /**
     * Restores the player from the stored checkpoint only when the checkpoint prompt is up or the
     * player is dead. In every case the world returns to mode 0 and is unpaused.
     */
    public final void restoreCheckpoint() {
        Settings player = (Settings) instance.world.player;
        if (levelPhase == 4 || player.isDead()) {
            LevelObject checkpoint = player.checkpoint;

            try {
                instance.startLevel(checkpoint.room);
            } catch (IOException e) {
                // swallowed
            }

            player.resetState();
            player.flipped = checkpoint.flipped;
            player.setAction(player.action);
            // params[0] holds the health, params[1] to [5] the five player values, and params[6]
            // the held item.
            player.setHealth(checkpoint.params[0]);
            System.arraycopy(checkpoint.params, 1, player.values, 0, 5);
            Settings.heldItem = checkpoint.params[6];
            player.facing = checkpoint.getFacing();
            player.x = checkpoint.x;
            // Aligns the feet with the checkpoint's bottom. For example, checkpoint y 100 and
            // height 32 with a player 40 high give y 92.
            player.y = (short) (checkpoint.y + checkpoint.height - player.height);
            player.setMotion(45, Short.MIN_VALUE, player.moveMode);
            // The reload may have removed the player, so it is added back and becomes the camera
            // target again.
            if (!instance.world.containsObject(player)) {
                instance.world.addObject(player);
            }

            instance.world.cameraTarget = player;
            instance.world.centerOn(player);
            LevelScript.start(levelIndex);
        }

        instance.world.setMode((byte) 0, false);
        instance.world.paused = false;
    }

    /**
     * Reloads the map from room 0 and restarts the level script. The held item is cleared only
     * when the reload did not throw.
     */
    public final void restartLevel() {
        try {
            instance.startLevel((byte) 0);
            Settings.heldItem = 0;
        } catch (IOException e) {
            // swallowed
        }

        LevelScript.start(levelIndex);
        instance.world.setMode((byte) 0, false);
        instance.world.paused = false;
    }

    /**
     * Goes through loadLevel, so the next level's briefing is shown before its map loads.
     */
    public static void nextLevel() {
        instance.loadLevel((byte) (instance.levelIndex + 1));
        Settings.heldItem = 0;
    }

    /**
     * Keeps the codes that pass isVisible with both levels 0, so only the detail level 0 type
     * filter applies. For example, at detail 0, {41, 10} becomes {10}.
     */
    public final short[] filterCodes(short[] codes) {
        short[] kept = new short[codes.length];
        int count = 0;

        for (int i = 0; i < codes.length; ++i) {
            if (isVisible(codes[i], (byte) 0, (byte) 0)) {
                kept[count++] = codes[i];
            }
        }

        short[] result = new short[count];
        System.arraycopy(kept, 0, result, 0, count);
        return result;
    }

    /**
     * Reads one entity record: type, x and y as shorts, then life, layer and level bytes, then
     * fields that depend on the type. Each type's fields are read even when the object is hidden,
     * so the stream stays aligned for the next record. Types not listed below read nothing more
     * and create nothing.
     */
    public final void readEntity(DataInputStream stream, byte minLevel) {
        try {
            short type = stream.readShort();
            MenuBase obj = null;
            short x = stream.readShort();
            short y = stream.readShort();
            byte life = stream.readByte();
            byte layer = stream.readByte();
            byte level = stream.readByte();
            boolean visible = isVisible(type, minLevel, level);
            // These types carry no further data and create no object
            if (type != 600 && type != 8 && type != 601 && type != 5 && type != 7 && type != 9 && type != 602
                    && type != 603) {
                if (type == 0) {
                    // The first byte after the common header is skipped for the player. The next
                    // four bytes fill the array ahead of a trailing 0.
                    stream.readByte();
                    MenuBase player = new Settings(type, x, y, life, stream.readBoolean(), stream.readByte(),
                            new byte[]{stream.readByte(), stream.readByte(), stream.readByte(), stream.readByte(), 0},
                            (byte) 0, true, (short) 0, layer, level);
                    if (visible) {
                        obj = player;
                    }
                } else if (isRange10To13(type)) {
                    boolean flag = stream.readBoolean();
                    byte value = stream.readByte();
                    byte value2 = stream.readByte();
                    boolean flag2 = stream.readBoolean();
                    short shortValue = stream.readShort();
                    // Object is built only when visible, after its fields have already been
                    // consumed.
                    if (visible) {
                        obj = new Settings(type, x, y, life, flag, value, null, value2, flag2, shortValue, layer,
                                level);
                    }
                } else if (type == 14) {
                    boolean flag = stream.readBoolean();
                    if (visible) {
                        obj = new Settings(type, x, y, life, flag, (byte) 0, null, (byte) 0, true, (short) 0, layer,
                                level);
                    }
                } else if (type == 2) {
                    if (visible) {
                        (obj = new LevelObject(type, (short) 0, (short) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0)).enabled = false;
                        obj.setState((byte) 0);
                    }
                } else if (type == 1) {
                    byte param0 = stream.readByte();
                    if (visible) {
                        LevelObject lo;
                        (lo = new LevelObject(type, x, y, life, layer, level, (byte) 1)).enabled = false;
                        lo.interactive = true;
                        lo.params[0] = param0;
                        lo.setState((byte) 0);
                        obj = lo;
                    }
                } else if (type == 30) {
                    if (visible) {
                        (obj = new LevelObject(type, x, y, life, layer, level, (byte) 7)).enabled = false;
                        obj.interactive = true;
                        obj.setState((byte) 0);
                    }
                } else if (type == 350) {
                    // Fields are read in stream order, which differs from the parameter slots they
                    // end up in.
                    byte state = stream.readByte();
                    byte param2 = stream.readByte();
                    byte param3 = stream.readByte();
                    boolean flipped = stream.readBoolean();
                    byte param0 = stream.readByte();
                    boolean flag5 = stream.readBoolean();
                    byte param1 = stream.readByte();
                    if (visible) {
                        LevelObject lo;
                        (lo = new LevelObject(type, x, y, life, layer, level, (byte) 8)).fixed = true;
                        lo.params[0] = param0;
                        lo.params[1] = param1;
                        lo.params[2] = param2;
                        lo.params[3] = param3;
                        lo.setFlag(5, flag5);
                        lo.flipped = flipped;
                        lo.setState(state);
                        lo.configure(flipped, state);
                        obj = lo;
                    }
                } else if (isRange340To350(type)) {
                    byte param0 = stream.readByte();
                    if (visible) {
                        LevelObject lo;
                        (lo = new LevelObject(type, x, y, life, layer, level, (byte) 1)).fixed = true;
                        lo.params[0] = param0;
                        lo.setState((byte) 0);
                        obj = lo;
                    }
                } else if (type == 352) {
                    if (visible) {
                        (obj = new LevelObject(type, x, y, life, layer, level, (byte) 0)).fixed = true;
                        obj.interactive = true;
                        obj.setState((byte) 0);
                    }
                } else if (type == 300) {
                    byte state = stream.readByte();
                    byte flag2 = stream.readByte();
                    byte param3 = stream.readByte();
                    if (visible) {
                        LevelObject lo;
                        (lo = new LevelObject(type, x, y, life, layer, level, (byte) 4)).setState(state);
                        lo.params[1] = -1;
                        lo.setFlag(2, flag2 != 0);
                        lo.params[3] = param3;
                        obj = lo;
                    }
                } else if (isRange100To149(type)) {
                    byte state = stream.readByte();
                    boolean toggled = stream.readBoolean();
                    if (visible) {
                        (obj = new LevelObject(type, x, y, life, layer, level, (byte) 0)).interactive = true;
                        obj.fixed = true;
                        obj.collidable = false;
                        obj.toggled = toggled;
                        obj.setState(state);
                    }
                } else if (isRange500To509(type)) {
                    if (visible) {
                        (obj = new LevelObject(type, x, y, life, layer, level, (byte) 0)).interactive = true;
                        obj.setState((byte) 0);
                    }
                } else if (isRange93To99(type)) {
                    boolean enabled = stream.readBoolean();
                    if (visible) {
                        (obj = new LevelObject(type, x, y, life, layer, level, (byte) 0)).setState((byte) 0);
                        obj.collidable = true;
                        obj.enabled = enabled;
                        if (enabled) {
                            obj.interactive = true;
                        }
                    }
                } else if (isRange200To299(type)) {
                    // The stream stores the inverse of toggled, hence the negation below.
                    boolean notToggled = stream.readBoolean();
                    boolean flag1 = stream.readBoolean();
                    if (visible) {
                        LevelObject lo;
                        (lo = new LevelObject(type, x, y, life, layer, level, (byte) 2)).interactive = true;
                        lo.fixed = true;
                        lo.flags[1] = true;
                        if (isRange250To299(type)) {
                            lo.collideHorizontal = true;
                            lo.collideVertical = true;
                            lo.collideShots = true;
                            lo.solid = true;
                        }
                        lo.toggled = !notToggled;
                        lo.setFlag(1, flag1);
                        lo.setState((byte) 0);
                        lo.setMotion(16, Short.MIN_VALUE, (byte) 0);
                        obj = lo;
                    }
                } else if (type == 422) {
                    byte param0 = stream.readByte();
                    stream.readByte();
                    byte targetId1 = stream.readByte();
                    byte targetId2 = stream.readByte();
                    byte targetId3 = stream.readByte();
                    if (visible) {
                        // Initial state counts how many linked objects are already in state 1
                        byte activeCount = 0;
                        // The three linked objects must already be in the world, so they have to
                        // appear earlier in the stream.
                        if (instance.world.getObject(targetId1).state == 1) {
                            activeCount = 1;
                        }
                        if (instance.world.getObject(targetId2).state == 1) {
                            activeCount++;
                        }
                        if (instance.world.getObject(targetId3).state == 1) {
                            activeCount++;
                        }
                        LevelObject lo;
                        (lo = new LevelObject(type, x, y, life, layer, level, (byte) 1)).fixed = true;
                        lo.collidable = true;
                        lo.params[0] = param0;
                        lo.setState(activeCount);
                        obj = lo;
                    }
                } else if (isRange420To429(type)) {
                    stream.readByte();
                    byte param0 = stream.readByte();
                    byte param1 = stream.readByte();
                    if (visible) {
                        LevelObject lo;
                        (lo = new LevelObject(type, x, y, life, layer, level, (byte) 2)).fixed = true;
                        lo.collidable = true;
                        lo.params[0] = param0;
                        lo.params[1] = param1;
                        lo.setState((byte) 0);
                        obj = lo;
                    }
                } else if (type == 552) {
                    byte param0 = stream.readByte();
                    byte param1 = stream.readByte();
                    byte state = stream.readByte();
                    byte targetId = stream.readByte();
                    if (visible) {
                        LevelObject lo;
                        (lo = new LevelObject(type, x, y, life, layer, level, (byte) 5)).fixed = true;
                        lo.collidable = true;
                        lo.params[0] = param0;
                        lo.params[1] = param1;
                        lo.params[2] = targetId;
                        LevelObject target;
                        // Sets the target's flag at its own offset plus 3 to match this object's
                        // state. The offset is kept in params[3], and the target must have been
                        // read earlier.
                        byte flagOffset = (target = (LevelObject) instance.world.getObject(targetId)).getFlagOffset();
                        target.setFlag(flagOffset + 3, state == 1);
                        lo.params[3] = flagOffset;
                        lo.setState(state);
                        obj = lo;
                    }
                } else if (type == 551) {
                    byte param0 = stream.readByte();
                    byte param1 = stream.readByte();
                    if (visible) {
                        LevelObject lo;
                        (lo = new LevelObject(type, x, y, life, layer, level, (byte) 8)).fixed = true;
                        lo.collidable = true;
                        lo.params[0] = param0;
                        lo.params[1] = param1;
                        lo.setState((byte) 0);
                        obj = lo;
                    }
                } else if (isRange411To419(type)) {
                    byte param0 = stream.readByte();
                    byte param1 = stream.readByte();
                    byte param2 = stream.readByte();
                    byte param3 = stream.readByte();
                    byte param4 = stream.readByte();
                    byte param5 = stream.readByte();
                    if (visible) {
                        LevelObject lo;
                        (lo = new LevelObject(type, x, y, life, layer, level, (byte) 6)).fixed = true;
                        lo.collidable = true;
                        lo.setState((byte) 0);
                        lo.params[0] = param0;
                        lo.params[1] = param1;
                        lo.params[2] = param2;
                        lo.params[3] = param3;
                        lo.params[4] = param4;
                        lo.params[5] = param5;
                        obj = lo;
                    }
                } else if (isHazard(type)) {
                    byte param0 = stream.readByte();
                    byte param1 = stream.readByte();
                    if (visible) {
                        LevelObject lo;
                        (lo = new LevelObject(type, x, y, life, layer, level, (byte) 2)).fixed = true;
                        lo.collidable = true;
                        lo.params[0] = param0;
                        lo.params[1] = param1;
                        lo.setState((byte) 0);
                        obj = lo;
                    }
                } else if (isRange55To59(type)) {
                    byte startAtFirst = stream.readByte();
                    short firstY = stream.readShort();
                    short secondY = stream.readShort();
                    byte[] extra = {stream.readByte(), stream.readByte(), stream.readByte(), stream.readByte(),
                            stream.readByte(), stream.readByte()};
                    if (visible) {
                        // Starts at the first y only when the byte is 1; any other value starts at
                        // the second.
                        short startY = startAtFirst == 1 ? firstY : secondY;
                        LevelObject lo;
                        (lo = new LevelObject(type, x, startY, life, layer, level, (byte) 14)).fixed = true;
                        lo.params[4] = startAtFirst;
                        lo.setValue(0, firstY);
                        lo.setValue(2, secondY);
                        // The six extra bytes fill params[5] to [10].
                        System.arraycopy(extra, 0, lo.params, 5, extra.length);
                        lo.setState((byte) 0);
                        obj = lo;
                    }
                } else if (isRange50To54(type)) {
                    if (visible) {
                        (obj = new LevelObject(type, x, y, life, layer, level, (byte) 0)).fixed = true;
                        obj.setState((byte) 0);
                    }
                } else if (type == 75) {
                    if (visible) {
                        (obj = new LevelObject(type, x, y, life, layer, level, (byte) 0)).collideHorizontal = false;
                        obj.collideVertical = false;
                        obj.interactive = true;
                        obj.setState((byte) 0);
                    }
                } else if (!inRange(type, (short) 40, (short) 49) && !inRange(type, (short) 60, (short) 89)) {
                    if (isRange150To199(type)) {
                        byte param0 = stream.readByte();
                        byte param1 = stream.readByte();
                        if (visible) {
                            LevelObject lo;
                            (lo = new LevelObject(type, x, y, life, layer, level, (byte) 3)).setState((byte) 0);
                            lo.params[0] = param0;
                            lo.params[1] = param1;
                            lo.params[2] = 0;
                            obj = lo;
                        }
                    } else if (isRange450To499(type)) {
                        if (visible) {
                            (obj = new LevelObject(type, x, y, life, layer, level, (byte) 0)).interactive = true;
                            obj.setState((byte) 0);
                        }
                    } else if (type == 550) {
                        if (visible) {
                            (obj = new LevelObject(type, x, y, life, layer, level, (byte) 1)).collideHorizontal = false;
                            obj.collideVertical = false;
                            obj.enabled = false;
                            obj.interactive = false;
                            obj.setState((byte) 0);
                        }
                    } else if (isRange510To519(type) && visible) {
                        (obj = new LevelObject(type, x, y, (byte) 100, layer, level, (byte) 0)).interactive = true;
                        obj.setState((byte) 0);
                    }
                } else if (visible) {
                    obj = new Npc(instance.world, type, x, y, life, layer, level);
                }

                if (obj != null) {
                    this.world.addObject(obj);
                    // The player object becomes the world's player and camera target, and the view
                    // centers on it at once.
                    if (type == 0) {
                        this.world.player = obj;
                        this.world.cameraTarget = obj;
                        this.world.centerOn(obj);
                    }
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * At detail level 0 the listed types are dropped. Otherwise an object shows when its level is
     * at least minLevel. For example, minLevel 1 hides a level 0 object.
     */
    private static boolean isVisible(short type, byte minLevel, byte level) {
        switch (settings[2]) {
            case 0:
                // With settings[2] == 0 these object types are skipped
                if (type == 41 || type == 70 || type == 71 || type == 2 || type == 72 || type == 75 || type == 603
                        || type == 550 || type == 74) {
                    return false;
                }
                break;
        }

        return level >= minLevel;
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The erased generic cast lets a checked exception pass unchanged without being declared.
        // The RuntimeException return type lets callers write throw rethrow(t).
        throw (T) thrown;
    }

}
