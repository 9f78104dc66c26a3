package classes;

import brat2.Brat2;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's Headless host, in this JVM, and presses keys
 * on the game's canvas as a player does, a key held for a few frames.
 */
final class Play {
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int ENTER = -5;
    static final int F1 = -6;
    static final int F2 = -7;

    interface Condition {
        boolean holds() throws Exception;
    }

    // What the game asked of its host: "platformRequest <url>", "notifyDestroyed", a line each
    static final StringBuffer host = new StringBuffer();

    static void start(String jad, String rms) throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "--propertiesjad", jad, "brat2.Brat2"});
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        // Records the two calls, then still passes every call to the real emulator, so the request
        // and the exit take place.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("platformRequest")) {
                            host.append("platformRequest ").append(args[0]).append('\n');
                        } else if (method.getName().equals("notifyDestroyed")) {
                            host.append("notifyDestroyed\n");
                        }
                        return method.invoke(emulator, args);
                    }
                }));
        waitFor(new Condition() {
            public boolean holds() {
                // Ready once the game has built its canvas loop and a scene.
                return Game.instance != null && Game.canvasLoop.scene != null;
            }
        });
    }

    // Start, skip the logos and choose the language at index language
    static void startIn(int language) throws Exception {
        startIn(language, "memory");
    }

    static void startIn(int language, String rms) throws Exception {
        start("brat2.jad", rms);
        skipLogos();
        for (int i = 0; i < language; i++) {
            press(DOWN);
            // Each step down waits for the language list (menu state 111) to take keys again.
            waitForMenu(111);
        }
        press(ENTER);
        waitForMenu(50);
    }

    static void skipLogos() throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                // Menu state 11 follows the logos. ENTER opens the language list, state 111.
                return gameState() == 3 && menuState() == 11;
            }
        });
        press(ENTER);
        waitForMenu(111);
    }

    // The main menu's entry under the highlight bar
    static String current() throws Exception {
        // The highlight sits two entries past scrollIndex, wrapping round cursorCount. With 5
        // entries and scrollIndex 4, it is entry 1.
        int index = (((Byte) menu("scrollIndex")).intValue() + 2) % ((Byte) menu("cursorCount")).intValue();
        return ((String[]) menu("cursorLabels"))[index];
    }

    // Moves down the main menu to the entry and confirms it
    static void choose(String label) throws Exception {
        // At most 10 steps, so an absent label fails here instead of looping forever.
        for (int i = 0; i < 10 && !current().equals(label); i++) {
            press(DOWN);
            waitForMenu(50);
        }
        if (!current().equals(label)) {
            throw new AssertionError("no entry " + label);
        }
        press(ENTER);
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                // Done once the game has left the menu state (3) or the menu is no longer
                // confirming.
                return gameState() != 3 || !((Boolean) menu("confirming")).booleanValue();
            }
        });
    }

    // The main menu's entries, in order
    static String labels() throws Exception {
        String[] labels = (String[]) menu("cursorLabels");
        StringBuffer text = new StringBuffer();
        // Only the first cursorCount labels are entries.
        for (int i = 0; i < ((Byte) menu("cursorCount")).intValue(); i++) {
            text.append(labels[i]).append('|');
        }
        return text.toString();
    }

    /**
     * A second run of the game, for ExitTest: starts with the file record store, takes the
     * language the list offers and prints the main menu's entries.
     */
    public static void main(String[] args) throws Exception {
        start("brat2.jad", "file");
        skipLogos();
        System.out.println("language " + menu("selectedItem"));
        press(ENTER);
        waitForMenu(50);
        System.out.println("menu " + labels());
        System.exit(0);
    }

    static void press(int key) throws Exception {
        hold(key, 150);
        // The pause after release lets the game see the key up before the next press.
        Thread.sleep(150);
    }

    // Holds the key for millis, and at least till a frame of the game has seen it down or taken it
    static void hold(int key, long millis) throws Exception {
        settle();
        // keyCodeToIndex is not public, so it is called through reflection.
        Method slotOf = GameCanvasLoop.class.getDeclaredMethod("keyCodeToIndex", new Class[] {int.class});
        slotOf.setAccessible(true);
        final int slot = ((Byte) slotOf.invoke(null, new Object[] {Integer.valueOf(key)})).intValue();
        // end is set before the press, so the wait for a frame counts toward millis.
        long end = System.currentTimeMillis() + millis;
        Game.canvasLoop.keyPressed(key);
        waitFor(new Condition() {
            public boolean holds() {
                synchronized (Game.canvasLoop.scene) {
                    return Game.canvasLoop.holdTimes[slot] > 0 || !Game.canvasLoop.keyDown[slot];
                }
            }
        });
        // max(0, ...) covers a wait for the frame that already ran past millis.
        Thread.sleep(Math.max(0, end - System.currentTimeMillis()));
        Game.canvasLoop.keyReleased(key);
    }

    /**
     * Waits till the canvas is shown and the host has handled the events queued so far: the
     * canvas clears its keys when the host shows it, which would lose a key pressed before.
     */
    static void settle() throws Exception {
        // A one-element array, so the anonymous classes can set and read the flag.
        final boolean[] handled = new boolean[1];
        waitFor(new Condition() {
            public boolean holds() {
                return Game.canvasLoop.isShown();
            }
        });
        // callSerially runs after the events queued before it, so the flag means they are handled.
        Display.getDisplay(Brat2.instance).callSerially(new Runnable() {
            public void run() {
                synchronized (handled) {
                    handled[0] = true;
                }
            }
        });
        waitFor(new Condition() {
            public boolean holds() {
                synchronized (handled) {
                    return handled[0];
                }
            }
        });
    }

    static void waitFor(Condition condition) throws Exception {
        // 20 seconds at most. The failure names both states to show where the game stopped.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in game state " + gameState() + ", menu state " + menuState());
            }
            Thread.sleep(20);
        }
    }

    static void waitForExit() throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return host.toString().endsWith("notifyDestroyed\n");
            }
        });
    }

    static void waitForMenu(final int state) throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return gameState() == 3 && menuState() == state;
            }
        });
    }

    static void waitForGame(final int state) throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return gameState() == state;
            }
        });
    }

    static int gameState() throws Exception {
        return ((Byte) get(Game.instance, "state")).intValue();
    }

    static int menuState() throws Exception {
        Object scene = get(Game.instance, "scene");
        // -1 when there is no scene, so callers can wait on a scene that is not there yet.
        return scene == null ? -1 : ((Byte) get(scene, "state")).intValue();
    }

    static Object get(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared by the owner's own class, not inherited ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    static Object menu(String name) throws Exception {
        // Reads a field of the current scene. There must be one.
        return get(get(Game.instance, "scene"), name);
    }
}
