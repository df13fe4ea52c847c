/*
 * A 2-pixel-wide yellow vertical marker for the playback position. setPlayBackPos moves it
 * horizontally with setX and records the x range. onLayout records the top and bottom from the
 * last changed layout, and onDraw fills downward from the view's own origin by that recorded
 * height.
 */
package com.dortalix.audiostudio;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public  class ViewPlayback
        extends View {
    int mL;
    int mT;
    int mR;
    int mB;
    private int top;
    int mPlaybackPos = -1;
    Context mContext;

    private Paint mPlaybackLinePaint;
    void init() {

        mPlaybackLinePaint = new Paint();
        mPlaybackLinePaint.setAntiAlias(false);
        mPlaybackLinePaint.setColor(Color.YELLOW);

    }

    @TargetApi(21)
    public ViewPlayback(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        init();
    }
    public ViewPlayback(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }
    public ViewPlayback(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }
    public ViewPlayback(Context context) {
        super(context);
        mContext = context;
        init();
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
        // Before the first changed layout mT and mB are both 0, so the rectangle has no height and
        // nothing shows.
        c.drawRect(0, 0, 2, mB - mT, mPlaybackLinePaint);
    }

    @Override
    public void onLayout (boolean changed, int l, int t, int r, int b) {
        if (!changed)
            return;

        // The horizontal bounds passed on are the ones saved by setPlayBackPos, not the l and r
        // given by the parent.
        super.onLayout(changed, mL, t, mR, b);
       mT = t;
       mB = b;
    }

    public void setPlayBackPos(int x) {
        setX(x);
        mL = x;
        mR = x+2;

        mPlaybackPos = x;
    }

}
