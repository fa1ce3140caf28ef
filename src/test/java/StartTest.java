import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Checks that the game came through the splash and ran at least 30 intro frames. It then landed on
 * the main menu, whose first drawn string is Select.
 */
public class StartTest extends GameTest {
  @Test
  public void splashAndIntroLeadToTheMainMenu() {
    assertTrue(splashShown);
    assertTrue((Integer) field("introFrame") >= 30);
    assertEquals(3, screen());
    assertTrue(shown().startsWith("Select\n"));
  }
}
