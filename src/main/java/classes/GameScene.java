/*
 * Per-frame contract: GameCanvasLoop calls update, then paint, holding the scene's lock.
 */
package classes;

import javax.microedition.lcdui.Graphics;

public interface GameScene {
    void update(GameCanvasLoop loop);
    void paint(Graphics graphics);
}
