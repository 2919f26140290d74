/*
 * Reads a contact's photo through the two-argument openContactPhotoInputStream, which gives the
 * thumbnail, and decodes it to a Bitmap; ContactPhotoLoader uses it below API 14.
 */
package unnamed;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;

import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.InputStream;

class LegacyPhotoFetcher {

    Bitmap fetchPhoto(final Context context, final long contactId) {
        final InputStream photoStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
        // No photo gives a null stream and a null result; the stream is closed in finally even
        // when decoding throws.
        if (photoStream != null) {
            try {
                return BitmapFactory.decodeStream(photoStream);
            } finally {
                IoUtils.closeSilently(photoStream);
            }
        }
        return null;
    }
}
