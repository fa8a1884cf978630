/*
 * Weak reference to a cached value that carries its key, so cleared entries can be removed by key.
 */
package com.belnenex.emediaprc;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

class WeakEntry extends WeakReference {
    Object key;

    public WeakEntry(Object key, Object value, ReferenceQueue queue) {
        super(value, queue);
        this.key = key;
    }
}
