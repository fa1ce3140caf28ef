/*
 * Shows a logo over black with a bar graphic, in two modes. In the createSplash mode, a thread's
 * run slides a 40-pixel slice of the bar leftwards while repainting only the bar band. It then
 * creates the game through Operation.startGame and switches screens with Operation.startApp. In
 * the createCredits mode, no thread starts and slideX is set to Integer.MIN_VALUE, which paint
 * reads to draw the whole bar, the footer and an extra top line at once.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

final class SplashCanvas extends FullCanvas implements Runnable {
  private int screenWidth = this.getWidth();
  private int screenHeight = this.getHeight();
  private int centerX = screenWidth >> 1, centerY = screenHeight >> 1;

  private int logoRight, logoLeft, logoTop, barHeight;
  private Image logoImage, barImage;
  private String footerText;

  private Operation game;
  private static final Font footerFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  private int slideX = screenWidth;

  public static final Canvas createSplash(Operation game) {
    SplashCanvas splash = new SplashCanvas(game, null);
    new Thread(splash).start();
    return splash;
  }

  public static final Canvas createCredits(String text) {
    SplashCanvas credits = new SplashCanvas(null, text);
    credits.slideX = Integer.MIN_VALUE;
    return credits;
  }

  private SplashCanvas(Operation game, String footer) {
    try {
      logoImage = Image.createImage("/mf0");
      barImage  = Image.createImage("/mf1");
    } catch (Exception e) { }

    // part of the bar image below its 35 pixel high top strip
    barHeight = barImage.getHeight() - 35;
    // The bar's 35-pixel top strip starts 17 pixels above centre, so it sits about centred.
    logoTop = centerY - 17;
    logoLeft = centerX - (barImage.getWidth() >> 1);
    logoRight = logoLeft + barImage.getWidth() - 10;
    footerText = footer;
    this.game = game;
  }

  public final void run() {
    slideX = screenWidth;
    repaint();
    // Each shown tick moves slideX 6 pixels every 80 ms until it passes -centerX. On a
    // 176-pixel-wide screen that is 45 steps, about 3.6 seconds. While the canvas is hidden the
    // loop keeps sleeping without moving.
    while (slideX >= -centerX) {
      try { Thread.sleep(80); } catch (InterruptedException e) { }
      if (this.isShown()) {
        repaint(0, logoTop, screenWidth, barHeight + 35);
        slideX -= 6;
      }
    }

    long startTime = System.currentTimeMillis();
    game.startGame();
    long elapsed;
    // The pause covers only the part of a second that game creation did not use.
    if ((elapsed = (System.currentTimeMillis() - startTime)) < 1000) {
      try { Thread.sleep(1000 - elapsed); }
      catch (InterruptedException e) { }
    }

    try { game.startApp(); }
    catch (MIDletStateChangeException e) { }
  }

  public final void paint(Graphics g) {
    g.setColor(0x0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.drawImage(logoImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
    if (footerText != null) {
      g.setColor(0xffffff);
      g.setFont(footerFont);
      g.drawString(footerText, centerX, screenHeight - (centerY >> 2), Graphics.HCENTER | Graphics.BOTTOM);
      if (slideX == Integer.MIN_VALUE) {
        g.drawString("©2005 Example Studio", centerX, centerY >> 2, Graphics.HCENTER | Graphics.TOP);
      }
    }
    g.setClip(0, logoTop, screenWidth, 35);
    // While the slider is right of logoLeft, the bar shows only from slideX + 38 to logoRight, and
    // its first 40 pixels are drawn at slideX.
    if (slideX >= logoLeft) {
      g.clipRect(slideX + 38, logoTop, logoRight - (slideX + 38), 35);
      g.drawImage(barImage, centerX, logoTop, Graphics.HCENTER | Graphics.TOP);
      g.setClip(0, logoTop, screenWidth, 35);
      g.clipRect(slideX, logoTop, 40, 35);
      g.drawImage(barImage, slideX, logoTop, Graphics.LEFT | Graphics.TOP);
    } else if (slideX == Integer.MIN_VALUE) {
      g.drawImage(barImage, centerX, logoTop, Graphics.HCENTER | Graphics.TOP);
    } else if (logoLeft - slideX < centerX) {
      // Here d = logoLeft - slideX grows towards centerX, and the lower part of the bar is
      // revealed between centerX - d and centerX + d.
      g.drawImage(barImage, centerX, logoTop, Graphics.HCENTER | Graphics.TOP);
      // With no lower part there is nothing to reveal, so slideX jumps past this phase.
      if (barHeight == 0) { slideX -= centerX; return; }
      g.setColor(0xffffff);
      g.setClip(centerX - (logoLeft - slideX), logoTop + 35,
        1 + ((logoLeft - slideX) << 1), barHeight);
      g.fillRect(centerX - (logoLeft - slideX), logoTop + 35, 1, barHeight);
      g.fillRect(centerX + (logoLeft - slideX), logoTop + 35, 1, barHeight);
      g.drawImage(barImage, centerX, logoTop, Graphics.HCENTER | Graphics.TOP);
    } else {
      g.setClip(0, logoTop, screenWidth, 35 + barHeight);
      g.drawImage(barImage, centerX, logoTop, Graphics.HCENTER | Graphics.TOP);
    }
  }
}
