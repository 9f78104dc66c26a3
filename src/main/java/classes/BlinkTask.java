/*
 * Flashes the menu background: swaps in image 1 with flashWhite set, sleeps
 * ResourceLoader.randomInRange(150, 250) ms on the timer thread, restores image 0 and only then
 * asks the owner to schedule the next blink.
 */
package classes;

import java.util.TimerTask;

final class BlinkTask extends TimerTask {
    private final MenuScreen2 owner;

    BlinkTask(MenuScreen2 owner) {
        this.owner = owner;
    }

    public final void run() {
        MenuScreen2.setBackground(this.owner, MenuScreen2.getImages(this.owner)[1]);
        MenuScreen2.setFlashWhite(true);
        try {
            Thread.sleep(ResourceLoader.randomInRange(150, 250));
        } catch (InterruptedException e) {
        }
        MenuScreen2.setBackground(this.owner, MenuScreen2.getImages(this.owner)[0]);
        MenuScreen2.setFlashWhite(false);
        MenuScreen2.rescheduleBlink(this.owner);
    }
}
