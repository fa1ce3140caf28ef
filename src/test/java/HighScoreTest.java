import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Covers the high-score table in highScores and highScoreNames, kept lowest first. The first test
 * earns a score in play, enters a one-letter name and checks the table across a restart, then
 * resets it from the options. The second calls rankFor and insertHighScore by reflection to check
 * ties and which entry drops out.
 */
public class HighScoreTest extends GameTest {
  /**
   * The table after a reset; its lowest entry, 2000, is the least a score needs to rank.
   */
  static final int[] DEFAULTS = {2000, 4000, 8000, 16000, 32000};

  @Test
  public void aQualifyingScoreIsInsertedShownAndKeptUntilReset() {
    press(DOWN, LEFT_SOFT, DOWN, DOWN, DOWN, LEFT_SOFT);
    assertEquals(46, screen());
    assertArrayEquals(DEFAULTS, (int[]) field("highScores"));
    press(LEFT_SOFT, RIGHT_SOFT);
    playAlone(false);
    press(LEFT_SOFT);
    cure();
    cure();
    // Two cures at 1500 each give 3000 before five misses end the game.
    for (int miss = 0; miss < 5; miss++) {
      miss();
    }
    assertEquals(24, screen());
    press(LEFT_SOFT);
    assertEquals(11, screen());
    press(SELECT, LEFT, SELECT);
    assertEquals(45, screen());
    // 3000 ranks at index 0, pushing 2000 out of the table.
    int[] inserted = {3000, 4000, 8000, 16000, 32000};
    assertArrayEquals(inserted, (int[]) field("highScores"));
    assertEquals("A", ((String[]) field("highScoreNames"))[0]);
    press(LEFT_SOFT, DOWN, LEFT_SOFT, DOWN, DOWN, LEFT_SOFT);
    assertEquals(46, screen());
    // restart() builds a canvas that reads the record store, so a match shows the entry was saved.
    assertArrayEquals(inserted, (int[]) field(restart(), "highScores"));
    press(LEFT_SOFT, DOWN, DOWN, DOWN, LEFT_SOFT);
    assertArrayEquals(DEFAULTS, (int[]) field(restart(), "highScores"));
  }

  @Test
  public void tiesRankWithTheirEqualsAndTheLowestDropsOut() throws Exception {
    Method rankFor = SurgeryGameCanvas.class.getDeclaredMethod("rankFor", int.class);
    Method insert = SurgeryGameCanvas.class.getDeclaredMethod("insertHighScore", int.class,
        String.class);
    rankFor.setAccessible(true);
    insert.setAccessible(true);
    onEvents(game::resetHighScores);
    int[] ranks = new int[5];
    int[] scores = {1999, 2000, 4000, 5000, 32000};
    for (int i = 0; i < scores.length; i++) {
      ranks[i] = (Integer) rankFor.invoke(game, scores[i]);
    }
    // 1999 is below every entry, giving -1. A score takes the index of the highest entry it
    // reaches: 2000 gives 0, 4000 and 5000 give 1, and 32000 gives 4.
    assertArrayEquals(new int[] {-1, 0, 1, 1, 4}, ranks);
    insert.invoke(game, 4000, "TIE");
    insert.invoke(game, 40000, "TOP");
    // Inserting 4000 drops 2000 and places TIE above the old 4000. Inserting 40000 at rank 4 then
    // drops that old 4000, leaving TIE lowest.
    assertArrayEquals(new int[] {4000, 8000, 16000, 32000, 40000}, (int[]) field("highScores"));
    String[] names = {"TIE", "GHI", "JKL", "MNO", "TOP"};
    assertArrayEquals(names, (String[]) field("highScoreNames"));
    SurgeryGameCanvas restarted = restart();
    assertArrayEquals(new int[] {4000, 8000, 16000, 32000, 40000},
        (int[]) field(restarted, "highScores"));
    assertArrayEquals(names, (String[]) field(restarted, "highScoreNames"));
    // Resets again so the stored table is left at its defaults.
    onEvents(game::resetHighScores);
  }
}
