/*
 * An image view that takes focus and turns D-pad keys, focus and touch into calls on one listener;
 * it holds no position itself. Left and right keys report a step that grows while a key repeats,
 * and onKeyUp resets that count and reports the release. Touch down asks for focus and then
 * reports the raw screen X, moves report it again, and lifting reports the end of the touch.
 */
package com.dortalix.audiostudio;

import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TableLayout;

import androidx.appcompat.widget.AppCompatImageView;


public class EndMarkerView extends AppCompatImageView {

    /**
     * Counts key-down events since the last key-up; it feeds the step size, and only onKeyUp
     * clears it.
     */
    private int repeatCount;
    private EndMarkerListener listener;
    /**
     * Decides whether focus gains are reported; while it is null, onFocusChanged passes nothing
     * on.
     */
    private FocusParent owner;

    public interface EndMarkerListener {
        void onFocusGained(EndMarkerView marker);

        void onSelect(EndMarkerView marker);

        void onMoveLeft(EndMarkerView marker, final int repeatCount);

        void onMoveRight(EndMarkerView marker, final int repeatCount);

        void onKeyReleased();

        void onTouchUp(EndMarkerView marker);

        void onDrag(EndMarkerView marker, final float delta);

        void onPress(EndMarkerView marker, final float delta);
    }

    public EndMarkerView(final Context context) {
        super(context);
        init();
    }

    void init() {
        setFocusable(true);
        repeatCount = 0;
        listener = null;

        final String contentDescription = "@string/end_marker";
        setContentDescription(contentDescription);
        setImageResource(2131231470);
        setScaleType(ScaleType.FIT_XY);

        final TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);

        // Pressing D-pad down on the marker moves focus to the view with the id info.
        setNextFocusDownId(R.id.info);
    }

    public void setListener(final EndMarkerListener listener) {
        this.listener = listener;
    }

    public void setOwner(final FocusParent parent) {
        this.owner = parent;
    }

    @Override
    protected void onFocusChanged(final boolean gainFocus, final int direction, final Rect previouslyFocusedRect) {
        // A focus gain is reported only when an owner exists and allows focus and a listener is
        // set; super is called only in that same case.
        if (owner != null && owner.isFocusEnabled() && gainFocus && listener != null) {
            listener.onFocusGained(this);
            super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        // The step grows with the number of repeated key presses.
        final int repeats = ++repeatCount;
        // Integer division halves the count before the root: presses 1 and 2 give step 1, press 6
        // gives sqrt(4) = 2, and press 16 gives sqrt(9) = 3.
        final int stepSize = (int) Math.sqrt(repeats / 2 + 1);
        // Without a listener every key goes to the default handling; with one, left, right and
        // center are consumed and other keys fall through.
        if (listener != null) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                listener.onMoveLeft(this, stepSize);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                listener.onMoveRight(this, stepSize);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                listener.onSelect(this);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // Clearing the count here restarts the step at 1 for the next press, whichever key was
        // released.
        repeatCount = 0;

        if (listener != null) {
            listener.onKeyReleased();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                listener.onTouchUp(this);
                break;

            case MotionEvent.ACTION_DOWN:
                // Taking focus first can run onFocusGained before onPress when the conditions in
                // onFocusChanged hold.
                requestFocus();
                // The second argument is the absolute screen X of the finger, not a difference, so
                // the listener has to work out the movement.
                listener.onPress(this, event.getRawX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onDrag(this, event.getRawX());
                break;
        }

        // Returning true keeps the whole gesture, so the move and up events of the same touch
        // reach this view.
        return true;
    }
}
