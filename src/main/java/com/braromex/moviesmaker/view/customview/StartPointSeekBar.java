/*
 * Holds one value and maps it linearly onto a track inset by one thumb radius at each end, so the
 * thumb always fits inside the view. Touch events turn the x position back into a value, clamp and
 * redraw it through setProgress, and then report the clamped value to the listener. setProgress
 * alone only clamps and redraws.
 */
package com.braromex.moviesmaker.view.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar over -2..2 whose start point, 0, is in the middle: it draws the track, the span from
 * 0 to the thumb, and the thumb. Touching or dragging moves the thumb there and tells the listener.
 */
public class StartPointSeekBar extends View {

    private static final double MIN_VALUE = -2;
    private static final double MAX_VALUE = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Thumb radius in pixels; the track runs from one radius in from each side.
     */
    private final float thumbRadius;
    private double value = 0;
    private OnSeekBarChangeListener listener;

    public StartPointSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Turns 12 dp into pixels so the thumb looks the same size at any density: 24 px on a
        // density-2 screen.
        thumbRadius = 12 * getResources().getDisplayMetrics().density;
    }

    public interface OnSeekBarChangeListener {
        void onOnSeekBarValueChange(StartPointSeekBar bar, double value);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Moves the thumb without telling the listener, so the listener itself may call it.
     */
    public void setProgress(double value) {
        // The value is clamped so a touch past the track still gives an end value: 3 gives 2, and
        // -5 gives -2.
        this.value = Math.max(MIN_VALUE, Math.min(MAX_VALUE, value));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width follows the parent's spec. Height asks for the thumb's diameter, which resolveSize
        // caps at the spec's limit.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (thumbRadius * 2), heightMeasureSpec));
    }

    /**
     * Screen x of a value, e.g. the middle of the track for 0.
     */
    private float valueToX(double value) {
        // On a 248-px view with a 24-px radius the track is 200 px, so value 1 gives 24 + 3/4 *
        // 200 = 174.
        return (float) (thumbRadius + (value - MIN_VALUE) / (MAX_VALUE - MIN_VALUE) * (getWidth() - 2 * thumbRadius));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f;
        // The line is a third of the radius wide. The same paint draws the track, the highlight
        // and the filled thumb, and only its colour changes.
        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(valueToX(MIN_VALUE), y, valueToX(MAX_VALUE), y, paint);
        paint.setColor(Color.rgb(0xFF, 0x98, 0x00));
        // The highlight runs from 0 to the thumb, so it goes left for negative values and is empty
        // at 0.
        canvas.drawLine(valueToX(0), y, valueToX(value), y, paint);
        canvas.drawCircle(valueToX(value), y, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // This is the inverse of valueToX: on the 248-px view above, x = 174 gives -2 +
                // 150/200 * 4 = 1.
                double touched = MIN_VALUE + (event.getX() - thumbRadius) / (getWidth() - 2 * thumbRadius) * (MAX_VALUE - MIN_VALUE);
                setProgress(touched);
                if (listener != null) {
                    listener.onOnSeekBarValueChange(this, value);
                }
                // Returning true claims the gesture, so the MOVE and UP events keep coming here.
                return true;
        }
        return super.onTouchEvent(event);
    }
}
