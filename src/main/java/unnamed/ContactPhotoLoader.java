/*
 * Picks a photo fetcher by API level: 14 and up uses ModernPhotoFetcher, anything older uses
 * LegacyPhotoFetcher.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

class ContactPhotoLoader {

    Bitmap fetchPhoto(final Context context, final long contactId) {
        if (Build.VERSION.SDK_INT >= 14) {
            return new ModernPhotoFetcher().fetchPhoto(context, contactId);
        }
        return new LegacyPhotoFetcher().fetchPhoto(context, contactId);
    }
}
