// Stand-in for the cropper library's CropImageView: the version that the crop screen was written for
// is not served. An ImageView on which the user drags a rectangle, drawn over the image.
package com.edmodo.cropper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    private final Paint paint = new Paint();
    /**
     * The dragged rectangle in view pixels, null until the user drags one.
     */
    private Rect cropRect;
    private int startX, startY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
    }

    /**
     * {x, y, width, height} of the dragged rectangle in view pixels, or null before any is drawn.
     */
    public int[] getCroppedPosition() {
        // In this stub the rectangle exists only after a drag, unlike the cropper library's
        // CropImageView, which shows its crop window over the image from the start.
        return cropRect == null ? null : new int[]{cropRect.left, cropRect.top, cropRect.width(), cropRect.height()};
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = x;
                startY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                cropRect = new Rect(Math.min(startX, x), Math.min(startY, y), Math.max(startX, x), Math.max(startY, y));
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cropRect != null) {
            canvas.drawRect(cropRect, paint);
        }
    }
}
