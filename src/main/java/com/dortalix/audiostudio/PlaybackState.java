/*
 * A bare three-value enum with no fields or behaviour of its own.
 */
package com.dortalix.audiostudio;

/**
 * The transport state of one track.
 */
public enum PlaybackState {
    STOPPED,
    PLAYING,
    PAUSED
}
