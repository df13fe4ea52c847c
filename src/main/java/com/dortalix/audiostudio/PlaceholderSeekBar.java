/*
 * A seek bar subclass with a static max value and a protected constructor.
 */
package com.dortalix.audiostudio;

import androidx.appcompat.widget.AppCompatSeekBar;

public class PlaceholderSeekBar extends AppCompatSeekBar {
    public static int DEFAULT_MAX;
    protected PlaceholderSeekBar() {
        super(null);
    }
}
