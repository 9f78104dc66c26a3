package classes;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level: its map, its objects and the camera, with the pause menu and the hint frame.
 */
final class Viewport {
    private final Game game;
    // The graphics setting: 0 freezes animated tiles, below 2 the map is drawn from buffered cells
    private byte detail;
    private TileMap map;
    private Image[] tiles;
    private short tileSize;
    final Vector objects = new Vector();
    MenuBase player;
    MenuBase cameraTarget;
    MenuScreen pauseMenu;
    StatusPanel messageBox;
    // 0 plays, 1 shows the hint frame and waits for a key
    byte mode;
    boolean paused;
    // Set while the pause menu is open; the menu clears it when it is done
    boolean dirty;
    short mapWidth;
    short mapHeight;
    // The camera: the screen's top left corner in map pixels
    short viewX;
    short viewY;
    short viewOffsetY;
    short originX;
    short originY;
    short width = 208;
    short height = 208;

    Viewport(Game game) {
        this.game = game;
    }

    final void setDetail(byte detail) {
        this.detail = detail;
    }

    static byte renderMode(Viewport world) {
        return world.detail;
    }

    static Image[] tileImages(Viewport world) {
        return world.tiles;
    }

    final void load(String map, String unused, String[] unusedNames, String tiles, String decorations) throws IOException {
        // Only set 0 of each pack is used.
        this.tiles = ResourceLoader.loadImages(tiles, null, null)[0];
        // Sprites are loaded before read(), because the objects it makes take their size from
        // them.
        LevelScript.sprites = ResourceLoader.loadImages(decorations, null, null)[0];
        this.read(map, (byte) 0);
    }

    final void reloadMap(String map, byte room) throws IOException {
        this.objects.removeAllElements();
        this.read(map, room);
    }

    /**
     * A level file is: a byte, the number of animated tile sequences, each a byte count and that
     * many tile image indices; a byte count and the animation groups (index 0 unused); a byte,
     * the number of layers, each as shorts originX, originY, cols, rows, tileWidth, tileHeight
     * and rows * cols tile ids (0 empty, negative animated); the last layer holds the walls,
     * whose non-empty tiles are solid. Then a short, the number of objects, each as
     * Game.readEntity reads it; objects of rooms below room are not made.
     */
    private void read(String path, byte room) throws IOException {
        DataInputStream in = new DataInputStream(ResourceLoader.open(path));
        byte[][] frames = new byte[in.readByte()][];
        for (int i = 0; i < frames.length; ++i) {
            frames[i] = new byte[in.readByte()];
            in.readFully(frames[i]);
        }
        byte[] groups = new byte[in.readByte()];
        in.readFully(groups);
        // detail must be set before the map is read; below 2 the layers are buffered.
        this.map = new TileMap(this, in.readByte(), frames, this.detail < 2);
        for (int layer = 0; layer < this.map.layers.length; ++layer) {
            short x = in.readShort();
            short y = in.readShort();
            short cols = in.readShort();
            short rows = in.readShort();
            // Every layer overwrites this, so the last one, the walls, sets the tile size isWall
            // uses.
            this.tileSize = in.readShort();
            short tileHeight = in.readShort();
            short[][] ids = new short[rows][cols];
            for (int row = 0; row < rows; ++row) {
                for (int col = 0; col < cols; ++col) {
                    ids[row][col] = in.readShort();
                }
            }
            this.map.layers[layer] = new TileLayer(this.map, x, y, cols, rows, this.tileSize, tileHeight, ids, groups);
            Game.layerLoaded();
        }
        TileLayer walls = this.map.layers[this.map.layers.length - 1];
        this.mapWidth = (short) walls.pixelWidth;
        this.mapHeight = (short) walls.pixelHeight;
        for (int count = in.readShort(); count > 0; --count) {
            this.game.readEntity(in, room);
            Game.objectLoaded();
        }
        in.close();
    }

    final boolean isWall(int x, int y, int w, int h) {
        // Left and right edges count as walls. Top and bottom do not, because rows are clamped, so
        // objects can fall out of the map.
        if (x < 0 || x + w > this.mapWidth) {
            return true;
        }
        short[][] walls = this.map.layers[this.map.layers.length - 1].tiles;
        // With 16-pixel tiles, y 20 and h 24 cover rows 1..2.
        int lastRow = Math.min(walls.length - 1, (y + h - 1) / this.tileSize);
        for (int row = Math.max(0, y / this.tileSize); row <= lastRow; ++row) {
            for (int col = x / this.tileSize; col <= (x + w - 1) / this.tileSize; ++col) {
                if (walls[row][col] != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    final void update(GameCanvasLoop loop) {
        if (this.paused) {
            // The menu clears dirty during its tick to close itself, and paused follows dirty.
            this.dirty = true;
            this.pauseMenu.tick();
            this.paused = this.dirty;
            return;
        }
        LevelScript.update();
        if (this.mode == 1) {
            // Only a fresh press of key 1, key 2 or select closes the hint. Objects do not tick
            // meanwhile.
            if (loop.keyDown[1] && loop.holdTimes[1] == 0 || loop.keyDown[2] && loop.holdTimes[2] == 0
                    || loop.isSelectHeld() && loop.getSelectHoldTime() == 0) {
                this.setMode((byte) 0, false);
            }
            return;
        }
        // The copy lets a tick add or remove objects without upsetting this loop.
        MenuBase[] list = new MenuBase[this.objects.size()];
        this.objects.copyInto(list);
        for (int i = 0; i < list.length; ++i) {
            list[i].tick();
        }
        this.centerOn(this.cameraTarget);
    }

    final void paint(Graphics g) {
        // After this, everything draws in map pixels.
        g.translate(-this.viewX, -(this.viewY - this.viewOffsetY));
        TileMap.update(this.map, this.viewX, this.viewY, this.width, this.height);
        TileMap.draw(this.map, g);
        for (int i = 0; i < this.objects.size(); ++i) {
            ((MenuBase) this.objects.elementAt(i)).drawMenu(g);
        }
        // The hint frame's text band is 39 pixels high and its labels start at 184
        Game.instance.paint(g, this.viewX, (short) (this.viewY + 39), this.width, this.width, (short) 39, (short) 184, this.mode);
        if (this.paused) {
            this.pauseMenu.drawMenu(g);
        }
    }

    /**
     * Mode 0 without keepText also drops the hint's text.
     */
    final void setMode(byte mode, boolean keepText) {
        this.mode = mode;
        if (mode == 0 && !keepText) {
            this.game.setHudText(null, (byte) 0);
        }
    }

    // Puts the camera on the object, kept inside the map
    final void centerOn(MenuBase target) {
        // On a 400-pixel map, viewX stays in 0..192. A map narrower than the view gives 0.
        this.viewX = (short) Math.max(0, Math.min(this.mapWidth - this.width, target.x + (target.width >> 1) - (this.width >> 1)));
        this.viewY = (short) Math.max(0, Math.min(this.mapHeight - this.height, target.y + (target.height >> 1) - (this.height >> 1)));
        this.originX = this.viewX;
        this.originY = this.viewY;
    }

    final void addObject(MenuBase object) {
        this.objects.addElement(object);
    }

    final boolean containsObject(MenuBase object) {
        return this.objects.contains(object);
    }

    // Objects by their order in the file
    final MenuBase getObject(byte index) {
        return (MenuBase) this.objects.elementAt(index);
    }

    final void release() {
        this.objects.removeAllElements();
        this.map = null;
        this.tiles = null;
        this.pauseMenu = null;
        this.player = null;
        this.cameraTarget = null;
    }
}
