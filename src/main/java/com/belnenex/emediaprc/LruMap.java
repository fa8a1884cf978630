/*
 * LinkedHashMap used as the strong part of ReferenceLruCache, which creates it in access order.
 * After each insertion, it drops the least recently used entry once size exceeds maxSize.
 */
package com.belnenex.emediaprc;

import java.util.LinkedHashMap;
import java.util.Map;

class LruMap extends LinkedHashMap {
    final ReferenceLruCache owner;
    private final int maxSize;

    LruMap(ReferenceLruCache owner, int initialCapacity, float loadFactor, boolean accessOrder, int maxSize) {
        super(initialCapacity, loadFactor, accessOrder);
        this.owner = owner;
        this.maxSize = maxSize;
    }

    protected boolean removeEldestEntry(Map.Entry eldest) {
        if (size() > this.maxSize) {
            return true;
        }
        return false;
    }
}
