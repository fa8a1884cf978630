/*
 * A Gallery that shares drag and pinch gestures with the selected ZoomImageView. Pinches zoom the
 * image, and drags pan a zoomed image until its edge reaches the gallery edge, after which they
 * scroll the gallery. Flings step one item as a D-pad key does. The public scaling and scrolling
 * flags record that a pinch or drag happened, and the owning activity resets them. Zoom, pan and
 * long press post numbered messages to GalleryHandler, and lifting the finger fits the image back
 * into its bounds.
 */
package com.belnenex.emediaprc;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

public class MyGallery extends Gallery implements View.OnTouchListener {
	public Boolean scaling = false;
	public Boolean scrolling = false;

	public MyGallery(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
		this.setOnTouchListener(this);
	}

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnTouchListener(this);
	}

	public MyGallery(Context context) {
		super(context);
		this.setOnTouchListener(this);
	}

	/**
	 * Equal x values count as a leftward swipe.
	 */
	private boolean isRight(MotionEvent e1, MotionEvent e2) {
		if (e2.getX() > e1.getX()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A rightward swipe maps to DPAD_LEFT, the previous item, and any other to DPAD_RIGHT.
		// Only one item is stepped whatever the velocity.
		int keycode = 0;
		if (isRight(e1, e2)) {
			keycode = KeyEvent.KEYCODE_DPAD_LEFT;
		} else {
			keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
		}
		onKeyDown(keycode, null);
		return false;
	}

	ZoomImageView currentView;

	@Override
	public void onLongPress(MotionEvent e) {
		// Message 3 goes to GalleryHandler before the default long-press handling.
		handler.sendEmptyMessage(3);
		super.onLongPress(e);
	}

	GalleryListener scaleOrTranslateListener;

	public GalleryListener getScaleOrTranslateListener() {
		return scaleOrTranslateListener;
	}

	public void setScaleOrTranslateListener(
			GalleryListener listener) {
		this.scaleOrTranslateListener = listener;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		scrolling = true;

		Object selected = getSelectedView();
		if (selected instanceof ZoomImageView) {
			currentView = (ZoomImageView) selected;
			float[] values = new float[9];
			currentView.getImageMatrix().getValues(values);

			float width = currentView.getImageWidth() * currentView.getScale();
			float height = currentView.getImageHeight() * currentView.getScale();
			// Only an image larger than the gallery in some dimension can pan; a smaller one
			// always scrolls the gallery.
			if ((int) width > getWidth() || (int) height > getHeight()) {
				float value = values[Matrix.MTRANS_X];//这个是在移动之后左上角所偏移于移动之前的左上角
				float mWidth = width + value;//这是把移动后所显示宽度加上偏移计算出来的宽度
				Rect rect = new Rect();
				currentView.getGlobalVisibleRect(rect);
				// A leftward drag scrolls the gallery while the view starts right of the screen's
				// left edge or the image's right edge is inside. For example, width 1600 and
				// offset -900 give 700, below a 1080 gallery. Otherwise the image pans and message
				// 1 is posted.
				if (distanceX > 0) {
					if(rect.left>0){
						super.onScroll(e1, e2, distanceX, distanceY);
						return false;
					}
					if (mWidth < getWidth()) {
						super.onScroll(e1, e2, distanceX, distanceY);
					} else {
						currentView.translateBy(-distanceX, -distanceY);
						handler.sendEmptyMessage(1);
					}
				} else if(distanceX <0){
					if (rect.right < getWidth()) {
						super.onScroll(e1, e2, distanceX, distanceY);
						return false;
					}
					if (value> 0) {
						super.onScroll(e1, e2, distanceX, distanceY);
					} else {
						currentView.translateBy(-distanceX, -distanceY);
						handler.sendEmptyMessage(1);
					}
				}
			} else {
				super.onScroll(e1, e2, distanceX, distanceY);
			}
		} else {
			super.onScroll(e1, e2, distanceX, distanceY);
		}
		return false;
	}


	/**
	 * 0 means the current pinch has no baseline distance yet.
	 */
	private float touchStartDistance;
	private float initialScale;

	/**
	 * When multiple pointer event occurs,there should be new gesture detection
	 * strategy: a two-finger pinch zooms the selected image.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Object object = getSelectedView();
		if(object instanceof ZoomImageView){
			currentView = (ZoomImageView)object;
			switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:{
					touchStartDistance = 0;
					initialScale = currentView.getScale();
				}
				break;
				case MotionEvent.ACTION_MOVE:{
					// The first two-finger move records the baseline. Later moves zoom to the
					// ratio times the scale at touch-down, e.g. 200 px to 300 px with scale 2
					// gives 3.
					if(event.getPointerCount()==2){
						float x =event.getX(0)-event.getX(1);
						float y =event.getY(0)-event.getY(1);
						float distance =(float)Math.sqrt(x*x+y*y);
						scaling = true;
						handler.sendEmptyMessage(2);
						if(touchStartDistance==0){
							touchStartDistance = distance;
						}else{
							float delta = distance/touchStartDistance;
							// x plus the second pointer's X equals the first pointer's X, so the
							// zoom centres on pointer 0.
							currentView.zoomTo(delta*initialScale, x+event.getX(1), y+event.getY(1));
							handler.sendEmptyMessage(0);
						}
					}
				}
			}
		}
		// Returning false lets Gallery's own touch handling run as well.
		return false;
	}

	private Handler handler = new GalleryHandler(this);
	/**
	 * When the finger is lifted, fits the selected image back into its bounds.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()){
		case MotionEvent.ACTION_UP:{
			Object object = getSelectedView();
			if(object instanceof ZoomImageView){
				currentView = (ZoomImageView)object;
				// The image is fitted before Gallery processes the release.
				currentView.fitToBounds(true, true);
			}
		}
			break;
		}
		return super.onTouchEvent(event);
	}
}
