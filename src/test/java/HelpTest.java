/*
 * Opens Help from the main menu, checks its text and scrolling, then goes back to screen 3. It
 * then checks the same text from the in-game menu, which returns to screen 38, and a second
 * scrolling text on screen 9 that also returns to 38.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest extends GameTest {
  @Test
  public void helpAndControlsScrollAndGoBack() {
    press(DOWN, DOWN, LEFT_SOFT);
    assertEquals(6, screen());
    assertTrue(text().startsWith("Our patient is in need of some help."));
    assertTrue(text().contains("Up - Up direction or 2"));
    assertScrollsToItsEnds();
    press(LEFT_SOFT);
    assertEquals(3, screen());
    playAlone(false);
    press(RIGHT_SOFT, DOWN, DOWN, LEFT_SOFT);
    assertEquals(10, screen());
    assertTrue(text().startsWith("Our patient is in need of some help."));
    press(LEFT_SOFT);
    assertEquals(38, screen());
    press(DOWN, DOWN, DOWN, LEFT_SOFT);
    assertEquals(9, screen());
    assertTrue(text().startsWith("Choose the funatomy object"));
    assertScrollsToItsEnds();
    press(LEFT_SOFT);
    assertEquals(38, screen());
  }
}
