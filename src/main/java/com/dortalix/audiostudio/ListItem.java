/*
 * Plain package-visible data; a new item starts at full volume, unmuted and shown.
 */
package com.dortalix.audiostudio;

/**
 * One track of a saved project: its file, time offset, volume, mute and whether it is shown.
 */
public class ListItem {
   String filePath;
   int timeOffsetMs;
   float volume = 1.0f;
   boolean muted;
   boolean shown = true;
}
