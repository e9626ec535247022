/*
 * Shows a long text on a scroll image, first wrapping it to 116 pixels, then moving it up one
 * pixel per update inside a clipped box. Once every line has passed, the lower banner strip of the
 * scroll rolls upward and the game switches state. Mode 0 switches to LoadingScreen and mode 1 to
 * SplashScreen without its intro. Each update counts as 50 ms and runs only while the game
 * displayable is shown. wrapText, nextBreak and isWideChar together break the text at spaces,
 * newlines and around wide characters.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ScrollTextScreen extends GameState {
    private byte mode;
    private Sprite scrollImg;

    private String[] lines;

    /**
     * firstLine is the top line drawn and textOffset its vertical pixel shift; bannerOffset only
     * decreases, moving the banner up.
     */
    private int firstLine = 0;
    private int textOffset = 0;
    private int bannerOffset = 0;

    private long lastRender;
    private long lastFrame;

    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);

    public ScrollTextScreen(byte m) throws Exception {
        mode = m;
        scrollImg = new Sprite("scroll.png");

        // Only modes 0 and 1 assign lines.
        if (mode == 0) {
            lines = wrapText(Strings.get(8), 116, font);
        } else if (mode == 1) {
            lines = wrapText(Strings.get(9), 116,
                    font);
        }

        // Starting at 130, the text box height, puts the first line at y = 169, the bottom edge of
        // the clip, so the text enters from below.
        textOffset = 130;

        lastRender = 0;
        // Clearing keyState keeps a key held from the previous screen from skipping the text at
        // once.
        game.keyState = 0;
        lastFrame = 0;
        
        MainCanvas.playSound(9, 0); 
    }

    public void update() throws Exception {
        if (!((Displayable) game).isShown()) {
            return;
        }

        lastRender += 50L;
        
        if (firstLine == lines.length) {
            // Text finished: roll the scroll up, then move on
            if (bannerOffset + 169 <= 45) {
                if (mode == 0) {
                    this.release();
                    game.currentState = new LoadingScreen();
                } else if (mode == 1) {
                    this.release();
                    game.currentState = new SplashScreen(false);
                }
                ((Canvas) game).repaint();
                return;
            }

            bannerOffset -= 6;
        } else {
            // Both timers advance by 50 per update, so this runs on every shown update.
            if ((lastRender - lastFrame) >= 50L) {
                --textOffset;
                int lineSize = (font.getHeight() + 3);
                // The line step matches render's spacing: with a 12-pixel font a line is 15
                // pixels, so each new top line takes 15 updates (0 down to -15).
                if (textOffset <= -lineSize) {
                    textOffset = 0;
                    ++firstLine;
                }

                // These keys skip the rest of the text
                if (game.keyState == 16 ||
                    game.keyState == 256 ||
                    game.keyState == 512) {
                    // Marking every line as shown sends the next update straight into the banner
                    // roll.
                    firstLine = lines.length;
                }
                lastFrame = lastRender;
            }
        }

        ((Canvas) game).repaint();
        ((Canvas) game).serviceRepaints();
    }

    public void render(Graphics g) {
        g.setColor(0x52443C);
        g.fillRect(0, 0, game.screenWidth, game.screenHeight);
        
        // Clipping the top image at 169 + bannerOffset shrinks the upper scroll while the banner
        // rises.
        g.setClip(0, 0, game.screenWidth, 169 + bannerOffset);
        scrollImg.draw(g, 0, 0);

        g.setClip(30, 39, 116, 130);
        g.setFont(font);
        g.setColor(0);

        // At most ten lines are drawn from firstLine, capped at the end of the array.
        int mx = firstLine + 10;
        if (mx >= lines.length) {
            mx = lines.length;
        }

        int y = 39;
        for (int i = firstLine; i < mx; ++i) {
            g.drawString(lines[i], 30, y + textOffset, Graphics.TOP
                    | Graphics.LEFT);
            y += font.getHeight() + 3;
        }

        // The banner is a 45-pixel strip, and the image is drawn shifted by bannerOffset so the
        // same part of it moves up.
        g.setClip(7, 169 + bannerOffset, game.screenWidth, 45);
        scrollImg.draw(g, 0, bannerOffset);
    }

    /**
     * Splits the text into lines no wider than the given width, breaking at
     * spaces, newlines and before wide characters.
     */
    public static String[] wrapText(String source, int width, Font font) {
        // The outer loop emits one line per pass starting at last, and the inner loop keeps adding
        // break pieces while the trimmed text still fits.
        Vector strings = new Vector();

        int last = 0, split, next;
        int size = source.length();
        String prevString = null;

        do {
            next = last;
            int newline = source.indexOf('\n', next);
            do {
                split = next;
                String prevPrevString = prevString;
                next = nextBreak(source, next);
                // A newline before the next break ends the line there; next++ below then steps
                // over the newline character.
                if (newline > -1 && newline < next) {
                    next = newline;
                }
                prevString = source.substring(last, next).trim();

                if (font.stringWidth(prevString) > width) {
                    // split == last means even the first piece is too wide, so it is cut one
                    // character at a time until a prefix fits, and the rest starts the next line.
                    if (split == last) {
                        // A single word is too wide: cut it
                        int p = prevString.length() - 1;
                        while (p > 0) {
                            String sub = prevString.substring(0, p);
                            if (font.stringWidth(sub) <= width) {
                                prevString = sub;
                                next = split + p;
                                break;
                            }
                            --p;
                        }
                    } else {
                        // Otherwise the last piece is dropped and the previous fitting text is
                        // kept; resetting next to split puts that piece at the start of the next
                        // line.
                        prevString = prevPrevString;
                        next = split;
                    }
                    break;
                }

                if (next == newline) {
                    next++;
                    break;
                }
            } while (next < size);

            strings.addElement(prevString);
            last = next;
        } while (last < size);

        String[] result = new String[strings.size()];
        strings.copyInto(result);

        return result;
    }

    /**
     * A wide character is a break by itself; otherwise the piece ends just after the next space,
     * or at the end of the string, and stops earlier before any wide character. From 0 in "ab cd"
     * it returns 3.
     */
    private static int nextBreak(String s, int start) {
        if (isWideChar(s.charAt(start)))
            return start + 1;

        int c;
        while (true) {
            c = s.indexOf(' ', start);
            if (c != 0) {
                break;
            }
            ++start;
        }

        int end = (c == -1) ? s.length() : (c + 1);

        for (int i = start + 1; i < end; ++i) {
            if (isWideChar(s.charAt(i)))
                return i;
        }

        return end;
    }

    // CJK, Hangul-preceding, compatibility and full-width ranges
    private static boolean isWideChar(int c) {
        return (c >= 0x2E80 && c < 0xAC00)
                || (c >= 0xF900 && c < 0xFB00)
                || (c >= 0xFF00 && c < 0xFFE0);
    }

    /**
     * Drops the text and image references so they can be collected once this screen is left.
     */
    public void release() {
        lines = null;
        scrollImg = null;
    }
}
