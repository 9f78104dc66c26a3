/*
 * Hands number, text and flag to a RecordWriter made for the form; the synchronized save keeps two
 * calls from overlapping.
 */
package classes;

public final class SettingsSaver {
    private RecordWriter writer;
    private final FriendForm form;

    public SettingsSaver(FriendForm form) {
        this.form = form;
        this.writer = new RecordWriter(this.form);
    }

    public final synchronized void save(String phoneNumber, String text, boolean multipart) {
        this.writer.sendSms(phoneNumber, text, multipart);
    }
}
