package unnamed;

/**
 * pairs a key with its ContactInfo; both are fixed once built
 */
public final class ContactEntry {
    public final ContactInfo info;
    public final String key;

    public ContactEntry(final String key, final ContactInfo info) {
        this.key = key;
        this.info = info;
    }
}
