/*
 * Mutable holder for one contact's display data. The number is fixed at construction, while name,
 * wmid and photo can be replaced later, as CallImageListener does with the photo once it loads.
 * getName turns a null name into an empty string.
 */
package unnamed;

import android.graphics.Bitmap;

public class ContactInfo {
    private final String number;
    private String name;
    private String wmid;
    private Bitmap photo;
    private int type;

    /**
     * Gives an empty number, a null name, wmid and photo, and type 0.
     */
    public ContactInfo() {
        this.number = "";
    }

    public ContactInfo(final String number, final String name, final String wmid, final String fullNumber, final Bitmap photo, final int type) {
        this.number = number;
        this.name = name;
        this.wmid = wmid;
        this.photo = photo;
        this.type = type;
    }

    public String getNumber() {
        return this.number;
    }

    public void setPhoto(final Bitmap photo) {
        this.photo = photo;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getName() {
        if (this.name != null) {
            return this.name;
        }
        return "";
    }

    /**
     * the name when there is one, else the number
     */
    public String getDisplayName() {
        // An empty name counts as missing here, unlike in getName, so name "" with number
        // "79001234567" displays the number.
        if (this.name != null && this.name.length() != 0) {
            return this.name;
        }
        return this.number;
    }

    public void setWmid(final String wmid) {
        this.wmid = wmid;
    }

    public String getWmid() {
        return this.wmid;
    }

    public int getType() {
        return this.type;
    }

    public Bitmap getPhoto() {
        return this.photo;
    }
}
