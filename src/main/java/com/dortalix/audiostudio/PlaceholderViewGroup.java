/*
 * A ViewGroup subclass whose layout step throws AbstractMethodError, with a static default height
 * of 150.
 */
package com.dortalix.audiostudio;

import android.view.ViewGroup;

public class PlaceholderViewGroup extends ViewGroup {
    public static int DEFAULT_HEIGHT = 150;

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        throw new AbstractMethodError();
    }

    protected PlaceholderViewGroup() {
        super(null);
    }
}
