/*
 * Scrolls wrapped text up over the scroll sprite, then slides the lower part of the scroll up
 * before moving on. The constructor wraps string 8 or 9 to 120 px lines with wrapText. Each update
 * advances the text one pixel per 50 ms of counted time, and once every line has passed it slides
 * the scroll instead. render draws from firstLine, yOffset and slideOffset. Type 0 then opens the
 * loading screen and type 1 the splash screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class CreditsScreen extends Screen {
  private String[] lines;
  private byte type;
  /**
   * Index of the top visible line; equal to lines.length once the text is done.
   */
  private int firstLine = 0;
  /**
   * Starts at 137, the height of the text clip, so the text enters from the clip's bottom edge at
   * y 150.
   */
  private int yOffset = 0;
  private int slideOffset = 0;
  private long elapsed;
  private long lastScroll;
  private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  public CreditsScreen(byte type) throws Exception {
    this.type = type;
    if (type == 0) {
      lines = wrapText(Strings.get(8), 120, font);
    } else if (type == 1) {
      lines = wrapText(Strings.get(9), 120, font);
    }
    yOffset = 137;
    elapsed = 0L;
    // Clears any held key so that the key which opened the screen does not skip the text at once.
    Screen.canvas.keyState = 0;
    lastScroll = 0L;
  }

  public void update() throws Exception {
    if (!Screen.canvas.isShown()) {
      return;
    }
    // Counts a fixed 50 ms per call rather than reading a clock, so the scroll speed follows the
    // call rate.
    elapsed += 50L;

    if (firstLine == lines.length) {
      // The bottom edge starts at 152 and drops 6 px per call; after 21 slides (slideOffset -126)
      // it is at 26, and the next call leaves.
      if (152 + slideOffset <= 30) {
        if (type == 0) {
          release();
          Screen.canvas.setScreen(new LoadingScreen());
        } else if (type == 1) {
          release();
          Screen.canvas.setScreen(new SplashScreen(false));
        }
        Screen.canvas.repaint();
        return;
      }
      slideOffset -= 6;
    } else if (elapsed - lastScroll >= 50L) {
      yOffset--;
      // Once a line height plus the 3 px gap has scrolled past, the shift resets and the next line
      // becomes the top.
      if (yOffset <= -(font.getHeight() + 3)) {
        yOffset = 0;
        firstLine++;
      }
      // Any of these three key states skips straight to the closing slide.
      if (Screen.canvas.keyState == 16 || Screen.canvas.keyState == 256 || Screen.canvas.keyState == 512) {
        firstLine = lines.length;
      }
      lastScroll = elapsed;
    }
    Screen.canvas.repaint();
    Screen.canvas.serviceRepaints();
  }

  public void render(Graphics g) {
    g.setColor(82, 68, 60);
    g.fillRect(0, 0, Screen.canvas.width, Screen.canvas.height);
    g.setClip(0, 0, Screen.canvas.width, 152 + slideOffset);
    MenuScreen.scrollSprite.draw(g, 0, 0);
    g.setClip(30, 13, 120, 137);
    g.setFont(font);
    g.setColor(0xFF000000);

    int last = firstLine + 10;
    if (last >= lines.length) {
      last = lines.length;
    }

    int y = 13;
    for (int i = firstLine; i < last; i++) {
      g.drawString(lines[i], 30, y + yOffset, Graphics.TOP | Graphics.LEFT);
      y += font.getHeight() + 3;
    }

    // The same sprite is drawn shifted by slideOffset, so its 30 px bottom band follows the slide.
    g.setClip(7, 152 + slideOffset, Screen.canvas.width, 30);
    MenuScreen.scrollSprite.draw(g, 0, slideOffset);
  }

  /**
   * Builds one line per outer pass, extending end a word or one wide character at a time with
   * findWrapPoint and stepping back to the last end that fit. A newline ends the line and is
   * consumed.
   */
  public static String[] wrapText(String text, int maxWidth, Font font) {
    Vector vector = new Vector();
    int startPos = 0;
    int textLength = text.length();
    String trimmed = null;

    do {
      int end = startPos;
      int newlinePos = text.indexOf('\n', end);
      // Add words to the line until it no longer fits or a newline is reached.
      do {
        int prevEnd = end;
        String prevTrimmed = trimmed;
        end = findWrapPoint(text, end);
        if (newlinePos > -1 && newlinePos < end) {
          end = newlinePos;
        }
        trimmed = text.substring(startPos, end).trim();
        if (font.stringWidth(trimmed) > maxWidth) {
          if (prevEnd == startPos) {
            // A single word is too wide: cut it to the longest prefix that fits.
            int length = trimmed.length() - 1;
            while (length > 0) {
              String partial = trimmed.substring(0, length);
              if (font.stringWidth(partial) <= maxWidth) {
                end = prevEnd + length;
                trimmed = partial;
                break;
              }
              --length;
            }
            // If not even one character fits, the whole word stays as its own line.
            break;
          }

          // The line ends before the word that overflowed, which then starts the next line.
          end = prevEnd;
          trimmed = prevTrimmed;
          break;
        }
        if (end == newlinePos) {
          ++end;
          break;
        }
      } while (end < textLength);

      vector.addElement(trimmed);
      startPos = end;
    } while (startPos < textLength);

    String[] wrapped = new String[vector.size()];
    vector.copyInto(wrapped);
    return wrapped;
  }

  /**
   * Returns the end of the next piece: one character for a wide character, otherwise just past the
   * next space or the text end, stopping earlier at any wide character.
   */
  private static int findWrapPoint(String text, int start) {
    if (isWideChar(text.charAt(start))) {
      return start + 1;
    }

    int spacePos;
    int length = 0;
    for (; (spacePos = text.indexOf(' ', start)) == 0; ++start) {
    }

    if (spacePos == -1) {
      length = text.length();
    } else {
      length = spacePos + 1;
    }

    for (int j = start + 1; j < length; j++) {
      char ch = text.charAt(j);
      if (isWideChar(ch)) {
        return j;
      }
    }

    return length;
  }

  /**
   * These code point ranges (CJK blocks and fullwidth forms among them) may break after any
   * character.
   */
  private static boolean isWideChar(int ch) {
    if (
      (ch >= 11904 && ch < 44032) ||
      (ch >= 63744 && ch < 64256) ||
      (ch >= 65280 && ch < 65504)
    ) {
      return true;
    }
    return false;
  }

  public void release() {
    lines = null;
  }
}
