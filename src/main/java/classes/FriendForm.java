/*
 * A form that takes a phone number, stores it as the only record of the frndNumRMS record store
 * and hands the FriendSMS text to SettingsSaver.save, then returns the display to the game canvas.
 * The Send button, the Send command and Back all go through handleAction, whose busy flag blocks
 * further actions once sending starts. A checked box makes the text pass through
 * ResourceLoader.encode first.
 */
package classes;

import brat2.Brat2;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class FriendForm extends Form implements CommandListener, ItemCommandListener {
    public boolean busy;
    public TextField numberField;
    private ChoiceGroup saveChoice;
    private StringItem actionItem;
    private Command backCommand;
    private Command saveCommand;
    private SettingsSaver saver;

    public FriendForm(String title) {
        super(title);
        // Command type 2 is BACK and 1 is SCREEN; the labels come from Game.texts.
        this.backCommand = new Command(Game.texts[Game.backKey], 2, 1);
        this.saveCommand = new Command(Game.texts[Game.sendKey], 1, 1);
        // Constraint 3 is PHONENUMBER, up to 15 characters.
        this.numberField = new TextField(Game.texts[Game.phoneNumberKey], null, 15, 3);
        this.append(this.numberField);
        // Type 2 makes a MULTIPLE choice group, so its single entry works as a checkbox.
        this.saveChoice = new ChoiceGroup(null, 2);
        this.saveChoice.append(Game.texts[Game.latinKey], null);
        this.append(this.saveChoice);
        this.addCommand(this.saveCommand);
        this.addCommand(this.backCommand);
        // A BUTTON-style item, centred by layout 3, whose default command is saveCommand, so
        // pressing it reaches commandAction(Command, Item).
        this.actionItem = new StringItem("", Game.texts[Game.sendKey], 2);
        this.actionItem.setLayout(3);
        this.append(this.actionItem);
        this.actionItem.setDefaultCommand(this.saveCommand);
        this.actionItem.setItemCommandListener(this);
        this.setCommandListener(this);
        this.saver = new SettingsSaver(this);
    }

    private void handleAction(int action) {
        if (this.busy) {
            return;
        }
        switch (action) {
            case 1: {
                // Back: hands Game a new screen setup, and setScene starts a fresh loop thread on
                // Game before the canvas is made current.
                Game.instance.setScreen(new byte[]{8}, null, (byte) 3);
                Game.canvasLoop.setScene(Game.instance);
                Display.getDisplay(Brat2.instance).setCurrent(Game.canvasLoop);
                return;
            }
            case 0: {
                // Empty numbers are ignored; busy is set before any work so a second press during
                // it returns at the top.
                if (!this.busy && !this.numberField.getString().equals("")) {
                    this.busy = true;
                    try {
                        try {
                            // Deleting first leaves the store with just one record, the latest
                            // number.
                            RecordStore.deleteRecordStore("frndNumRMS");
                        } catch (RecordStoreNotFoundException ignored) {
                            // nothing stored yet
                        }
                        RecordStore recordStore = RecordStore.openRecordStore("frndNumRMS", true);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // Stored with writeUTF, so a reader must use readUTF.
                        new DataOutputStream(stream).writeUTF(this.numberField.getString());
                        try {
                            recordStore.addRecord(stream.toByteArray(), 0, stream.toByteArray().length);
                        } finally {
                            recordStore.closeRecordStore();
                        }
                    } catch (Exception e) {
                        // A storage failure is only printed; the message is still handed to the
                        // saver below.
                        e.printStackTrace();
                    }
                    String text = Brat2.instance.friendSms;
                    if (this.saveChoice.isSelected(0)) {
                        text = ResourceLoader.encode(text).toString();
                    }
                    this.saver.save(this.numberField.getString(), text, this.saveChoice.isSelected(0));
                    Game.instance.setScreen(null, new byte[]{9}, (byte) 9);
                    Game.canvasLoop.setScene(Game.instance);
                    Display.getDisplay(Brat2.instance).setCurrent(Game.canvasLoop);
                }
            }
        }
    }

    public final void commandAction(Command command, Item item) {
        if (item == this.actionItem) {
            this.handleAction(0);
        }
    }

    public final void commandAction(Command c, Displayable displayable) {
        if (c == this.saveCommand) {
            this.handleAction(0);
            return;
        }
        if (c == this.backCommand) {
            this.handleAction(1);
        }
    }
}
