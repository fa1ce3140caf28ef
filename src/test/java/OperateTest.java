import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Plays alone, chooses the first ailment and steers the tweezer out with the piece. The cure earns
 * $1500, and Continue returns to ailment choice.
 */
public class OperateTest extends GameTest {
  @Test
  public void pullingThePieceOutEarnsMoney() {
    playAlone(false);
    assertEquals(37, screen());
    press(LEFT_SOFT);
    waitForScreen(12);
    press(LEFT_SOFT);
    assertEquals(13, screen());
    operate();
    assertEquals(51, screen());
    assertTrue(text(), text().startsWith("You've done it, Doctor! You've won $1500."));
    assertEquals(1500, field("money"));
    press(LEFT_SOFT);
    assertEquals(12, screen());
  }
}
