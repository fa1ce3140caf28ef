/*
 * Moves a tweezer sprite to reach the current piece and lift it out. reset loads the piece's grab
 * box and turns SurgeryGameCanvas tables into collision boxes. handleKey maps a key to a game
 * action and moves the tweezer, and updateState then refreshes the bounds and runs the state
 * machine, where hitObstacle drops to state 0 on any contact. draw switches the game to screen 50
 * after a touch, and updateState switches it to 51 when the held piece leaves through the top.
 * state and frame are static, so every Tweezer shares them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Tweezer {
  static SurgeryGameCanvas game;
  static int frame;
  int left, targetMinX, right, targetMaxX, top, targetMinY, bottom, targetMaxY;

  private int[] solidRects, slotBoxes;
  private Image tweezerImage;
  private static int rightLimit, bottomLimit;
  /**
   * Step size in pixels, chosen by heldKeyRepeats / 3: 0-2 repeats move 1, 3-5 move 2, and 12-14
   * move 8.
   */
  static final int[] moveSteps = { 1, 2, 3, 5, 8 };

  // indexed by game action: x offset at [action], y offset at [action + 2]
  private static final int[] directionDeltas = { 0, 0, -1, -1, 0, 1, 0, 0, 1 };
  /**
   * width and height are 11x20 before the grab and 20x23 after it.
   */
  int posX, posY, width, height, pieceIndex;

  // 0 after touching something, 1 before entering the body, 7 after pulling out
  public static int state = 1;

  Tweezer(SurgeryGameCanvas game) {
    try { tweezerImage = Image.createImage("/tweezer.png"); }
    catch (Exception e) { }
    this.game = game;
    width = 11; height = 20;
    rightLimit = 162; bottomLimit = 194;
    this.reset();
  }

  public final void release() {
    tweezerImage = null;
    game = null;
  }

  final void reset() {
    state = 1;
    frame = 0;
    posX = 100; posY = 5;
    width = 11; height = 20;
    pieceIndex = game.pieceIndex;
    // The grab box is the piece's 22-pixel cell from toolPositions (x at pieceIndex, y at 48 +
    // pieceIndex), shrunk by 3 on each side, so x = 50 gives 53 to 69.
    targetMinX = SurgeryGameCanvas.toolPositions[pieceIndex] + 3;
    targetMaxX = SurgeryGameCanvas.toolPositions[pieceIndex] - 3 + 22;

    targetMinY = SurgeryGameCanvas.toolPositions[48 + pieceIndex] + 3;
    targetMaxY = SurgeryGameCanvas.toolPositions[48 + pieceIndex] - 3 + 22;

    int count, i;

    // A first pass counts the segments present for this piece (-2 marks none) so that solidRects
    // is sized exactly before the second pass fills it.
    for (i = count = 0; i < SurgeryGameCanvas.topEdgeSegments.length; i ++) {
      if (SurgeryGameCanvas.topEdgeSegments[i][pieceIndex] != -2) count++;
      if (SurgeryGameCanvas.bottomEdgeSegments[i][pieceIndex] != -2) count++;
      if (SurgeryGameCanvas.leftEdgeSegments[i][pieceIndex] != -2) count++;
      if (SurgeryGameCanvas.rightEdgeSegments[i][pieceIndex] != -2) count++;
    }

    if (count > 0) {
      solidRects = new int[count << 2];
      // Each segment becomes minX, maxX, minY, maxY. Top segments are 56 by 7, bottom ones 42 by
      // 7, left ones 7 by 56 and right ones 7 by 42, so a top segment at (30, 60) covers x 30-86,
      // y 60-67.
      for (i = count = 0; i < SurgeryGameCanvas.topEdgeSegments.length; i++) {
        if (SurgeryGameCanvas.topEdgeSegments[i][pieceIndex] != -2) {
          solidRects[count++] = SurgeryGameCanvas.topEdgeSegments[i][pieceIndex];
          solidRects[count++] = SurgeryGameCanvas.topEdgeSegments[i][pieceIndex] + 56;
          solidRects[count++] = SurgeryGameCanvas.topEdgeSegments[i][48 + pieceIndex];
          solidRects[count++] = SurgeryGameCanvas.topEdgeSegments[i][48 + pieceIndex] + 7;
        }

        if (SurgeryGameCanvas.bottomEdgeSegments[i][pieceIndex] != -2) {
          solidRects[count++] = SurgeryGameCanvas.bottomEdgeSegments[i][pieceIndex];
          solidRects[count++] = SurgeryGameCanvas.bottomEdgeSegments[i][pieceIndex] + 42;
          solidRects[count++] = SurgeryGameCanvas.bottomEdgeSegments[i][48 + pieceIndex];
          solidRects[count++] = SurgeryGameCanvas.bottomEdgeSegments[i][48 + pieceIndex] + 7;
        }

        if (SurgeryGameCanvas.leftEdgeSegments[i][pieceIndex] != -2) {
          solidRects[count++] = SurgeryGameCanvas.leftEdgeSegments[i][pieceIndex];
          solidRects[count++] = SurgeryGameCanvas.leftEdgeSegments[i][pieceIndex] + 7;
          solidRects[count++] = SurgeryGameCanvas.leftEdgeSegments[i][48 + pieceIndex];
          solidRects[count++] = SurgeryGameCanvas.leftEdgeSegments[i][48 + pieceIndex] + 56;
        }

        if (SurgeryGameCanvas.rightEdgeSegments[i][pieceIndex] != -2) {
          solidRects[count++] = SurgeryGameCanvas.rightEdgeSegments[i][pieceIndex];
          solidRects[count++] = SurgeryGameCanvas.rightEdgeSegments[i][pieceIndex] + 7;
          solidRects[count++] = SurgeryGameCanvas.rightEdgeSegments[i][48 + pieceIndex];
          solidRects[count++] = SurgeryGameCanvas.rightEdgeSegments[i][48 + pieceIndex] + 42;
        }
      }
    } else solidRects = null;

    for (i = count = 0; i < SurgeryGameCanvas.slotPositions.length; i++) {
      if (SurgeryGameCanvas.slotPositions[i][pieceIndex] != -2) count++;
    }

    if (count > 0) {
      // Every slot gets space, used or not, so slot i stays at i * 12 and matches slotBlinking[i]
      // and slotFlipped[i].
      slotBoxes = new int[SurgeryGameCanvas.slotPositions.length * 12];

      for (i = 0; i < SurgeryGameCanvas.slotPositions.length; i++) {
        count = i * 12;
        if (SurgeryGameCanvas.slotPositions[i][pieceIndex] != -2) {
          // Slot i takes the 12 ints from i * 12: its 12x12 box, then the box widened by 2, then
          // widened by 11, each as minX, maxX, minY, maxY. An unused slot starts with -2.
          slotBoxes[count] = SurgeryGameCanvas.slotPositions[i][pieceIndex];
          slotBoxes[count + 1] = SurgeryGameCanvas.slotPositions[i][pieceIndex] + 12;
          slotBoxes[count + 2] = SurgeryGameCanvas.slotPositions[i][48 + pieceIndex];
          slotBoxes[count + 3] = SurgeryGameCanvas.slotPositions[i][48 + pieceIndex] + 12;

          // bounds widened by 2
          slotBoxes[count + 4] = slotBoxes[count] - 2;
          slotBoxes[count + 5] = slotBoxes[count + 1] + 2;
          slotBoxes[count + 6] = slotBoxes[count + 2] - 2;
          slotBoxes[count + 7] = slotBoxes[count + 3] + 2;

          // bounds widened by 11
          slotBoxes[count + 8] = slotBoxes[count] - 11;
          slotBoxes[count + 9] = slotBoxes[count + 1] + 11;
          slotBoxes[count + 10] = slotBoxes[count + 2] - 11;
          slotBoxes[count + 11] = slotBoxes[count + 3] + 11;
        } else slotBoxes[count] = -2;
      }
    } else slotBoxes = null;
  }

  final void draw(Graphics g) {
    switch (state) {
    case 0:
      // four animation frames, a short pause, then the next screen
      if (frame < 4) {
        g.setClip(posX, posY, 24, 24);
        // Touch frames are 24x24 cells starting 22 pixels into the image, past the two 11-pixel
        // cells, and each draw call advances one frame.
        g.drawImage(tweezerImage, posX - (22 + frame * 24), posY, Graphics.LEFT | Graphics.TOP);
        frame++;
      } else if (frame < 8) frame++;
      else game.setScreen(50);
      break;
    case 7:
      // do nothing
      break;
    default:
      g.setClip(posX, posY, 11, 20);
      // States 4 to 6, reached once the grab box is touched, use the second 11-pixel cell.
      g.drawImage(tweezerImage, posX - (state > 3 ? 11 : 0), posY, Graphics.LEFT | Graphics.TOP);
      break;
    }
  }

  final void handleKey(int key) {
    // Key 0 re-runs the state checks at the current position without moving.
    if (key == 0) updateState(key);
    else {
      // Once touched, any key only requests the failure track.
      if (state == 0) {
        SurgeryGameCanvas.musicTrack = SurgeryGameCanvas.failureTrack;
      } else {
        switch (key = game.getGameAction(key)) {
        case Canvas.UP:
        case Canvas.LEFT:
        case Canvas.RIGHT:
          break;
        case Canvas.DOWN:
          // At the top (posY up to 8) the tweezer may only go down with posX from 89 to 127 -
          // width - 1, which is 115 for width 11. Lower down, DOWN turns state 1 into 2.
          if (state == 1) {
            if (posY > 8) {
              state = 2;
              break;
            }
            if (posX > 88) {
              if (posX >= (127 - width)) return;
              break;
            }
            return;
          }
          break;
        default:
          return;
        }
        // DOWN (action 6) reads x from [6] = 0 and y from [8] = 1.
        posX += directionDeltas[key] * moveSteps[game.heldKeyRepeats / 3];
        posY += directionDeltas[key + 2] * moveSteps[game.heldKeyRepeats / 3];
        // Before entering, the tweezer is only kept on screen, and updateState runs only in the
        // other states.
        if (state == 1) { // keep inside the screen
          if (posY < 0) { posY = 0; return; }
          if (posX < 0) { posX = 0; return; }
          if ((posX + width) > SurgeryGameCanvas.screenWidth) {
            posX = SurgeryGameCanvas.screenWidth - width; return;
          }
        } else {
          updateState(key);
        }
      }
    }
  }

  /*
   * Updates the bounds from the position, then moves between states
   * depending on where the tweezer is and what it touches.
   */
  final void updateState(int key) {
    // All box tests below are inclusive, so touching an edge counts.
    left = posX;
    right = posX + width;
    top = posY;
    bottom = posY + height;

    verticalMove: {
      switch (key) {
      case 0:
      case Canvas.LEFT:
      case Canvas.RIGHT:
        break verticalMove;
      case Canvas.UP:
        break;
      case Canvas.DOWN:
        // Going below bottomLimit in state 3 or 5 counts as a touch.
        if ((state == 5 || state == 3) && bottom > bottomLimit) {
          state = 0;
        }
        break;
      default:
        return;
      }
      if (top <= 8 && state == 6) {
        state = 7;
        game.setScreen(51);
        return;
      }
    }

    // State 2, and state 1 with its bottom below y 34, go to the entry checks at the end. Every
    // other state takes its own branch and returns.
    if (state != 2 && (state != 1 || bottom <= 34)) {
      if (state == 3) {
        // Above y 48 it must lie strictly within x 88-127, or it counts as a touch. Below that, x
        // 14 and rightLimit act as walls.
        if (top < 48) {
          if ((left > 88) && (right < 127)) {
            state = 2;
          } else state = 0;
          return;
        }
        if (left <= 14 || right >= rightLimit) {
          state = 0;
          return;
        }
        hitObstacle();
        if (state == 0) return;
        // Overlapping the grab box takes the piece: the tweezer grows to 20x23 and enters state 5.
        if (bottom >= targetMinY && right >= targetMinX && top <= targetMaxY && left <= targetMaxX) {
          width = 20; height = 23;
          state = 5;
        }
      } else if (state == 4) {
        state = 5;
      } else if (state == 5) {
        // Rising to posY 48 or less moves to state 6. Lower down, the walls and obstacles still
        // apply.
        if (posY <= 48) {
          state = 6;
        } else if (left > 14 && right < rightLimit) {
          hitObstacle();
        } else state = 0;
      } else if (state == 6 && (left < 88 || right > 127)) {
        if (posY > 48) {
          state = 5;
        } else state = 0;
      }
      return;
    }

    // After the obstacle test, above y 48 the tweezer returns to state 1 within x 88-127 inclusive
    // and otherwise touches. At y 48 or below it is inside, in state 3.
    hitObstacle();
    if (state == 0) return;
    if (top < 48) {
      if ((left >= 88) && (right <= 127)) {
        state = 1;
      } else state = 0;
    } else state = 3;
  }

  final void hitObstacle() { // check ground based items . . .
    int i;
    if (solidRects != null) {
      for (i = 0; i < solidRects.length;) { // hit edge
        if (bottom >= solidRects[i + 2] && right >= solidRects[i + 0] && top <= solidRects[i + 3]
            && left <= solidRects[i + 1]) {
          state = 0;
          return;
        }
        i += 4;
      }
    }

    if (slotBoxes != null) {
      for (i = 0; i < slotBoxes.length;) { // hit slot
        if (slotBoxes[i] != -2) {
          // With neither flag set, the plain 12x12 box is tested. One flag selects the box widened
          // by 2 and both select the box widened by 11, and i is restored before stepping to the
          // next slot.
          if (game.slotBlinking[i / 12]) i += 4;
          if (game.slotFlipped[i / 12]) i += 4;
          if (bottom >= slotBoxes[i + 2] && right >= slotBoxes[i + 0] && top <= slotBoxes[i + 3]
              && left <= slotBoxes[i + 1]) {
            state = 0;
            return;
          }
          if (game.slotBlinking[i / 12]) i -= 4;
          if (game.slotFlipped[i / 12]) i -= 4;
        }
        i += 12;
      }
    }

    // pieceXY holds x values in its first half and the matching y values in its second; each
    // piece is a 12x12 box.
    int[] pieceXY = game.pieceXY;
    for (i = 0; i < pieceXY.length >> 1; i++) { // check tools
      if (pieceXY[i] != -2) {
        if (bottom >= pieceXY[i + (pieceXY.length >> 1)] && right >= pieceXY[i] && top <= pieceXY[i + (pieceXY.length >> 1)] + 12
            && left <= pieceXY[i] + 12) {
          state = 0;
          return;
        }
      }
    }
  }
}
