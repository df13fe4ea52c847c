/*
 * Holds a label plus a level and a mute flag for each of twenty slots. Indices outside 0 to 19
 * throw ArrayIndexOutOfBoundsException. Mute flags can be set but are never read here.
 */
package com.dortalix.audiostudio;

public class ChannelState {
   String label;
   float[] levels = new float[20];
   boolean[] mutes = new boolean[20];

   public float getLevel(int index) {
      return this.levels[index];
   }

   public String getLabel() {
      return this.label;
   }

   public void setMuted(int index, boolean muted) {
      this.mutes[index] = muted;
   }

   public void setLevel(int index, float level) {
      this.levels[index] = level;
   }

   public void setLabel(String label) {
      this.label = label;
   }
}
