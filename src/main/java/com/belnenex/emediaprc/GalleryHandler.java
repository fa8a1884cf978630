package com.belnenex.emediaprc;

import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;

/**
 * Passes MyGallery's gestures to its listener on the UI thread. Codes: 0 zoomed, 1 panned, 2
 * pinching, 3 long press. The scale is given relative to the image fitted in the gallery
 * (1 = fitted); the zoom centre is the image point at the gallery's centre and the pan offset is
 * the image's top left corner, both as fractions (of the image, of the gallery).
 */
class GalleryHandler extends Handler {
	final MyGallery gallery;

	GalleryHandler(MyGallery gallery) {
		this.gallery = gallery;
	}

	@Override
	public void handleMessage(Message msg) {
		GalleryListener listener = gallery.getScaleOrTranslateListener();
		if (listener == null) {
			return;
		}
		switch (msg.what) {
		case 0:
		case 1: {
			ZoomImageView view = gallery.currentView;
			if (view == null || view.getImageWidth() <= 0 || view.getImageHeight() <= 0
					|| view.getWidth() <= 0 || view.getHeight() <= 0) {
				return;
			}
			float[] values = new float[9];
			view.getImageMatrix().getValues(values);
			float scale = view.getScale();
			float fit = view.fitScale();
			if (msg.what == 0) {
				float cx = (view.getWidth() / 2f - values[Matrix.MTRANS_X]) / (view.getImageWidth() * scale);
				float cy = (view.getHeight() / 2f - values[Matrix.MTRANS_Y]) / (view.getImageHeight() * scale);
				listener.onScale(scale / fit, cx, cy);
			} else {
				listener.onTranslate(values[Matrix.MTRANS_X] / view.getWidth(), values[Matrix.MTRANS_Y] / view.getHeight(), scale / fit);
			}
			break;
		}
		case 2:
			listener.onScaling(true);
			break;
		case 3:
			listener.onLongPress();
			break;
		default:
			break;
		}
	}
}
