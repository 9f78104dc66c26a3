/*
 * MIDlet entry point: startApp reads two application properties and opens the game canvas, while
 * destroyApp and exitGame save settings before the MIDlet ends.
 */
package brat2;

import classes.Game;

import javax.microedition.midlet.MIDlet;

public final class Brat2 extends MIDlet {

    public static String[] languageNames = null;
    public static final String[] languages;

    public static Brat2 instance;
    public static boolean exitRequested;
    /**
     * Set by pauseApp, so the next startApp only clears it and keeps the running game instead of
     * building a new one.
     */
    public static boolean resumed;

    // Value of the application property named by the "WapLinkName" property
    public String wapLink;
    // Value of the "FriendSMS" application property
    public String friendSms;

    static {
        languages = new String[]{"en", "de", "fr", "es", "it", "cz", "ru"};
    }

    public Brat2() {
        instance = this;
    }

    protected final void startApp() {
        if (resumed) {
            resumed = false;
            return;
        }

        String WLN;
        if ((WLN = getAppProperty("WapLinkName")) != null) {
            this.wapLink = getAppProperty(WLN);
        }
        this.friendSms = getAppProperty("FriendSMS");

        new Game().showCanvas();
    }

    protected final void pauseApp() {
        resumed = true;
    }

    protected final void destroyApp(boolean uncond) {
        try {
            Game.saveSettings();
        } catch (Exception ignored) {
        }
    }

    public final void exitGame() {
        try {
            Game.saveSettings();
        } catch (Exception ignored) {
        }

        // notifyDestroyed does not make the platform call destroyApp, so settings are saved here
        // first.
        notifyDestroyed();
    }
}
