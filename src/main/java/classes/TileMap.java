/*
 * Holds a level's tile layers and draws them either directly or, in buffered mode, from a grid of
 * pre-rendered cells that follows the view. update must come before draw, because it stores the
 * view position and scroll remainder that the buffered draw reads. A buffered update while
 * needsRebuild is set renders all 36 cells. Later updates add up the movement and, once it reaches
 * a whole cell, call shiftTiles to render only the cells that enter.
 */
package classes;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// In buffered mode the layers are pre-rendered into a 6x6 grid of 68-pixel cells (408 pixels square).
final class TileMap {

	/**
	 * Animation sequences, each listing the tile image indices that a negative tile id cycles
	 * through.
	 */
	final byte[][] frames;

	TileLayer[] layers;

	final boolean buffered;

	final Viewport world;

	/**
	 * World position of the top-left cell, moved by whole cells in shiftTiles.
	 */
	private short baseX;

	private short baseY;

	/**
	 * How far the view has moved from the cell-aligned position; after each update its magnitude
	 * stays under 68.
	 */
	private short shiftX;

	private short shiftY;

	private short lastX;

	private short lastY;

	private boolean needsRebuild;

	/**
	 * Indexed by row and then column, with a matching Graphics for rendering into each image.
	 */
	private Image[][] tileImages;

	private Graphics[][] tileGraphics;

	TileMap(Viewport world, int nLayers, byte[][] frames, boolean buffered) {
		this.world = world;
		this.layers = new TileLayer[nLayers];
		this.frames = frames;
		this.buffered = buffered;
		this.needsRebuild = true;
	}

	/**
	 * Rotates the 6x6 cell grid by delta cells, reusing the images that scrolled off for the cells
	 * that scroll in, so nothing is allocated. With delta 2, columns 0,1 are saved, 2..5 move to
	 * 0..3, and the saved images become 4,5 and are redrawn. A delta beyond 6 redraws all six.
	 */
	private void shiftTiles(boolean horizontal, byte delta) {
		int firstLoop;
		// removed is capped at 6 so that a jump of several cells reuses each image only once.
		// loadOffset picks the cells that leave and copyOffset picks where they re-enter: the last
		// cells when moving backward, the first when moving forward.
		int removed = Math.min(Math.abs(delta), 6);
		int remaining = 6 - removed;
		int loadOffset = (delta > 0) ? 0 : remaining;
		int copyOffset = (delta < 0) ? 0 : remaining;
		if (horizontal) {
			Image[][] savedImages = new Image[6][removed];
			Graphics[][] savedGraphics = new Graphics[6][removed];
			for (firstLoop = 0; firstLoop < removed; firstLoop++) {
				int src = firstLoop + loadOffset;
				for (int layer = 0; layer < 6; layer++) {
					savedImages[layer][firstLoop] = this.tileImages[layer][src];
					savedGraphics[layer][firstLoop] = this.tileGraphics[layer][src];
				}
			}
			int secondLoop;
			if (delta > 0) {
				for (firstLoop = 0; firstLoop < remaining; firstLoop++) {
					secondLoop = firstLoop + delta;
					for (int i = 0; i < 6; i++) {
						this.tileImages[i][firstLoop] = this.tileImages[i][secondLoop];
						this.tileGraphics[i][firstLoop] = this.tileGraphics[i][secondLoop];
					}
				}
			} else {
				// Moving backward copies from the end down, so no cell is overwritten before it is
				// read.
				for (firstLoop = 5; firstLoop > removed - 1; firstLoop--) {
					secondLoop = firstLoop - removed;
					for (int j = 0; j < 6; j++) {
						this.tileImages[j][firstLoop] = this.tileImages[j][secondLoop];
						this.tileGraphics[j][firstLoop] = this.tileGraphics[j][secondLoop];
					}
				}
			}
			for (firstLoop = 0; firstLoop < removed; firstLoop++) {
				secondLoop = firstLoop + copyOffset;
				for (int k = 0; k < 6; k++) {
					this.tileImages[k][secondLoop] = savedImages[k][firstLoop];
					this.tileGraphics[k][secondLoop] = savedGraphics[k][firstLoop];
				}
			}
		} else {
			// Vertically, whole row arrays are moved, so only references are rearranged.
			Image[][] savedImages = new Image[removed][6];
			Graphics[][] savedGraphics = new Graphics[removed][6];
			for (firstLoop = 0; firstLoop < removed; firstLoop++) {
				int src = firstLoop + loadOffset;
				savedImages[firstLoop] = this.tileImages[src];
				savedGraphics[firstLoop] = this.tileGraphics[src];
			}
			int secondLoop;
			if (delta > 0) {
				for (firstLoop = 0; firstLoop < remaining; firstLoop++) {
					secondLoop = firstLoop + delta;
					this.tileImages[firstLoop] = this.tileImages[secondLoop];
					this.tileGraphics[firstLoop] = this.tileGraphics[secondLoop];
				}
			} else {
				for (firstLoop = 5; firstLoop > removed - 1; firstLoop--) {
					secondLoop = firstLoop - removed;
					this.tileImages[firstLoop] = this.tileImages[secondLoop];
					this.tileGraphics[firstLoop] = this.tileGraphics[secondLoop];
				}
			}
			for (firstLoop = 0; firstLoop < removed; firstLoop++) {
				secondLoop = firstLoop + copyOffset;
				this.tileImages[secondLoop] = savedImages[firstLoop];
				this.tileGraphics[secondLoop] = savedGraphics[firstLoop];
			}
		}
		int amount = Math.abs(delta);
		int nLayers = this.layers.length;
		// Only the cells that scrolled into view are redrawn.
		int startIdx = (delta > 0) ? remaining : 0;
		int endIdx = (delta > 0) ? 6 : removed;
		TileLayer layer = null;
		// The cells that scrolled in are cleared to white, as a new cell image starts: empty tiles
		// and cells off the map draw nothing over the old cell's pixels.
		for (int i = startIdx; i < endIdx; i++) {
			for (int k = 0; k < 6; k++) {
				Graphics cell = horizontal ? this.tileGraphics[k][i] : this.tileGraphics[i][k];
				cell.setColor(0xFFFFFF);
				cell.fillRect(0, 0, 68, 68);
			}
		}
		if (horizontal) {
			// The base moves by the full delta rather than the capped count, so it stays in step
			// with the view after a long jump.
			this.baseX += (delta > 0) ? (amount * 68) : -(amount * 68);
		} else {
			this.baseY += (delta > 0) ? (amount * 68) : -(amount * 68);
		}
		for (firstLoop = 0; firstLoop < nLayers; firstLoop++) {
			layer = this.layers[firstLoop];
			if (ResourceLoader.rectsOverlap(layer.originX, layer.originY, layer.pixelWidth, layer.pixelHeight, this.baseX, this.baseY, 408, 408)) {
				if (horizontal) {
					for (int i = startIdx; i < endIdx; i++) {
						short screenX = (short) (this.baseX + i * 68);
						short screenY = this.baseY;
						for (int k = 0; k < 6; k++) {
							// Cells at negative world coordinates get no layer drawing and stay
							// white.
							if (screenX >= 0 && screenY >= 0) {
								// The cell's world origin is passed as the offset, so the layer's
								// tiles land at cell-local pixels.
								layer.updateVisibleRange(screenX, screenY, (short) 68, (short) 68);
								layer.draw(this.tileGraphics[k][i], screenX, screenY);
							}
							screenY += 68;
						}
					}
				} else {
					for (int i = startIdx; i < endIdx; i++) {
						short screenX = this.baseX;
						short screenY = (short) (this.baseY + i * 68);
						for (int k = 0; k < 6; k++) {
							if (screenX >= 0 && screenY >= 0) {
								layer.updateVisibleRange(screenX, screenY, (short) 68, (short) 68);
								layer.draw(this.tileGraphics[i][k], screenX, screenY);
							}
							screenX += 68;
						}
					}
				}
			}
		}
	}

	static void update(TileMap target, short x, short y, short w, short h) {
		int nLayers = target.layers.length;
		int i;
		if (target.buffered) {
			if (!target.needsRebuild) {
				// Example: shiftX 30 plus a move of 50 gives 80, which is one cell forward and
				// leaves 12. A later move of −100 gives −88, which is one cell back and leaves
				// −20, since both division and remainder keep the sign.
				target.shiftX += (short) (x - target.lastX);
				target.shiftY += (short) (y - target.lastY);
				if (Math.abs(target.shiftX) >= 68) {
					target.shiftTiles(true, (byte) (target.shiftX / 68));
					target.shiftX = (short) (target.shiftX % 68);
				}
				if (Math.abs(target.shiftY) >= 68) {
					target.shiftTiles(false, (byte) (target.shiftY / 68));
					target.shiftY = (short) (target.shiftY % 68);
				}
			} else {
				// A collection is requested before allocating the 36 cell images.
				System.gc();
				target.tileImages = new Image[6][6];
				target.tileGraphics = new Graphics[6][6];
				int gridRows = 6;
				int gridCols = 6;
				for (i = 0; i < gridRows; i++) {
					for (int k = 0; k < gridCols; k++) {
						target.tileImages[i][k] = Image.createImage(68, 68);
						target.tileGraphics[i][k] = target.tileImages[i][k].getGraphics();
					}
				}
				int remainderX;
				int remainderY;
				// The view's offset into its cell is mapped into −33..34. For example, x 100 gives
				// 32 and a base of 0, while x 130 gives 62, taken as −6, and a base of 68. The
				// grid starts one cell before the aligned cell nearest the view.
				short deltaX = (short) ((remainderX = x % 68) > 34 ? (remainderX - 68) : remainderX);
				short deltaY = (short) ((remainderY = y % 68) > 34 ? (remainderY - 68) : remainderY);
				target.shiftX = deltaX;
				target.shiftY = deltaY;
				target.baseX = (short) (x - 68 - deltaX);
				target.baseY = (short) (y - 68 - deltaY);
				short startX = target.baseX;
				short startY = target.baseY;
				int tileSize = 68;
				for (i = 0; i < nLayers; i++) {
					TileLayer layer = target.layers[i];
					if (ResourceLoader.rectsOverlap(layer.originX, layer.originY, layer.pixelWidth, layer.pixelHeight, startX, startY, 408, 408)) {
						short offsetY = startY;
						for (int gridY = 0; gridY < 6; gridY++) {
							short offsetX = startX;
							for (int gridX = 0; gridX < 6; gridX++) {
								if (offsetX >= 0 && offsetY >= 0) {
									layer.updateVisibleRange(offsetX, offsetY, (short) 68, (short) 68);
									layer.draw(target.tileGraphics[gridY][gridX], offsetX, offsetY);
								}
								offsetX += tileSize;
							}
							offsetY += tileSize;
						}
					}
				}
				target.needsRebuild = false;
			}
			// Stored on both paths; the next update measures its movement from here.
			target.lastX = x;
			target.lastY = y;
		} else {
			// Unbuffered mode is the only place w and h are used, sizing each layer's visible
			// range.
			for (i = 0; i < nLayers; i++) {
				target.layers[i].updateVisibleRange(x, y, w, h);
			}
		}
	}

	static void draw(TileMap target, Graphics g) {
		int i = target.layers.length;
		if (target.buffered) {
			// lastY − shiftY stays one cell past the base, so the grid is drawn at its base. For
			// example, after a rebuild at x 100 with shift 32, moving to 150 shifts one cell to
			// base 68 with shift 14, and 150 − 68 − 14 = 68.
			short y = (short) (target.lastY - 68 - target.shiftY);
			short x = (short) (target.lastX - 68 - target.shiftX);
			int startX = x;
			int row = 0;
			for (int drawX = startX; row < 6; drawX = startX) {
				for (int col = 0; col < 6; col++) {
					g.drawImage(target.tileImages[row][col], (short) drawX, (short) y, 0);
					drawX += 68;
				}
				y += 68;
				row++;
			}
		} else {
			// Each layer draws at world positions with no offset, in array order.
			for (int idx = 0; idx < i; idx++) {
				target.layers[idx].draw(g, (short) 0, (short) 0);
			}
		}
	}
}
