package com.dortalix.audiostudio;

/**
 * Implemented by whoever shows the picker, to receive the chosen offset.
 */
public interface ListenerNumberPicker {
    // called when int value is changed in the NumberPicker
    void onOffsetValueChange(int offsetValue);
}
