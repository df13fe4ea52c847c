/*
 * A two-value enum that selects between the scroll tool and the time-move tool.
 */
package com.dortalix.audiostudio;

enum ToolMode {
   SCROLL_TOOL,
   TIME_MOVE_TOOL
}
