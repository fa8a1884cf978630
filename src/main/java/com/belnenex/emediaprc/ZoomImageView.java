package com.belnenex.emediaprc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * ImageView of the image gallery that draws its bitmap through a matrix: fitted and centred in
 * the view when set, then zoomed, panned and rotated by the gallery's gestures and buttons.
 */
public class ZoomImageView extends ImageView {
	private final Matrix matrix = new Matrix();
	private Bitmap bitmap;

	public ZoomImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		bitmap = bm;
		super.setImageBitmap(bm);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	public int getImageWidth() {
		Drawable d = getDrawable();
		return d == null ? 0 : d.getIntrinsicWidth();
	}

	public int getImageHeight() {
		Drawable d = getDrawable();
		return d == null ? 0 : d.getIntrinsicHeight();
	}

	/** The scale from the bitmap's pixels to the view's. */
	public float getScale() {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/** Scales to the given scale, keeping the view point (cx, cy) in place. */
	public void zoomTo(float scale, float cx, float cy) {
		float factor = scale / getScale();
		matrix.postScale(factor, factor, cx, cy);
		setImageMatrix(matrix);
	}

	public void translateBy(float dx, float dy) {
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}

	/**
	 * Zooms back to the fitted size when smaller, then centres the image along the chosen axes
	 * where it is smaller than the view, or moves an edge that left the view back to it.
	 */
	public void fitToBounds(boolean horizontal, boolean vertical) {
		if (getImageWidth() <= 0 || getImageHeight() <= 0) {
			return;
		}
		if (getScale() < fitScale()) {
			zoomTo(fitScale(), getWidth() / 2f, getHeight() / 2f);
		}
		RectF rect = new RectF(0, 0, getImageWidth(), getImageHeight());
		matrix.mapRect(rect);
		float dx = horizontal ? shift(rect.left, rect.right, getWidth()) : 0;
		float dy = vertical ? shift(rect.top, rect.bottom, getHeight()) : 0;
		translateBy(dx, dy);
	}

	/** Turns the bitmap clockwise by the given degrees and fits the result. */
	public void rotateImage(int degrees) {
		if (bitmap == null) {
			return;
		}
		Matrix rotation = new Matrix();
		rotation.postRotate(degrees);
		setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotation, true));
	}

	private float shift(float start, float end, int size) {
		if (end - start <= size) {
			return (size - (end - start)) / 2 - start;
		} else if (start > 0) {
			return -start;
		} else if (end < size) {
			return size - end;
		}
		return 0;
	}

	/** The scale at which the whole image fits the view. */
	float fitScale() {
		return Math.min((float) getWidth() / getImageWidth(), (float) getHeight() / getImageHeight());
	}

	private void fit() {
		if (getImageWidth() <= 0 || getImageHeight() <= 0 || getWidth() <= 0 || getHeight() <= 0) {
			return;
		}
		float scale = fitScale();
		matrix.setScale(scale, scale);
		matrix.postTranslate((getWidth() - getImageWidth() * scale) / 2, (getHeight() - getImageHeight() * scale) / 2);
		setImageMatrix(matrix);
	}
}
