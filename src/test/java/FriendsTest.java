/*
 * Plays a two-player game across every hospital. Names are typed with the arrows and SELECT, then
 * turns alternate, the first player curing and the second missing, until the second is out. The
 * remaining rounds fall to the first player alone, and the total kept in playerStats[0][7] is
 * checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FriendsTest extends GameTest {
  @Test
  public void friendsTakeTurnsUntilTheLastHospitalEnds() {
    unlockAllHospitals();
    press(LEFT_SOFT, DOWN, LEFT_SOFT);
    assertEquals(16, screen());
    press(LEFT_SOFT);
    // the first types AB over the default name, the second empties it
    press(RIGHT, RIGHT, SELECT, RIGHT, SELECT, LEFT, LEFT, SELECT);
    press(SELECT, SELECT, SELECT, SELECT, SELECT, RIGHT, SELECT);
    assertEquals("AB", game.playerNames[0]);
    assertEquals("PLYR2", game.playerNames[1]);
    press(LEFT_SOFT, RIGHT, DOWN, LEFT_SOFT);
    for (int turn = 0; turn < 4; turn++) {
      waitForScreen(12);
      assertEquals(0, SurgeryGameCanvas.activePlayer);
      cure();
      waitForScreen(12);
      assertEquals(1, SurgeryGameCanvas.activePlayer);
      assertTrue(shown().contains("PLYR2's turn"));
      miss();
    }
    // AB has cured the patient: PLYR2 plays on and is out after the fifth miss
    touch();
    assertTrue(text(), text().endsWith("lost a policy & game."));
    press(LEFT_SOFT);
    waitForScreen(15);
    // Four cures in the first round at 37500 each give 150000; the player who only missed has 0.
    assertTrue(text(), text().contains("AB, your score is $150000. PLYR2, your score is $0."));
    for (int round = 1; round < 3; round++) {
      press(LEFT_SOFT);
      for (int cure = 0; cure < 4; cure++) {
        assertEquals(0, SurgeryGameCanvas.activePlayer);
        cure();
      }
      waitForScreen(15);
    }
    // Four cures in each of the three rounds: 4 × (37500 + 50000 + 87500) = 700000.
    assertEquals(4 * (37500 + 50000 + 87500), SurgeryGameCanvas.playerStats[0][7]);
    press(LEFT_SOFT);
    assertEquals(3, screen());
  }
}
