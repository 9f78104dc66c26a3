/*
 * Runs the game's front end as a state machine: two splash images fade in and out on a timed
 * schedule, then a language list appears, then a main menu that leads to options, graphics
 * quality, level select, help and info text screens. update makes one step per call. It first runs
 * any confirmed selection, then handles input or animation for the state that results, and paint
 * draws whatever that state shows from the same fields. Confirming takes two phases: checkConfirm
 * colors the highlight bar, a later paint sets selectionPending, and the next update runs the
 * action. Settings and texts live in the shared Game arrays, and a Timer schedules a BlinkTask
 * with this screen after a random delay.
 */
package classes;

import brat2.Brat2;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * In the menu groups the state code is a multiple of ten, or 111, while the screen waits for
 * input; the codes just above it animate a slide or scroll and then return to it. Codes 11 to 16
 * are intro steps, 70 is help and 110 is an info text.
 */
final class MenuScreen2 implements GameScene {
    /**
     * Current screen code; update is the only method that changes it, and paint only reads it.
     */
    private byte state;
    /**
     * Y of the first language row, set in showLanguageMenu so that the seven rows sit vertically
     * centered on the 208-pixel screen.
     */
    private int listTop;
    // Which of the ten main menu entries are shown
    private static final boolean[] itemVisible = {false, false, true, true, true, true, false, true, true, true};
    /**
     * Rows in the level list, including the final Back row; set from Game.settings[4] when the
     * list opens and used as the wrap modulus while it scrolls.
     */
    private static byte levelCount = 9;
    /**
     * Row count of the labels menus (options and graphics), used by paint's row loops; it is
     * static, so it keeps its value across instances.
     */
    private static byte itemCount = 0;
    /**
     * Updates left before the next intro step: 10 gives a pause at the start and end of each fade,
     * 1 makes the fade step on every update, and 40 is the wait in state 15.
     */
    private byte frames = 10;
    /**
     * Shared by drawHighlight (confirm delay) and drawArrows (pressed-arrow display), both of
     * which post-increment it while painting, so in the scroll menus it advances twice per frame.
     */
    private byte tickCounter = 0;
    private BitmapFont font;
    private Image[] images;
    private Image currentImage;
    /**
     * Image drawn under each menu; when it is null, drawBackground fills a plain black or white
     * square instead.
     */
    private Image background = null;
    /**
     * Glyph image sets that are swapped into font.glyphImages before each draw: highlightColors
     * for selected rows and text screens, normalColors for every other row.
     */
    private Image[] highlightColors = null;
    private Image[] normalColors = null;
    /**
     * Fade level passed to ResourceLoader.fadeImage; the intro moves it between -230 and 0, and at
     * 0 the unfaded image is shown.
     */
    private short logoOffset = 0;
    /**
     * In the intro it decides whether currentImage is drawn; in the menus it decides whether
     * images[4] is drawn at the bottom center.
     */
    private boolean imageShown = false;
    private Timer timer = null;
    /**
     * Wrapped lines of the help or info text on screen; returnToMain clears it.
     */
    private String[] helpLines = null;
    /**
     * Rows drawn by the main scroll list; the six blanks are replaced by choices in showMainMenu.
     */
    private String[] cursorLabels = {" ", " ", " ", " ", " ", " "};
    /**
     * Labels of the visible main entries, packed in order; only the first cursorCount slots belong
     * to the current menu.
     */
    private final String[] choices = new String[10];
    /**
     * Labels for the options or graphics menu; while it is null, those screens draw only the bar.
     */
    private String[] labels = null;
    private String[] levelLabels = null;
    /**
     * Number of visible main entries; it is the wrap modulus of the main list and must not be zero
     * when the list scrolls or selects.
     */
    private byte cursorCount = 0;
    /**
     * Entry drawn in row 0 of a scroll list; the entry under the bar in row 2 is (scrollIndex + 2)
     * modulo the entry count.
     */
    private byte scrollIndex = 0;
    /**
     * Maps a packed main-list position back to its fixed entry number 0 to 9, which update
     * switches on.
     */
    private int[] cursorToIndex = new int[10];
    /**
     * Pixel offset of a running scroll or slide; it moves 3 per update until it reaches plus or
     * minus 18, one row pitch, and then resets to 0.
     */
    private byte scrollOffset = 0;
    /**
     * Scroll-list row drawn with highlight glyphs: 2 at rest, 3 while scrolling down and 1 while
     * scrolling up, so the row moving under the bar lights up.
     */
    private byte highlightRow = 2;
    /**
     * Highlighted row in the options, graphics, language and state-40 menus; update clamps it to
     * that menu's range before starting a slide.
     */
    private byte selectedItem = 0;
    /**
     * Index of the first text line shown in help and info screens.
     */
    private short helpScroll;
    /**
     * Set while the up or down arrow should show its pressed icon; drawArrows clears both after a
     * few ticks.
     */
    private boolean upDown = false;
    private boolean downDown = false;
    /**
     * Top-left corner of the 170 by 15 highlight bar, placed 2 pixels above the label baseline row
     * it covers (label at 162, bar at 160).
     */
    private short highlightX;
    private short highlightY;
    /**
     * True from a confirm press until the action runs; while it is set, menu states ignore input
     * and the bar takes the confirm color.
     */
    private boolean confirming = false;
    /**
     * Set by drawHighlight or the intro states; the next update acts on the current selection and
     * clears it.
     */
    private boolean selectionPending = false;
    /**
     * Color that drawBackground fills with when no image is given; it is static and only changed
     * through setFlashWhite.
     */
    private static boolean flashWhite = false;
    /**
     * Set when a fade reaches its end; the following step, after a 10-update hold, moves to the
     * next state instead of fading further.
     */
    private boolean atLimit = false;
    // Menu to go back to after an info text screen
    private static byte infoReturnState = 0;
    /**
     * highlightY when a slide starts; the slide adds scrollOffset to it, so the bar finishes
     * exactly one 18-pixel row away.
     */
    private short slideBaseY = 0;

    /**
     * Loads the splash and menu images and the font, and reports loading progress twice; the two
     * glyph image sets are supplied by the caller.
     */
    MenuScreen2(Image[] highlightColors, Image[] normalColors) {
        try {
            // Only the first returned image set is kept; elsewhere index 0 is the background, 3
            // and 5 are the splash images and 4 is drawn at the bottom of menus.
            this.images = ResourceLoader.loadImages("/mdec.fpi", new short[]{0, 3, 4, 5}, null)[0];
        }
        catch (IOException ignored) {
        }
        this.currentImage = this.images[3];
        Game.addProgress(10);
        this.font = new BitmapFont("/fonts/font.ffp", false);
        this.highlightColors = highlightColors;
        this.normalColors = normalColors;
        // Text starts with the highlight glyphs until a paint path switches them.
        this.font.glyphImages = highlightColors;
        Game.addProgress(10);
        // Timer for the blink task; it is created here and cancelled in release.
        this.timer = new Timer();
    }

    /**
     * On the first entry it starts the intro at state 11; after that it goes straight to the main
     * menu, since Brat2.resumed stays true.
     */
    final void enter() {
        if (!Brat2.resumed) {
            // Resets the setting that the options menu shows with its first on/off icon.
            Game.settings[0] = 0;
            this.state = (byte)11;
            this.frames = 10;
            this.imageShown = false;
            // Start of the first fade: fully faded, with nothing shown until frames runs down from
            // 10.
            this.logoOffset = -230;
        } else {
            this.background = this.images[0];
            this.showMainMenu();
            this.scheduleBlink();
        }
        // Any later entry skips the intro.
        Brat2.resumed = true;
    }

    /**
     * Drops the image references and stops the timer; because scheduleBlink uses the timer, no
     * blink may be scheduled after this.
     */
    final void release() {
        this.images = null;
        this.currentImage = null;
        this.background = null;
        this.timer.cancel();
        this.timer = null;
    }

    public final void paint(Graphics g) {
        switch (this.state) {
            case 11: 
            case 12: 
            case 13: 
            case 14: 
            case 15: 
            case 16: {
                // Splash states draw the background image first. States 11 to 14 then cover it
                // with a plain square, so the splash fades over black or white.
                MenuScreen2.drawBackground(g, this.images[0]);
                if (this.state == 15 || this.state == 16) {
                    // Anchor 17 is HCENTER|TOP, so the image hangs centered from y 150.
                    g.drawImage(this.images[4], 104, 150, 17);
                    return;
                }
                MenuScreen2.drawBackground(g, null);
                if (!this.imageShown) break;
                // Anchor 3 is HCENTER|VCENTER, which centers the splash on the screen.
                g.drawImage(this.currentImage, 104, 104, 3);
                return;
            }
            case 40: 
            case 41: 
            case 42: {
                MenuScreen2.drawBackground(g, this.background);
                this.drawHighlight(g);
                if (this.labels == null) return;
                // Rows are drawn bottom to top at an 18-pixel pitch from y 126, each centered by
                // halving the spare width; a 60-pixel label, for example, starts at (208 - 60) >>
                // 1 = 74.
                for (int i = itemCount - 1; i >= 0; --i) {
                    int margin;
                    // In this menu row 0 always uses the highlight glyphs, as well as the selected
                    // row.
                    if (i == this.selectedItem || i == 0) {
                        this.font.glyphImages = this.highlightColors;
                        margin = 208 - this.font.stringWidth(this.labels[i]);
                        this.font.drawString(g, margin >> 1, 126 + i * 18, this.labels[i]);
                        continue;
                    }
                    this.font.glyphImages = this.normalColors;
                    margin = 208 - this.font.stringWidth(this.labels[i]);
                    this.font.drawString(g, margin >> 1, 126 + i * 18, this.labels[i]);
                }
                return;
            }
            case 50: 
            case 51: 
            case 52: {
                MenuScreen2.drawBackground(g, this.background);
                if (this.imageShown) {
                    g.drawImage(this.images[4], 104, 150, 17);
                }
                this.drawHighlight(g);
                // The main list passes cursorCount so that the wrap matches the number of visible
                // entries.
                this.drawScrollList(g, this.cursorLabels, this.cursorCount);
                this.drawArrows(g, true);
                return;
            }
            case 60: 
            case 61: 
            case 62: {
                MenuScreen2.drawBackground(g, this.background);
                if (this.imageShown) {
                    g.drawImage(this.images[4], 104, 150, 17);
                }
                this.drawHighlight(g);
                if (this.labels == null) return;
                for (int i = itemCount - 1; i >= 0; --i) {
                    int margin;
                    if (i == this.selectedItem) {
                        this.font.glyphImages = this.highlightColors;
                        margin = 208 - this.font.stringWidth(this.labels[i]);
                        this.font.drawString(g, margin >> 1, 126 + i * 18, this.labels[i]);
                    } else {
                        this.font.glyphImages = this.normalColors;
                        margin = 208 - this.font.stringWidth(this.labels[i]);
                        this.font.drawString(g, margin >> 1, 126 + i * 18, this.labels[i]);
                    }
                    // Icons 9 and 8 mark a setting equal to 1, and 7 and 6 any other value; the
                    // odd icon of each pair is used when its row is selected. The icons sit beside
                    // rows 0 and 1.
                    int firstIcon = this.selectedItem == 0 ? (Game.settings[0] == 1 ? 9 : 7) : (Game.settings[0] == 1 ? 8 : 6);
                    g.drawImage(Game.globalImages[firstIcon], 154, 127, 0);
                    int secondIcon = this.selectedItem == 1 ? (Game.settings[1] == 1 ? 9 : 7) : (Game.settings[1] == 1 ? 8 : 6);
                    g.drawImage(Game.globalImages[secondIcon], 154, 145, 0);
                }
                return;
            }
            case 70: {
                MenuScreen2.drawBackground(g, this.background);
                MenuScreen2.drawInfoFrame(g);
                this.drawHelpText(g, false, false);
                this.drawArrows(g, false);
                this.font.glyphImages = this.normalColors;
                // Back label is right-aligned 5 pixels from the edge and placed one spaceWidth
                // above the bottom.
                int x = 208 - this.font.stringWidth(Game.texts[Game.backKey]) - 5;
                this.font.drawString(g, x, 208 - this.font.spaceWidth, Game.texts[Game.backKey]);
                return;
            }
            case 90: 
            case 91: 
            case 92: {
                MenuScreen2.drawBackground(g, this.background);
                if (this.imageShown) {
                    g.drawImage(this.images[4], 104, 150, 17);
                }
                this.drawHighlight(g);
                // The level list wraps by levelCount, which update set when the list opened.
                this.drawScrollList(g, this.levelLabels, levelCount);
                this.drawArrows(g, true);
                break;
            }
            case 100: 
            case 101: 
            case 102: {
                MenuScreen2.drawBackground(g, this.background);
                this.drawHighlight(g);
                if (this.labels == null) return;
                for (int i = itemCount - 1; i >= 0; --i) {
                    int margin;
                    if (i == this.selectedItem) {
                        this.font.glyphImages = this.highlightColors;
                        margin = 208 - this.font.stringWidth(this.labels[i]);
                        this.font.drawString(g, margin >> 1, 126 + i * 18, this.labels[i]);
                        // Only the row whose index equals the current graphics setting gets a
                        // marker icon, 9 if selected and 8 otherwise.
                        if (Game.settings[2] == i) {
                            g.drawImage(Game.globalImages[9], 154, 127 + i * 18, 0);
                        }
                    } else {
                        this.font.glyphImages = this.normalColors;
                        margin = 208 - this.font.stringWidth(this.labels[i]);
                        this.font.drawString(g, margin >> 1, 126 + i * 18, this.labels[i]);
                        if (Game.settings[2] == i) {
                            g.drawImage(Game.globalImages[8], 154, 127 + i * 18, 0);
                        }
                    }
                }
                return;
            }
            case 110: {
                MenuScreen2.drawBackground(g, this.background);
                MenuScreen2.drawInfoFrame(g);
                // Info text is centered both ways, unlike help, which is left-aligned and can
                // scroll.
                this.drawHelpText(g, true, true);
                this.font.glyphImages = this.normalColors;
                int x = 208 - this.font.stringWidth(Game.texts[Game.backKey]) - 5;
                this.font.drawString(g, x, 208 - this.font.spaceWidth, Game.texts[Game.backKey]);
                return;
            }
            case 111: 
            case 112: 
            case 113: {
                MenuScreen2.drawBackground(g, this.background);
                this.drawHighlight(g);
                if (Brat2.languageNames == null) return;
                // Exactly seven language names are drawn, matching the 0 to 6 clamp in update's
                // state 111.
                for (int i = 6; i >= 0; --i) {
                    int margin;
                    if (i == this.selectedItem) {
                        this.font.glyphImages = this.highlightColors;
                        margin = 208 - this.font.stringWidth(Brat2.languageNames[i]);
                        this.font.drawString(g, margin >> 1, this.listTop + i * 18, Brat2.languageNames[i]);
                        continue;
                    }
                    this.font.glyphImages = this.normalColors;
                    margin = 208 - this.font.stringWidth(Brat2.languageNames[i]);
                    this.font.drawString(g, margin >> 1, this.listTop + i * 18, Brat2.languageNames[i]);
                }
                return;
            }
        }
    }

    /**
     * Black band from y 19 to 186 with frame images at its top and bottom edges, used behind help
     * and info text.
     */
    private static void drawInfoFrame(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 19, 208, 167);
        g.drawImage(Game.globalImages[1], 0, 20, 0);
        g.drawImage(Game.globalImages[0], 0, 183, 0);
    }

    // Draws a wrapping list of nine rows starting at scrollIndex, clipped to the menu band
    private void drawScrollList(Graphics g, String[] items, byte count) {
        // With no items nothing is drawn; count must be positive for the modulo below.
        if (items == null) return;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Rows outside the band from y 142 to 192 are cut off, so of the nine rows only those near
        // the bar show.
        g.setClip(0, 142, 208, 50);
        for (int i = 0; i < 9; ++i) {
            int margin;
            // The list wraps: with count 7 and scrollIndex 5, rows 0 to 3 show entries 5, 6, 0 and
            // 1, and entry 0 sits under the bar in row 2.
            int index = (this.scrollIndex + i) % count;
            if (i == this.highlightRow) {
                this.font.glyphImages = this.highlightColors;
                margin = 208 - this.font.stringWidth(items[index]);
                this.font.drawString(g, margin >> 1, 126 + i * 18 + this.scrollOffset, items[index]);
                continue;
            }
            this.font.glyphImages = this.normalColors;
            margin = 208 - this.font.stringWidth(items[index]);
            this.font.drawString(g, margin >> 1, 126 + i * 18 + this.scrollOffset, items[index]);
        }
        // Restores the caller's clip so that later drawing is not confined to the band.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws up to nine lines from helpScroll at a 14-pixel pitch, either from y 42 and x 11 or
     * centered on both axes.
     */
    private void drawHelpText(Graphics g, boolean centerVertically, boolean centerHorizontally) {
        // The shift binds after the subtraction: five lines give (163 - 70) >> 1 = 46, so the text
        // starts at y 66.
        int top = centerVertically ? 20 + (163 - this.helpLines.length * 14 >> 1) : 42;
        for (int i = 8; i >= 0; --i) {
            this.font.glyphImages = this.highlightColors;
            try {
                int x = centerHorizontally ? 208 - this.font.stringWidth(this.helpLines[this.helpScroll + i]) >> 1 : 11;
                this.font.drawString(g, x, top + i * 14, this.helpLines[this.helpScroll + i]);
            }
            catch (Exception ignored) {
            }
        }
    }

    /**
     * Draws the up and down arrows, with the pressed icon for a key that was just used; inMenu
     * chooses the positions around the scroll band instead of the text frame.
     */
    private void drawArrows(Graphics g, boolean inMenu) {
        int upIcon = this.upDown ? 3 : 2;
        int downIcon = this.downDown ? 5 : 4;
        int y = inMenu ? 137 : 29;
        g.drawImage(Game.globalImages[upIcon], 100, y, 0);
        y = inMenu ? 194 : 173;
        g.drawImage(Game.globalImages[downIcon], 100, y, 0);
        // The pressed icons clear when the shared counter reaches 3, a few paints after the key
        // reset it to 0.
        if (this.tickCounter++ == 3) {
            this.downDown = false;
            this.upDown = false;
        }
    }

    /**
     * Fills the bar in the confirm color while confirming and in the idle color otherwise.
     */
    private void drawHighlight(Graphics g) {
        if (this.confirming) {
            g.setColor(14090240);
        } else {
            g.setColor(4011817);
        }
        g.fillRoundRect(this.highlightX, this.highlightY, 170, 15, 4, 4);
        if (!this.confirming) return;
        // Post-increment means selectionPending is set on the paint that sees the value 2; in
        // scroll menus drawArrows also counts up the same field, so that paint comes sooner.
        if (this.tickCounter++ == 2) {
            this.selectionPending = true;
        }
    }

    // Draws the background followed by ten random sparkles
    private static void drawBackground(Graphics g, Image image) {
        // A null image means a full-screen fill in white or black, depending on flashWhite.
        if (image == null) {
            if (flashWhite) {
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0);
            }
            g.fillRect(0, 0, 208, 208);
        } else {
            g.drawImage(image, 0, 0, 0);
        }
        // Each sparkle is a diagonal run of single pixels going down-left, each brighter than the
        // last, because every step adds the same gray increment to all three channels; a short
        // stroke then ends it.
        int remaining = 10;
        while (remaining > 0) {
            int x = ResourceLoader.random(208);
            int y = ResourceLoader.random(208);
            int color = 1052688;
            int length = 2 + ResourceLoader.random(10);
            int step;
            for (step = 0; step < length; ++step) {
                g.setColor(color);
                g.drawLine(x - step, y + step, x - step, y + step);
                color += 1052688;
            }
            g.setColor(color);
            g.drawLine(x - step, y + step, x - 2 - step, y + 2 + step);
            --remaining;
        }
    }

    /**
     * Jumps to state 15, which waits 40 updates showing the menu image and then opens the language
     * menu.
     */
    private void skipIntro() {
        this.state = 15;
        this.frames = 40;
    }

    /**
     * Rebuilds the main list from the fixed entries, showing or hiding four of them according to
     * saved progress, language availability and the link, then puts the first visible entry under
     * the bar.
     */
    private void showMainMenu() {
        this.imageShown = false;
        // Entry 0 needs a saved level in settings[3]; entry 1 needs settings[4] above 0.
        itemVisible[0] = Game.settings[3] >= 0;
        itemVisible[1] = Game.settings[4] > 0;
        itemVisible[5] = Brat2.languages != null;
        itemVisible[7] = Brat2.instance.wapLink != null;
        byte count = 0;
        // Visible entries are packed in order; their labels are Game.texts at the same entry
        // number.
        for (byte index = 0; index < 10; index = (byte)(index + 1)) {
            if (!itemVisible[index]) continue;
            this.choices[count] = Game.texts[index];
            this.cursorToIndex[count] = index;
            count = (byte)(count + 1);
        }
        this.cursorCount = count;
        this.state = 50;
        this.highlightX = 19;
        this.highlightY = 160;
        this.cursorLabels = this.choices;
        // Row 2 shows (cursorCount - 2 + 2) modulo cursorCount = 0; with 7 entries, for example,
        // scrollIndex 5 puts entry 0 under the bar.
        this.scrollIndex = (byte)(this.cursorCount - 2);
        this.highlightRow = 2;
    }

    /**
     * Called once per frame. A pending selection is acted on first, and then the switch below runs
     * for the state that results, so one call can both change screens and make the first step of
     * the new state.
     */
    public final void update(GameCanvasLoop gameCanvasLoop) {
        if (this.selectionPending) {
            this.selectionPending = false;
            this.confirming = false;
            if (this.state == 50) {
                // Row 2 holds the chosen entry; cursorToIndex turns its packed position into the
                // fixed entry number switched on below. Entry 6 is hidden by itemVisible and so
                // falls to default.
                int index = (this.scrollIndex + 2) % this.cursorCount;
                switch (this.cursorToIndex[index]) {
                    case 0: {
                        Game.instance.loadLevel(Game.settings[3]);
                        break;
                    }
                    case 1: {
                        // The list holds settings[4] + 1 levels and a Back row; settings[4] = 3,
                        // for example, gives levelCount 5, with levels 0 to 3 and then Back.
                        levelCount = (byte)(Game.settings[4] + 2);
                        this.levelLabels = new String[levelCount];
                        for (int i = 0; i < levelCount; ++i) {
                            this.levelLabels[i] = Game.texts[Game.levelKey + i];
                        }
                        // The last slot is overwritten with the Back label.
                        this.levelLabels[levelCount - 1] = Game.texts[Game.backKey];
                        this.state = 90;
                        this.highlightX = 19;
                        this.highlightY = 160;
                        // Starts with the first level under the bar, by the same scrollIndex rule
                        // as the main menu.
                        this.scrollIndex = (byte)(levelCount - 2);
                        this.highlightRow = 2;
                        this.scrollOffset = 0;
                        break;
                    }
                    case 2: {
                        Game.instance.loadLevel((byte)0);
                        break;
                    }
                    case 3: {
                        this.showOptionsMenu();
                        break;
                    }
                    case 4: {
                        try {
                            // Text files are read from a folder named by the language chosen in
                            // settings[5]; on a read error helpLines keeps its previous value.
                            this.helpLines = ResourceLoader.loadTextLines("/" + Brat2.languages[Game.settings[5]] + "/help.txt", this.font);
                        }
                        catch (IOException ignored) {
                        }
                        this.state = 70;
                        this.helpScroll = 0;
                        break;
                    }
                    case 5: {
                        // Hands control to another screen through Game.setScreen with id 8; entry
                        // 8 below does the same with id 6.
                        Game.instance.setScreen(null, new byte[]{8}, (byte)8);
                        this.helpScroll = 0;
                        break;
                    }
                    case 7: {
                        try {
                            // Opens the link through the MIDlet platform request, ignores a
                            // missing connection handler and then exits the game.
                            Brat2.instance.platformRequest(Brat2.instance.wapLink);
                        }
                        catch (ConnectionNotFoundException ignored) {
                        }
                        Brat2.instance.exitGame();
                        this.helpScroll = 0;
                        break;
                    }
                    case 8: {
                        Game.instance.setScreen(null, new byte[]{6}, (byte)6);
                        this.helpScroll = 0;
                        break;
                    }
                    case 9: {
                        Brat2.instance.exitGame();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            } else if (this.state == 60) {
                switch (this.selectedItem) {
                    case 0: {
                        try {
                            // The first options row does not change any setting here; it shows
                            // nosound.txt as an info screen that returns to options.
                            this.helpLines = ResourceLoader.loadTextLines("/" + Brat2.languages[Game.settings[5]] + "/nosound.txt", this.font);
                        }
                        catch (IOException ignored) {
                        }
                        infoReturnState = 60;
                        this.state = 110;
                        this.helpScroll = 0;
                        break;
                    }
                    case 1: {
                        // Flips the setting between 0 and 1 and calls Game.vibrate right away.
                        Game.settings[1] = (byte)(1 - Game.settings[1]);
                        Game.vibrate();
                        break;
                    }
                    case 2: {
                        this.showGraphicsMenu();
                        break;
                    }
                    default: {
                        try {
                            // Back saves the settings, ignoring any failure, before leaving.
                            Game.saveSettings();
                        }
                        catch (Exception ignored) {
                        }
                        this.returnToMain();
                        break;
                    }
                }
            } else if (this.state == 90) {
                // Back is always the last row, at levelCount - 1; any other row loads the level
                // with the same index.
                int index = (this.scrollIndex + 2) % levelCount;
                if (index < levelCount - 1) {
                    Game.instance.loadLevel((byte)index);
                } else {
                    this.returnToMain();
                    // Row 2 then shows (cursorCount - 1 + 2) modulo cursorCount = 1, the second
                    // visible entry.
                    this.scrollIndex = (byte)(this.cursorCount - 1);
                }
            } else if (this.state == 111) {
                // Stores the chosen language and reloads the tutorial hints and all UI strings for
                // it before the main menu is built from those strings.
                Game.settings[5] = this.selectedItem;
                try {
                    Game.hintTexts = ResourceLoader.readLines("/" + Brat2.languages[Game.settings[5]] + "/tutorial.txt", 0);
                    Game.texts = ResourceLoader.readLines("/" + Brat2.languages[Game.settings[5]] + "/strings.txt", 0);
                }
                catch (IOException ignored) {
                }
                this.showMainMenu();
                this.scheduleBlink();
            } else if (this.state == 100) {
                switch (this.selectedItem) {
                    case 3: {
                        this.showOptionsMenu();
                        break;
                    }
                    default: {
                        // Rows 0 to 2 set the graphics level directly; Back (row 3) was handled
                        // above.
                        if (this.selectedItem <= 2) {
                            Game.settings[2] = this.selectedItem;
                            break;
                        }
                        Game.settings[2] = 2;
                        try {
                            this.helpLines = ResourceLoader.loadTextLines("/" + Brat2.languages[Game.settings[5]] + "/nograph.txt", this.font);
                        }
                        catch (IOException ignored) {
                        }
                        infoReturnState = 100;
                        this.state = 110;
                        this.helpScroll = 0;
                        break;
                    }
                }
            } else if (this.state <= 14) {
                this.skipIntro();
            }
        }
        switch (this.state) {
            case 11: {
                // In the intro a confirm press sets selectionPending at once, without waiting for
                // the bar delay.
                if (this.checkConfirm(gameCanvasLoop)) {
                    this.selectionPending = true;
                    return;
                }
                if (--this.frames != 0) return;
                this.imageShown = true;
                this.frames = 1;
                // Fade-in starts slowly, 4 per step, until the level passes -150, then moves 10
                // per step: -230, -226, ... -150, -146, -136, ... up to 0 or above.
                this.logoOffset += this.logoOffset > -150 ? 10 : 4;
                // On reaching 0 or more the unfaded image is shown and held for 10 updates before
                // the state moves on.
                if (this.logoOffset >= 0 && !this.atLimit) {
                    this.currentImage = this.images[3];
                    this.frames = 10;
                    this.atLimit = true;
                    return;
                }
                if (this.atLimit) {
                    this.atLimit = false;
                    this.state = 12;
                    this.frames = 10;
                    this.tickCounter = -1;
                    return;
                }
                // Each step makes a new faded copy of the splash image at the current level.
                this.currentImage = ResourceLoader.fadeImage(this.images[3], this.logoOffset);
                return;
            }
            case 12: {
                if (this.checkConfirm(gameCanvasLoop)) {
                    this.selectionPending = true;
                    return;
                }
                if (--this.frames != 0) return;
                this.frames = 1;
                // Fade-out moves 4 per step while above -80, then 20 per step, so it leaves full
                // brightness slowly and finishes fast.
                this.logoOffset -= this.logoOffset > -80 ? 4 : 20;
                if (this.logoOffset <= -230 && !this.atLimit) {
                    this.frames = 10;
                    this.atLimit = true;
                    return;
                }
                if (this.atLimit) {
                    this.atLimit = false;
                    this.state = 13;
                    this.frames = 10;
                    this.imageShown = false;
                    // Resets the fade for the second splash image, which state 13 fades in the
                    // same way.
                    this.logoOffset = -230;
                    return;
                }
                this.currentImage = ResourceLoader.fadeImage(this.images[3], this.logoOffset);
                return;
            }
            case 13: {
                if (this.checkConfirm(gameCanvasLoop)) {
                    this.selectionPending = true;
                    return;
                }
                if (--this.frames != 0) return;
                this.imageShown = true;
                this.frames = 1;
                this.logoOffset += this.logoOffset > -150 ? 10 : 4;
                if (this.logoOffset >= 0 && !this.atLimit) {
                    this.currentImage = this.images[5];
                    this.frames = 10;
                    this.atLimit = true;
                    return;
                }
                if (this.atLimit) {
                    this.atLimit = false;
                    this.frames = 10;
                    this.tickCounter = -1;
                    this.state = 14;
                    return;
                }
                this.currentImage = ResourceLoader.fadeImage(this.images[5], this.logoOffset);
                return;
            }
            case 14: {
                if (this.checkConfirm(gameCanvasLoop)) {
                    this.selectionPending = true;
                    return;
                }
                if (--this.frames != 0) return;
                this.frames = 1;
                this.logoOffset -= this.logoOffset > -80 ? 4 : 20;
                if (this.logoOffset <= -230 && !this.atLimit) {
                    this.imageShown = false;
                    this.frames = 10;
                    this.atLimit = true;
                    return;
                }
                if (this.atLimit) {
                    this.atLimit = false;
                    // The second fade-out ends in the same wait as a skipped intro.
                    this.skipIntro();
                    return;
                }
                this.currentImage = ResourceLoader.fadeImage(this.images[5], this.logoOffset);
                return;
            }
            case 15: {
                // Waits out the 40 updates set by skipIntro, then opens the language menu and
                // starts the blink timer.
                if (--this.frames != 0) return;
                this.atLimit = false;
                this.background = this.images[0];
                this.showLanguageMenu();
                this.scheduleBlink();
                return;
            }
            case 16: {
                // Fades images[6] out in the same way as state 14 but opens the language menu
                // straight away.
                if (this.checkConfirm(gameCanvasLoop)) {
                    this.selectionPending = true;
                    return;
                }
                if (--this.frames != 0) return;
                this.frames = 1;
                this.logoOffset -= this.logoOffset > -80 ? 4 : 20;
                if (this.logoOffset <= -230 && !this.atLimit) {
                    this.imageShown = false;
                    this.frames = 10;
                    this.atLimit = true;
                    return;
                }
                if (this.atLimit) {
                    this.atLimit = false;
                    this.background = this.images[0];
                    this.showLanguageMenu();
                    this.scheduleBlink();
                    return;
                }
                this.currentImage = ResourceLoader.fadeImage(this.images[6], this.logoOffset);
                return;
            }
            case 40: {
                if (this.confirming) {
                    return;
                }
                // A hold time of 0 means the key went down this frame, so a held key moves only
                // one row. This menu limits the selection to rows 1 and 2.
                if (gameCanvasLoop.isUpHeld() && gameCanvasLoop.getUpHoldTime() == 0) {
                    this.selectedItem = (byte)(this.selectedItem - 1);
                    if (this.selectedItem < 1) {
                        this.selectedItem = 1;
                        return;
                    }
                    // selectedItem has already changed, so the label highlight moves at once while
                    // the bar slides.
                    this.startSlide((byte)41);
                } else {
                    if (gameCanvasLoop.isDownHeld() && gameCanvasLoop.getDownHoldTime() == 0) {
                        this.selectedItem = (byte)(this.selectedItem + 1);
                        if (this.selectedItem > 2) {
                            this.selectedItem = 2;
                            return;
                        }
                        this.startSlide((byte)42);
                        return;
                    }
                    this.checkConfirm(gameCanvasLoop);
                }
                return;
            }
            case 42: {
                this.slideDown((byte)40);
                return;
            }
            case 41: {
                this.slideUp((byte)40);
                return;
            }
            case 50: {
                if (this.confirming) {
                    return;
                }
                if (gameCanvasLoop.isUpHeld() && gameCanvasLoop.getUpHoldTime() == 0) {
                    // Scrolling up uses state 52 and scrolling down state 51; both reset
                    // tickCounter so the pressed arrow shows briefly.
                    this.upDown = true;
                    this.scrollUp((byte)52);
                } else {
                    if (gameCanvasLoop.isDownHeld() && gameCanvasLoop.getDownHoldTime() == 0) {
                        this.downDown = true;
                        this.scrollDown((byte)51);
                        return;
                    }
                    this.checkConfirm(gameCanvasLoop);
                }
                return;
            }
            case 51: {
                // Rows move up 3 pixels per update; after six updates (-18) the next entry is in
                // row 2, so scrollIndex advances by one with a wrap and the offset resets.
                this.scrollOffset = (byte)(this.scrollOffset - 3);
                if (this.scrollOffset > -18) return;
                this.state = 50;
                this.scrollIndex = (byte)((this.scrollIndex + 1) % this.cursorCount);
                this.scrollOffset = 0;
                this.highlightRow = 2;
                return;
            }
            case 60: {
                if (this.confirming) {
                    return;
                }
                if (gameCanvasLoop.isUpHeld() && gameCanvasLoop.getUpHoldTime() == 0) {
                    this.selectedItem = (byte)(this.selectedItem - 1);
                    if (this.selectedItem < 0) {
                        this.selectedItem = 0;
                        return;
                    }
                    this.startSlide((byte)61);
                } else {
                    if (gameCanvasLoop.isDownHeld() && gameCanvasLoop.getDownHoldTime() == 0) {
                        this.selectedItem = (byte)(this.selectedItem + 1);
                        if (this.selectedItem > 3) {
                            this.selectedItem = 3;
                            return;
                        }
                        this.startSlide((byte)62);
                        return;
                    }
                    this.checkConfirm(gameCanvasLoop);
                }
                return;
            }
            case 62: {
                this.slideDown((byte)60);
                return;
            }
            case 61: {
                this.slideUp((byte)60);
                return;
            }
            case 52: {
                this.scrollOffset = (byte)(this.scrollOffset + 3);
                if (this.scrollOffset < 18) return;
                this.state = 50;
                // Adding cursorCount - 1 steps back one entry without going negative: from 0 with
                // 7 entries it gives 6.
                this.scrollIndex = (byte)((this.scrollIndex + this.cursorCount - 1) % this.cursorCount);
                this.scrollOffset = 0;
                this.highlightRow = 2;
                return;
            }
            case 70: {
                if (gameCanvasLoop.isUpHeld() && gameCanvasLoop.getUpHoldTime() == 0) {
                    this.downDown = false;
                    this.upDown = true;
                    this.tickCounter = 0;
                    // Stays at 0 at the top.
                    this.helpScroll -= this.helpScroll <= 0 ? 0 : 1;
                    return;
                }
                if (gameCanvasLoop.isDownHeld() && gameCanvasLoop.getDownHoldTime() == 0) {
                    this.upDown = false;
                    this.downDown = true;
                    this.tickCounter = 0;
                    // Stops when the last nine lines are in view; a text of nine lines or fewer
                    // never scrolls.
                    this.helpScroll += this.helpScroll >= this.helpLines.length - 9 ? 0 : 1;
                    return;
                }
                // Select or either soft key leaves help at once, without the confirm delay.
                if ((gameCanvasLoop.isSelectHeld() && gameCanvasLoop.getSelectHoldTime() == 0 || gameCanvasLoop.keyDown[1] && gameCanvasLoop.holdTimes[1] == 0 || gameCanvasLoop.keyDown[2] && gameCanvasLoop.holdTimes[2] == 0) == false) return;
                this.returnToMain();
                return;
            }
            case 90: {
                if (this.confirming) {
                    return;
                }
                if (gameCanvasLoop.isUpHeld() && gameCanvasLoop.getUpHoldTime() == 0) {
                    this.upDown = true;
                    this.scrollUp((byte)92);
                } else {
                    if (gameCanvasLoop.isDownHeld() && gameCanvasLoop.getDownHoldTime() == 0) {
                        this.downDown = true;
                        this.scrollDown((byte)91);
                        return;
                    }
                    this.checkConfirm(gameCanvasLoop);
                }
                return;
            }
            case 91: {
                this.scrollOffset = (byte)(this.scrollOffset - 3);
                if (this.scrollOffset > -18) return;
                this.state = 90;
                // Same scroll as the main list, but wrapped by levelCount.
                this.scrollIndex = (byte)((this.scrollIndex + 1) % levelCount);
                this.scrollOffset = 0;
                this.highlightRow = 2;
                return;
            }
            case 92: {
                this.scrollOffset = (byte)(this.scrollOffset + 3);
                if (this.scrollOffset < 18) return;
                this.state = 90;
                this.scrollIndex = (byte)((this.scrollIndex + levelCount - 1) % levelCount);
                this.scrollOffset = 0;
                this.highlightRow = 2;
                return;
            }
            case 100: {
                if (this.confirming) {
                    return;
                }
                if (gameCanvasLoop.isUpHeld() && gameCanvasLoop.getUpHoldTime() == 0) {
                    this.selectedItem = (byte)(this.selectedItem - 1);
                    if (this.selectedItem < 0) {
                        this.selectedItem = 0;
                        return;
                    }
                    this.startSlide((byte)101);
                } else {
                    if (gameCanvasLoop.isDownHeld() && gameCanvasLoop.getDownHoldTime() == 0) {
                        this.selectedItem = (byte)(this.selectedItem + 1);
                        if (this.selectedItem > 3) {
                            this.selectedItem = 3;
                            return;
                        }
                        this.startSlide((byte)102);
                        return;
                    }
                    this.checkConfirm(gameCanvasLoop);
                }
                return;
            }
            case 110: {
                // Any confirm closes the info text and goes back to the menu recorded in
                // infoReturnState; confirming is cleared at once since no bar is drawn here.
                if (this.checkConfirm(gameCanvasLoop)) {
                    this.confirming = false;
                    if (infoReturnState == 100) {
                        this.showGraphicsMenu();
                        return;
                    }
                    this.showOptionsMenu();
                    return;
                }
            }
            default: {
                return;
            }
            case 101: {
                this.slideUp((byte)100);
                return;
            }
            case 102: {
                this.slideDown((byte)100);
                return;
            }
            case 111: {
                if (this.confirming) {
                    return;
                }
                if (gameCanvasLoop.isUpHeld() && gameCanvasLoop.getUpHoldTime() == 0) {
                    this.selectedItem = (byte)(this.selectedItem - 1);
                    if (this.selectedItem < 0) {
                        this.selectedItem = 0;
                        return;
                    }
                    this.startSlide((byte)112);
                } else {
                    if (gameCanvasLoop.isDownHeld() && gameCanvasLoop.getDownHoldTime() == 0) {
                        this.selectedItem = (byte)(this.selectedItem + 1);
                        if (this.selectedItem > 6) {
                            this.selectedItem = 6;
                            return;
                        }
                        this.startSlide((byte)113);
                        return;
                    }
                    this.checkConfirm(gameCanvasLoop);
                }
                return;
            }
            case 112: {
                this.slideUp((byte)111);
                return;
            }
            case 113: {
                this.slideDown((byte)111);
                return;
            }
        }
    }

    /**
     * Moves the bar down 3 pixels per update from slideBaseY; after six updates it rests 18 pixels
     * lower and the menu returns to its idle state. highlightY keeps the new position.
     */
    private void slideDown(byte target) {
        this.scrollOffset = (byte)(this.scrollOffset + 3);
        this.highlightY = (short)(this.slideBaseY + this.scrollOffset);
        if (this.scrollOffset >= 18) {
            this.state = target;
            this.scrollOffset = (byte)0;
        }
    }

    /**
     * Mirror of slideDown: six updates of -3 move the bar one row up.
     */
    private void slideUp(byte target) {
        this.scrollOffset = (byte)(this.scrollOffset - 3);
        this.highlightY = (short)(this.slideBaseY + this.scrollOffset);
        if (this.scrollOffset <= -18) {
            this.state = target;
            this.scrollOffset = (byte)0;
        }
    }

    /**
     * A new press on Select or on a soft key (hold time 0 means this frame) starts
     * confirmation; the bar turns to the confirm color, and drawHighlight sets selectionPending on
     * its third tick, so the action runs a couple of frames later in update.
     */
    private boolean checkConfirm(GameCanvasLoop gameCanvasLoop) {
        // Select or soft keys 1 and 2; only a press that started this frame counts.
        if (gameCanvasLoop.isSelectHeld() && gameCanvasLoop.getSelectHoldTime() == 0 || gameCanvasLoop.keyDown[1] && gameCanvasLoop.holdTimes[1] == 0 || gameCanvasLoop.keyDown[2] && gameCanvasLoop.holdTimes[2] == 0) {
            this.confirming = true;
            // Restarts the shared counter so that drawHighlight's delay is measured from this
            // press.
            this.tickCounter = 0;
            return true;
        }
        return false;
    }

    private void showLanguageMenu() {
        this.selectedItem = Game.settings[5];
        // Seven rows of about spaceWidth height with six gaps of 18 - spaceWidth fill the block;
        // with spaceWidth 12, for example, the block is 84 + 36 = 120 and listTop is (208 - 120) /
        // 2 = 44.
        this.listTop = (208 - (7 * this.font.spaceWidth + 6 * (18 - this.font.spaceWidth))) / 2;
        this.highlightX = 19;
        // Places the bar over the current language, centered on the row's glyph height; with
        // spaceWidth 12 and language 0 it is 44 - 1 = 43.
        this.highlightY = (short)(this.listTop - (15 - this.font.spaceWidth) / 2 + this.selectedItem * 18);
        this.state = 111;
    }

    private void showGraphicsMenu() {
        // Graphics menu: three quality levels and Back, with the middle level selected at first.
        itemCount = 4;
        this.labels = new String[itemCount];
        this.labels[0] = Game.texts[Game.lowKey];
        this.labels[1] = Game.texts[Game.mediumKey];
        this.labels[2] = Game.texts[Game.highKey];
        this.labels[3] = Game.texts[Game.backKey];
        this.selectedItem = (byte)1;
        this.highlightX = 19;
        // Bar over row 1, whose label is at 126 + 18 = 144.
        this.highlightY = 142;
        this.state = 100;
    }

    /**
     * Enters a slide state and records the bar's starting y for slideUp or slideDown.
     */
    private final void startSlide(byte target) {
        this.state = target;
        this.scrollOffset = (byte)0;
        this.slideBaseY = this.highlightY;
    }

    /**
     * Moves the highlight glyphs to row 3, which slides into the bar while state 51 or 91 runs.
     */
    private final void scrollDown(byte target) {
        this.state = target;
        this.highlightRow = (byte)3;
        this.tickCounter = 0;
    }

    /**
     * Row 1 slides down into the bar during state 52 or 92.
     */
    private final void scrollUp(byte target) {
        this.state = target;
        this.highlightRow = (byte)1;
        this.tickCounter = 0;
    }

    /**
     * Options menu with Back selected; highlightX keeps the value that an earlier menu set.
     */
    private void showOptionsMenu() {
        itemCount = 4;
        this.labels = new String[itemCount];
        this.labels[0] = Game.texts[Game.soundKey];
        this.labels[1] = Game.texts[Game.vibrationKey];
        this.labels[2] = Game.texts[Game.graphicsKey];
        this.labels[3] = Game.texts[Game.backKey];
        this.selectedItem = (byte)3;
        // Bar over row 3, whose label is at 126 + 3 * 18 = 180.
        this.highlightY = 178;
        this.state = 60;
    }

    /**
     * Returns to the main list without rebuilding it, so scrollIndex and the entry under the bar
     * stay as they were.
     */
    private void returnToMain() {
        this.labels = null;
        this.confirming = false;
        this.helpLines = null;
        this.highlightY = 160;
        this.state = 50;
    }

    private void scheduleBlink() {
        // Schedules a single run of BlinkTask after a multiple of 500 ms chosen by
        // ResourceLoader.randomInRange.
        this.timer.schedule(new BlinkTask(this), ResourceLoader.randomInRange(1, 10) * 500);
    }

    /**
     * Package-level static accessors below give other classes access to this screen's background,
     * images, flash flag and blink scheduling.
     */
    static Image setBackground(MenuScreen2 screen, Image background) {
        screen.background = background;
        return background;
    }

    static Image[] getImages(MenuScreen2 screen) {
        return screen.images;
    }

    /**
     * Changes the fill color that every screen uses when drawBackground gets no image.
     */
    static boolean setFlashWhite(boolean flash) {
        MenuScreen2.flashWhite = flash;
        return flash;
    }

    static void rescheduleBlink(MenuScreen2 screen) {
        screen.scheduleBlink();
    }
}
