/*
 * One mutable static shared by every reader, starting at zero.
 */
package com.dortalix.audiostudio;

/**
 * How far the playhead line reaches below a track's bottom edge, in pixels.
 */
public class PlayheadMetrics {
    public static int bottomOffset = 0;
}
