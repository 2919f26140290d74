/*
 * Puts a HashMap in front of EncryptedPreferences. getString answers from the map and fills it
 * from the parent on a miss. putString writes to the map and then the parent, and putIfChanged
 * uses the map to skip rewriting an unchanged value.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;

public class MemoryBackedStore extends EncryptedPreferences {
    private final HashMap cache;

    public MemoryBackedStore(final Context context, final String fileName, final String encryptionKey, final String transformation, final byte[] initVector, final String macAlgo) {
        super(context, fileName, encryptionKey, transformation, initVector, macAlgo);
        this.cache = new HashMap();
    }

    @Override
    public String getString(final String key, final String defValue) {
        String value;
        // A stored null is a miss, so it is asked for again. Whatever the parent returns,
        // including a default, is cached, so a later call with another defValue gets that earlier
        // value.
        if ((value = (String) this.cache.get(key)) == null) {
            value = super.getString(key, defValue);
            this.cache.put(key, value);
        }
        return value;
    }

    /**
     * with onlyIfChanged true and a non-null value, writes only when the value differs from the
     * cached copy; otherwise always writes
     */
    public void putIfChanged(final String key, final String value, final boolean onlyIfChanged) {
        if (!onlyIfChanged || value == null) {
            this.putString(key, value);
        } else {
            final String cached = (String) this.cache.get(key);
            if (cached != null) {
                final int length = value.length();
                // Equal length plus a full regionMatches is an exact comparison: cached "abc"
                // against "abd" writes, while cached "abc" against "abc" skips.
                if (cached.length() != length || !cached.regionMatches(0, value, 0, length)) {
                    this.putString(key, value);
                    return;
                }
            } else {
                this.putString(key, value);
            }
        }
    }

    @Override
    public void putString(final String key, final String value) {
        this.cache.put(key, value);
        super.putString(key, value);
    }
}
