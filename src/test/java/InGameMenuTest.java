import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Walks the pause menus: the hospital list (37) opens 38, ailment choice (12) opens 39, and the
 * operation (13) opens 14, each going back with RIGHT_SOFT. Declining the quit confirmation stays
 * on 14; accepting it returns to the main menu and drops the tweezer.
 */
public class InGameMenuTest extends GameTest {
  @Test
  public void pauseGoesBackOrToTheMainMenu() {
    playAlone(false);
    press(RIGHT_SOFT);
    assertEquals(38, screen());
    press(RIGHT_SOFT);
    assertEquals(37, screen());
    press(LEFT_SOFT);
    waitForScreen(12);
    press(RIGHT_SOFT);
    assertEquals(39, screen());
    press(RIGHT_SOFT);
    assertEquals(12, screen());
    press(LEFT_SOFT, RIGHT_SOFT);
    assertEquals(14, screen());
    press(RIGHT_SOFT);
    assertEquals(13, screen());
    press(RIGHT_SOFT, DOWN, LEFT_SOFT);
    assertTrue(shown().contains("Are you sure?"));
    press(RIGHT_SOFT);
    assertEquals(14, screen());
    assertFalse(SurgeryGameCanvas.exitDialogFlag);
    assertNotNull(field("tweezers"));
    press(LEFT_SOFT, LEFT_SOFT);
    assertEquals(3, screen());
    assertNull(field("tweezers"));
  }
}
