package unnamed;

/**
 * pairs a number with its ContactInfo; both are fixed once built
 */
public final class ContactEntry {
    public final ContactInfo contactInfo;
    public final String number;

    public ContactEntry(final String number, final ContactInfo contactInfo) {
        this.number = number;
        this.contactInfo = contactInfo;
    }
}
