package classes;

/**
 * Serialises writes to the shared RecordWriter so that saves from different threads do not
 * interleave.
 */
public final class SettingsSaver {
    private RecordWriter store;
    private final FriendForm form;

    public SettingsSaver(FriendForm byteBuffer) {
        this.form = byteBuffer;
        this.store = new RecordWriter(this.form);
    }

    public final synchronized void save(String phoneNumber, String deviceId, boolean enabled) {
        this.store.sendSms(phoneNumber, deviceId, enabled);
    }
}
