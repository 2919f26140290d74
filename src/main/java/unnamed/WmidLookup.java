/*
 * Looks up a contact phone row tagged WMID whose number ends with the given digits. findWmidNumber
 * strips the input to digits and queries only when exactly 12 remain. It stores the first matching
 * raw contact id in rawContactId and returns the digits on a match, else null.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

public class WmidLookup {
    /**
     * -1 until a lookup finds a contact; inputs that aren't 12 digits leave it unchanged, and
     * ContactInfoLoader reads it after findWmidNumber.
     */
    public long rawContactId;

    public WmidLookup() {
        this.rawContactId = -1L;
    }

    public String findWmidNumber(final Context context, String s, final boolean b) {
        s = new PhoneNumberNormalizer().cleanNumber(s, "", false);
        String substring = null;
        if (s == null) {
            return substring;
        }
        if (s.length() < 12) {
            return substring;
        }
        checkPrefix:
        {
            if ('+' != s.charAt(0) || '*' != s.charAt(1)) {
                break checkPrefix;
            }
            s = s.substring(2);
            if (b) {
                break checkPrefix;
            }
            substring = s;
            return substring;
        }
        lookup:
        {
            if (s.length() == 12) {
                // Spaces and dashes are removed from data1 before the LIKE, and the argument is
                // "%" plus the digits, e.g. "380501234567" matches a stored "+38 050-123-4567".
                final StringBuilder append = new StringBuilder().append("(REPLACE (REPLACE (data1, \" \" , \"\" ), \"-\" , \"\" )").append(" like ");
                char c = '\u003f';
                final String selection = append.append(c).append(") AND (").append("data3").append("='WMID')").toString();
                final String[] selectionArgs = new String[1];
                c = '\0';
                final StringBuilder append2 = new StringBuilder().append("%");
                selectionArgs[c] = append2.append(s).toString();
                final Cursor query = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] { "raw_contact_id" }, selection, selectionArgs, (String)null);
                // Reset before querying so a failed lookup doesn't keep an id from an earlier
                // call.
                this.rawContactId = -1L;
                if (query != null) {
                    if (query.moveToNext()) {
                        this.rawContactId = query.getLong(0);
                    }
                    query.close();
                }
                break lookup;
            }
            return null;
        }
        substring = null;
        if (-1L != this.rawContactId) {
            substring = s;
        }
        return substring;
    }
}
