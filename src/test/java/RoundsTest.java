import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Plays whole hospitals alone through playHospital, which cures four patients in each of three
 * rounds and checks the running money against moneyRewards. Finishing the first hospital unlocks
 * the second; finishing the last leads to high-score name entry.
 */
public class RoundsTest extends GameTest {
  /** Plays the three rounds of a hospital, with misses before the last round's cures. */
  static int playHospital(int level, int misses, int money) {
    for (int round = 0; round < 3; round++) {
      for (int miss = 0; round == 2 && miss < misses; miss++) {
        miss();
      }
      for (int cure = 0; cure < 4; cure++) {
        cure();
        // Rewards are indexed by level * 3 + round; for example, hospital 3, round 2 reads
        // moneyRewards[11].
        money += SurgeryGameCanvas.moneyRewards[level * 3 + round];
      }
      waitForScreen(17);
      waitForScreen(15);
      assertTrue(text(), text().contains("You earned $" + money + "."));
      // The last round's dialog is left open for the caller to check and close.
      if (round < 2) {
        press(LEFT_SOFT);
      }
    }
    return money;
  }

  @Test
  public void threeRoundsFinishAHospitalAndUnlockTheNext() {
    playAlone(false);
    press(LEFT_SOFT);
    playHospital(0, 3, 0);
    assertTrue(text().contains("Your insurance cover has been renewed."));
    assertEquals(1, field("missedCount"));
    press(LEFT_SOFT);
    assertEquals(37, screen());
    assertEquals(1, field("unlockedLevel"));
    assertEquals(1, field("menuSelection"));
  }

  @Test
  public void theLastHospitalEndsInTheHighScores() {
    unlockAllHospitals();
    playAlone(false);
    press(RIGHT, DOWN, LEFT_SOFT);
    int money = playHospital(3, 1, 0);
    assertEquals(0, field("missedCount"));
    press(LEFT_SOFT);
    assertEquals(11, screen());
    press(SELECT, LEFT, SELECT);
    assertEquals(45, screen());
    // Here the hospital's total is the largest score, landing at index 4 of the lowest-first
    // table.
    assertEquals(money, ((int[]) field("highScores"))[4]);
    assertEquals("A", ((String[]) field("highScoreNames"))[4]);
    press(LEFT_SOFT);
    assertEquals(3, screen());
  }
}
