/*
 * Plays alone in Code Blue mode and checks that the countdown, once run out, shows the time-up
 * dialog and counts as one miss.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CodeBlueTest extends GameTest {
  @Test
  public void theTurnFailsWhenTheCountdownEnds() {
    playAlone(true);
    press(LEFT_SOFT);
    waitForScreen(12);
    press(LEFT_SOFT);
    String hud = shown();
    // The (?s) flag lets .* span the newlines that shown() puts between drawn strings.
    assertTrue(hud, hud.matches("(?s).*\\b0:4\\d\n.*"));
    waitForScreen(50);
    assertTrue(text(), text().startsWith("Ow! Time's up, Doc!"));
    press(LEFT_SOFT);
    assertEquals(1, field("missedCount"));
  }
}
