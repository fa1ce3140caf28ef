/*
 * Stand-in for the handset's Nokia UI API, which no registry serves: a Canvas in full-screen mode,
 * as the handset's firmware class is. Only what the game calls; on a handset the firmware's class
 * is used instead.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
