/*
 * Checks both answers to the exit confirmation. RIGHT_SOFT declines it, returning to screen 3 with
 * the dialog flag cleared and music still loaded. Accepting it shows the SplashCanvas, drops the
 * music player and ends the MIDlet. The checks poll under deadlines because these changes happen
 * on the emulator's own threads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Runs in a JVM of its own: the MIDlet cannot start again once it has ended. */
public class ExitTest extends GameTest {
  @Test
  public void exitShowsTheCreditsAndEndsTheMidlet() throws Exception {
    press(DOWN, DOWN, DOWN, LEFT_SOFT);
    assertTrue(shown().contains("Are you sure?"));
    press(RIGHT_SOFT);
    assertEquals(3, screen());
    assertFalse(SurgeryGameCanvas.exitDialogFlag);
    assertNotNull(SurgeryGameCanvas.musicPlayer);
    // The second LEFT_SOFT answers the dialog that the first opens.
    press(DOWN, DOWN, DOWN, LEFT_SOFT, LEFT_SOFT);
    long end = System.currentTimeMillis() + 2000;
    while (!(current() instanceof SplashCanvas) && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    assertTrue(current() instanceof SplashCanvas);
    assertNull(SurgeryGameCanvas.musicPlayer);
    end = System.currentTimeMillis() + 10000;
    // The MIDlet has ended once the bridge no longer returns an Operation; the test fails after
    // ten seconds.
    while (MIDletBridge.getCurrentMIDlet() instanceof Operation) {
      assertTrue("the MIDlet did not end", System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
  }
}
