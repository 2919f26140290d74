package unnamed;

/**
 * pairs a key with its ContactInfo; both are fixed once built
 */
public final class ContactEntry {
    public final ContactInfo contactInfo;
    public final String wmid;

    public ContactEntry(final String wmid, final ContactInfo contactInfo) {
        this.wmid = wmid;
        this.contactInfo = contactInfo;
    }
}
