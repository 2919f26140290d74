package unnamed;

import android.content.Context;

import java.util.HashMap;

/**
 * keeps an in-memory copy of each value read or written through this instance, so repeat reads
 * skip the parent store
 */
public class MemoryBackedStore extends EncryptedPreferences {
    private final HashMap cache;

    public MemoryBackedStore(final Context context, final String s, final String s2, final String s3, final byte[] array, final String s4) {
        super(context, s, s2, s3, array, s4);
        this.cache = new HashMap();
    }

    @Override
    public String getString(final String s, final String s2) {
        String s3;
        // a null from the parent is cached as null, so a missing key goes to the parent again on
        // every call
        if ((s3 = (String) this.cache.get(s)) == null) {
            s3 = super.getString(s, s2);
            this.cache.put(s, s3);
        }
        return s3;
    }

    /**
     * with b true and a non-null value, writes only when the value differs from the cached copy;
     * otherwise always writes
     */
    public void putIfChanged(final String key, final String s, final boolean b) {
        if (!b || s == null) {
            this.putString2(key, s);
        } else {
            final String s2 = (String) this.cache.get(key);
            // no cached copy counts as a change, even when the parent already holds the same value
            if (s2 != null) {
                final int length = s.length();
                // equal length plus a full-length regionMatches amounts to equality
                if (s2.length() != length || !s2.regionMatches(0, s, 0, length)) {
                    this.putString2(key, s);
                    return;
                }
            } else {
                this.putString2(key, s);
            }
        }
    }

    @Override
    public void putString2(final String key, final String s) {
        // the cache is updated before the parent write, so it holds the new value even if that
        // write fails
        this.cache.put(key, s);
        super.putString2(key, s);
    }
}
