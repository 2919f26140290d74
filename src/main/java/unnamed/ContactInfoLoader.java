/*
 * Builds ContactInfo for a number and memoises it in the application's weakRefs map under that
 * number. On a miss, loadContactInfo finds a raw contact id through WmidLookup when the caller has
 * none. It reads that raw contact's first phone row for name, type and contact id, and loads the
 * photo through ContactPhotoLoader. Without a contact, the call data's display name stands in.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.text.TextUtils;

import ru.zalvolia.voice._Application;
import ru.wmcall.plugin.VoiceCallData;

public class ContactInfoLoader {

    private static ContactInfo loadContactInfo(final Context context, String number, long rawContactId, final _Application application, VoiceCallData cdata) {
        String foundNumber = number;
        // -1 means the caller knows no raw contact; the lookup then supplies one, or leaves -1.
        if (-1L == rawContactId) {
            WmidLookup lookup = new WmidLookup();
            // foundNumber becomes null when the lookup finds nothing; the original number is then used below
            foundNumber = lookup.findWmidNumber(context, number, true);
            rawContactId = lookup.rawContactId;
        }

        // The display name, or "" when absent, seeds both name and wmid, so a number with no
        // contact gets it in both fields along with a null photo and type 0.
        String defaultName = cdata != null && !TextUtils.isEmpty(cdata.displayName) ? cdata.displayName : "";

        int type = 0;
        Bitmap photo = null;
        String name = defaultName;
        String wmid = defaultName;

        if (rawContactId != -1L) {
            final Cursor query = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{
                    "_id", "display_name", "data2", "contact_id"},
                    "raw_contact_id=" + rawContactId, null, null);

            if (query != null) {
                if (query.moveToNext()) {
                    name = query.getString(query.getColumnIndex("display_name"));
                    type = query.getInt(query.getColumnIndex("data2"));
                    long contactId = query.getLong(query.getColumnIndex("contact_id"));
                    // A found contact always gets the literal wmid "WMID", replacing the display
                    // name.
                    wmid = "WMID";
                    photo = new ContactPhotoLoader().fetchPhoto(context, contactId);
                }
                query.close();
            }
        }

        return new ContactInfo(foundNumber != null ? foundNumber : number, name, wmid, null, photo, type);
    }

    /**
     * results are cached in the application's weakRefs by key. A hit skips both queries, so rawContactId and
     * callData matter only on a miss
     */
    public static ContactInfo getContactInfo(final Context context, final String key, final long rawContactId, final VoiceCallData callData) {
        final _Application application = (_Application) context.getApplicationContext();
        ContactInfo loadContactInfo = (ContactInfo) application.weakRefs.get(key);
        if (loadContactInfo == null) {
            loadContactInfo = loadContactInfo(context, key, rawContactId, application, callData);
            // loadContactInfo as written always returns an object, so every miss is stored.
            if (loadContactInfo != null) {
                application.weakRefs.put(key, loadContactInfo);
            }
        }
        return loadContactInfo;
    }
}
