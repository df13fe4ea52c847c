/*
 * Lays the track rows out top to bottom and keeps the newest group in a static field for other
 * code to reach. The first row's cursor stands for the shared playhead, and a move is passed on to
 * every row.
 */
package com.dortalix.audiostudio;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The track area: the track rows one under another, and the playhead they share.
 */
public class ViewTrackGroup extends LinearLayout {
    /**
     * Set by each constructor call, so only the last group built is held here.
     */
    public static ViewTrackGroup instance;

    public ViewTrackGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        instance = this;
    }

    /** Where the tracks' shared playhead is drawn now, as it follows playback too. */
    public int getPlayheadX() {
        // Every child is cast to AudioTrackView; with no rows yet the playhead reads 0.
        return getChildCount() > 0 ? ((AudioTrackView) getChildAt(0)).cursorX : 0;
    }

    /** Moves the playhead of every track to x, at the timeline position ms. */
    public void setPlayheadPosition(int x, int ms) {
        for (int i = 0; i < getChildCount(); i++) {
            ((AudioTrackView) getChildAt(i)).setCursorOffset(x, ms);
        }
    }

    /** 0: the tracks page along with the playhead while playing. */
    public int getScrollMode() {
        return 0;
    }
}
