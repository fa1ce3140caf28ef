import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Hides the canvas mid-operation, as when another screen takes the display. The canvas must switch
 * to pause screen 14, stop the music and paint nothing while hidden. On the next key it resumes
 * painting and restarts music 12.
 */
public class InterruptionTest extends GameTest {
  @Test
  public void hidingTheGameStopsItUntilTheNextKey() throws Exception {
    playAlone(false);
    press(LEFT_SOFT);
    waitForScreen(12);
    press(LEFT_SOFT);
    assertEquals(13, screen());
    onEvents(game::hideNotify);
    assertEquals(14, screen());
    assertNull(SurgeryGameCanvas.musicPlayer);
    onEvents(() -> SurgeryGameCanvas.needsRepaint = true);
    // needsRepaint still set after half a second shows no frame was drawn while hidden.
    Thread.sleep(500);
    assertTrue("a frame was painted", SurgeryGameCanvas.needsRepaint);
    press(DOWN);
    assertFalse("no frame was painted", SurgeryGameCanvas.needsRepaint);
    assertEquals(12, field("currentMusicId"));
    // 400 is the MMAPI Player.STARTED state.
    assertEquals(400, SurgeryGameCanvas.musicPlayer.getState());
  }
}
