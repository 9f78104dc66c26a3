/*
 * Draws a status strip near the bottom of a 208-pixel panel: a bar clipped to a fraction of its
 * image, an icon with a two-digit counter, and an optional timed message at the top-left.
 * drawPanel reads the player's scale, icon index and values on every call, caching the formatted
 * counter until the value changes. showProgress arms a countdown that drawPanel decrements once
 * per call, and a red-digit font is swapped in to make things blink.
 */
package classes;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class StatusPanel extends Panel {
	private Image icon;

	private byte lastValue;

	private String valueText;

	private String messageText;

	private byte messageTimer;

	private BitmapFont redFont;

	private byte blinkPhase;

	private byte messageBlink;

	private int blinkTicks;

	private short labelWidth;

	StatusPanel(BitmapFont font) {
		super(font);
		try {
			// A failed load is ignored, so the panel is still built even without a usable red
			// font.
			this.redFont = new BitmapFont("/fonts/red_digits.ffp", false);
			this.redFont.glyphImages = ResourceLoader.loadImages("/fonts/red_digits.fpi", null, null)[0];
		} catch (IOException iOException) {
		}
		this.icon = null;
		this.lastValue = 0;
		this.valueText = "00";
		this.messageText = "0/0";
	}

	public final void showProgress(boolean visible) {
		if (visible) {
			// Shown for 100 drawPanel calls as "items/3".
			this.messageText = Settings.heldItem + "/3";
			this.messageTimer = 100;
		} else {
			this.messageTimer = 0;
		}
	}

	public final void drawPanel(Graphics g, short panelX, short panelY, short panelW) {
		Settings player = (Settings) Game.instance.world.player;
		int i = player.scaleNum;
		int j = player.scaleDen;
		int barW;
		// The bar width is scaleNum/scaleDen of the bar image, multiplied before dividing. For
		// example, 3/4 of a 120-pixel image shows 90 pixels.
		this.labelWidth = (short) (barW = (short) (i * Game.interfaceImages[0].getWidth() / j));
		switch (player.iconIndex) {
		case 0:
			this.icon = Game.interfaceImages[5];
			break;
		case 1:
			this.icon = Game.interfaceImages[3];
			break;
		case 2:
			this.icon = Game.interfaceImages[6];
			break;
		case 3:
			this.icon = Game.interfaceImages[4];
			break;
		}
		byte val;
		// A zero or negative value shows "00", values 1 to 9 are zero-padded to two digits, and
		// larger values print as they are.
		if ((val = player.values[player.iconIndex]) != this.lastValue) {
			this.lastValue = val;
			if (val <= 0) {
				this.valueText = "00";
			} else {
				this.valueText = Integer.toString(val);
				if (val < 10) {
					this.valueText = "0" + this.valueText;
				}
			}
		}
		i = panelY + 208;
		g.drawImage(Game.interfaceImages[1], panelX, i - 32, 0);
		g.setClip(panelX + 24, i - 8, barW, Game.interfaceImages[0].getHeight());
		g.drawImage(Game.interfaceImages[0], panelX + 24, i - 8, 0);
		g.setClip(panelX, panelY, 208, 208);
		g.drawImage(Game.interfaceImages[7], panelX + 159, i - 20, 0);
		if (this.icon != null) {
			// j is one of three equal gaps around the icon and the text in a 46-pixel slot. A
			// 16-pixel icon and 12-pixel text leave gaps of 6, putting the icon 6 pixels and the
			// text 28 pixels into the slot.
			j = (46 - this.icon.getWidth() - this.font.stringWidth(this.valueText)) / 3;
			int iconX = panelX + 159 + j;
			int iconY = i - 19 + (18 - this.icon.getHeight() >> 1);
			g.drawImage(this.icon, iconX, iconY, 0);
			int textX = panelX + 159 + this.icon.getWidth() + (j << 1);
			int textY = i - 19 + (18 - this.font.spaceWidth >> 1);
			// An empty counter blinks between the normal and the red font.
			if (this.valueText.compareTo("00") == 0) {
				// The phase flips on every 8th draw, so the font alternates every 8 frames while
				// the counter stays empty.
				if (++this.blinkTicks % 8 == 0) {
					this.blinkPhase = (byte) (++this.blinkPhase % 2);
				}
				BitmapFont activeFont = this.blinkPhase == 0 ? this.font : this.redFont;
				activeFont.drawString(g, textX, textY, this.valueText);
			} else {
				this.font.drawString(g, textX, textY, this.valueText);
			}
		}
		if (this.messageTimer > 0) {
			// The blink is timed off the countdown itself: starting from 100, the first flip comes
			// at 96.
			if (this.messageTimer % 8 == 0) {
				this.messageBlink = (byte) (++this.messageBlink % 2);
			}
			BitmapFont activeFont = this.messageBlink == 0 ? this.font : this.redFont;
			this.messageTimer--;
			g.drawImage(Game.interfaceImages[9], panelX + 2, panelY + 2, 0);
			activeFont.drawString(g, panelX + 2 + 26 + (short) (26 - this.font.stringWidth(this.messageText) >> 1),
					panelY + 2 + (short) (22 - this.font.spaceWidth >> 1), this.messageText);
		}
	}
}
