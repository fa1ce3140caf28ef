/*
 * Runs a tweezers surgery game on a full-screen canvas. A loop rescheduled through
 * Display.callSerially ticks the music, timer and Tweezer, then repaints. paint draws whatever
 * screenId selects. Key handlers and handleSoftKey change state, and setScreen prepares the text
 * and fields each screen needs. Static fields (music requests, player stats, images, soft-key
 * actions) are shared with other classes such as Tweezer. attachDisplay must be called once to
 * start the loop, and chooseAilments and setupPiece must run before the ailment-selection screen
 * is shown.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Single canvas for the whole game. screenId is the state machine, and every screen number is
 * handled across paint, keyPressed, handleSoftKey and setScreen, so a new screen needs cases in
 * each of those that apply.
 */
final class SurgeryGameCanvas extends FullCanvas implements Runnable {

  /**
   * Owning MIDlet; supplies the MIDlet-Version property for the credits and is started on a new
   * thread when screen 7 is entered.
   */
  private Operation midlet;

  /**
   * Created on the first selection from screen 12, reset on later selections, and released and
   * nulled when the main menu is entered.
   */
  private Tweezer tweezers;

  /**
   * Chooses between per-player state in playerStats and the single player's singlePlayerSlots; set
   * by the mode menu's second option and cleared by startNewGame.
   */
  boolean multiPlayer;

  /**
   * Set on screen 41 when any option other than the first is chosen; enables the countdown drawn
   * by drawHud and the time-out check in paint.
   */
  boolean timedMode;

  /**
   * Set from the mode menu and consumed by the next run tick, so startNewGame runs from the loop
   * rather than inside the key handler.
   */
  static boolean startRequested = false;

  /**
   * The only player kept; stopMusic stops, closes and nulls it before a new one is created.
   */
  static Player musicPlayer;

  /**
   * Pending track request read by updateMusic; -1 means no request. The number also forms the
   * resource name, so track 8 loads "/8.mid".
   */
  static int musicTrack = -1;

  /**
   * This track and menuTrack are the only ones set to loop forever in updateMusic.
   */
  static final int resumeLevelTrack = 12;

  static final int menuTrack = 8;

  static final int successTrack = 14;

  static final int failureTrack = 13;

  static final int timeRanOutTrack = 7;

  /**
   * Cleared while the low-time track plays so a -1 request cannot cut it off; drawHud sets it back
   * when the timer reaches one tick.
   */
  static boolean musicCanPlay = true;

  /**
   * Set when rankFor finds a place for money at game over or after the final round; makes the
   * message screens offer soft key 11, which opens name entry.
   */
  boolean highScoreQualified = false;

  /**
   * True while playerName holds a generated "PLYRn" name, so the first typed character replaces it
   * instead of being appended.
   */
  private boolean nameIsDefault = false;

  /**
   * Default names restored by resetHighScores; its length fixes the table size at five.
   */
  private final String[] highScoreInitials = { "ABC", "DEF", "GHI", "JKL", "MNO" };

  /**
   * Kept in ascending score order, index 0 the lowest, matching rankFor and the table drawn from
   * the last index down.
   */
  private String[] highScoreNames = new String[highScoreInitials.length];

  private int[] highScores = new int[highScoreInitials.length];

  /**
   * Highest hospital index that can be picked on screen 37; persisted with the scores.
   */
  private int unlockedLevel;

  static final int LAST_LEVEL = 3;

  /**
   * Hospital index; selects body-part names, image names and the row of moneyRewards, turnLimits
   * and pieceMasks.
   */
  private int level;

  /**
   * Round within a hospital, 0 to 2; advanced on entering screen 15, and after the third round the
   * next hospital is unlocked.
   */
  private int round;

  private int money;

  /**
   * Indexed by level * 3 + round, twelve entries for four hospitals of three rounds. Level 1,
   * round 2 gives index 5, a reward of 18000.
   */
  static final int[] moneyRewards = { 1500, 2000, 3000, 9000, 12000, 18000,
      18000, 24000, 36000, 37500, 50000, 87500 };

  /**
   * Timer ticks per round; drawHud shows ticks / 9, so 405 appears as "0:45".
   */
  static final int[] turnLimits = { 405, 270, 225 };

  /**
   * Single-player misses; lives drawn are 5 minus this, five misses end the game, and finishing a
   * hospital forgives up to two.
   */
  private int missedCount;

  private static Random random = new Random();

  /**
   * One row per static obstacle. For board layout p, x is at [p] and y at [48 + p]; -2 means the
   * obstacle is absent on that layout.
   */
  static final int[][] slotPositions = {{37, 130, 36, 40, -2, -2, -2, -2, 126, 49, 58, 119, 124, 43, 123, 41, 33, 42, 125, 126,
      40, 128, 37, 123, 134, 129, 62, 38, 36, 35, 30, 36, 31, 40, 33, 36, 28, 32, 133, 129, 38, 44, 29, 132, 30,
      31, 29, 28, 72, 74, 70, 95, -2, -2, -2, -2, 74, 67, 162, 76, 75, 100, 70, 72, 70, 74, 70, 73, 70, 69, 97,
      75, 65, 72, 63, 66, 65, 66, 68, 65, 67, 65, 72, 67, 64, 94, 64, 86, 92, 96, 163, 69, 66, 66, 64, 65},
      {-2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, 129, 37, 84, 37, 107, 97, 120, 40, 36, 128,
      133, 130, 134, 132, 126, 44, 126, 132, 132, 33, 127, 129, 134, 28, 34, 116, 130, 35, 137, 32, 52, 125, -2,
      -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, 108, 156, 156, 162, 167, 161, 160, 90, 71, 141,
      130, 84, 70, 65, 98, 133, 80, 63, 68, 140, 105, 162, 134, 102, 168, 165, 132, 62, 92, 137, 168, 84},
      {-2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, 99, 34, 36,
      80, 35, 120, 87, 129, 39, 31, 35, 131, 35, 30, 35, 131, -2, -2, -2, -2, 60, 134, 131, 126, -2, -2, -2, -2,
      -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, 164, 148, 164, 167, 142,
      164, 164, 158, 159, 147, 151, 167, 164, 159, 148, 167, -2, -2, -2, -2, 148, 136, 168, 165}};

  /**
   * Where the tool for the current ailment is drawn before pickup: x at [pieceIndex], y at [48 +
   * pieceIndex].
   */
  static final int[] toolPositions = {103, 49, 67, 124, 40, 41, 117, 102, 53, 125, 117, 28, 104, 34, 126, 27, 87, 116, 31, 92,
      127, 28, 43, 131, 43, 27, 131, 35, 113, 41, 29, 38, 109, 67, 80, 123, 39, 82, 92, 41, 124, 36, 84, 107, 123,
      96, 114, 38, 136, 159, 168, 152, 164, 144, 169, 155, 165, 168, 149, 171, 168, 169, 138, 167, 172, 161, 142,
      170, 127, 165, 167, 162, 162, 78, 170, 162, 170, 145, 163, 167, 168, 172, 159, 116, 126, 158, 157, 169, 165,
      162, 143, 169, 156, 171, 102, 156};

  /**
   * Horizontal wall runs: x start at [p], y at [48 + p], -2 for none. drawBoard draws top runs
   * FUNATOM_H_LEN wide and bottom runs 42 wide.
   */
  static final int[][] topEdgeSegments = {{93, 23, 101, 93, 14, -2, 20, -2, -2, 106, 20, 101, 26, 104, 101, 104, -2, -2, -2, 17,
      104, 93, 104, 16, 20, 78, 28, 22, 15, 99, 15, 23, 20, 18, 30, 101, 97, 98, 17, 17, 101, 104, 89, 27, 30, 91,
      97, 91, 93, 80, 92, 88, 105, -2, 92, -2, -2, 80, 62, 172, 174, 76, 107, 79, -2, -2, -2, 131, 84, 110, 103,
      68, 113, 179, 116, 104, 92, 94, 100, 111, 102, 101, 118, 87, 176, 106, 94, 83, 102, 87, 98, 79, 97, 93, 84,
      113},
      {37, -2, 22, 40, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, 19, -2, -2, -2, -2, -2, 15, -2, 16, 47, 136, -2,
      -2, 88, 104, 29, -2, -2, 100, 88, -2, -2, -2, -2, 76, 72, 66, 28, -2, 91, 94, 26, -2, 22, 176, -2, 145, 162,
      -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, 161, -2, -2, -2, -2, -2, 176, -2, 143, 177, 97, -2, -2, 143, 121,
      179, -2, -2, 138, 142, -2, -2, -2, -2, 184, 148, 180, 138, -2, 145, 180, 170, -2, 182}};

  static final int[][] bottomEdgeSegments = {{-2, -2, -2, -2, 119, 19, 114, 82, 14, 22, 94, 16, 26, 21, 26, 19, 105, 111, 23, 38, -2,
      -2, 28, 16, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, 30, -2, -2, -2, -2, -2, -2, -2,
      -2, -2, -2, -2, 84, 96, 117, 107, 60, 102, 109, 80, 92, 61, 74, 111, 78, 73, 90, 91, -2, -2, 90, 125, -2,
      -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, 145, -2, -2, -2, -2, -2, -2, -2},
      {-2, -2, -2, -2, 80, 105, 49, 26, 45, 64, 106, 110, 99, 17, 106, 73, 24, 18, 99, 103, -2, -2, -2, -2, -2,
      -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2,
      179, 176, 157, 175, 141, 165, 180, 121, 130, 140, 180, 176, 178, 118, 117, 144, -2, -2, -2, -2, -2, -2, -2,
      -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2}};

  /**
   * Vertical wall runs: x at [p], starting y at [48 + p]. Left runs are FUNATOM_H_LEN tall and
   * right runs 42 tall.
   */
  static final int[][] leftEdgeSegments = {{37, 23, 46, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, 34, 33,
      -2, -2, 20, 62, 135, 22, -2, 84, 39, 23, -2, 136, 137, 79, 87, 122, 76, 97, 150, 128, 35, 27, 148, 145, 97,
      22, 126, 87, 120, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, 103, 52, -2, -2, 113,
      49, 57, 104, -2, 131, 107, 117, -2, 93, 132, 134, 105, 83, 134, 124, 53, 62, 126, 78, 131, 70, 91, 133},
      {-2, 115, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, 146, -2, -2, -2, 102,
      53, 140, -2, -2, 141, 144, -2, -2, -2, -2, -2, 61, -2, -2, 66, 21, -2, 147, -2, -2, 22, -2, -2, 125, -2, -2,
      -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, 135, -2, -2, -2, 125, 91, 120, -2, -2,
      131, 69, -2, -2, -2, -2, -2, 135, -2, -2, 124, 138, -2, 122, -2, -2, 121, -2}};

  static final int[][] rightEdgeSegments = {{-2, -2, -2, -2, 123, 119, 43, 143, 35, 58, 36, 54, 26, 128, -2, 129, 56, 111, 94, 37,
      -2, -2, -2, 142, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2,
      -2, -2, -2, -2, -2, 143, 92, 138, 71, 99, 146, 104, 99, 57, 82, -2, 114, 102, 74, 100, 56, -2, -2, -2, 104,
      -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2},
      {-2, -2, -2, -2, -2, -2, -2, 26, 139, 131, 147, -2, 144, 104, -2, -2, -2, -2, 138, 138, -2, -2, -2, -2, -2,
      -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2,
      -2, -2, -2, 140, 148, 91, 144, -2, 144, 149, -2, -2, -2, -2, 146, 147, -2, -2, -2, -2, -2, -2, -2, -2, -2,
      -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2}};

  /**
   * Moving obstacles, three 48-entry blocks per row: start x at [p], start y at [48 + p], and the
   * upper limit on the moving axis at [96 + p]. Even rows move horizontally and odd rows
   * vertically.
   */
  static final int[][] movingPieces = {{-2, -2, -2, -2, 14, 107, 42, 15, 85, 33, 94, 14, 18, 82, 16, 61, 75, -2, 14, 92, 42, 15,
      96, 19, -2, -2, -2, -2, 74, 59, 78, 77, 16, 91, 86, 18, -2, 21, 15, 14, 16, 14, 75, 15, 68, 59, 64, 33, -2,
      -2, -2, -2, 139, 70, 72, 77, 122, 126, 69, 146, 134, 133, 131, 141, 146, -2, 91, 124, 136, 141, 73, 154, -2,
      -2, -2, -2, 147, 114, 76, 84, 121, 164, 104, 108, -2, 66, 74, 64, 66, 62, 83, 65, 70, 75, 65, 134, -2, -2,
      -2, -2, 67, 160, 98, 74, 150, 95, 160, 72, 67, 154, 80, 127, 159, -2, 69, 157, 100, 79, 160, 93, -2, -2, -2,
      -2, 149, 125, 156, 137, 105, 159, 159, 95, -2, 158, 109, 156, 139, 91, 160, 99, 146, 143, 160, 90},
      {-2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, 135, -2, -2, -2, -2, -2, -2, -2, -2,
      -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, 70, -2, -2, -2, -2, -2, 65, 78, -2, -2, -2, 69, -2, -2, -2, -2, -2,
      -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, 103, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2,
      -2, -2, -2, -2, 71, -2, -2, -2, -2, -2, 106, 103, -2, -2, -2, 55, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2,
      -2, -2, -2, -2, -2, -2, -2, 147, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2,
      160, -2, -2, -2, -2, -2, 177, 190, -2, -2, -2, 106},
      {-2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2,
      -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, 81, 95, -2, -2, 61, 17, 35, -2, -2, -2, -2, -2, -2, -2,
      -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2,
      -2, -2, -2, -2, -2, -2, -2, 134, 140, -2, -2, 123, 112, 134, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2,
      -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2,
      -2, -2, 161, 159, -2, -2, 138, 101, 82, -2}};

  private static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL,
      Font.STYLE_BOLD, Font.SIZE_SMALL);

  private static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
      Font.STYLE_PLAIN, Font.SIZE_SMALL);

  private int titleFontHeight;

  private int smallFontHeight;

  /**
   * Counts painted intro frames on screen 0; each group of ten shows the next image, and the
   * fourth group moves to the main menu.
   */
  private int introFrame;

  /**
   * Current screen number, switched on by paint, keyPressed, handleSoftKey and setScreen.
   */
  private int screenId;

  /**
   * Options screen to return to from the help (10) or screen 9 text.
   */
  private int previousScreen;

  /**
   * X position of the patient image during the slide animations: screen 17 moves it left 10 pixels
   * a tick and screen 117 moves it right.
   */
  private int scrollX;

  private int menuSelection;

  /**
   * Slot index 0..3 into slotAilmentIds, slotOrder and the per-player slot state.
   */
  private int selectedSlot;

  /**
   * Cursor into GameText.keyboardChars on the name screens; screen 2 reuses it as a step counter
   * for a key sequence.
   */
  private int nameCursor;

  /**
   * Set in the constructor from the platform property; selects the alternative key list in the
   * help text.
   */
  private boolean isNokia3650Family;

  /**
   * Set in the constructor; makes getGameAction use its own key table.
   */
  private boolean isNokia3620Family;

  /**
   * Set in the constructor; makes drawing use opaque colors instead of DirectUtils ARGB
   * translucency.
   */
  private boolean isNokia6600Family;

  /**
   * Key code held on the play screen; passed to the Tweezer each tick, cleared on release, and
   * while nonzero keyPressed skips per-screen handling.
   */
  int heldKey;

  /**
   * Ticks the key has been held, capped at KEY_HOLD_DELAY.
   */
  int heldKeyRepeats;

  static final int KEY_HOLD_DELAY = 12;

  /**
   * Set by hideNotify; run then returns without rescheduling, so the loop stops until keyPressed
   * calls callSerially again.
   */
  private boolean paused = false;

  /**
   * Counts down only while Tweezer.state is between 1 and 6.
   */
  private int timerTicks;

  static final int TILE_WIDTH = 12;

  static final int TILE_HEIGHT = 12;

  static final int FUNATOM_WIDTH = 14;

  static final int FUNATOM_HEIGHT = 14;

  static final int FUNATOM_H_LEN = 56;

  private Display display = null;

  /**
   * Four-bit mask of layouts already used in the current group of four; pieceRowBase is that
   * group's first index, and -4 means no group yet.
   */
  private int pieceOccupancy = 0;

  private int pieceRowBase = -4;

  /**
   * Board layout index into every position table. It is level * 12 + round * 4 + 0..3, so for
   * levels 0..3 and rounds 0..2 it lies in 0..47.
   */
  int pieceIndex;

  static int screenWidth;

  static int screenHeight;

  /**
   * Indexed by level * 3 + round; bit j allows pieceCoords position j. 63 allows all six
   * positions, 15 allows 0..3, and 30 allows 1..4.
   */
  private static final int[] pieceMasks = new int[] { 63, 63, 63, 63, 63, 15,
      63, 63, 63, 63, 30, 63 };

  /**
   * Per-ailment position bits for level 0; laterLevelPieceFlags serves the other levels. The index
   * is the ailment id, so these arrays must be at least as long as the ailment lists they serve.
   */
  private static final int[] firstLevelPieceFlags = { 1, 4, 4, 2, 2, 2, 24, 8, 24, 16,
      16, 32 };

  /**
   * Example: entry 4 is 10, bits 1 and 3, so on later levels ailment 4 can only go to position 1
   * or 3.
   */
  private static final int[] laterLevelPieceFlags = { 1, 4, 14, 2, 10, 10, 24, 8, 24,
      10, 16, 32, 16, 10, 26, 26 };

  /**
   * Six x,y pairs on the patient image; position j is at [2j] and [2j + 1], so position 2 is (39,
   * 90).
   */
  private static final int[] pieceCoords = { 10, 68, 76, 67, 39, 90, 94, 86,
      120, 76, 140, 98 };

  /**
   * [0] and [1] clip the plain box frame; [2] and [3] clip the highlighted frame, which sits in
   * the image to the right of the plain one.
   */
  private static final int[] pieceSizes = { 17, 14, 21, 18 };

  /**
   * Set to menuSelection + 2 on screen 16, so the seven choices give two to eight players.
   */
  static int playerCount;

  /**
   * Nine ints per player: [0..3] slot state (0 pending, -1 done), [4] turns taken, [5] round
   * finished (-1 none), [6] next pending slot, [7] money, [8] misses (five eliminates).
   */
  static int[][] playerStats;

  static int activePlayer;

  int enteringPlayer;

  /**
   * pieceCoords position for each of the four slots, sorted ascending by chooseAilments.
   */
  private int[] slotOrder = new int[SLOT_COUNT];

  /**
   * Frames the "'s turn" banner has shown; it is drawn until this reaches 20.
   */
  private int waitFrames;

  /**
   * Integer.MAX_VALUE draws the ailment name centered and still; any other value is the marquee
   * offset that drawScrollingText steps.
   */
  private int textScrollOffset;

  /**
   * Pixels by which the name exceeds the 140-pixel window; a positive value keeps screen 12
   * painting even without needsRepaint.
   */
  private int textScrollRange;

  static final int SLOT_COUNT = 4;

  /**
   * Single player's slot state: 0 pending, -1 done.
   */
  static int[] singlePlayerSlots = new int[SLOT_COUNT];

  int[] slotAilmentIds;

  /**
   * Per-obstacle flash counter wrapping after 65; values above 41 flash. setupPiece gives each a
   * random start.
   */
  private int[] slotAnimTicks = new int[slotPositions.length];

  boolean[] slotBlinking = new boolean[slotPositions.length];

  boolean[] slotFlipped = new boolean[slotPositions.length];

  private int bgOffsetX;

  private int bgOffsetY;

  private int bgSpeedX;

  private int bgSpeedY;

  /**
   * X of each moving piece, then its y at offset movingPieces.length.
   */
  int pieceXY[] = new int[movingPieces.length << 1];

  /**
   * Signed step per moving piece; starts at 2 and flips at each bound.
   */
  private int pieceDirections[] = new int[movingPieces.length];

  /** whether the exit confirmation dialog is displayed */
  static boolean exitDialogFlag = false;

  /**
   * Set when timed play runs out so the failure screen shows the time's-up text; paint clears it
   * on the selection screens.
   */
  static boolean isTimerDead;

  /**
   * Persisted as the first field of the record.
   */
  static boolean isSoundOn;

  /**
   * paint returns at once unless this is set (or the screen 12 marquee runs); paint clears it, and
   * animated screens set it again.
   */
  static boolean needsRepaint;

  String playerName;

  String[] playerNames;

  /**
   * The last two keyboard entries act as backspace and enter.
   */
  private static final int backspaceIndex = GameText.keyboardChars.length - 2;

  private static final int enterIndex = GameText.keyboardChars.length - 1;

  /**
   * These two logos and the splash are dropped when the main menu is entered.
   */
  static Image publisherLogo1;

  static Image publisherLogo2;

  static Image splashImage;

  static Image menuBackground;

  static Image tileBackground;

  static Image messageIcon;

  static Image tableImage;

  static Image cursorIcon;

  static Image gameBackground;

  /**
   * Tiled behind the play board; nulled on hospital selection so loadGameImages loads the new
   * hospital's pattern.
   */
  static Image scrollingPattern;

  static Image lifeIcon;

  static Image patientImage;

  static Image selectionBox;

  static Image ailmentIcons;

  static Image toolImage;

  static Image spriteSheet;

  /**
   * Entries 0..3 are the hospitals; 4 is drawn over the selection, 5 over hospitals below the
   * current level, and 6 over locked ones.
   */
  private Image[] hospitalImages;

  /**
   * Action codes last shown by drawSoftKeyLabels, -2 for none; keys -6 and -7 send them to
   * handleSoftKey, which ignores any other code.
   */
  static int leftSoftAction;

  static int rightSoftAction;

  /**
   * Detects the device family, loads the intro and menu images and font heights, then restores
   * saved settings and scores.
   */
  public SurgeryGameCanvas(Operation midlet) {
    this.midlet = midlet;
    // The property may be null, which leaves all three device flags false.
    String s = System.getProperty("microedition.platform");
    isNokia3650Family = s != null
        && (s.indexOf("3650") > 0 || s.indexOf("3600") > 0);
    isNokia3620Family = s != null
        && (s.indexOf("3620") > 0 || s.indexOf("3660") > 0);
    isNokia6600Family = s != null
        && (s.indexOf("6600") > 0 || s.indexOf("7610") > 0);
    needsRepaint = true;

    isSoundOn = true;
    try {
      publisherLogo1 = Image.createImage("/pub1.png");
      publisherLogo2 = Image.createImage("/pub2.png");
      splashImage = Image.createImage("/splash.png");
    } catch (IOException e) {
    }
    screenWidth = this.getWidth();
    screenHeight = this.getHeight();
    titleFontHeight = titleFont.getHeight();
    smallFontHeight = smallFont.getHeight();
    try {
      menuBackground = Image.createImage("/menuBG.png");
      cursorIcon = Image.createImage("/icon_20.png");
    } catch (IOException e) {
    }
    // Runs after isSoundOn is set, so a saved setting replaces the default.
    loadHighScores();
  }

  /**
   * On losing the screen, remembers a playing track, pauses the loop, and turns the play screen
   * into the pause menu.
   */
  public final void hideNotify() {
    stopMusic(true);
    paused = true;
    if (screenId == 13) {
      setScreen(14);
    }
  }

  public final void showNotify() {
    needsRepaint = true;
  }

  /**
   * One frame: services music, advances the active screen, paints, then sleeps so a frame takes
   * about 75 ms before rescheduling itself.
   */
  public final void run() {
    if (paused) {
      return;
    }

    // Starts negative so adding the end time gives the elapsed milliseconds.
    long t = -System.currentTimeMillis();

    try {
      if (isSoundOn && musicTrack != -1) {
        updateMusic();
      }
    } catch (Exception ex) {
    }
    // Starting the game here keeps image loading and setScreen out of the key callback.
    if (startRequested) {
      startNewGame();
      startRequested = false;
    } else if (screenId == 17) {
      // Slide the patient off to the left; once past -118 the success message is shown.
      if ((scrollX -= 10) < -118) {
        setScreen(15);
      }
    } else if (screenId == 117) {
      scrollX += 10;
    } else if (screenId == 13) {
      // The timer only runs while the Tweezer is in an active state.
      if (Tweezer.state < 7 && Tweezer.state > 0) {
        timerTicks--;
      }
      if (heldKey != 0) {
        if (++heldKeyRepeats > KEY_HOLD_DELAY) {
          heldKeyRepeats = KEY_HOLD_DELAY;
        }
      }
      // Called on every play tick, with 0 when no key is held.
      tweezers.handleKey(heldKey);
    }
    repaint();
    serviceRepaints();
    t += System.currentTimeMillis();
    try {
      // Sleep the rest of the 75 ms budget: a frame that took 30 ms sleeps 45 ms.
      if (75L > t) {
        Thread.sleep(75L - t);
      } else {
        Thread.yield();
      }
    } catch (InterruptedException ex) {
    }

    // Queues the next frame; only the paused check stops the loop.
    display.callSerially(this);
  }

  /**
   * Only the first call starts the loop, so repeated calls cannot run two loops.
   */
  final void attachDisplay(Display display) {
    if (this.display != null) {
      return;
    }
    this.display = display;
    this.display.callSerially(this);
  }

  /**
   * Record 1 of store "o" holds: boolean sound, an unused int, int unlockedLevel, then five pairs
   * of int score and UTF name. A missing store is created with default scores.
   */
  private final void loadHighScores() {
    RecordStore recordStore;
    try {
      recordStore = RecordStore.openRecordStore("o", false);
      byte[] b = recordStore.getRecord(1);
      recordStore.closeRecordStore();
      DataInputStream dataInputStream = new DataInputStream(
          new ByteArrayInputStream(b));
      isSoundOn = dataInputStream.readBoolean();
      dataInputStream.readInt();
      unlockedLevel = dataInputStream.readInt();
      for (int i = 0; i < highScoreInitials.length; i++) {
        highScores[i] = dataInputStream.readInt();
        highScoreNames[i] = dataInputStream.readUTF();
      }
      try {
        dataInputStream.close();
      } catch (IOException ioexception1) {
      }
    } catch (RecordStoreNotFoundException rms) {
      resetHighScores();
    } catch (Exception exception) {
      System.out.println(new StringBuffer().append("read: ").append(exception
          .toString()).toString());
    }
  }

  /**
   * Writes the layout loadHighScores reads. The first save adds the record, which gets id 1; later
   * saves overwrite record 1.
   */
  private final void saveHighScores() {
    byte[] b = null;
    try {
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
      dataOutputStream.writeBoolean(isSoundOn);
      dataOutputStream.writeInt(0);
      dataOutputStream.writeInt(unlockedLevel);
      for (int i = 0; i < highScores.length; i++) {
        dataOutputStream.writeInt(highScores[i]);
        dataOutputStream.writeUTF(highScoreNames[i]);
      }
      b = byteArrayOutputStream.toByteArray();
      try {
        dataOutputStream.close();
      } catch (IOException ioexception) {
      }
    } catch (IOException ioexception) {
      b = null;
    }
    if (b != null) {
      try {
        RecordStore recordStore = RecordStore.openRecordStore("o",
            true);
        if (recordStore.getNumRecords() == 0) {
          recordStore.addRecord(b, 0, b.length);
        } else {
          recordStore.setRecord(1, b, 0, b.length);
        }
        recordStore.closeRecordStore();
      } catch (Exception exception) {
        System.out.println(new StringBuffer().append("write: ").append(
            exception.toString()).toString());
      }
    }
  }

  /**
   * Doubling before each assignment gives 2000, 4000, 8000, 16000, 32000 in ascending order, then
   * saves.
   */
  final void resetHighScores() {
    int score = 1000;
    for (int i = 0; i < highScoreInitials.length; i++) {
      highScores[i] = score <<= 1;
      highScoreNames[i] = highScoreInitials[i];
    }
    saveHighScores();
  }

  /**
   * Returns the index just below the first higher score, -1 meaning no place. With the default
   * table, 5000 meets 8000 at index 2 and returns 1, 1000 returns -1, and 40000 returns 4.
   */
  private final int rankFor(int score) {
    for (int i = 0; i < highScores.length; i++) {
      if (highScores[i] > score) {
        return i - 1;
      }
    }
    return highScores.length - 1;
  }

  /**
   * Shifts entries 1..rank down one, dropping index 0, then places the new score. Inserting 5000
   * into the default table drops 2000 and gives 4000, 5000, 8000, 16000, 32000.
   */
  private final void insertHighScore(int score, String name) {
    int rank;
    if ((rank = rankFor(score)) > 0) {
      for (int i = 1; i <= rank; i++) {
        highScores[i - 1] = highScores[i];
        highScoreNames[i - 1] = highScoreNames[i];
      }
    }
    highScores[rank] = score;
    highScoreNames[rank] = name;
    saveHighScores();
  }

  /**
   * Prepares a new round: clears slot states, picks the first player not yet eliminated, and
   * resets the marquee, selection, held key, flashes and timer.
   */
  private final void resetGameState() {
    scrollX = -118;
    slotAilmentIds = new int[SLOT_COUNT];
    activePlayer = 0;
    enteringPlayer = 0;
    if (multiPlayer) {
      for (int x = 0; x < playerCount; x++) {
        for (int y = 0; y < SLOT_COUNT; y++) {
          playerStats[x][y] = 0;
        }
        // -1 marks that the player has not finished any round.
        playerStats[x][5] = -1;
      }
      for (int x = 0; x < playerCount; x++) {
        if (playerStats[x][8] < 5) {
          activePlayer = x;
          break;
        }
      }
    } else {
      for (int i = 0; i < singlePlayerSlots.length; i++) {
        singlePlayerSlots[i] = -1;
      }
    }
    waitFrames = 0;
    textScrollOffset = Integer.MAX_VALUE;
    selectedSlot = 0;
    heldKey = 0;
    heldKeyRepeats = 0;
    for (int i = 0; i < slotBlinking.length; i++) {
      slotBlinking[i] = false;
    }
    timerTicks = turnLimits[round];
    isTimerDead = false;
  }

  /**
   * The right code comes first in the arguments. Each label is drawn black, then white one pixel
   * up and left as a shadow, and both codes are recorded for keyPressed and handleSoftKey.
   */
  private final void drawSoftKeyLabels(Graphics g, int rightKey, int leftKey) {
    String leftLabel = (leftKey == -2) ? null
        : GameText.commonLabels[leftKey];
    String rightLabel = (rightKey == -2) ? null
        : GameText.commonLabels[rightKey];
    g.setFont(titleFont);
    g.setColor(0);

    if (leftKey != -2) {
      g.drawString(leftLabel, 5, screenHeight,
          Graphics.BOTTOM | Graphics.LEFT);
    }
    if (rightKey != -2) {
      g.drawString(rightLabel, screenWidth - 5,
          screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }
    g.setColor(0xFFFFFF);
    if (leftKey != -2) {
      g.drawString(leftLabel, 4, screenHeight - 1, Graphics.BOTTOM
          | Graphics.LEFT);
    }
    if (rightKey != -2) {
      g.drawString(rightLabel, screenWidth - 6, screenHeight - 1,
          Graphics.BOTTOM | Graphics.RIGHT);
    }
    leftSoftAction = leftKey;
    rightSoftAction = rightKey;
  }

  /**
   * Draws the framed background, an optional title, and the visible window of wrappedLines
   * starting at the 1-based scrollTop; text is centered when hasIcon is set.
   */
  final void drawDialogBox(Graphics g, String title, boolean hasIcon) {
    g.setColor(0x8E1FD8);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(0xFFEE00);
    g.fillRoundRect(6, 6, screenWidth - 12, screenHeight - 26, 4, 4);
    if (title != null) {
      FontRenderer.drawText(g, title, screenWidth >> 1, 11,
          Graphics.TOP | Graphics.HCENTER);
    }
    if (wrappedLines != null) {
      g.setFont(smallFont);
      g.setColor(0);
      for (int i = 0; i < visibleLines; i++) {
        g.drawString(wrappedLines[scrollTop + i - 1],
            hasIcon ? (screenWidth - 8 >> 1) : 10, messageTop + 1
                + lineHeight * i, Graphics.TOP
                | (hasIcon ? Graphics.HCENTER : Graphics.LEFT));
      }
      // A scrollbar appears when lines lie above or below. With 20 lines, 10 visible, lineHeight
      // 10 and scrollTop 6, the thumb starts 5 * 86 / 20 = 21 pixels down and is 43 long.
      if (scrollTop > 1 || scrollTop + visibleLines <= totalLines) {
        int heightScale;
        g.drawRect(screenWidth - 10 - 7, messageTop + 5, 6,
            (heightScale = visibleLines * lineHeight) - 11);
        if (visibleLines >= totalLines) {
          g.fillRect(screenWidth - 10 - 5, messageTop + 7, 3,
              heightScale - 14);
        } else {
          g.fillRect(screenWidth - 10 - 5, messageTop
              + (scrollTop - 1) * (heightScale - 14) / totalLines + 7, 3,
              visibleLines * (heightScale - 14) / totalLines);
        }
      }
    }
  }

  /**
   * Picks the board layout for the next attempt within the current level and round's group of
   * four, using each layout once before repeating, and resets moving pieces and flash counters.
   */
  private final void setupPiece() {
    // The remainder can be negative, so the pattern may scroll either way, by up to two pixels a
    // frame.
    bgSpeedX = (random.nextInt() >> 6) % 3;
    bgSpeedY = (random.nextInt() >> 6) % 3;
    // Level 1, round 2 gives a group base of 12 + 8 = 20, so the layout is 20..23.
    pieceIndex = (random.nextInt() >> 6 & 0x03) + level * 12 + round * 4;
    // Entering a new group, or using all four layouts, restarts the used mask.
    if (pieceIndex >= pieceRowBase + 4 || pieceOccupancy == 15) {
      pieceRowBase = pieceIndex - pieceIndex % 4;
      pieceOccupancy = 0;
    } else if ((pieceOccupancy & 1 << pieceIndex % 4) > 0) {
      // On a used layout, step forward through the group, wrapping to its base, until a free one
      // is found.
      do {
        if (++pieceIndex >= pieceRowBase + 4) {
          pieceIndex = pieceRowBase;
        }
      } while ((pieceOccupancy & 1 << pieceIndex % 4) > 0); // find free slot
    }
    pieceOccupancy |= 1 << pieceIndex % 4;

    for (int i = 0; i < movingPieces.length; i++) {
      pieceXY[i] = movingPieces[i][pieceIndex];
      pieceXY[i + movingPieces.length] = movingPieces[i][48 + pieceIndex];
      pieceDirections[i] = 2;
    }

    for (int i = 0; i < slotPositions.length; i++) {
      // Random start between -65 and 65 so the obstacles do not flash together.
      slotAnimTicks[i] = random.nextInt() % 66;
    }
  }

  /**
   * Assigns four distinct ailments to four distinct positions 0..5 in pieceCoords. A position is
   * allowed if the ailment's flag bits (firstLevelPieceFlags on level 0, laterLevelPieceFlags
   * otherwise) and the round's pieceMasks entry both have its bit set. positionTaken marks
   * positions already taken.
   */
  private final void chooseAilments() {
    try {
      if (ailmentIcons == null) {
        ailmentIcons = Image.createImage("/ats.png");
      }
      if (toolImage == null) {
        toolImage = Image.createImage("/atl.png");
      }
    } catch (IOException e) {
    }

    slotOrder = new int[SLOT_COUNT];

    if (!multiPlayer) {
      singlePlayerSlots = new int[SLOT_COUNT];
    }
    boolean[] positionTaken = new boolean[6];
    int index = 0;
    int ailment = 0;
    boolean tried;
    int failedMask = 0;
    while (index < SLOT_COUNT) {
      // When every ailment of this hospital has failed to find a position, the whole choice starts
      // again.
      if (failedMask == (1 << GameText.bodyPartNames[level].length) - 1) {
        chooseAilments();
        return;
      }
      // Random start, then step cyclically past ailments already marked as failed.
      for (ailment = (random.nextInt() >>> 1)
          % GameText.bodyPartNames[level].length; (1 << ailment & failedMask) != 0; 
          ailment = (ailment + 1)
          % GameText.bodyPartNames[level].length) ;
      
      tried = false;
      // Skip an ailment already given to an earlier slot.
      for (int i = 0; i < index; i++) {
        tried |= slotAilmentIds[i] == ailment;
      }
      if (tried) {
          continue;
      }
      tried = true;
      int allowedPositions = level == 0 ? firstLevelPieceFlags[ailment]
          : laterLevelPieceFlags[ailment];
      // Take the lowest position allowed by both masks and still free.
      for (int j = 0; j < 6; j++) {
        if ((1 << j & allowedPositions) == 0
            || (1 << j & pieceMasks[level * 3 + round]) == 0
            || positionTaken[j]) {
            continue;
        }
        slotAilmentIds[index] = ailment;
        slotOrder[index] = j;
        positionTaken[j] = true;
        tried = false;
        index++;
        break;
      }
      // No position left for this ailment, so it is excluded from later picks.
      if (tried) {
          failedMask |= 1 << ailment;
      }
    }
    int k;
    int l;
    int swap;
    // Bubble sort by position, swapping ailment ids in step so each slot keeps its ailment.
    for (k = 0; k < slotOrder.length; k++) {
      for (l = 0; l < slotOrder.length - 1 - k; l++) {
        if (slotOrder[l + 1] < slotOrder[l]) {
          swap = slotOrder[l];
          slotOrder[l] = slotOrder[l + 1];
          slotOrder[l + 1] = swap;
          swap = slotAilmentIds[l];
          slotAilmentIds[l] = slotAilmentIds[l + 1];
          slotAilmentIds[l + 1] = swap;
        }
      }
    }
  }

  private final void loadMantableImages() {
    try {
      if (tableImage == null) {
        tableImage = Image.createImage("/mantable.png");
      }
      if (selectionBox == null) {
        selectionBox = Image.createImage("/block.png");
      }
      if (spriteSheet == null) {
        spriteSheet = Image.createImage("/zfw.png");
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Loads the image for this level and round, for example "/p21.png" for level 2, round 1; the
   * tiled background loads only while null.
   */
  private final void loadPatientImage() {
    try {
      patientImage = null;
      patientImage = Image.createImage(new StringBuffer().append("/p").append(
          Integer.toString(level)).append(Integer.toString(round)).append(
          ".png").toString());
      if (tileBackground == null) {
        tileBackground = Image.createImage(new StringBuffer().append("/b")
            .append(level).append(".png").toString());
      }
    } catch (Exception ex) {
    }
  }

  /**
   * The scrolling pattern is named by level, for example "/in2.png", and loads only while null.
   */
  private final void loadGameImages() {
    try {
      if (gameBackground == null) {
        gameBackground = Image.createImage("/gamebg.png");
      }
      if (lifeIcon == null) {
        lifeIcon = Image.createImage("/life.png");
      }
      if (scrollingPattern == null) {
        scrollingPattern = Image.createImage(new StringBuffer().append(
            "/in").append(level).append(".png").toString());
      }
    } catch (Exception ex) {
      System.out.println(ex.toString());
    }
  }

  /**
   * Draws the menu background and the items in rows between minY from the top and maxY from the
   * bottom, highlighting menuSelection with the cursor icon and a rounded bar.
   */
  final void drawMenu(Graphics g, String[] menuItems, int minY, int maxY) {
    g.setColor(0x8E1FD8);
    g.fillRect(0, 0, screenWidth, screenHeight);
    // A background taller than the space is drawn twice, its top in the upper half and its bottom
    // in the lower half.
    if (menuBackground.getHeight() > screenHeight - 22) {
      g.setClip(0, 0, screenWidth, screenHeight >> 1);
      g.drawImage(menuBackground, screenWidth >> 1, 6, Graphics.TOP
          | Graphics.HCENTER);
      g.setClip(0, screenHeight >> 1, screenWidth, screenHeight >> 1);
      g.drawImage(menuBackground, screenWidth >> 1, screenHeight - 16,
          Graphics.BOTTOM | Graphics.HCENTER);
      g.setClip(0, 0, screenWidth, screenHeight);
    } else {
      g.drawImage(menuBackground, screenWidth >> 1, 6, Graphics.TOP
          | Graphics.HCENTER);
    }

    int maxWidth = 0;
    // With height 208, margins 44 and 60 and four items, (208 - 104) / 4 = 26, capped to 24 below.
    int itemHeight = (screenHeight - (maxY + minY)) / menuItems.length;
    int itemX = screenWidth >> (screenWidth < 128 ? 4 : 3);
    int paddingX = 10;
    if (itemHeight > 24) {
      itemHeight = 24;
    }
    for (int idx = 0; idx < menuItems.length; idx++) {
      maxWidth = Math.max(maxWidth, FontRenderer
          .textWidth(menuItems[idx]));
    }
    if (itemX < cursorIcon.getWidth() + 10) {
      itemX = cursorIcon.getWidth() + 10;
    }
    int paddingRight = itemX;
    // Narrow the layout until the widest label fits: right padding down to 6, then text padding
    // down to itemX, then itemX down to 7, then text padding down to 2.
    while (maxWidth > screenWidth - (paddingX + itemX + paddingRight)) {
      if (paddingRight > 6) {
        paddingRight--;
      } else if (paddingX > itemX) {
        paddingX--;
      } else if (itemX > 7) {
        itemX--;
      } else {
        if (paddingX <= 2) {
          break;
        }
        paddingX--;
      }
    }

    int currentY = minY;
    for (int idx = 0; idx < menuItems.length; idx++) {
      if (idx == menuSelection) {
        if (isNokia6600Family) {
          g.setColor(0xFFD800);
        } else {
          DirectUtils.getDirectGraphics(g)
              .setARGBColor(0x80FFD800);
        }
        g.fillRoundRect(itemX, currentY, screenWidth
            - (itemX + paddingRight), 20, 10, 10);
        g.setColor(0xFF0000);
        g.drawImage(cursorIcon, 10, currentY, Graphics.TOP
            | Graphics.LEFT);
        g.drawRoundRect(itemX, currentY, screenWidth
            - (itemX + paddingRight), 20, 10, 10);
      }
      FontRenderer.drawText(g, menuItems[idx], itemX + paddingX,
          currentY + 5, Graphics.TOP | Graphics.LEFT);
      currentY += itemHeight;
    }
  }

  final void drawConfirmDialog(Graphics g) {
    // Box width is the text width plus 20, capped at the screen width.
    int w = 20 + titleFont.stringWidth("Are you sure?");
    if (w > screenWidth) {
      w = screenWidth;
    }
    if (isNokia6600Family) {
      g.setColor(0xFFFFFF);
    } else {
      DirectUtils.getDirectGraphics(g).setARGBColor(
          0x80FFFFFF);
    }
    g.fillRect(screenWidth - w >> 1, screenHeight - 40 >> 1, w, 40);
    if (isNokia6600Family) {
      g.setColor(0xAE24E1);
    } else {
      DirectUtils.getDirectGraphics(g).setARGBColor(
          0x80AE24E1);
    }
    g.fillRect(screenWidth - (w - 6) >> 1, screenHeight - 34 >> 1, w - 6,
        34);
    g.setColor(0);
    g.setFont(titleFont);
    g.drawString("Are you sure?", screenWidth >> 1, screenHeight - 20 >> 1,
        Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * Reports whether the round is over. Multiplayer: records the active player's next pending slot
   * or finished round, and returns true once every player has finished this round or is
   * eliminated. Single player: selects the first pending slot.
   */
  private final boolean isRoundComplete() {
    boolean complete = false;
    if (multiPlayer) {
      boolean allSlotsDone = false;
      for (int i = 0; i < SLOT_COUNT; i++) {
        if (playerStats[activePlayer][i] != -1) {
          allSlotsDone = false;
          playerStats[activePlayer][6] = i;
          break;
        } else {
          allSlotsDone = true;
        }
      }
      if (allSlotsDone) {
        playerStats[activePlayer][5] = round;
      }
      for (int k = 0; k < playerCount; k++) {
        if (playerStats[k][5] == round || playerStats[k][8] >= 5) {
          complete = true;
        } else {
          complete = false;
          break;
        }
      }
    } else {
      for (int i = 0; i < SLOT_COUNT; i++) {
        if (singlePlayerSlots[i] != -1) {
          selectedSlot = i;
          return false;
        }
      }
      complete = true;
    }
    return complete;
  }

  /**
   * Draws static obstacles, wall runs and moving pieces from spriteSheet, each clipped to its
   * frame, and advances flash counters and moving positions.
   */
  private final void drawBoard(Graphics g) {
    for (int i = 0; i < slotPositions.length; i++) {
      if (slotPositions[i][pieceIndex] != -2) {
        g.setClip(slotPositions[i][pieceIndex],
            slotPositions[i][48 + pieceIndex],
            TILE_WIDTH, TILE_HEIGHT);
        g.drawImage(spriteSheet, slotPositions[i][pieceIndex] - 0,
            slotPositions[i][48 + pieceIndex] - 0,
            Graphics.TOP | Graphics.LEFT);
        // Counters above 41 alternate each frame between a large and a small frame; 40 and 41 show
        // the small frame.
        if (slotAnimTicks[i] != 40 && slotAnimTicks[i] != 41) {
          if (slotAnimTicks[i] > 41) {

            slotBlinking[i] = true;
            if (slotFlipped[i]) {
              g.setClip(slotPositions[i][pieceIndex] - 11,
                  slotPositions[i][48 + pieceIndex] - 11,
                  TILE_WIDTH + 22, TILE_HEIGHT + 22);
              g.drawImage(spriteSheet,
                  slotPositions[i][pieceIndex] - 39,
                  slotPositions[i][48 + pieceIndex] - 11,
                  Graphics.TOP | Graphics.LEFT);
            } else {
              g.setClip(slotPositions[i][pieceIndex] - 2,
                  slotPositions[i][48 + pieceIndex] - 2,
                  TILE_WIDTH + 4, TILE_HEIGHT + 4);
              g.drawImage(spriteSheet,
                  slotPositions[i][pieceIndex] - 14,
                  slotPositions[i][48 + pieceIndex] - 2,
                  Graphics.TOP | Graphics.LEFT);
            }
            slotFlipped[i] = !slotFlipped[i];
          }
        } else {
          g.setClip(slotPositions[i][pieceIndex] - 2,
              slotPositions[i][48 + pieceIndex] - 2,
              TILE_WIDTH + 4, TILE_HEIGHT + 4);
          g.drawImage(spriteSheet,
              slotPositions[i][pieceIndex] - 14,
              slotPositions[i][48 + pieceIndex] - 2,
              Graphics.TOP | Graphics.LEFT);
        }

        // Wraps to 0 after 65, ending the flash.
        if (++slotAnimTicks[i] > 65) {
          slotFlipped[i] = false;
          slotBlinking[i] = false;
          slotAnimTicks[i] = 0;
        }
      }
    }
    for (int i = 0; i < topEdgeSegments.length; i++) {
      if (topEdgeSegments[i][pieceIndex] != -2) {
        // Top runs repeat a 14-pixel tile four times across 56 pixels, clipped to half height.
        for (int offset = topEdgeSegments[i][pieceIndex]; offset < topEdgeSegments[i][pieceIndex]
            + FUNATOM_H_LEN; offset += FUNATOM_WIDTH) {
          g
              .setClip(offset, topEdgeSegments[i][48 + pieceIndex],
                  FUNATOM_WIDTH, FUNATOM_HEIGHT / 2);
          g.drawImage(spriteSheet, offset - 0,
              topEdgeSegments[i][48 + pieceIndex] - 24,
              Graphics.TOP | Graphics.LEFT);
        }
      }

      if (bottomEdgeSegments[i][pieceIndex] != -2) {
        // Bottom runs use three tiles, 42 pixels.
        for (int offset = bottomEdgeSegments[i][pieceIndex]; offset < bottomEdgeSegments[i][pieceIndex]
            + 42; offset += FUNATOM_WIDTH) {
          g.setClip(offset, bottomEdgeSegments[i][48
              + pieceIndex], FUNATOM_WIDTH, FUNATOM_HEIGHT / 2);
          g.drawImage(spriteSheet, offset - 0,
              bottomEdgeSegments[i][48 + pieceIndex] - 24,
              Graphics.TOP | Graphics.LEFT);
        }
      }
      if (leftEdgeSegments[i][pieceIndex] != -2) {
        for (int rowOffset = leftEdgeSegments[i][48 + pieceIndex]; rowOffset < leftEdgeSegments[i][48
            + pieceIndex] + FUNATOM_H_LEN; rowOffset += FUNATOM_HEIGHT) {
          g.setClip(leftEdgeSegments[i][pieceIndex],
              rowOffset, FUNATOM_WIDTH / 2, FUNATOM_HEIGHT);
          g.drawImage(spriteSheet,
              leftEdgeSegments[i][pieceIndex] - 14, rowOffset - 16,
              Graphics.TOP | Graphics.LEFT);
        }
      }
      if (rightEdgeSegments[i][pieceIndex] != -2) {
        for (int offset = rightEdgeSegments[i][48 + pieceIndex]; offset < rightEdgeSegments[i][48
            + pieceIndex] + 42; offset += FUNATOM_HEIGHT) {
          g.setClip(rightEdgeSegments[i][pieceIndex],
              offset, FUNATOM_WIDTH / 2, FUNATOM_HEIGHT);
          g.drawImage(spriteSheet,
              rightEdgeSegments[i][pieceIndex] - 14, offset - 16,
              Graphics.TOP | Graphics.LEFT);
        }
      }
    }
    for (int j = 0; j < movingPieces.length; j++) {
      if (movingPieces[j][pieceIndex] != -2) {
        g.setClip(pieceXY[j], pieceXY[j + movingPieces.length],
            TILE_WIDTH, TILE_HEIGHT);
        g.drawImage(spriteSheet, pieceXY[j] - 0,
            pieceXY[j + movingPieces.length]
                - TILE_HEIGHT, Graphics.TOP | Graphics.LEFT);
        // Reverse past a bound, then step. With start 14, limit 107 and step 2, x turns once above
        // 95 or below 14.
        if (j % 2 == 0) {
          if (pieceXY[j] > movingPieces[j][pieceIndex + 96]
              - TILE_HEIGHT
              || pieceXY[j] < movingPieces[j][pieceIndex]) {
            pieceDirections[j] = -pieceDirections[j];
          }
          pieceXY[j] += pieceDirections[j];
        } else {
          if (pieceXY[j + movingPieces.length] > movingPieces[j][pieceIndex + 96]
              - TILE_HEIGHT
              || pieceXY[j + movingPieces.length] < movingPieces[j][48 + pieceIndex]) {
            pieceDirections[j] = -pieceDirections[j];
          }
          pieceXY[j + movingPieces.length] += pieceDirections[j];
        }
      }
    }
    // Restores the fixed 176 by 208 board clip.
    g.setClip(0, 0, 176, 208);
  }

  /**
   * Draws the header bar, the scrolling pattern tiled behind the board, the board frame and lives,
   * and for timed play the countdown with its warning music and flashing.
   */
  private final void drawHud(Graphics g) {
    g.setColor(0xFFEE00);
    g.fillRect(0, 0, 176, 40);
    g.setClip(0, 40, 176, 168);
    // Starting one tile before the offset covers the gap the wrap-around leaves.
    for (int y = bgOffsetY - scrollingPattern.getHeight(); y < 208; y += scrollingPattern
        .getHeight()) {
      for (int x = bgOffsetX - scrollingPattern.getWidth(); x < 176; x += scrollingPattern
          .getWidth()) {
        g.drawImage(scrollingPattern, x, y, Graphics.TOP
            | Graphics.LEFT);
      }
    }
    g.setClip(0, 0, 176, 208);
    g.drawImage(gameBackground, 0, 34, Graphics.TOP | Graphics.LEFT);
    // On screens taller than the board, the strip below it is filled black, at least one
    // title-font line high.
    if (208 < screenHeight) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0);
      int cty;
      if ((cty = screenHeight - 208) < titleFontHeight) {
        cty = titleFontHeight;
      }
      g.fillRect(0, screenHeight - cty, screenWidth, cty);
    }

    bgOffsetX += bgSpeedX;
    bgOffsetY += bgSpeedY;
    bgOffsetX %= scrollingPattern.getWidth();
    bgOffsetY %= scrollingPattern.getHeight();
    if (timedMode && timerTicks > 0) { 
      int timerWidth = (smallFont.stringWidth("0:88") + 2 * 5);
      if (isNokia6600Family) {
        g.setColor(0xFF0000);
      } else {
        DirectUtils.getDirectGraphics(g)
            .setARGBColor(0x80FF0000);
      }
      g.fillRoundRect(screenWidth - timerWidth, 2, timerWidth, smallFontHeight + 5, 5, 5);
      int color = 0x80000000;
      // At 90 ticks or fewer, request the warning track once and flash the box red on even ticks;
      // at tick 1 clear the request and re-enable music.
      if (timerTicks <= 90) {
        if (musicCanPlay) {
          musicTrack = timeRanOutTrack;
          musicCanPlay = false;
        }
        if (timerTicks == 1) {
          musicTrack = -1;
          musicCanPlay = true;
        }
        if (timerTicks % 2 == 0) {
          color = 0xFF0000;
        }
      }
      if (isNokia6600Family) {
        g.setColor(color & 0xFFFFFF);
      } else {
        DirectUtils.getDirectGraphics(g).setARGBColor(color);
      }
      g.fillRoundRect(screenWidth - timerWidth + 2, 2 + 2, timerWidth - 2 * 2,
          smallFontHeight + 1, 5, 5);
      g.setColor(0xFFFF00);
      // Ticks shown as seconds: 405 / 9 = 45 shows "0:45", and 80 / 9 = 8 shows "0:08".
      if (timerTicks / 9 > 9) {
        g.drawString(
            new StringBuffer().append("0:").append(timerTicks / 9)
                .toString(), screenWidth - (timerWidth >> 1), 2 + 3, Graphics.TOP
                | Graphics.HCENTER);
      } else {
        g.drawString(new StringBuffer().append("0:0").append(
            timerTicks / 9).toString(), screenWidth - (timerWidth >> 1), 2 + 3,
            Graphics.TOP | Graphics.HCENTER);
      }
    }
    int lifeX = 2;
    // One icon per remaining life out of five.
    for (int i = 0; i < 5 - (multiPlayer ? playerStats[activePlayer][8]
        : missedCount); i++) {
      g.drawImage(lifeIcon, lifeX, 2, Graphics.TOP | Graphics.LEFT);

      lifeX += lifeIcon.getWidth() + 2;
    }
  }

  /**
   * Dispatches on screenId. Screens that animate set needsRepaint again so the next tick draws
   * them too.
   */
  public final void paint(Graphics g) {
    if (!needsRepaint
        && (screenId != 12 || !(textScrollRange > 0))) {
      return;
    }
    g.setFont(smallFont);
    needsRepaint = false;
    switch (screenId) {
    case 0:
      // Ten frames per image: two logos, the splash, then the main menu.
      switch (introFrame / 10) {
      case 0:
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(publisherLogo1, screenWidth >> 1, screenHeight >> 1,
            Graphics.VCENTER | Graphics.HCENTER);
        break;
      case 1:
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(publisherLogo2, screenWidth >> 1, screenHeight >> 1,
            Graphics.VCENTER | Graphics.HCENTER);
        break;
      case 2:
        g.setColor(0xEF2939);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (splashImage.getHeight() + 6 > screenHeight) {
          g.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1,
              Graphics.VCENTER | Graphics.HCENTER);
        } else {
          g.drawImage(splashImage, screenWidth >> 1, 6, Graphics.TOP
              | Graphics.HCENTER);
        }
        break;
      case 3:
        setScreen(3);
        break;
      }
      introFrame++;
      needsRepaint = true;
      return;
    case 3:
      drawMenu(g, GameText.mainMenuItems, 44, 60);
      // While the exit dialog shows, the soft keys become confirm and cancel.
      if (exitDialogFlag) {
        drawConfirmDialog(g);
        drawSoftKeyLabels(g, 9, 8);
      } else {
        drawSoftKeyLabels(g, -2, 0);
      }
      break;
    case 4: {
      musicTrack = menuTrack;
      drawMenu(g, GameText.modeItems, 44, 60);
      drawSoftKeyLabels(g, 1, 0);
      break;
    }
    case 14:
    case 38:
    case 39:
      String[] menuStrings = new String[GameText.optionsMenuItems.length];
      menuStrings[0] = new StringBuffer().append(GameText.optionsMenuItems[0])
          .append(isSoundOn ? " ON" : " OFF").toString();
      for (int k = 1; k < menuStrings.length; k++) {
        menuStrings[k] = GameText.optionsMenuItems[k];
      }
      drawMenu(g, menuStrings, 44, 60);
      if (exitDialogFlag) {
        drawConfirmDialog(g);
        drawSoftKeyLabels(g, 9, 8);
      } else {
        drawSoftKeyLabels(g, 1, 0);
      }
      break;
    case 5:
      musicTrack = menuTrack;
      String[] menuStrings1 = new String[GameText.optionItems.length];
      menuStrings1[0] = new StringBuffer().append(GameText.optionItems[0])
          .append(isSoundOn ? " ON" : " OFF").toString();
      for (int i = 1; i < menuStrings1.length; i++) {
        menuStrings1[i] = GameText.optionItems[i];
      }
      drawMenu(g, menuStrings1, 44, 60);
      drawSoftKeyLabels(g, 1, 0);
      break;
    case 9:
      drawDialogBox(g, GameText.optionsMenuItems[GameText.optionsMenuItems.length - 1],
          false);
      drawSoftKeyLabels(g, -2, 1);
      break;
    case 41:
      drawMenu(g, GameText.difficultyItems, 44, 60);
      drawSoftKeyLabels(g, 1, 0);
      break;
    case 10:
      drawDialogBox(g, "Help", false);
      drawSoftKeyLabels(g, -2, 1);
      break;
    case 101:
    case 11: {
      drawDialogBox(g, "ENTER NAME", false);
      g.setFont(titleFont);
      g.setColor(0);
      // Eight columns; a 176-pixel screen gives 20-pixel cells.
      int itemWidth = screenWidth - 14 >> 3;
      // The enter key stretches from its own column to the end of the row: with 30 keys, 30 % 8 =
      // 6, so it sits in column 5 and spans 9 - 6 = 3 cells.
      int enterSpan = 9 - GameText.keyboardChars.length % 8;
      int column = 0;
      int rowY = 30 + (titleFontHeight + 8);
      g.setColor(0xFFFFFF);
      g.fillRect((screenWidth >> 1) - 40, 30, 80, titleFontHeight + 4);
      g.setColor(0);
      g.drawRect((screenWidth >> 1) - 40, 30, 80, titleFontHeight + 4);
      g.drawString(playerName, screenWidth >> 1, 32, Graphics.TOP
          | Graphics.HCENTER);
      for (int k = 0; k < GameText.keyboardChars.length; k++) {
        if (column > 7) {
          column = 0;
          rowY += titleFontHeight;
          rowY += 2;
        }
        if (k == nameCursor) {
          g.setColor(0x8E1FD8);
          g.fillRect(7 + column * itemWidth, rowY, (nameCursor == enterIndex ? enterSpan
              : 1)
              * itemWidth, titleFontHeight);
          g.setColor(0xFFFFFF);
        }
        if (k == enterIndex) {
          g.drawString(GameText.keyboardChars[k], 7 + column * itemWidth
              + (enterSpan * itemWidth >> 1), rowY, Graphics.TOP | Graphics.HCENTER);
        } else {
          g.drawString(GameText.keyboardChars[k], 7 + column * itemWidth
              + (itemWidth >> 1), rowY, Graphics.TOP | Graphics.HCENTER);
        }
        if (k == nameCursor) {
          g.setColor(0);
        }
        column++;
      }
      drawSoftKeyLabels(g, -2, 0);
    }
      break;
    case 16: {
      drawDialogBox(g, "NUMBER OF PLAYERS", false);
      int lineHeight = Math.max(cursorIcon.getHeight(), 10);
      lineHeight = Math.min(4 + lineHeight, screenHeight - 50);
      int startY = 30;
      int spareHeight = screenHeight - (50 + 4 * lineHeight);
      // Centers the four rows: (30 + spare) / 2.
      startY = startY + spareHeight >> 1;
      int cy = lineHeight - 10 >> 1;
      for (int i = 0; i < 4; i++) {
        FontRenderer.drawText(g, Integer.toString(i + 2), 4 + screenWidth
            / 3, startY + cy + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        if (i < 3) {
          FontRenderer.drawText(g, Integer.toString(i + 6), 4 + 2 * (screenWidth / 3),
              startY + cy + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
      }
      // Selections 0..3 place the cursor at a third of the width, and 4..6 at two thirds.
      g.drawImage(cursorIcon, (screenWidth / 3) << (menuSelection / 4), startY
          + menuSelection % 4 * lineHeight, Graphics.TOP | Graphics.RIGHT);
      drawSoftKeyLabels(g, 1, 0);
      break;
    }

    case 12:
    case 17:
    case 117: {
      isTimerDead = false;

      for (int x = 0; x < screenWidth; x += tileBackground.getWidth()) {
        for (int y = 0; y < screenHeight; y += tileBackground.getHeight()) {
          g.drawImage(tileBackground, x, y, Graphics.TOP | Graphics.LEFT);
        }
      }
      int dx = screenWidth - patientImage.getWidth();
      dx >>= 1;
      int offsetX = 0;
      g.setColor(76, 117, 171);
      int titleWidth = titleFont.stringWidth("SELECT AILMENT") + 20;
      g.fillRoundRect(screenWidth - titleWidth >> 1, 2, titleWidth, titleFontHeight + 5,
          titleFontHeight, titleFontHeight);
      g.setColor(255, 255, 255);
      g.setFont(titleFont);
      g.drawString("SELECT AILMENT", screenWidth >> 1, 5, Graphics.TOP
          | Graphics.HCENTER);
      g.setFont(smallFont);
      g.drawImage(tableImage, dx - 1, 35, Graphics.TOP | Graphics.LEFT);
      // Screen 17 slides the patient out and 117 slides it in; once 117 reaches the centered
      // position it becomes 12 and the slots are drawn.
      if (screenId == 17) {
        g.drawImage(patientImage, scrollX, 33, Graphics.TOP | Graphics.LEFT);
        needsRepaint = true;
      } else if (screenId != 117 || scrollX >= dx) {
        scrollX = dx;
        screenId = 12;
        // On narrow screens the slot boxes shift left with the image.
        if (dx < 5) {
          offsetX = dx - 5;
        }
        g.drawImage(patientImage, dx, 33, Graphics.TOP | Graphics.LEFT);
        for (int k = 0; k < slotOrder.length; k++) {
          g.setClip(offsetX + pieceCoords[slotOrder[k] << 1] - 3,
              pieceCoords[1 + (slotOrder[k] << 1)] - 1, pieceSizes[0],
              pieceSizes[1]);
          g.drawImage(selectionBox, offsetX + pieceCoords[slotOrder[k] << 1]
              - 3, pieceCoords[1 + (slotOrder[k] << 1)] - 1, Graphics.TOP
              | Graphics.LEFT);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 255);
        g.fillRoundRect(13, 155, 150, titleFontHeight + 5, titleFontHeight,
            titleFontHeight);
        g.setColor(0);
        if (multiPlayer) {
          for (int k = 0; k < slotOrder.length; k++) {
            g.setClip(offsetX + pieceCoords[slotOrder[k] << 1],
                pieceCoords[1 + (slotOrder[k] << 1)], 11, 11);
            if (playerStats[activePlayer][k] == 0) {
              // ailmentIcons is a vertical strip of 11-pixel icons, one per ailment id.
              g.drawImage(ailmentIcons,
                  offsetX + pieceCoords[slotOrder[k] << 1], pieceCoords[1
                      + (slotOrder[k] << 1)]
                      - 11 * slotAilmentIds[k], Graphics.TOP | Graphics.LEFT);
            }
          }
          g.setClip(0, 0, screenWidth, screenHeight);

          // The selected pending slot gets the highlighted frame and its name in the marquee.
          if (playerStats[activePlayer][selectedSlot] == 0) {
            g.setClip(offsetX + pieceCoords[slotOrder[selectedSlot] << 1] - 5,
                pieceCoords[1 + (slotOrder[selectedSlot] << 1)] - 3,
                pieceSizes[2], pieceSizes[3]);
            g.drawImage(selectionBox, offsetX
                + pieceCoords[slotOrder[selectedSlot] << 1] - (5 + pieceSizes[0]),
                pieceCoords[1 + (slotOrder[selectedSlot] << 1)] - 3,
                Graphics.TOP | Graphics.LEFT);

            drawScrollingText(g,
                GameText.bodyPartNames[level][slotAilmentIds[selectedSlot]]);
          }
          // Shows whose turn it is for 20 frames.
          if (waitFrames < 20) {
            StringBuffer sb = new StringBuffer("");
            sb.append(playerNames[activePlayer]);
            sb.append("'s turn");
            int width = smallFont.stringWidth(sb.toString());
            int lx = screenWidth - width >> 1;
            int ly = screenHeight - smallFontHeight >> 1;
            g.setColor(0xFF0000);
            g.fillRect(lx - 8, ly - 8, width + 2 * 8, smallFontHeight + 2 * 8);
            g.setColor(0xFFFF00);
            g.fillRect(lx - 5, ly - 5, width + 2 * 5, smallFontHeight + 2 * 5);
            g.setColor(0);
            g.drawString(sb.toString(), screenWidth >> 1, ly, Graphics.TOP
                | Graphics.HCENTER);
            waitFrames++;
            needsRepaint = true;
          }
        } else {
          for (int k = 0; k < slotOrder.length; k++) {
            g.setClip(offsetX + pieceCoords[slotOrder[k] << 1],
                pieceCoords[1 + (slotOrder[k] << 1)], 11, 11);
            if (singlePlayerSlots[k] == 0) {
              g.drawImage(ailmentIcons,
                  offsetX + pieceCoords[slotOrder[k] << 1], pieceCoords[1
                      + (slotOrder[k] << 1)]
                      - 11 * slotAilmentIds[k], Graphics.TOP | Graphics.LEFT);
            }
          }
          g.setClip(0, 0, screenWidth, screenHeight);
          if (singlePlayerSlots[selectedSlot] == 0) {
            g.setClip(offsetX + pieceCoords[slotOrder[selectedSlot] << 1] - 5,
                pieceCoords[1 + (slotOrder[selectedSlot] << 1)] - 3,
                pieceSizes[2], pieceSizes[3]);
            g.drawImage(selectionBox, offsetX
                + pieceCoords[slotOrder[selectedSlot] << 1] - (5 + pieceSizes[0]),
                pieceCoords[1 + (slotOrder[selectedSlot] << 1)] - 3,
                Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);
            drawScrollingText(g,
                GameText.bodyPartNames[level][slotAilmentIds[selectedSlot]]);
          }
        }
      } else {
        g.drawImage(patientImage, scrollX, 33, Graphics.TOP | Graphics.LEFT);
        needsRepaint = true;
      }
      if (screenId == 12) {
        drawSoftKeyLabels(g, 10, 0);
      } else {
        drawSoftKeyLabels(g, -2, -2);
      }
    }
      break;
    case 13: {
      // A finished selected slot returns to the selection screen.
      if ((!multiPlayer && singlePlayerSlots[selectedSlot] == -1)
          || (multiPlayer && playerStats[activePlayer][selectedSlot] == -1)) {
        setScreen(12);
      } else {
        drawHud(g);
        drawBoard(g);
        // In states 5 and 6 the tool follows the tweezers; in other nonzero states it sits at its
        // board position.
        if (Tweezer.state == 5 || Tweezer.state == 6) {
          g.setClip(tweezers.posX + 1, tweezers.posY + 4, 22, 22);
          g.drawImage(toolImage, tweezers.posX + 1, tweezers.posY + 4
              - slotAilmentIds[selectedSlot] * 22,
              Graphics.TOP | Graphics.LEFT);
        } else if (Tweezer.state != 0) {
          g.setClip(toolPositions[pieceIndex],
              toolPositions[48 + pieceIndex], 22, 22);
          g.drawImage(toolImage, toolPositions[pieceIndex],
              toolPositions[48 + pieceIndex]
                  - slotAilmentIds[selectedSlot] * 22,
              Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        drawSoftKeyLabels(g, 10, -2);
        tweezers.draw(g);
        // Time out ends the attempt and marks the failure as a timeout.
        if (timedMode && timerTicks <= 0) {
          Tweezer.state = 0;
          isTimerDead = true;
        }
      }
      needsRepaint = true;
    }
      break;
    case 15:
    case 50:
    case 51:
      drawDialogBox(g, null, true);
      g.drawImage(messageIcon, screenWidth >> 1, 10, Graphics.TOP
          | Graphics.HCENTER);
      drawSoftKeyLabels(g, -2, highScoreQualified ? 11 : 3);
      break;
    case 24:
      drawDialogBox(g, "Game Over", true);
      drawSoftKeyLabels(g, -2, highScoreQualified ? 11 : 7);
      break;
    case 2:
      drawDialogBox(g, "About", false);
      drawSoftKeyLabels(g, -2, 1);
      break;
    case 6:
      drawDialogBox(g, "Help", false);
      drawSoftKeyLabels(g, -2, 6);
      break;
    case 45:
    case 46:
      drawDialogBox(g, GameText.optionItems[2], false);
      drawSoftKeyLabels(g, -2, screenId == 45 ? 6 : 1);
      g.setFont(titleFont);
      int y = 40;
      int yStep = (screenHeight - 80) / highScores.length;
      // Highest score first, from the top.
      for (int i = highScores.length - 1; i >= 0; i--) {
        FontRenderer.drawText(g, highScoreNames[i], screenWidth >> 2,
            y, Graphics.TOP | Graphics.HCENTER);
        FontRenderer.drawText(g, Integer.toString(highScores[i]),
            screenWidth - (screenWidth >> 2), y, Graphics.TOP | Graphics.HCENTER);
        y += yStep;
      }
      break;
    case 31:
      drawDialogBox(g, "Tweezer Madness", false);
      drawSoftKeyLabels(g, multiPlayer ? -2 : 1, 3);
      break;
    case 37:
      drawDialogBox(g, "CURRENT HOSPITAL", false);
      // A two-by-two grid: rows 66 or 70 pixels apart while top stays within 101, and columns at x
      // 8 and 91.
      for (int idx = 0, top = screenHeight < 200 ? 24 : 28; top <= 101; top += (screenHeight < 200 ? 66
          : 70)) {
        for (int i = 8; i <= 91; i += 83) {
          g.drawImage(hospitalImages[idx], i, top, Graphics.TOP | Graphics.LEFT);
          if (idx > unlockedLevel) {
            g.drawImage(hospitalImages[6], i, top, Graphics.TOP | Graphics.LEFT);
          } else if (idx < level) {
            g.drawImage(hospitalImages[5], i, top, Graphics.TOP | Graphics.LEFT);
          }
          if (idx == menuSelection) {
            g.drawImage(hospitalImages[4], i, top, Graphics.TOP | Graphics.LEFT);
          }
          idx++;
        }
      }
      int ty = screenHeight < 208 ? 82 : 168;
      g.setColor(0xFFFFFF);
      g.fillRoundRect(13, ty, 150, smallFontHeight + 6, smallFontHeight + 4,
          smallFontHeight + 4);
      g.setColor(0);
      g.setFont(smallFont);
      g.drawString(GameText.hospitalNames[menuSelection], screenWidth >> 1, ty + 3,
          Graphics.TOP | Graphics.HCENTER);
      drawSoftKeyLabels(g, 10, 0);
      break;
    default:
      return;
    }
  }

  /**
   * Draws the name in a 140-pixel window and steps the marquee. With range 30 the offset runs 0 to
   * -30, jumps to 29 and counts down, so the text slides left fully and back.
   */
  private final void drawScrollingText(Graphics g, String text) {
    int y = 22;
    if (screenHeight > 176) {
      y = 157;
    }
    g.setClip(screenWidth - 140 >> 1, y - 1, 140,
        smallFont.getHeight() + 2);
    if (textScrollOffset == Integer.MAX_VALUE) {
      g.drawString(text, screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
    } else {
      g.drawString(text, (screenWidth - 140 >> 1)
          + (textScrollOffset < 0 ? textScrollOffset : -textScrollOffset), y,
          Graphics.TOP | Graphics.LEFT);
      textScrollOffset--;
      if (textScrollOffset > textScrollRange) {
        textScrollOffset = 1 - textScrollRange;
      } else if (-textScrollOffset > textScrollRange) {
        textScrollOffset = textScrollRange - 1;
      }
    }
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  protected final void keyReleased(int keyCode) {
    if (heldKey != 0) {
      heldKey = 0;
      heldKeyRepeats = 0;
    }
  }

  /**
   * For one device family, maps both the raw arrow codes -1 to -5 and keys 2, 8, 4, 6 and 5 to
   * directions and fire; other keys give 0.
   */
  public final int getGameAction(int keyCode) {
    if (isNokia3620Family) {
      switch (keyCode) {
      case -1:
      case Canvas.KEY_NUM2:
        keyCode = UP;
        break;
      case -2:
      case Canvas.KEY_NUM8:
        keyCode = DOWN;
        break;
      case -3:
      case Canvas.KEY_NUM4:
        keyCode = LEFT;
        break;
      case -4:
      case Canvas.KEY_NUM6:
        keyCode = RIGHT;
        break;
      case -5:
      case Canvas.KEY_NUM5:
        keyCode = FIRE;
        break;
      default:
        return 0;
      }
      return keyCode;
    } else {
      return super.getGameAction(keyCode);
    }
  }

  /**
   * Resumes a paused game, sends soft keys -6 and -7 to their actions, treats fire as the left
   * action (or name entry when offered), then handles navigation for the current screen.
   */
  protected final void keyPressed(int keyCode) {
    if (paused) {
      paused = false;
      if (resumeMusicId != -1) {
        musicTrack = resumeMusicId;
        updateMusic();
        resumeMusicId = -1;
      }
      // The loop stopped when paused, so it is queued again here.
      display.callSerially(this);
    }
    if (keyCode == -6) {
      handleSoftKey(leftSoftAction);
      return;
    }
    if (keyCode == -7) {
      handleSoftKey(rightSoftAction);
      return;
    }
    int action = 0;
    if (keyCode != 0) {
      action = getGameAction(keyCode);
    }
    int optionCount = 0;
    if (action == FIRE) {
      if (11 == rightSoftAction) {
        setScreen(11);
      } else if (0 == leftSoftAction) {
        handleSoftKey(leftSoftAction);
      } else {
        handleSoftKey(leftSoftAction);
      }
      return;
    }
    if (heldKey == 0) {
      needsRepaint = true;
      switch (screenId) {
      case 2:
        // The fifth key of this sequence sets unlockedLevel to 4; any wrong key restarts it. The
        // case then falls through to text scrolling.
        if (nameCursor == 0 && keyCode == Canvas.KEY_NUM2) {
          nameCursor++;
        } else if (nameCursor == 1 && keyCode == Canvas.KEY_NUM4) {
          nameCursor++;
        } else if (nameCursor == 2 && keyCode == Canvas.KEY_NUM3) {
          nameCursor++;
        } else if (nameCursor == 3 && keyCode == Canvas.KEY_NUM2) {
          nameCursor++;
        } else if (nameCursor == 4 && keyCode == Canvas.KEY_NUM8) {
          nameCursor = 0;
          unlockedLevel = 4;
        } else {
          nameCursor = 0;
        }
        // the about text scrolls as well
      case 10:
      case 15:
      case 24:
      case 31:
      case 50:
      case 51:
      case 6:
      case 9:
        if (action == UP && scrollTop > 1) {
          scrollTop--;
        } else if (action == DOWN && scrollTop + visibleLines <= totalLines) {
          scrollTop++;
        }
        break;
      // Fall-through gives 4 options for screens 14, 38, 39, 3 and 5, and 2 for 4 and 41; UP adds
      // count - 1, stepping back modulo the count.
      case 14:
      case 38:
      case 39:
        if (exitDialogFlag) {
          return;
        }
      case 3:
      case 5:
        optionCount = 2;
      case 4:
      case 41:
        optionCount += 2;
        if (action == UP) {
          menuSelection += optionCount - 1;
        } else if (action == DOWN) {
          menuSelection++;
        }
        menuSelection %= optionCount;
        break;
      case 16:
        if (action == UP) {
          if (menuSelection > 0) {
            menuSelection--;
          }
        } else if (action == DOWN) {
          if (menuSelection < 6) {
            menuSelection++;
          }
        } else if (action == LEFT) {
          // Two columns, selections 0..3 and 4..6; left and right move by 4 when the target
          // exists.
          if (menuSelection > 3 && menuSelection < 7) {
            menuSelection -= 4;
          }
        } else if (action == RIGHT) {
          if (menuSelection >= 0 && menuSelection < 3) {
            menuSelection += 4;
          }
        }
        break;
      case 12: {
        int previousSlot = selectedSlot;
        if (action == UP || action == LEFT) {
          // Adding 3 modulo 4 moves to the previous slot; a finished target slot restores the
          // previous choice.
          selectedSlot += 3;
        } else if (action == DOWN || action == RIGHT) {
          selectedSlot++;
        }
        selectedSlot %= SLOT_COUNT;
        if (!multiPlayer) {
          if (singlePlayerSlots[selectedSlot] == -1) {
            selectedSlot = previousSlot;
          }
        } else {
          if (playerStats[activePlayer][selectedSlot] == -1) {
            selectedSlot = previousSlot;
          }
        }
        // Resets the marquee for the newly selected name.
        textScrollRange = smallFont.stringWidth(GameText.bodyPartNames[level][slotAilmentIds[selectedSlot]])
            - 140;
        if (textScrollRange > 0) {
          textScrollOffset = 0;
        } else {
          textScrollOffset = Integer.MAX_VALUE;
        }
        needsRepaint = true;
      }
        break;
      case 37:
        int previousSelection = menuSelection;
        // In the two-by-two grid, up and down add 2 modulo 4, right adds 1 and left adds 3; locked
        // hospitals are refused.
        if (action == UP) {
          menuSelection += 2;
        } else if (action == DOWN) {
          menuSelection += 2;
        } else if (action == RIGHT) {
          menuSelection++;
        } else if (action == LEFT) {
          menuSelection += 3;
        }
        menuSelection %= 4;
        if (menuSelection > unlockedLevel) {
          menuSelection = previousSelection;
        }
        break;
      case 11:
      case 101:
        if (action == RIGHT) {
          nameCursor++;
          if (nameCursor > enterIndex) {
            nameCursor = 0;
          }
        } else if (action == LEFT) {
          nameCursor--;
          if (nameCursor < 0) {
            nameCursor = enterIndex;
          }
        } else if (action == DOWN) {
          // Down moves a row; from a short last row it lands on enter.
          if (nameCursor + 8 <= enterIndex) {
            nameCursor += 8;
          } else if (nameCursor + 8 < ((GameText.keyboardChars.length >> 3) + 1) << 3) {
            nameCursor = enterIndex;
          }
        } else if (action == UP) {
          if (nameCursor - 8 >= 0) {
            nameCursor -= 8;
          }
        }
        break;
      case 13:
        heldKey = keyCode;
        break;
      }
    }
  }

  /**
   * Wrapped message lines; drawDialogBox shows visibleLines of them from the 1-based scrollTop.
   */
  private String[] wrappedLines; // text lines

  private int scrollTop;

  private int visibleLines;

  private int totalLines;

  private int lineHeight;

  private int messageTop;

  /**
   * Carries out a soft-key action code for the current screen; codes that are neither current
   * action are ignored.
   */
  private final void handleSoftKey(int key) {
    if (key != -2) {
      if (key != leftSoftAction && key != rightSoftAction) {
        return;
      }
      needsRepaint = false;

      switch (key) {
      case 0:
        switch (screenId) {
        case 3:
          switch (menuSelection) {
          case 0:
            setScreen(4);
            break;
          case 1:
            setScreen(5);
            break;
          case 2:
            setScreen(6);
            break;
          case 3:
            exitDialogFlag = true;
            break;
          }
          menuSelection = 0;
          break;
        case 4:
          switch (menuSelection) {
          case 0:
            startRequested = true;
            break;
          case 1:
            multiPlayer = true;
            menuSelection = 0;
            setScreen(16);
            break;
          }
          break;
        case 5:
          switch (menuSelection) {
          case 0:
            isSoundOn = !isSoundOn;
            needsRepaint = true;
            if (isSoundOn) {
              musicTrack = menuTrack;
            } else {
              stopMusic(false);
            }
            saveHighScores();
            break;
          case 1:
            setScreen(2);
            break;
          case 2:
            setScreen(46);
            menuSelection = 0;
            break;
          case 3:
            resetHighScores();
            setScreen(46);
            menuSelection = 0;
            break;
          }
          break;
        case 11:
        case 101:
          // Names are limited to five characters; a full generated name such as "PLYR1" is cleared
          // instead so typing replaces it.
          if (nameCursor < backspaceIndex && playerName.length() == 5) {
            if (nameIsDefault) {
              playerName = "";
            } else {
              break;
            }
          }
          // Enter: an empty name becomes "PLYRn". Screen 11 stores the high score; screen 101
          // stores the player and, after the last one, starts the multiplayer game.
          if (nameCursor == enterIndex) {
            if (playerName.length() == 0) {
              playerName = new StringBuffer().append("PLYR").append(multiPlayer ? enteringPlayer + 1
                  : 1).toString();
            }
            nameCursor = 0;
            if (screenId == 11) {
              insertHighScore(money, playerName);
              highScoreQualified = false;
              setScreen(45);
            } else {
              playerNames[enteringPlayer] = playerName;
              enteringPlayer++;
              if (enteringPlayer == playerCount) {
                // Nine ints per player, the layout used by playerStats.
                playerStats = new int[playerCount][9];
                resetGameState();
                setupPiece();
                loadMantableImages();
                timedMode = false;
                setScreen(31);
              } else {
                playerName = new StringBuffer().append("PLYR").append(
                    enteringPlayer + 1).toString();
                nameIsDefault = true;
                nameCursor = backspaceIndex;
              }
            }
          } else if (nameCursor == backspaceIndex) {
            if (playerName.length() > 0) {
              playerName = playerName.substring(0, playerName.length() - 1);
            }
            nameIsDefault = false;
          } else {
            if (nameIsDefault) {
              playerName = "";
            }
            playerName = new StringBuffer().append(playerName).append(
                GameText.keyboardChars[nameCursor]).toString();
            nameIsDefault = false;
          }
          break;
        case 12:
          textScrollRange = 0;
          if (tweezers == null) {
            tweezers = new Tweezer(this);
          } else {
            tweezers.reset();
          }
          scrollX = 8;
          setScreen(13);
          break;
        case 14:
        case 38:
        case 39:
          previousScreen = screenId;
          switch (menuSelection) {
          case 0:
            isSoundOn = !isSoundOn;
            needsRepaint = true;
            if (isSoundOn) {
              musicTrack = resumeLevelTrack;
            } else {
              stopMusic(false);
            }
            saveHighScores();
            break;
          case 1:
            exitDialogFlag = true;
            break;
          case 2:
            setScreen(10);
            break;
          case 3:
            setScreen(9);
            break;
          }
          break;
        case 16:
          nameCursor = 0;
          playerCount = menuSelection + 2;
          nameIsDefault = true;
          menuSelection = 0;
          enteringPlayer = 0;
          playerNames = new String[playerCount];
          playerName = "PLYR1";
          setScreen(101);
          nameCursor = backspaceIndex;
          break;
        case 37: {
          // Locked hospitals are refused; otherwise the hospital's images are reloaded and a fresh
          // board and ailment set are prepared before selection.
          if (menuSelection > unlockedLevel) {
            return;
          }
          stopMusic(false);
          level = menuSelection;
          scrollingPattern = null;
          tileBackground = null;
          loadGameImages();
          resetGameState();
          loadPatientImage();
          setupPiece();
          chooseAilments();
          setScreen(12);
          break;
        }
        case 41:
          timedMode = menuSelection > 0;
          setScreen(31);
          break;
        }
        break;
      case 1:
        menuSelection = 0;
        switch (screenId) {
        case 2:
          setScreen(5);
          break;
        case 4:
        case 5:
          setScreen(3);
          break;
        case 12:
          setScreen(39);
          break;
        case 13:
          setScreen(14);
          break;
        case 9:
        case 10:
          setScreen(previousScreen);
          break;
        case 14:
          setScreen(13);
          break;
        case 31:
          setScreen(41);
          break;
        case 41:
        case 16:
          playerNames = null;
          setScreen(4);
          break;
        case 46:
          setScreen(5);
          break;
        case 38:
          setScreen(37);
          break;
        case 39:
          setScreen(12);
          break;
        case 37:
          setScreen(38);
        }
        break;
      case 3:
        switch (screenId) {
        case 15:
          messageIcon = null;
          // round was advanced by setScreen(15). After the third round the next hospital is
          // unlocked and offered; after the last hospital the game returns to the main menu.
          if (round >= 3) {
            round = 0;
            level++;
            unlockedLevel = Math.max(unlockedLevel, level);
            setScreen(level > LAST_LEVEL ? 3 : 37);
            break;
          }
          resetGameState();
          loadPatientImage();
          setupPiece();
          chooseAilments();
          setScreen(12);
          break;
        case 50:
          finishTurn(false);
          break;
        case 51:
          finishTurn(true);
          break;
        case 31:
          menuSelection = 0;
          setScreen(37);
          break;
        }
        break;
      case 6:
        if (screenId == 6 || screenId == 45) {
          setScreen(3);
        }
        break;
      case 8:
        if (screenId == 3) {
          isSoundOn = false;
          stopMusic(false);
          setScreen(7);
        } else {
          exitDialogFlag = false;
          setScreen(3);
        }
        break;
      case 9:
        exitDialogFlag = false;
        break;
      case 10:
        menuSelection = 0;
        switch (screenId) {
        case 12:
          setScreen(39);
          break;
        case 37:
          setScreen(38);
          break;
        case 13:
          setScreen(14);
          break;
        }
        break;
      case 7:
        setScreen(3);
        break;
      case 11:
        setScreen(11);
        break;
      }
      needsRepaint = true;
    }
  }

  /**
   * Sets up a single-player game and opens the difficulty screen; playerCount is 0 after the main
   * menu, so one name slot is made.
   */
  private final void startNewGame() {
    multiPlayer = false;
    playerNames = new String[playerCount + 1];
    resetGameState();
    setupPiece();
    loadMantableImages();
    setScreen(41);
    needsRepaint = true;
  }

  /**
   * Track of the current player, -1 when none; compared with musicTrack to decide whether to
   * switch.
   */
  private static int currentMusicId = -1;

  /**
   * Starts musicTrack when it differs from the playing track. A pending -1 does not cut off
   * timeRanOutTrack while musicCanPlay is false. Otherwise a player left PREFETCHED after
   * finishing is restarted.
   */
  static final void updateMusic() {
    if (currentMusicId != musicTrack
        && (musicTrack != -1 || currentMusicId != timeRanOutTrack || musicCanPlay)) {
      currentMusicId = musicTrack;
      if (musicTrack != -1) {
        stopMusic(false);
        try {
          // Loads the track from "/<id>.mid", so track 14 loads "/14.mid".
          musicPlayer = Manager
              .createPlayer("a".getClass().getResourceAsStream(
                  new StringBuffer().append("/").append(
                      Integer.toString(currentMusicId)).append(".mid")
                      .toString()), "audio/midi");
          musicPlayer.realize();
          musicPlayer.prefetch();
          if (musicTrack == resumeLevelTrack || musicTrack == menuTrack) {
            musicPlayer.setLoopCount(-1);
          }
          musicPlayer.start();
        } catch (MediaException exception) {
        } catch (IOException ioexception) {
        }
        // The request is consumed whether or not the player started.
        musicTrack = -1;
        resumeMusicId = -1;
      }
    } else {
      try {
        if (musicPlayer.getState() == Player.PREFETCHED) {
          musicPlayer.start();
        }
        musicTrack = -1;
      } catch (MediaException exception) {
      }
    }
  }

  /**
   * Track to restart when a key resumes from a pause, -1 for none.
   */
  private static int resumeMusicId = -1;

  static final void stopMusic(boolean wasInterrupted) {
    try {
      if (musicPlayer != null) {
        // A track still STARTED when interrupted is remembered so keyPressed can restart it.
        if (wasInterrupted && musicPlayer.getState() == Player.STARTED) {
          resumeMusicId = currentMusicId;
        }
        musicPlayer.stop();
        musicPlayer.close();
        musicPlayer = null;
        currentMusicId = -1;
      }
    } catch (MediaException exception) {
    }
  }

  /**
   * Switches screens and prepares each one's text, images and state; several cases fall through on
   * purpose to share steps.
   */
  final void setScreen(int screen) {
    int previous = screenId;
    screenId = screen;
    StringBuffer in = new StringBuffer();
    switch (screenId) {
    case 14:
      heldKey = 0;
      heldKeyRepeats = 0;
      break;
    case 2: {
      // '~' marks a forced line break for wrapText; the MIDlet version is appended.
      in
          .append("OPERATION is a trademark of Northwind Licensing LLC, licensed for use by Toyworks Ltd. \u00a92004 Northwind Licensing LLC.~ ~TOYWORKS and its logo are trademarks of Toyworks and are used with permission. All Rights Reserved.~ ~www.toyworks.example~ ~Operation published by Pixelcraft Studios LLC \u00a92005.");
      in.append("~ ~");
      in.append("v");
      in.append(midlet.getAppProperty("MIDlet-Version"));
      showWrappedText(in.toString(), smallFont, 30, 20, 10);
      return;
    }
    case 37:
      // Hospital images load once while the array is null; the case then selects the current level
      // and falls through to clear the message text.
      if (previous != 38 && hospitalImages == null) {
        hospitalImages = new Image[7];
        for (int i = 0; i <= 6; i++) {
          try {
            hospitalImages[i] = Image.createImage(new StringBuffer().append("/h")
                .append(i).append(".png").toString());
          } catch (IOException ex) {
          }
        }
      }
      menuSelection = level;
    case 16:
    case 45:
    case 46:
    case 11:
      wrappedLines = null;
      break;
    // Help falls through into screen 9's text, so it gets an extra opening paragraph; the key list
    // depends on the device flag.
    case 6:
      in
          .append("Our patient is in need of some help. There are four funatomy pieces that need to be removed immediately! Carefully manipulate the tweezers to pick up the funatomy piece and remove it from the body. Be sure not to touch any of the delicate inner workings of the body!");
      in.append("~ ~");
    case 9:
      in
          .append("Choose the funatomy object that you want to remove with the usual directions and the select button:");
      in.append("~ ~");
      in.append("Select - Fire or Select softkey~");
      in
          .append(isNokia3650Family ? "Up - Up direction or 1~Down - Down direction or 3~Left - Left direction or 2~Right - Right direction or *"
              : "Up - Up direction or 2~Down - Down direction or 8~Left - Left direction or 4~Right - Right direction or 6");
      in.append("~ ~");
      in
          .append("Once inside the body, maneuver the tweezers to collect the funatomy piece and remove it safely from the body:");
      in.append("~ ~");
      in
          .append(isNokia3650Family ? "Up - Up direction or 1~Down - Down direction or 3~Left - Left direction or 2~Right - Right direction or *"
              : "Up - Up direction or 2~Down - Down direction or 8~Left - Left direction or 4~Right - Right direction or 6");
      showWrappedText(in.toString(), smallFont, 30, 20, 10);
      return;
    case 10:
      showWrappedText(
          "Our patient is in need of some help. There are four funatomy pieces that need to be removed immediately! Carefully manipulate the tweezers to pick up the funatomy piece and remove it from the body. Be sure not to touch any of the delicate inner workings of the body!",
          smallFont, 30, 20, 10);
      break;
    // Falls through to screen 41's break.
    case 31:
      showWrappedText(
          "Welcome to Medical School, Doctor. You have chosen a noble profession. You will face many illnesses. Cure them all to become the best, and wealthiest, doctor alive!",
          smallFont, 30, 20, 10);
    case 41:
      break;
    case 3:
      if (splashImage != null) {
        publisherLogo1 = null;
        publisherLogo2 = null;
        splashImage = null;
      }
      try {
        if (menuBackground == null) {
          menuBackground = Image.createImage("/menuBG.png");
        }
      } catch (Exception ex) {
      }
      // Returning to the main menu clears all game, player, board and name state and requests the
      // menu music.
      level = round = 0;
      singlePlayerSlots = new int[SLOT_COUNT];
      if (tweezers != null) 
        tweezers.release();
      tweezers = null;
      missedCount = money = level = 0;
      activePlayer = enteringPlayer = 0;
      playerStats = null;
      playerName = "";
      playerNames = null;
      playerCount = pieceOccupancy = 0;
      pieceRowBase = -4;
      menuSelection = nameCursor = selectedSlot = 0;
      musicTrack = menuTrack;
      break;
    case 117:
    case 17:
    case 12:
      // Coming back from pause menu 39 keeps the marquee and music as they were.
      if (previous != 39) {
        textScrollRange = smallFont.stringWidth(GameText.bodyPartNames[level][slotAilmentIds[selectedSlot]])
            - 140;
        if (textScrollRange > 0) {
          textScrollOffset = 0;
        } else {
          textScrollOffset = Integer.MAX_VALUE;
        }
        musicTrack = resumeLevelTrack;
      }
      // A patient image still off-screen turns screen 12 into the slide-in screen 117.
      if (screenId == 12 && scrollX < 0) {
        screenId = 117;
      }
      break;
    case 13:
      needsRepaint = true;
      break;
    case 15:
      // Rounds are counted here; handleSoftKey moves to the next hospital after round 3.
      round++;
      if (!multiPlayer) {
        if (level == LAST_LEVEL && round >= 3) {
          if (!highScoreQualified) {
            highScoreQualified = rankFor(money) > -1;
          }
        }
      }
      try {
        if (messageIcon == null) {
          messageIcon = Image.createImage("/medal.png");
        }
      } catch (IOException ex) {
      }
      in.append("Congratulations Doc! You cured the patient. ");
      if (multiPlayer) {
        in.append("~ ~");
        for (int i = 0; i < playerCount; i++) {
          in.append(GameText.scoreMessage(playerNames[i], playerStats[i][7]));
          in.append("~");
        }
      } else {
        in.append("You earned $");
        in.append(money);
        in.append(".");
        if (round > 2) {
          in.append("~ ~");
          in.append(GameText.endMessages[level]);
          if (missedCount > 0) {
            in.append("~ ~");
            in.append("Your insurance cover has been renewed.");
            // Forgives two misses: one becomes 0, and three becomes 1.
            if (missedCount < 2) {
              missedCount = 0;
            } else {
              missedCount -= 2;
            }
          }
        }
      }
      showWrappedText(in.toString(), smallFont,
          30 + messageIcon.getHeight(), 20, 10);
      musicTrack = successTrack;
      return;
    case 50:
      try {
        if (messageIcon == null) {
          messageIcon = Image.createImage("/bzzt.png");
        }
      } catch (IOException ex) {
      }
      in.append("Where did you learn to operate, Doc?");
      in.append("~ ~");
      if (multiPlayer) {
        // finishTurn counts this miss later, so four earlier misses make it the fifth.
        if (playerStats[activePlayer][8] == 4) {
          in
              .append("You have been sued for malpractice and lost a policy & game.");
        } else {
          in
              .append("You have been sued for malpractice and lost an insurance policy.");
        }
      } else {
        if (!timedMode) {
          in
              .append("You have been sued for malpractice and lost an insurance policy.");
        } else {
          if (isTimerDead) {
            in.delete(0, in.length());
            in.append("Ow! Time's up, Doc!");
            in.append("~ ~");
            in
                .append("You have been sued for malpractice and lost an insurance policy.");
          } else {
            in
                .append("You have been sued for malpractice and lost an insurance policy.");
          }
        }
      }
      showWrappedText(in.toString(), smallFont,
          30 + messageIcon.getHeight(), 20, 10);
      musicTrack = failureTrack;
      break;
    case 24:
      if (multiPlayer) {
        in.append("Doctor, you are a disgrace. Go back to Medical School.");
        in.append("~ ~");
        for (int i = 0; i < playerCount; i++) {
          in.append(GameText.scoreMessage(playerNames[i], playerStats[i][7]));
          in.append("~");
        }
      } else {
        in.append("Doctor, you are a disgrace!~You no longer have insurance to practice medicine.~ ~Go back to Medical School.");
        in.append("~");
        in.append("You earned $");
        in.append(money);
        in.append(".");
      }
      showWrappedText(in.toString(), smallFont, 30, 20, 10);
      break;
    case 51:
      // Same index as moneyRewards: level * 3 + round.
      int reward = moneyRewards[level * 3 + round];
      if (multiPlayer) {
        playerStats[activePlayer][7] += reward;
        playerStats[activePlayer][4]++;
        playerStats[activePlayer][selectedSlot] = -1;
        waitFrames = 0;
        textScrollOffset = Integer.MAX_VALUE;
      } else {
        money += reward;
        singlePlayerSlots[selectedSlot] = -1;
      }
      timerTicks = turnLimits[round];
      musicTrack = successTrack;
      try {
        if (messageIcon == null) {
          messageIcon = Image.createImage("/ok.png");
        }
      } catch (IOException ex) {
      }
      in.append("You've done it, Doctor!");
      in.append("~ ~");
      in.append("You've won $").append(reward).append(".");
      showWrappedText(in.toString(), smallFont,
          30 + messageIcon.getHeight(), 20, 10);
      break;
    case 7:
      new Thread(midlet).start();
      break;
    }
  }

  /**
   * Runs after a success or failure message: picks a new board, resets the timer, records the
   * result, and chooses the next screen.
   */
  private final void finishTurn(boolean success) {
    boolean complete = false;
    messageIcon = null;
    setupPiece();
    timerTicks = turnLimits[round];
    if (multiPlayer) {
      playerStats[activePlayer][4]++;
      if (!success) {
        playerStats[activePlayer][8]++;
      }
      waitFrames = 0;
      boolean roundComplete = isRoundComplete();
      // After a failure, or while the round is open, play passes to the next player who is not
      // eliminated and has not finished this round. With three players and player 1 eliminated,
      // player 0 hands over to player 2.
      if (!roundComplete || !success) {
        for (int i = 0; i < playerCount; i++) {
          activePlayer++;
          if (activePlayer == playerCount) {
            activePlayer = 0;
          }
          if (playerStats[activePlayer][8] < 5
              && playerStats[activePlayer][5] != round) {
            break;
          }
        }
      }
      selectedSlot = playerStats[activePlayer][6];
      textScrollOffset = Integer.MAX_VALUE;
      complete = false;
      // The game ends only when every player has five misses.
      for (int j = 0; j < playerCount; j++) {
        if (playerStats[j][8] == 5) {
          complete = true;
        } else {
          complete = false;
          break;
        }
      }
      if (complete) {
        setScreen(24);
      } else {
        if (roundComplete) {
          setScreen(17);
        } else {
          setScreen(12);
        }
      }
      return;
    }
    if (success) {
      complete = isRoundComplete();
    } else {
      missedCount++;
    }
    textScrollOffset = Integer.MAX_VALUE;
    if (missedCount == 5) {
      if (!highScoreQualified) {
        highScoreQualified = rankFor(money) > -1;
      }
      setScreen(24);
    } else {
      if (complete) {
        setScreen(17);
      } else {
        setScreen(12);
      }
    }
  }

  /**
   * Wraps text into wrappedLines and sets the scroll window. A 176-pixel screen with side padding
   * 10 gives lines of 176 - 20 - 8 = 148 pixels.
   */
  private final void showWrappedText(String text, Font font,
      int top, int padBottom, int padSide) {
    int lineWidth = screenWidth - (padSide << 1) - 8;
    Vector lines = wrapText(text, font,
        lineWidth);
    wrappedLines = new String[lines.size() - 1];
    messageTop = top;
    for (int i = lines.size() - 2; i >= 0; i--) {
      // Ending one character early drops the space or '~' where the line broke.
      wrappedLines[i] = text.substring(
          ((Integer) lines.elementAt(i)).intValue(),
          ((Integer) lines.elementAt(i + 1)).intValue() - 1);
    }
    totalLines = wrappedLines.length;
    lineHeight = font.getHeight() + 2;
    scrollTop = 1;
    // Visible lines are what fits between messageTop and the bottom padding, at most every line.
    visibleLines = Math.min((screenHeight - messageTop - padBottom)
        / lineHeight, totalLines);
  }

  /**
   * Splits str into lines no wider than width and returns their start offsets, plus one final end
   * offset, so line n runs from element n to element n+1. A '~' forces a break.
   */
  private final Vector wrapText(String str, Font font, int width) {
    Vector v = new Vector();
    int startIdx = 0;
    for (int idx = 0, w, len = str.length(); startIdx < len;) {
      v.addElement(new Integer(startIdx));
      for (w = 0, idx = startIdx; w < width && idx < len
          && str.charAt(idx) != '~'; idx++) {
        w += font.charWidth(str.charAt(idx));
      }
      // Stopping short of the width means a '~' or the end was hit, so the break skips it. "ab~cd"
      // gives offsets 0, 3 and 6, the last past the end.
      if (w < width) {
        idx++;
      } else {
        // Back off the character that overflowed, then break after the last space if the line has
        // one, otherwise mid-word.
        idx--;
        int spaceIdx;
        for (spaceIdx = idx; spaceIdx > startIdx && str.charAt(spaceIdx) != ' '; spaceIdx--) {
        }
        if (spaceIdx > startIdx) {
          idx = spaceIdx + 1;
        }
      }
      startIdx = idx;
    }

    v.addElement(new Integer(startIdx));
    return v;
  }
}
