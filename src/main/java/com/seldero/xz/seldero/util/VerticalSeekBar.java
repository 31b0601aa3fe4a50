/*
 * Turns a stock SeekBar on its side: onMeasure and onSizeChanged swap width and height, and onDraw
 * rotates the canvas so the horizontal bar is drawn from bottom to top. Touches are turned into
 * progress here from the y position and reported through the class's own listener interface.
 */
package com.seldero.xz.seldero.util;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * 竖直的SeekBar：底部为0，顶部为最大值。监听器只在手指拖动时收到进度变化，
 * 手指抬起时收到onStopTrackingTouch，setProgress不会通知监听器。
 */
public class VerticalSeekBar extends SeekBar {
    /**
     * May be null; every call below checks it first.
     */
    private OnSeekBarChangeListener mListener;

    public interface OnSeekBarChangeListener {
        void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(VerticalSeekBar seekBar);

        void onStopTrackingTouch(VerticalSeekBar seekBar);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // Measured as a horizontal bar, then the result is swapped into the upright size.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {
        c.rotate(-90);
        // After the -90° turn, shifting by the height brings the bar back into view with its start
        // at the bottom.
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // The top of the view is max: with max 100 and height 200, y 50 gives 100 - 25 =
                // 75.
                int progress = getMax() - (int) (getMax() * event.getY() / getHeight());
                // A finger dragged past either end is clamped to 0..max.
                setProgress(Math.max(0, Math.min(getMax(), progress)));
                if (mListener != null) {
                    mListener.onProgressChanged(this, getProgress(), true);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        mListener.onStopTrackingTouch(this);
                    }
                }
                break;
        }
        return true;
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Re-runs the swapped size pass so the drawn thumb moves to the new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}
