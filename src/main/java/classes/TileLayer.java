/*
 * Holds one grid of tile ids placed at a pixel origin, works out which rows and columns fall
 * inside a view rectangle, and draws them. draw reads the bounds and visible flag that
 * updateVisibleRange sets, so that must run first. Id 0 is empty, and a negative id names an
 * animation sequence in the map's frames table. In render mode 0, animated ids are flattened to
 * their first frame at construction.
 */
package classes;

import javax.microedition.lcdui.Graphics;

final class TileLayer {
	
	final short originX;
	
	final short originY;
	
	int pixelWidth;
	
	int pixelHeight;
	
	final short[][] tiles;
	
	private final TileMap map;
	
	private final short rows;
	
	private final short tileWidth;
	
	private byte[] animSpeeds;
	
	private byte[] animGroups;
	
	private byte animCount;
	
	private byte groupCount;
	
	private final short cols;
	
	private final short tileHeight;
	
	private byte[] animPhases;
	
	private byte[] animTimers;
	
	private short offsetY;
	
	private short offsetX;
	
	private int firstCol;
	
	private int lastCol;
	
	private int lastRow;
	
	private int firstRow;
	
	private boolean visible;
	
	public TileLayer(TileMap map, short originX, short originY, short cols, short rows, short tileWidth, short tileHeight, short[][] tiles, byte[] groups) {
		this.map = map;
		this.originX = originX;
		this.originY = originY;
		this.cols = cols;
		this.rows = rows;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.pixelWidth = this.cols * this.tileWidth;
		this.pixelHeight = this.rows * this.tileHeight;
		this.tiles = tiles;
		
		if (map.frames != null) {
			switch (Viewport.renderMode(map.world)) {
			case 0:
				
				int i;
				int j;
				
				// Without animation, animated tiles are replaced by their first frame.
				for (i = 0; i < rows; ++i) {
					
					for (j = 0; j < cols; ++j) {
						
						short k;
						
						if ((k = this.tiles[i][j]) < 0) {
							
							// Only the low 11 bits of the negated id index the sequence, and the
							// passed tiles array is changed in place.
							this.tiles[i][j] = (short) map.frames[-k & 0x7FF][0];
						}
					}
				}
				
				break;
			
			case 1:
			case 2:
				
				this.animCount = (byte) map.frames.length;
				this.animPhases = new byte[this.animCount];
				
				// Group 0 gets no timer or speed, because the loop starts at 1. Each other group
				// starts with a random timer and a speed of three times its groups entry.
				if (groups.length > 1) {
					
					this.groupCount = (byte) groups.length;
					this.animGroups = new byte[this.groupCount];
					this.animTimers = new byte[this.groupCount];
					this.animSpeeds = new byte[this.groupCount];
					
					for (j = 1; j < this.groupCount; ++j) {
						
						this.animTimers[j] = (byte) ResourceLoader.randomInRange(3, 30);
						this.animSpeeds[j] = (byte) (groups[j] * 3);
					}
				}
				
				break;
			}
		}
	}
	
	public final void updateVisibleRange(short viewX, short viewY, short viewW, short viewH) {
		
		int screenX = viewX;
		int screenY = viewY;
		int screenW = viewW;
		int screenH = viewH;
		int startX;
		
		// A layer at origin 0 uses view coordinates unchanged. Otherwise the view is converted to
		// layer-local pixels and clipped to the layer.
		if (this.originX != 0) {
			
			this.offsetX = (short) (this.originX - viewX);
			
			// Example: with originX 100, viewX 40 and viewW 68, the layer starts 60 pixels into
			// the view, leaving 8 local pixels starting from 0.
			if (this.offsetX >= 0) {
				
				screenW += viewX - this.originX;
				screenX = 0;
				startX = this.pixelWidth;
				
			} else {
				
				// Example: with originX 100, pixelWidth 200, viewX 150 and viewW 68, the local
				// start is 50 and 150 layer pixels remain, capped to the view's 68. With 16-pixel
				// tiles that gives columns 3 to 7.
				startX = screenW;
				screenW = this.originX + this.pixelWidth - viewX;
				screenX = -this.offsetX;
			}
			
			// A negative width means the layer lies wholly left or right of the view.
			if (screenW < 0) {
				
				this.visible = false;
				return;
			}
			
			if (startX < screenW) {
				
				screenW = startX;
			}
		}
		
		this.firstCol = screenX / this.tileWidth;
		this.lastCol = (screenX + screenW) / this.tileWidth;
		
		int startY;
		
		if (this.originY != 0) {
			
			this.offsetY = (short) (this.originY - viewY);
			
			if (this.offsetY >= 0) {
				
				screenH += viewY - this.originY;
				screenY = 0;
				startY = this.pixelHeight;
				
			} else {
				
				startY = screenH;
				screenH = this.originY + this.pixelHeight - viewY;
				screenY = -this.offsetY;
			}
			
			if (screenH < 0) {
				
				this.visible = false;
				return;
			}
			
			if (startY < screenH) {
				
				screenH = startY;
			}
		}
		
		this.firstRow = screenY / this.tileHeight;
		this.lastRow = (screenY + screenH) / this.tileHeight;
		
		// The right and bottom bounds are inclusive and can land one past the grid when the range
		// ends exactly on its edge, so they are clamped to the last column and row.
		if (this.lastCol >= this.cols) {
			
			this.lastCol = this.cols - 1;
		}
		
		if (this.lastRow >= this.rows) {
			
			this.lastRow = this.rows - 1;
		}
		
		this.visible = true;
	}
	
	public final void draw(Graphics canvas, short offX, short offY) {
		int i;
		if (this.visible) {
			int startX = this.originX + (this.firstCol * this.tileWidth) - offX;
			int startY = this.originY + (this.firstRow * this.tileHeight) - offY;
			int y = startY;
			for (i = this.firstRow; i <= this.lastRow; ++i) {
				int x = startX;
				short[] row = this.tiles[i];
				for (int col = this.firstCol; col <= this.lastCol; ++col) {
					int j;
					short k;
					if ((k = row[col]) != 0) {
						// Negative ids are animated tiles: the low 11 bits select the frame sequence, the upper bits the animation group.
						if (k < 0) {
							byte phase;
							byte[] frame = null;
							if (this.map.buffered) {
								frame = this.map.frames[j = (-k & 0x7FF)];
								phase = this.animPhases[j];
							} else {
								// Example: the id −(2<<11 | 5) selects sequence 5 in group 2, so
								// its phase comes from animGroups[2].
								int group = (-k & 0xFFFFF800) >> 11;
								j = -k & 0x7FF;
								frame = this.map.frames[j];
								if (group != 0) {
									phase = this.animGroups[group];
								} else {
									phase = this.animPhases[j];
								}
							}
							// The phase indexes the sequence to give the real tile image index.
							k = (short) frame[phase];
						}
						canvas.drawImage(Viewport.tileImages(this.map.world)[k], x, y, 0);
					}
					x += this.tileWidth;
				}
				y += this.tileHeight;
			}
		}
	}
}
