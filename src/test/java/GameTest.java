import java.awt.Graphics2D;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import org.junit.Assert;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the MIDlet once per JVM in MicroEmulator's Headless runner, as the emulator starts it
 * from its descriptor, and drives its SurgeryGameCanvas with the device's key codes on the
 * emulator's event thread, between the game loop's frames.
 */
abstract class GameTest {
  static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4,
      SELECT = -5;
  static Display display;
  static SurgeryGameCanvas game;
  /** Whether the splash showed before the game screen. */
  static boolean splashShown;

  @Before
  public void startAtMainMenu() throws Exception {
    if (game == null) {
      Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "memory",
          "--appclassloader", "system", "--propertiesjad", "target/operation.jad", "Operation"}));
      host.setDaemon(true);
      host.start();
      long end = System.currentTimeMillis() + 30000;
      while (!(current() instanceof SurgeryGameCanvas)) {
        splashShown |= current() instanceof SplashCanvas;
        Assert.assertTrue("the game screen did not show", System.currentTimeMillis() < end);
        Thread.sleep(50);
      }
      game = (SurgeryGameCanvas) current();
    }
    waitForScreen(3);
  }

  static Displayable current() {
    if (MIDletBridge.getCurrentMIDlet() == null) {
      return null;
    }
    display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    return display.getCurrent();
  }

  /** Runs the action on the event thread, between two frames of the game loop. */
  static void onEvents(Runnable action) {
    Throwable[] thrown = new Throwable[1];
    CountDownLatch done = new CountDownLatch(1);
    display.callSerially(() -> {
      try {
        action.run();
      } catch (Throwable t) {
        thrown[0] = t;
      }
      done.countDown();
    });
    try {
      Assert.assertTrue("the event thread did not answer", done.await(20, TimeUnit.SECONDS));
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
    if (thrown[0] != null) {
      throw new AssertionError(thrown[0]);
    }
  }

  /** Presses and releases each key, letting a frame of the game loop run after each. */
  static void press(int... keys) {
    for (int key : keys) {
      onEvents(() -> {
        game.keyPressed(key);
        game.keyReleased(key);
      });
      onEvents(() -> { });
    }
  }

  static int screen() {
    return (Integer) field("screenId");
  }

  static void waitForScreen(int screenId) {
    long end = System.currentTimeMillis() + 20000;
    while (screen() != screenId) {
      Assert.assertTrue("screen " + screen() + " instead of " + screenId,
          System.currentTimeMillis() < end);
      onEvents(() -> { });
    }
  }

  static Object field(String name) {
    try {
      Field f = SurgeryGameCanvas.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(game);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** The text of the current dialog, its lines joined by spaces. */
  static String text() {
    return String.join(" ", (String[]) field("wrappedLines"));
  }

  /** The strings that one paint of the current screen draws, one a line. */
  static String shown() {
    J2SEMutableImage image = new J2SEMutableImage(176, 220);
    StringBuffer shown = new StringBuffer();
    Graphics2D awt = (Graphics2D) image.getImage().getGraphics();
    awt.setClip(0, 0, 176, 220);
    Graphics g = new J2SEDisplayGraphics(awt, image) {
      public void drawString(String s, int x, int y, int anchor) {
        shown.append(s).append('\n');
        super.drawString(s, x, y, anchor);
      }
    };
    onEvents(() -> {
      SurgeryGameCanvas.needsRepaint = true;
      game.paint(g);
    });
    return shown.toString();
  }
}
