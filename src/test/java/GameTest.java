import java.awt.Graphics2D;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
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
      waitForScreen(3);
    }
    // Each test starts from the main menu, wherever the one before it ended.
    onEvents(() -> {
      SurgeryGameCanvas.exitDialogFlag = false;
      game.setScreen(3);
      set("unlockedLevel", 0);
      SurgeryGameCanvas.needsRepaint = true;
    });
    onEvents(() -> { });
  }

  /** Main menu, Play Game, Play Alone, Normal or Code Blue, then Continue to the hospitals. */
  static void playAlone(boolean codeBlue) {
    press(LEFT_SOFT, LEFT_SOFT);
    waitForScreen(41);
    if (codeBlue) {
      press(DOWN);
    }
    press(LEFT_SOFT, LEFT_SOFT);
  }

  /** Options, About, then the key code that unlocks every hospital, and back to the main menu. */
  static void unlockAllHospitals() {
    press(DOWN, LEFT_SOFT, DOWN, LEFT_SOFT);
    press(Canvas.KEY_NUM2, Canvas.KEY_NUM4, Canvas.KEY_NUM3, Canvas.KEY_NUM2, Canvas.KEY_NUM8);
    press(LEFT_SOFT, RIGHT_SOFT);
  }

  /** From ailment choice: operates on the selected ailment, then Continue. */
  static void cure() {
    waitForScreen(12);
    press(LEFT_SOFT);
    operate();
    Assert.assertEquals(51, screen());
    press(LEFT_SOFT);
  }

  /** From ailment choice: holds DOWN until the tweezer touches something and it buzzes. */
  static void touch() {
    waitForScreen(12);
    press(LEFT_SOFT);
    onEvents(() -> game.keyPressed(DOWN));
    waitForScreen(50);
    onEvents(() -> game.keyReleased(DOWN));
  }

  static void miss() {
    touch();
    press(LEFT_SOFT);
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

  /**
   * Steers the tweezer from where it stands to the piece and out through the opening, tapping the
   * arrow keys through the tweezer's own key handling as the game loop does (each key, then a frame
   * with none). It takes the shortest such way while the board stands still between two frames,
   * and lets frames pass, the tweezer still, while moving pieces block every way.
   */
  static void operate() {
    boolean[] out = new boolean[1];
    for (int frames = 0; !out[0]; frames++) {
      Assert.assertTrue("no way to the piece and out of layout " + game.pieceIndex, frames < 200);
      onEvents(() -> out[0] = searchWayOut((Tweezer) field("tweezers")));
    }
  }

  private static boolean searchWayOut(Tweezer tweezer) {
    game.heldKeyRepeats = 0;
    int[] start = {tweezer.posX, tweezer.posY, tweezer.width, tweezer.height, Tweezer.state};
    ArrayDeque<int[]> queue = new ArrayDeque<>();
    HashSet<String> seen = new HashSet<>();
    queue.add(start);
    while (!queue.isEmpty()) {
      int[] from = queue.poll();
      for (int key : new int[] {DOWN, LEFT, RIGHT, UP}) {
        place(tweezer, from);
        tweezer.handleKey(key);
        tweezer.handleKey(0);
        if (Tweezer.state == 7) {
          return true;
        }
        int[] to = {tweezer.posX, tweezer.posY, tweezer.width, tweezer.height, Tweezer.state};
        if (Tweezer.state != 0 && seen.add(Arrays.toString(to))) {
          queue.add(to);
        }
      }
    }
    place(tweezer, start);
    return false;
  }

  private static void place(Tweezer tweezer, int[] at) {
    tweezer.posX = at[0];
    tweezer.posY = at[1];
    tweezer.width = at[2];
    tweezer.height = at[3];
    Tweezer.state = at[4];
  }

  /** The screen shown between two frames. */
  static int screen() {
    int[] screen = new int[1];
    onEvents(() -> screen[0] = (Integer) field("screenId"));
    return screen[0];
  }

  static void waitForScreen(int screenId) {
    long end = System.currentTimeMillis() + 40000;
    while (screen() != screenId) {
      Assert.assertTrue("screen " + screen() + " instead of " + screenId,
          System.currentTimeMillis() < end);
    }
  }

  static Object field(String name) {
    return field(game, name);
  }

  static Object field(SurgeryGameCanvas canvas, String name) {
    try {
      return declared(name).get(canvas);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** A new game screen, as the MIDlet makes on its next start: it reads the record store. */
  static SurgeryGameCanvas restart() {
    SurgeryGameCanvas[] canvas = new SurgeryGameCanvas[1];
    onEvents(() -> canvas[0] = new SurgeryGameCanvas((Operation) MIDletBridge.getCurrentMIDlet()));
    return canvas[0];
  }

  /** Presses DOWN past the end of the text and UP past its start: it stops at both. */
  static void assertScrollsToItsEnds() {
    int last = (Integer) field("totalLines") - (Integer) field("visibleLines") + 1;
    Assert.assertTrue(last > 1);
    for (int line = 0; line <= last; line++) {
      press(DOWN);
    }
    Assert.assertEquals(last, field("scrollTop"));
    for (int line = 0; line <= last; line++) {
      press(UP);
    }
    Assert.assertEquals(1, field("scrollTop"));
  }

  static void set(String name, Object value) {
    try {
      declared(name).set(game, value);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  private static Field declared(String name) throws NoSuchFieldException {
    Field f = SurgeryGameCanvas.class.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  /** The text of the current dialog, its lines joined by single spaces. */
  static String text() {
    return String.join(" ", (String[]) field("wrappedLines")).replaceAll(" +", " ");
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
