/*
 * Stand-in for the handset's Nokia UI API, which no registry serves: the one member the game calls.
 * On MicroEmulator a Graphics draws with the java.awt.Graphics2D that its getGraphics() returns,
 * which takes the colour with its alpha; elsewhere the colour is set without it. The method is
 * found by reflection because the emulator loads its own copy of its classes for the MIDlet.
 */
package com.nokia.mid.ui;

import java.awt.Color;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
  public static DirectGraphics getDirectGraphics(final Graphics g) {
    return new DirectGraphics() {
      public void setARGBColor(int argbColor) {
        g.setColor(argbColor & 0xFFFFFF);
        try {
          Object awtGraphics = g.getClass().getMethod("getGraphics").invoke(g);
          ((java.awt.Graphics) awtGraphics).setColor(new Color(argbColor, true));
        } catch (Exception e) {
          // not MicroEmulator's Graphics: the colour stays opaque
        }
      }
    };
  }
}
