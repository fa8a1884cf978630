/*
 * Two-level cache. An access-ordered LruMap holds strong references to the most recently used
 * values, up to maxSize, while a parallel map holds a weak reference to every value put. A value
 * evicted from the LRU part can still be returned by get until the garbage collector clears it.
 * Cleared references arrive on the reference queue and are removed from the weak map on the next
 * get or put.
 */
package com.belnenex.emediaprc;

import java.lang.ref.ReferenceQueue;
import java.util.HashMap;

public class ReferenceLruCache {
    private ReferenceQueue refQueue = new ReferenceQueue();
    private final HashMap strongCache;
    private final HashMap weakRefs = new HashMap();

    public ReferenceLruCache(int maxSize) {
        this.strongCache = new LruMap(this, 16, 0.75f, true, maxSize);
    }

    private void expungeStaleEntries() {
        while (true) {
            WeakEntry entry = (WeakEntry) this.refQueue.poll();
            if (entry != null) {
                // A key put again since holds a newer entry, which stays.
                if (this.weakRefs.get(entry.key) == entry) {
                    this.weakRefs.remove(entry.key);
                }
            } else {
                return;
            }
        }
    }

    public synchronized Object get(Object key) {
        Object value = null;
        synchronized (this) {
            expungeStaleEntries();
            // Strong entries are checked first, and a hit also refreshes the entry's LRU position.
            value = this.strongCache.get(key);
            if (value == null) {
                WeakEntry entry = (WeakEntry) this.weakRefs.get(key);
                if (entry == null) {
                    value = null;
                } else {
                    value = entry.get();
                }
            }
        }
        return value;
    }

    public synchronized Object put(Object key, Object value) {
        Object previous = null;
        synchronized (this) {
            expungeStaleEntries();
            this.strongCache.put(key, value);
            WeakEntry entry = (WeakEntry) this.weakRefs.put(key, new WeakEntry(key, value, this.refQueue));
            if (entry == null) {
                previous = null;
            } else {
                // The previous value comes from the weak entry, so it is null if that value was
                // already collected.
                previous = entry.get();
            }
        }
        return previous;
    }

    public synchronized void clear() {
        this.strongCache.clear();
        this.weakRefs.clear();
        this.refQueue = new ReferenceQueue();
    }
}
