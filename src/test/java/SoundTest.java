import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Checks the sound switch. Turning it off in the options clears musicPlayer, and restart() shows
 * the setting is stored. Turning it back on restores music 8. The toggle on pause screen 39 stops
 * music 12 and restarts it, leaving sound on after a restart.
 */
public class SoundTest extends GameTest {
  static Object playing() {
    return field("currentMusicId");
  }

  @Test
  public void soundIsSwitchedInOptionsAndInTheGameAndKept() {
    assertEquals(8, playing());
    press(DOWN, LEFT_SOFT, LEFT_SOFT);
    assertFalse(SurgeryGameCanvas.isSoundOn);
    assertNull(SurgeryGameCanvas.musicPlayer);
    restart();
    assertFalse(SurgeryGameCanvas.isSoundOn);
    press(LEFT_SOFT);
    assertEquals(8, playing());
    press(RIGHT_SOFT);
    playAlone(false);
    press(LEFT_SOFT);
    waitForScreen(12);
    assertEquals(12, playing());
    press(RIGHT_SOFT, LEFT_SOFT);
    assertEquals(39, screen());
    assertNull(SurgeryGameCanvas.musicPlayer);
    press(LEFT_SOFT);
    assertEquals(12, playing());
    restart();
    assertTrue(SurgeryGameCanvas.isSoundOn);
  }
}
