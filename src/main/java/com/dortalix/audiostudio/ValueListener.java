/*
 * Callback interface that delivers a single integer whenever a value changes.
 */
package com.dortalix.audiostudio;

public interface ValueListener {
    void onValueChanged(int num);
}
