/*
 * Opens About from the main menu and checks that its text ends with the MIDlet-Version property
 * and scrolls. It then types key codes: only the full sequence 2 4 3 2 8 raises unlockedLevel from
 * 0 to 4, which lets the hospital menu reach further.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class AboutTest extends GameTest {
  @Test
  public void aboutShowsTheVersionScrollsAndUnlocksEveryHospital() {
    press(DOWN, LEFT_SOFT, DOWN, LEFT_SOFT);
    assertEquals(2, screen());
    String version = MIDletBridge.getCurrentMIDlet().getAppProperty("MIDlet-Version");
    assertEquals("1.0.0", version);
    assertTrue(text(), text().endsWith(" v" + version));
    assertScrollsToItsEnds();
    // Sequences that stray from 2 4 3 2 8 partway leave unlockedLevel at 0.
    press(Canvas.KEY_NUM2, Canvas.KEY_NUM4, Canvas.KEY_NUM9);
    press(Canvas.KEY_NUM3, Canvas.KEY_NUM2, Canvas.KEY_NUM8);
    assertEquals(0, field("unlockedLevel"));
    press(Canvas.KEY_NUM2, Canvas.KEY_NUM4, Canvas.KEY_NUM3, Canvas.KEY_NUM2, Canvas.KEY_NUM8);
    assertEquals(4, field("unlockedLevel"));
    press(LEFT_SOFT, RIGHT_SOFT);
    playAlone(false);
    // startAtMainMenu resets unlockedLevel to 0 before each test, so reaching selection 3 here
    // relies on the unlock just typed.
    press(RIGHT, DOWN);
    assertEquals(3, field("menuSelection"));
  }
}
