/*
 * Image viewer's bounded cache, taking all its storage behaviour from ReferenceLruCache.
 */
package com.belnenex.emediaprc;

class ImageCache extends ReferenceLruCache {
    final ImageControl imageControl;

    ImageCache(ImageControl imageControl, int capacity) {
        super(capacity);
        this.imageControl = imageControl;
    }
}
