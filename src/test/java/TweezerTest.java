import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * The tweezer's states on still boards: layout 0 has an edge at x 93..149, y 93..100, a slot at x
 * 37..49, y 72..84 and the piece at x 103, y 136; layouts 4, 21 and 37 have a moving piece.
 */
public class TweezerTest extends GameTest {
  /** Places a new tweezer on the layout, taps the keys (0 is a frame with none) and returns where
   * it ends: {state, x, y}. */
  static int[] steer(int layout, int x, int y, int state, int... keys) {
    int[] end = new int[3];
    onEvents(() -> {
      game.pieceIndex = layout;
      game.heldKeyRepeats = 0;
      Tweezer tweezer = new Tweezer(game);
      tweezer.posX = x;
      tweezer.posY = y;
      Tweezer.state = state;
      if (state > 4) {
        tweezer.width = 20;
        tweezer.height = 23;
      }
      for (int key : keys) {
        tweezer.handleKey(key);
      }
      end[0] = Tweezer.state;
      end[1] = tweezer.posX;
      end[2] = tweezer.posY;
    });
    return end;
  }

  @Before
  public void stillBoard() {
    onEvents(() -> {
      Arrays.fill(game.slotBlinking, false);
      Arrays.fill(game.slotFlipped, false);
      Arrays.fill(game.pieceXY, -2);
    });
  }

  @Test
  public void itEntersOnlyThroughTheOpening() {
    assertArrayEquals(new int[] {1, 100, 6}, steer(0, 100, 5, 1, DOWN));
    assertArrayEquals(new int[] {1, 50, 5}, steer(0, 50, 5, 1, DOWN));
    assertArrayEquals(new int[] {1, 116, 5}, steer(0, 116, 5, 1, DOWN));
    assertArrayEquals(new int[] {3, 100, 48}, steer(0, 100, 46, 1, DOWN, 0, DOWN, 0));
    assertEquals(0, steer(0, 88, 30, 1, LEFT, 0)[0]);
    assertEquals(2, steer(0, 100, 48, 3, UP)[0]);
    assertEquals(0, steer(0, 60, 48, 3, UP)[0]);
  }

  @Test
  public void theWallsAndTheBottomLimitAreTouched() {
    assertEquals(3, steer(0, 16, 60, 3, LEFT)[0]);
    assertEquals(0, steer(0, 15, 60, 3, LEFT)[0]);
    assertEquals(0, steer(0, 150, 60, 3, RIGHT)[0]);
    assertEquals(3, steer(0, 140, 173, 3, DOWN)[0]);
    assertEquals(0, steer(0, 140, 174, 3, DOWN)[0]);
  }

  @Test
  public void edgesSlotsAndMovingPiecesAreTouched() {
    assertEquals(3, steer(0, 120, 102, 3, UP)[0]);
    assertEquals(0, steer(0, 120, 101, 3, UP)[0]);
    assertEquals(3, steer(0, 51, 70, 3, LEFT)[0]);
    assertEquals(0, steer(0, 50, 70, 3, LEFT)[0]);
    // a blinking slot touches 2 pixels further out, and 11 on its large frame
    onEvents(() -> game.slotBlinking[0] = true);
    assertEquals(0, steer(0, 52, 70, 3, LEFT)[0]);
    assertEquals(3, steer(0, 61, 70, 3, LEFT)[0]);
    onEvents(() -> game.slotFlipped[0] = true);
    assertEquals(0, steer(0, 61, 70, 3, LEFT)[0]);
    onEvents(() -> game.pieceXY = new int[] {30, -2, -2, 139, -2, -2});
    assertEquals(3, steer(4, 44, 130, 3, LEFT)[0]);
    assertEquals(0, steer(4, 43, 130, 3, LEFT)[0]);
    // a piece passing under the opening, and one beside the target, are touched as well
    onEvents(() -> game.pieceXY = new int[] {99, -2, -2, 66, -2, -2});
    assertEquals(0, steer(37, 100, 45, 1, DOWN)[0]);
    onEvents(() -> game.pieceXY = new int[] {31, -2, -2, 141, -2, -2});
    assertEquals(0, steer(21, 19, 148, 3, RIGHT)[0]);
  }

  @Test
  public void thePieceIsPickedUpAndPulledOut() {
    assertEquals(3, steer(0, 100, 117, 3, DOWN)[0]);
    assertEquals(5, steer(0, 100, 118, 3, DOWN)[0]);
    assertEquals(6, steer(0, 95, 49, 5, UP)[0]);
    assertEquals(5, steer(0, 85, 48, 6, DOWN)[0]);
    assertEquals(0, steer(0, 85, 40, 6, UP)[0]);
    assertEquals(7, steer(0, 95, 9, 6, UP)[0]);
    assertEquals(51, screen());
  }
}
