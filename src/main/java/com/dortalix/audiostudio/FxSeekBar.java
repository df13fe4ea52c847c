/*
 * Turns a stock SeekBar on its side: every size the framework measures or passes in is swapped,
 * the canvas is rotated before the stock drawing, and touches become progress through the view's
 * own height instead of the stock touch handling.
 */
package com.dortalix.audiostudio;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * The vertical seek bar of an FxSlider: drawn turned by -90 degrees, so the top is the maximum.
 * A touch's height sets the progress, and the change listener hears the start and the end of each
 * touch. An OnTouchListener still sees every event first.
 */
public class FxSeekBar extends SeekBar {
    /**
     * Kept here as well as in the superclass so onTouchEvent can make the start and stop calls
     * itself.
     */
    private OnSeekBarChangeListener listener;

    public FxSeekBar(Context context) {
        super(context);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
        super.setOnSeekBarChangeListener(listener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Width and height trade places so the stock layout lays the track along the view's
        // height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    /** The thumb is placed again along the turned bar. */
    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured with the specs swapped and the result swapped back, so a tall view holds a long
        // bar.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        // After the turn the bar would be drawn above the view; shifting by the height puts its
        // start at the bottom edge and its end at the top.
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    /** Example: with max 100, a touch a quarter of the way down gives 75. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar does not consume the touch, and no listener call is made.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) listener.onStartTrackingTouch(this);
                // The top gives max and the bottom 0; with max 100 and height 400, y 130 gives 100
                // - round(32.5) = 67. A touch past either edge gives a value outside 0 to max.
                setProgress(getMax() - Math.round(getMax() * event.getY() / getHeight()));
                break;
            case MotionEvent.ACTION_MOVE:
                setProgress(getMax() - Math.round(getMax() * event.getY() / getHeight()));
                break;
            case MotionEvent.ACTION_UP:
                setProgress(getMax() - Math.round(getMax() * event.getY() / getHeight()));
                if (listener != null) listener.onStopTrackingTouch(this);
                break;
            // A cancel keeps the progress from the last move and only ends the tracking.
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onStopTrackingTouch(this);
                break;
        }
        return true;
    }
}
