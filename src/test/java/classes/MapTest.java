/*
 * Checks the tile map, collisions and the scrolling buffer on small hand-built maps, without
 * running the game. Each test gets a fresh Viewport at detail 0 with an 8 by 4 layer of 16-pixel
 * tiles and a map size set to match. walker builds an anonymous object that patrols 2 pixels per
 * tick and draws nothing, so walking, falling and turning can be driven one tick at a time.
 * pixelAt renders a map into an off-screen image and reads back a single pixel.
 */
package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.Headless;

public class MapTest {
    // Walls (2) around a floor with a hole, and one animated background tile (-1)
    private final short[][] tiles = {
            {2, 0, 0, 0, 0, 0, 0, 2},
            {2, 0, -1, 0, 0, 0, 0, 2},
            {2, 0, 0, 0, 0, 0, 0, 2},
            {2, 2, 2, 2, 0, 2, 2, 2}};
    private Viewport world;
    private TileLayer layer;

    @Before
    public void makeMap() throws Exception {
        world = new Viewport(null);
        // Detail 0 is set before the layer is built, and after this setup tiles[1][2] reads 1
        // instead of -1, as the first test checks.
        world.setDetail((byte) 0);
        TileMap map = new TileMap(world, 1, new byte[][] {{1}, {1, 3}}, false);
        layer = new TileLayer(map, (short) 0, (short) 0, (short) 8, (short) 4, (short) 16, (short) 16, tiles, new byte[] {0});
        map.layers[0] = layer;
        Play.set(world, "map", map);
        Play.set(world, "tileSize", (short) 16);
        // 128 is 8 columns times 16 pixels and 64 is 4 rows times 16, so the map's sides fall
        // exactly on the outer tile edges.
        world.mapWidth = 128;
        world.mapHeight = 64;
    }

    private MenuBase walker(int x, int y) {
        MenuBase walker = new MenuBase(world, (short) 40, (short) x, (short) y, (byte) 1, (byte) 0, (byte) 1) {
            protected void tick() {
                // patrol(2) is all the walker does per tick; its width 12 and height 16 are set
                // after construction, before it joins the world.
                this.patrol(2);
            }

            protected void drawMenu(Graphics graphics) {
            }
        };
        walker.width = 12;
        walker.height = 16;
        world.addObject(walker);
        return walker;
    }

    @Test
    public void lowGraphicsFreezeAnimatedTilesOnTheirFirstFrame() {
        assertEquals(1, tiles[1][2]);
    }

    @Test
    public void theVisibleRangeOfALayerAwayFromTheOriginCountsFromItsOrigin() throws Exception {
        TileLayer away = new TileLayer((TileMap) Play.get(world, "map"), (short) 100, (short) 0,
                (short) 8, (short) 4, (short) 16, (short) 16, new short[4][8], new byte[] {0});
        // Counted from the layer's origin at x 100, the view's left side at 60 is -40 and is
        // clamped to column 0, and its right side at 128 is 28, column 1; 68 pixels down pass the
        // fourth row, so lastRow is clamped to 3.
        away.updateVisibleRange((short) 60, (short) 0, (short) 68, (short) 68);
        assertEquals(0, Play.get(away, "firstCol"));
        assertEquals(1, Play.get(away, "lastCol"));
        assertEquals(3, Play.get(away, "lastRow"));
    }

    @Test
    public void wallsAreTheSolidTilesAndTheMapsSides() {
        // Each call tests a box at x, y, width, height: x -1 crosses the left side, x 120 reaches
        // the wall column and the 128 edge, y 40 to 56 overlaps the bottom wall row, and x 20, y
        // 16 lies in open space.
        assertTrue(world.isWall(-1, 10, 12, 16));
        assertTrue(world.isWall(120, 0, 12, 16));
        assertTrue(world.isWall(20, 40, 12, 16));
        assertFalse(world.isWall(20, 16, 12, 16));
        // The hole in the floor, and below the map, are open
        assertFalse(world.isWall(66, 48, 12, 16));
        assertFalse(world.isWall(66, 70, 12, 16));
    }

    @Test
    public void moversStopAtWallsLandOnTheFloorAndTurnAtEdgesAndWalls() {
        MenuBase walker = walker(20, 0);
        // The move of -10 from x 20 is cut short at x 16, the first column's right edge, and
        // moveBy returns true.
        assertTrue(walker.moveBy(-10, 0));
        assertEquals(16, walker.x);
        for (int i = 0; i < 10; i++) {
            // Ten falls are enough to land it at y 32, which is the floor's top at 48 minus its
            // height of 16.
            walker.fall();
        }
        assertEquals(32, walker.y);
        // Walking right, it turns where the floor ends at the hole
        for (int i = 0; i < 30 && !walker.flipped; i++) {
            // It walks right until the floor ends at the hole that starts at x 64, so it turns
            // with its right edge at most one 2-pixel step past 64.
            walker.tick();
        }
        assertTrue(walker.flipped);
        assertTrue(walker.x + walker.width <= 64 + 2);
        // Walking back, it turns at the left wall and ends within 2 pixels of x 16.
        for (int i = 0; i < 30 && walker.flipped; i++) {
            walker.tick();
        }
        assertFalse(walker.flipped);
        assertEquals(16, walker.x, 2);
        // A solid object stops it like a wall
        MenuBase block = walker(50, 32);
        block.solid = true;
        // The block at x 50 is solid, so a 40-pixel move from x 16 stops with the walker's right
        // edge on the block: 50 - 12 = 38.
        assertTrue(walker.moveBy(40, 0));
        assertEquals(50 - 12, walker.x);
    }

    // The colour at screen x, y 10 once the buffered map is moved to viewX and drawn
    private static int pixelAt(TileMap map, int viewX, int x) {
        Image screen = Image.createImage(208, 208);
        Graphics g = screen.getGraphics();
        // The translation makes image pixel x show map x viewX + x; update must run before draw,
        // and the alpha byte is masked off so an empty pixel on the mutable image reads 0xFFFFFF.
        g.translate(-viewX, 0);
        TileMap.update(map, (short) viewX, (short) 0, (short) 208, (short) 208);
        TileMap.draw(map, g);
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, 10, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void bufferedCellsThatScrollInShowOnlyTheirOwnTilesAfterAStepOrAJumpOfManyCells() throws Exception {
        // The host's display makes the images
        Headless.main(new String[] {"--usesystemclassloader"});
        Image black = Image.createImage(16, 16);
        black.getGraphics().fillRect(0, 0, 16, 16);
        // Tile index 1 is the black image and index 0 is null.
        Play.set(world, "tiles", new Image[] {null, black});
        // Black tiles at map x 0..63 and 768..831, the rest empty
        short[][] strip = new short[8][64];
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 4; col++) {
                strip[row][col] = 1;
                strip[row][48 + col] = 1;
            }
        }
        // Unlike the map in makeMap, this one is built with true as its last argument, and the
        // checks below read what it draws as the view moves.
        TileMap map = new TileMap(world, 1, null, true);
        map.layers[0] = new TileLayer(map, (short) 0, (short) 0, (short) 64, (short) 8, (short) 16, (short) 16, strip, new byte[] {0});
        assertEquals(0, pixelAt(map, 0, 10));
        // Four cells on, the cell that held x 0..67 comes back for the empty x 408..475
        assertEquals(0xFFFFFF, pixelAt(map, 272, 140));
        // Eight cells on, and twelve back
        assertEquals(0, pixelAt(map, 816, 10));
        // At view 816, pixel 10 is map x 826 (black) and pixel 150 is map x 966 (white); back at
        // view 0, x 10 is black and x 100 is white again.
        assertEquals(0xFFFFFF, pixelAt(map, 816, 150));
        assertEquals(0, pixelAt(map, 0, 10));
        assertEquals(0xFFFFFF, pixelAt(map, 0, 100));
    }
}
