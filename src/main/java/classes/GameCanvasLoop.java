package classes;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Runs a fixed-rate loop of about 20 frames per second and tracks, for each of 20 key slots,
 * whether it is down and for how many frames.
 */
public final class GameCanvasLoop extends GameCanvas implements Runnable {
	
	private Thread thread;
	public GameScene scene;
	public short[] holdTimes;
	public boolean[] keyDown;
	private final Graphics graphics;
	
	public GameCanvasLoop() {
		super(false);
		holdTimes = new short[20];
		keyDown = new boolean[20];
		setFullScreenMode(true);
		graphics = getGraphics();
	}
	
	public final void setScene(GameScene s) {
		if (thread != null) thread = null;
		if (s != null) {
			scene = s;
			startThread();
		}
	}
	
	private void startThread() {
		thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * The loop runs while the thread field holds it; clearing the field, or a new loop started by
	 * setScene, ends it after the current frame.
	 */
	public final void run() {
		while (thread == Thread.currentThread()) {
			
			long l = System.currentTimeMillis();
			// Locking on the scene keeps key events from changing keyDown or holdTimes halfway
			// through a frame.
			synchronized (scene) {
				scene.update(this);
				scene.paint(graphics);
				// Hold times grow only after update has run, so update sees 0 on the first frame a
				// key is down. Callers test holdTime == 0 to act once per press.
				for (byte i = 0; i < 20; i++) 
					if (keyDown[i])
						holdTimes[i]++;
					else
						holdTimes[i] = 0;
			}
			// Outside the lock: the host's flush waits for its event thread, which may be
			// waiting in keyPressed for the scene.
			flushGraphics();
			try {
				// keep a 50 ms frame, sleeping at least 1 ms, with the keys free for the host
				if ((l = System.currentTimeMillis() - l) >= 50L) l = 1L;
				else l = 50L - l;
				Thread.sleep(l);
			} catch (final InterruptedException e) {
			}
		}
	}
	
	
	protected final void sizeChanged(int w, int h) {
		
	}
	
	/**
	 * Clears all key state, because releases that came while the canvas was hidden were never
	 * delivered.
	 */
	protected final void showNotify() {
		if (scene != null && thread == null) startThread();
		for (byte i = 0; i < 20; i++) {
			keyDown[i] = false;
			holdTimes[i] = 0;
		}
	}
	
	// The host also sends it after setCurrent of the canvas that is shown already: keep running then.
	protected final void hideNotify() {
		if (thread != null && !isShown()) thread = null;
	}
	
	
	// Maps a key code to its slot in keyDown/holdTimes, or -1
	private static byte keyCodeToIndex(int keyCode) {
		byte b = -1;
		switch (keyCode)  {
			case KEY_NUM0:b = 10;break;
			case KEY_NUM1:b = 11;break;
			case KEY_NUM2:b = 12;break;
			case KEY_NUM3:b = 13;break;
			case KEY_NUM4:b = 14;break;
			case KEY_NUM5:b = 15;break;
			case KEY_NUM6:b = 16;break;
			case KEY_NUM7:b = 17;break;
			case KEY_NUM8:b = 18;break;
			case KEY_NUM9:b = 19;break;
			case KEY_STAR:b = 8;break;
			case KEY_POUND:b = 9;break;
			case -5:b = 0;break;
			case -1000:
			case -7:b = 2;break;
			case -6:b = 1;break;
			case -1:b = 4;break;
			case -4:b = 7;break;
			case -2:b = 5;break;
			case -3:b = 6;break;
			case -8:b = 3;
		}
		return b;
	}
	
	/**
	 * Needs a scene, because it synchronizes on the scene.
	 */
	protected final void keyPressed(final int keycode) {
		
		byte b;
		if ((b = keyCodeToIndex(keycode)) < 0) return;
		
		synchronized (scene) {
			keyDown[b] = true;
		}
	}
	
	protected final void keyReleased(int keycode) {
		byte b;
		if ((b = keyCodeToIndex(keycode)) >= 0) 
			releaseKey(b);
	}

	public final void releaseKey(final int index) {
		synchronized (scene) {
			keyDown[index] = false;
		}
	}

	public final void clearHoldTime(final int index, short offset) {
		synchronized (scene) {
			holdTimes[index] = 0;
		}
	}
	
	/**
	 * Each query ORs a device key slot with a number-key slot, so either key counts. The hold time
	 * is the larger of the two.
	 */
	public final boolean isLeftHeld() {
		return keyDown[6] || keyDown[14];
	}
	
	public final int getLeftHoldTime() {
		return Math.max(holdTimes[6], holdTimes[14]);
	}
	
	public final boolean isRightHeld() {
		return keyDown[7] || keyDown[16];
	}
	
	public final int getRightHoldTime() {
		return Math.max(holdTimes[7], holdTimes[16]);
	}
	
	public final boolean isUpHeld() {
		return keyDown[4] || keyDown[12];
	}
	
	public final int getUpHoldTime() {
		return Math.max(holdTimes[4], holdTimes[12]);
	}
	
	public final boolean isDownHeld() {
		return keyDown[5] || keyDown[18];
	}
	
	public final int getDownHoldTime() {
		return Math.max(holdTimes[5], holdTimes[18]);
	}
	
	public final boolean isSelectHeld() {
		return keyDown[0] || keyDown[15];
	}
	
	public final int getSelectHoldTime() {
		return Math.max(holdTimes[0], holdTimes[15]);
	}
	
	public final boolean isLeftSoftHeld() {
		return keyDown[1];
	}

	public final boolean isRightSoftHeld() {
		return keyDown[2];
	}
}
