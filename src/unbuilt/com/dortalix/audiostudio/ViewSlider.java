/*
 * Seek bar whose layout squares the thumb around its vertical center and gives the bar that same
 * vertical span; each construction resets the shared static Height from ViewTrack.Density.
 */
package com.dortalix.audiostudio;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.AppCompatSeekBar;

public class ViewSlider
            extends AppCompatSeekBar {
    Drawable mThumbDrawable;
    public static int Height;


    public ViewSlider(Context context) {
        super(context);
        mThumbDrawable = getThumb();
        Height = (int) (30.f * ViewTrack.Density);
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        if (mThumbDrawable == null)
            return;

        Rect rect = mThumbDrawable.getBounds();
        int center = rect.centerY();

        int w = rect.right - rect.left;
        // For a thumb 40 wide centered at y=25, h is 20, so the thumb spans 5 to 45 and the bar
        // gets that same range; with no thumb, the layout is skipped.
        int h = (int) (w / 2.0);
        mThumbDrawable.setBounds(rect.left,
                center - h,
                rect.right,
                center + h);

        super.layout(l, center - h, r, center + h);
    }
}
