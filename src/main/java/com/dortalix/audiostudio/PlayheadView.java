/*
 * Draws a 2-pixel-wide opaque yellow vertical bar whose height comes from the last layout.
 * setPositionX moves the view with setX and records the horizontal bounds. onLayout then passes
 * those bounds to the superclass in place of the parent's.
 */
package com.dortalix.audiostudio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class PlayheadView extends View {
    Context context;
    int top;
    int bottom;
    int right;
    int positionX;
    private Paint paint;
    public PlayheadView(Context c) {
        super(c);
        context = c;
        initPaint();
    }
    int lastPosition = -1;

    void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(false);
        paint.setColor(0xFFFFFF00);

    }

    public void setPositionX(int x) {
        setX(x);
        positionX = x;
        // right stays 2 pixels past x, matching the drawn bar width.
        right = x + 2;
        lastPosition = x;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Drawn in local coordinates, the bar spans the full laid-out height, bottom minus top.
        canvas.drawRect(0, 0, 2, bottom - top,paint);

    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Unchanged layouts keep the earlier top and bottom.
        if (changed ==  false)
            return;

        // Horizontal bounds come from the stored playhead position, not the given layout
        super.onLayout(changed, positionX, top, this.right, bottom);

        this.top = top;
        this.bottom = bottom;
    }
}
