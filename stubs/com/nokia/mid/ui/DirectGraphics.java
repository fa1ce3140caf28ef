/*
 * Stand-in for the handset's Nokia UI API, which no registry serves: the one member the game calls.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
  /** Sets the drawing colour with its alpha in the top byte, so later fills are translucent. */
  void setARGBColor(int argbColor);
}
