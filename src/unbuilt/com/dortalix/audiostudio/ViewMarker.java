/*
 * Shows a focusable marker image that passes focus, D-pad keys and touch drags to a
 * MarkerListener, which does the actual moving. Holding a key down speeds up the steps through a
 * counter. Focus is forwarded only once the linked ViewWaveform has a sound file.
 */
package com.dortalix.audiostudio;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;

public class ViewMarker extends ImageView {
    private MarkerListener mListener;
    /**
     * Number of key-down events since the last key-up, auto-repeats included. It sets the step
     * size passed to markerLeft and markerRight.
     */
    private int mVelocity;

    private ViewWaveform mWaveFormView;

    public ViewMarker(Context context) { super(context); init(); }
    public ViewMarker(Context context, AttributeSet attrs) { super(context, attrs); init(); }
    /**
     * Callbacks implemented by the host. Touch positions arrive as raw screen X coordinates.
     */
    public interface MarkerListener {
        void markerDraw();
        void markerTouchStart(ViewMarker marker, float pos);
        void markerTouchMove(ViewMarker marker, float pos);
        void markerTouchEnd(ViewMarker marker);
        void markerLeft(ViewMarker marker, int velocity);
        void markerRight(ViewMarker marker, int velocity);
        void markerEnter(ViewMarker marker);
        void markerFocus(ViewMarker marker);
        void markerKeyUp();
    }
    public ViewMarker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ViewMarker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();

    }
    /**
     * Every constructor ends here. The listener starts as null, so key events fall back to
     * ImageView until setListener is called.
     */
    void init(){
        setFocusable(true);
        mVelocity = 0;
        mListener = null;
        setContentDescription("@string/end_marker");
        setImageResource(R.drawable.marker_right);
        setScaleType(ImageView.ScaleType.FIT_XY);
        setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setNextFocusDownId(R.id.info);
    }

    /**
     * Forwards a gained focus only when a waveform with a sound file and a listener are both
     * present. Only in that case is the superclass told of the change, and a lost focus is never
     * passed on.
     */
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        if (mWaveFormView != null && mWaveFormView.hasSoundFile()) {
            if(gainFocus){
                if( mListener != null){
                    mListener.markerFocus(this);
                    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        mVelocity++;
        // The step grows with the square root of the count, using integer division. Counts 1 to 5
        // give 1, 6 to 15 give 2, and 16 to 29 give 3.
        final int sqrtVel = (int)Math.sqrt(mVelocity/2+1);
        if (mListener != null) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                mListener.markerLeft(this, sqrtVel);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                mListener.markerRight(this, sqrtVel);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                mListener.markerEnter(this);
                return true;
            }
        }
        // Other keys, and any key while no listener is set, go to ImageView.
        return super.onKeyDown(keyCode, msg);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing any key resets the acceleration.
        mVelocity = 0;
        if(mListener != null) {
            mListener.markerKeyUp();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Unlike the key handlers, this does not check mListener, so setListener must be called before
     * the marker can be touched. Every event is consumed. A touch also takes focus, which
     * onFocusChanged may forward as markerFocus.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                requestFocus();
                mListener.markerTouchStart(this, ev.getRawX());
                break;
            case MotionEvent.ACTION_MOVE:
                mListener.markerTouchMove(this, ev.getRawX());
                break;
            case MotionEvent.ACTION_UP:
                mListener.markerTouchEnd(this);
                break;
        }
        return true;
    }

    public void setListener(MarkerListener listener){
        mListener = listener;
    }

    public void setWaveform(ViewWaveform waveForm){
        mWaveFormView = waveForm;
    }

}
