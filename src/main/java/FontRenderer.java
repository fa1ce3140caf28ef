/*
 * Draws and measures text in a bitmap font held in one image. drawText uppercases the text and
 * splits it into lines at '_'. It uses textWidth to place each line against the anchor, then draws
 * each glyph by clipping a 10x10 cell on screen and shifting the font image so the wanted cell
 * lands in it. It then advances by that glyph's entry in charWidths. Characters with no glyph are
 * skipped without advancing, except a space, which moves 4 pixels.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRenderer {
  /**
   * Loaded once by the static initializer; it stays null if loading fails.
   */
  public static Image fontImage;

  // Character widths: A-Z (0-25), 0-9 (26-35), accented letters (36-42), dot and space (43)
  private static final int[] charWidths = {
    8, 7, 7, 7, 7, 7, 7, 8, 4, 5, 7, 7, 9, 8, 8,
    7, 7, 8, 7, 8, 8, 7, 9, 7, 8, 8, 7, 4, 7, 6,
    7, 6, 7, 6, 7, 6, 8, 7, 5, 5, 8, 8, 8, 4
  };

  static {
    try { fontImage = Image.createImage("/font.png"); } catch (Exception e) { }
  }

  /**
   * Adds up the widths of digits, capital letters, dot, space and the accented capitals below,
   * while lowercase and any other character add nothing. For example, "A1" gives charWidths[0] +
   * charWidths[27] = 8 + 4 = 12.
   */
  static final int textWidth(String text) {
    int width = 0;
    for (int i = 0; i < text.length(); i++) {
      char ch;
      if ((ch = text.charAt(i)) >= '0' && ch <= '9')
        width += charWidths[26 + (ch - '0')];
      else if (ch >= 'A' && ch <= 'Z')
        width += charWidths[ch - 'A'];
      else
        switch (ch) {
          case ' ':
          case '.':
            width += charWidths[43];
            break;
          case '\u00c4':
            width += charWidths[36];
            break;
          case '\u00c9':
            width += charWidths[37];
            break;
          case '\u00cc':
          case '\u00cd':
            width += charWidths[38];
            break;
          case '\u00d3':
            width += charWidths[40];
            break;
          case '\u00da':
          case '\u00dc':
            width += charWidths[41];
            break;
          default:
            break;
        }
    }
    return width;
  }

  /** Draws possibly multi-line text. '_' means new line */
  public static final void drawText(Graphics g, String text, int x, int y, int anchor) {
    // Uppercasing first lets lowercase input reach the glyphs and widths, which only cover 'A' to
    // 'Z'.
    text = text.toUpperCase();
    for (int lineStart = 0, nextSep; ; ) {
      // Each '_' ends a line; with none left, the rest of the text is the last line.
      if ((nextSep = text.indexOf('_', lineStart)) == -1) nextSep = text.length();
      String line = text.substring(lineStart, nextSep);
      int lineWidth = textWidth(line);
      // For HCENTER the line starts half its width left of x, so a 12-pixel line at x = 50 starts
      // at 44. For RIGHT it starts the whole width left of x.
      int tx = x;

      // Apply anchor alignment
      if ((anchor & Graphics.HCENTER) > 0) tx -= lineWidth >> 1;
      else if ((anchor & Graphics.RIGHT) > 0) tx -= lineWidth;

      for (int j = 0; j < line.length(); j++) {
        char ch;
        int idx = -1;
        if ((ch = line.charAt(j)) >= '0' && ch <= '9')
          idx = 26 + (ch - '0');
        else if (ch >= 'A' && ch <= 'Z')
          idx = ch - 'A';
        else
          switch (ch) {
            case '\u00c4':
              idx = 36;
              break;
            case '\u00c9':
              idx = 37;
              break;
            case '\u00cc':
              idx = 38;
              break;
            case '\u00cd':
              idx = 39;
              break;
            case '\u00d3':
              idx = 40;
              break;
            case '\u00dc':
              idx = 41;
              break;
            case '\u00da':
              idx = 42;
              break;
            case '.':
              idx = 43;
              break;
            case ' ':
              tx += 4;
              break;
            default:
              break;
          }
        if (idx != -1) {
          // Glyphs are 10x10 cells, 22 per row in a 220 px wide image, and from index 22 on they
          // sit in the second row. For '0' (index 26) the image shifts left by 260 % 220 = 40 and
          // up by 10.
          g.setClip(tx, y, 10, 10);
          g.drawImage(fontImage, tx - (10 * idx) % 220, y - (idx >= 22 ? 10 : 0),
              Graphics.TOP | Graphics.LEFT);
          // Advancing by the glyph's own width, usually under 10, lets neighbouring 10-pixel cells
          // overlap.
          tx += charWidths[idx];
        }
      }
      y += 12; // Line height
      // The break comes after advancing, so the text after the last '_' is still drawn. A trailing
      // '_' adds one more empty line, and empty text draws one empty line.
      lineStart = nextSep + 1;
      if (nextSep == text.length()) break;
    }
    // Each glyph left the clip on its own 10x10 cell, so the full-screen clip is restored for
    // later drawing.
    g.setClip(0, 0, SurgeryGameCanvas.screenWidth, SurgeryGameCanvas.screenHeight);
  }
}
