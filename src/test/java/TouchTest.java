import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Cures once, then misses five times, checking missedCount after each miss. The fifth miss ends
 * the game on screen 24 with the $1500 earned, and the next key returns to the main menu.
 */
public class TouchTest extends GameTest {
  @Test
  public void fiveMissesEndTheGameWithTheMoneyEarned() {
    playAlone(false);
    press(LEFT_SOFT);
    cure();
    for (int miss = 1; miss <= 5; miss++) {
      miss();
      assertEquals(miss, field("missedCount"));
    }
    assertEquals(24, screen());
    assertTrue(text(), text().endsWith("You earned $1500."));
    press(LEFT_SOFT);
    assertEquals(3, screen());
  }
}
