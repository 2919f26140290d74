/*
 * Pairs a key with the MemoryBackedStore it belongs to; both are fixed at construction.
 */
package unnamed;

public final class CacheEntry {
    public final MemoryBackedStore cache;
    public final String key;

    public CacheEntry(final String key, final MemoryBackedStore cache) {
        this.key = key;
        this.cache = cache;
    }
}
