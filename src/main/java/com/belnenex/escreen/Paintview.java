/*
 * A finger-drawing view. Finished strokes are kept in an offscreen bitmap, and the stroke in
 * progress is kept in a Path. Lifting the finger paints the path into the bitmap. The bitmap
 * starts at 1x1 and is recreated blank at the view size by onSizeChanged or clear.
 */
package com.belnenex.escreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class Paintview extends View {
    private Bitmap bitmap;//初始化绘制位图
    private Canvas canvas; //画板
    private Path path;   //绘制路径
    private Paint bitmapPaint; //位图画笔
    private Paint paint;//画笔
    private float lastX;  //最后一次X位置
    private float lastY;  //最后一次Y位置
    /**
     * Size is 1x1 until onSizeChanged supplies the real size, since createBitmap needs positive
     * dimensions.
     */
    private int bitmapWidth = 1;
    private int bitmapHeight = 1;

    public Paintview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public Paintview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Paintview(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        paint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(true);//设置消除锯齿
        paint.setDither(true);//设置防抖动
        paint.setStyle(Paint.Style.STROKE);//只描边，不填充
        paint.setStrokeJoin(Paint.Join.ROUND);//设置结合处为圆弧
        paint.setStrokeCap(Paint.Cap.ROUND);//设置两端为圆弧
        paint.setStrokeWidth(6);//设置宽度

        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        path = new Path();
        bitmapPaint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);

    }
    private void touchDown(float x, float y) {
        path.reset();
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    /**
     * Discards all finished strokes by swapping in a blank bitmap of the current size.
     */
    public void clear() {
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        path.reset();
        invalidate();
    }

    public void touchMove(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        // Moves under 4 pixels on both axes are ignored.
        if (dx >= 4 || dy >= 4) {
            // Curves to the midpoint, using the last point as the control point. From (0,0) to
            // (10,0), the segment ends at (5,0).
            path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
        }
    }

    public void touchUp() {
        // Ends the stroke at the last accepted point and paints it into the bitmap. It then
        // empties the path so onDraw does not draw it twice.
        path.lineTo(lastX, lastY);
        canvas.drawPath(path, paint);
        path.reset();
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        canvas.drawPath(path, paint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bitmapWidth = w;
        bitmapHeight = h;
        // A resize rebuilds the bitmap and so discards existing strokes.
        clear();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // The action is not masked, so extra pointer events fall to the default branch.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                touchMove(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touchUp();
                invalidate();
                break;
            default:
                break;
        }
        // Returning true keeps later move and up events coming to this view.
        return true;
    }
    public void setColor(int color){
        paint.setColor(color);
    }
}
