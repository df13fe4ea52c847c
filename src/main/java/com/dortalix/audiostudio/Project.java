/*
 * Keeps a saved project's tracks in the order they were added, with its zoom level; tracks are
 * only appended or cleared all at once, and are read back by position.
 */
package com.dortalix.audiostudio;

import java.util.ArrayList;

public class Project {
   ArrayList<ListItem> items = new ArrayList<>();
   int zoomLevel;

   public int getZoomLevel() {
      return this.zoomLevel;
   }

   public void setZoomLevel(int zoomLevel) {
      this.zoomLevel = zoomLevel;
   }

   public void addItem(ListItem item) {
      this.items.add(item);
   }

   public void clearItems() {
      this.items.clear();
   }

   /**
    * Returns null when index equals or exceeds the size. A negative index still throws.
    */
   public ListItem getItem(int index) {
      return this.items.size() <= index ? null : this.items.get(index);
   }

   public int getCount() {
      return this.items.size();
   }
}
