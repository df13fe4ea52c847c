package com.dortalix.audiostudio;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The track area: the track rows one under another, and the playhead they share.
 */
public class ViewTrackGroup extends LinearLayout {
    public static ViewTrackGroup instance;
    private int playheadX;

    public ViewTrackGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        instance = this;
    }

    public int getPlayheadX() {
        return playheadX;
    }

    /** Moves the playhead of every track to x, at the timeline position ms. */
    public void setPlayheadPosition(int x, int ms) {
        playheadX = x;
        for (int i = 0; i < getChildCount(); i++) {
            ((AudioTrackView) getChildAt(i)).setCursorOffset(x, ms);
        }
    }

    /** 0: the tracks page along with the playhead while playing. */
    public int getScrollMode() {
        return 0;
    }
}
