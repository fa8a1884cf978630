package com.belnenex.emediaprc;

/**
 * Receives what the user does to the image shown in a MyGallery: a long press, a pinch zoom, a
 * pan of the zoomed image, and a pinch under way.
 */
public interface GalleryListener {
	/** The image was long pressed. */
	void onLongPress();

	/** The image was zoomed to scale with the point (cx, cy) of the image at the view centre. */
	void onScale(float scale, float cx, float cy);

	/** The zoomed image was panned to the offset (tx, ty) at the given scale. */
	void onTranslate(float tx, float ty, float scale);

	/** A pinch is under way: the gallery no longer shows the item as the slideshow left it. */
	void onScaling(Boolean scaling);
}
