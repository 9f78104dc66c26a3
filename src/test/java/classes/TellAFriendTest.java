/*
 * Drives the tell-a-friend form through the running game, with standard output captured so the
 * sent-message lines, "sms <address> <text>", can be read back. Each test opens the form from the
 * main menu, fires the form's private commands by name, and returns to menu 50. The tests run in
 * name order and share state: the number saved by c_ is expected in d_, and d_ and e_ change
 * Brat2.instance.friendSms for what follows.
 */
package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import brat2.Brat2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order matters: a_ must run before any number is saved, and d_ relies on the number c_
 * stored.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TellAFriendTest {
    // What the phone network stand-in writes: a line a message
    private static final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    @BeforeClass
    public static void start() throws Exception {
        // The earlier System.out is kept so output is both captured and still printed.
        final PrintStream out = System.out;
        // Bytes go one at a time to both streams; autoflush is set on the wrapping PrintStream.
        System.setOut(new PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                sent.write(b);
                out.write(b);
            }
        }, true));
        // The game is started once for the whole class, before any test opens the form.
        Play.startIn(0);
    }

    private static FriendForm open() throws Exception {
        Play.choose("Tell a friend");
        Play.waitFor(new Play.Condition() {
            public boolean holds() throws Exception {
                // The form is read from Game.instance by field name; it is ready once the game is
                // in state 8 and the form is on screen.
                FriendForm form = (FriendForm) Play.get(Game.instance, "form");
                return Play.gameState() == 8 && form != null && form.isShown();
            }
        });
        return (FriendForm) Play.get(Game.instance, "form");
    }

    private static void command(FriendForm form, String name) throws Exception {
        // Looks up the Command stored in the named field and dispatches it as if the user had
        // chosen it.
        form.commandAction((Command) Play.get(form, name), form);
    }

    // Sends and returns the messages that went out, after the screen that ends the send
    private static String send(FriendForm form, int screen) throws Exception {
        // Clearing first leaves only this send's lines in the buffer.
        sent.reset();
        command(form, "saveCommand");
        Play.waitForGame(screen);
        Thread.sleep(100);
        String messages = sent.toString("UTF-8");
        // A finished send (screen 10) shows text 45 as its first message line; any other end
        // screen shows text 46.
        assertEquals(Game.texts[screen == 10 ? 45 : 46], ((String[]) Play.get(Game.instance, "messageLines"))[0]);
        // F1 leaves the result screen and the helper waits for main menu 50.
        Play.press(Play.F1);
        Play.waitForMenu(50);
        return messages;
    }

    @Test
    public void a_theFormOpensWithNoNumberTheFirstTimeAndBackReturns() throws Exception {
        FriendForm form = open();
        // No number has been stored yet, so the field opens empty.
        assertEquals("", form.numberField.getString());
        command(form, "backCommand");
        Play.waitForMenu(50);
    }

    @Test
    public void b_anEmptyNumberSendsNothing() throws Exception {
        FriendForm form = open();
        sent.reset();
        command(form, "saveCommand");
        Thread.sleep(500);
        // An empty number keeps the form open (state 8), leaves it not busy, and sends no "sms "
        // line.
        assertEquals(8, Play.gameState());
        assertFalse(form.busy);
        assertFalse(sent.toString().contains("sms "));
        command(form, "backCommand");
        Play.waitForMenu(50);
    }

    @Test
    public void c_aNumberIsSavedWhileScreenNineShowsAndTheTextGoesOutAsOneMessage() throws Exception {
        FriendForm form = open();
        form.numberField.setString("5551234");
        sent.reset();
        command(form, "saveCommand");
        // The game passes through screen 9, during which the number is saved, before the success
        // screen 10.
        Play.waitForGame(9);
        Play.waitForGame(10);
        assertEquals("sms sms://5551234 " + Brat2.instance.friendSms + "\n", sent.toString("UTF-8"));
        Play.press(Play.F1);
        Play.waitForMenu(50);
        // The number is kept as the only record of frndNumRMS, written as modified UTF-8, so
        // readUTF reads it back.
        RecordStore store = RecordStore.openRecordStore("frndNumRMS", false);
        assertEquals(1, store.getNumRecords());
        assertEquals("5551234", new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord())).readUTF());
    }

    private static void assertParts(String messages, int count, String text) {
        String[] lines = messages.split("\n");
        assertEquals(messages, count, lines.length);
        StringBuffer body = new StringBuffer();
        for (int i = 0; i < count; i++) {
            String head = "sms sms://5551234 " + (i + 1) + "/" + count + ">";
            assertTrue(lines[i], lines[i].startsWith(head));
            body.append(lines[i].substring(head.length()));
        }
        assertEquals(text, body.toString());
    }

    @Test
    public void d_aLongTextGoesOutInPartsAndLongerOnesWithTheChoiceTicked() throws Exception {
        // "Жми: " is 5 characters and each repeat is 20, so the text is 5 + 25 × 20 = 505
        // characters long and not all Latin.
        StringBuffer text = new StringBuffer("Жми: ");
        for (int i = 0; i < 25; i++) {
            text.append("Play this game now. ");
        }
        // What a jad with a longer FriendSMS would give
        Brat2.instance.friendSms = text.toString();
        FriendForm form = open();
        // The field now opens holding the number that c_ saved.
        assertEquals("5551234", form.numberField.getString());
        // Unticked, the text keeps its Cyrillic and goes out in 3 parts.
        assertParts(send(form, 10), 3, text.toString());
        form = open();
        ((ChoiceGroup) Play.get(form, "saveChoice")).setSelectedIndex(0, true);
        // Ticked, the text is sent encoded: "Жми" becomes "Zhmi" (substring(5) drops "Жми: "), and
        // it now fits in 2 parts.
        assertParts(send(form, 10), 2, "Zhmi: " + text.substring(5));
    }

    @Test
    public void e_aSendThatFailsShowsItsOwnScreen() throws Exception {
        // What a jad without FriendSMS would give
        Brat2.instance.friendSms = null;
        // With no text, nothing is printed and the game shows the failure screen 11.
        assertEquals("", send(open(), 11));
    }
}
