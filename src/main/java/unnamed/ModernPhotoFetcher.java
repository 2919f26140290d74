/*
 * Reads a contact's photo on API 14 and later, passing true to openContactPhotoInputStream to
 * prefer the high-resolution photo, and decodes it to a Bitmap. No photo gives null, and the
 * stream is closed in finally even if decoding throws.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;

import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.InputStream;

@TargetApi(14)
class ModernPhotoFetcher {

    Bitmap fetchPhoto(final Context context, final long contactId) {
        final InputStream photoStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), true);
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
