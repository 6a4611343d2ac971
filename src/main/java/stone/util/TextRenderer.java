/*
 * Draws text from a bitmap font. Each character is looked up in a glyph string loaded by
 * loadAssets, and its index picks a 12-pixel-tall cell of the font image; characters not found
 * fall back to Graphics.drawString. Until loadAssets runs the glyph string is empty, so every
 * character takes that fallback. drawTextLine places characters side by side on one line.
 * drawStyledText adds spacing and tints marked substrings. drawWrappedText breaks lines at a width
 * limit and returns the block height.
 */
package stone.util;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {
    private static String glyphs = "";
    public static int narrowLimit = 92;
    public static Image fontImage = null;

    public static void loadAssets() {
        glyphs = GameUtil.loadText("008");
        fontImage = GameUtil.loadImage("/u/zm");
    }

    // The font atlas holds 100 cells of 12px per row; glyphs up to narrowLimit are half width.
    public static int[] findGlyph(String glyph) {
        int[] rect = new int[4];
        int index = 0;
        // Worked example: index 205 gives column 5 and row 2, so the cell starts at x 60, y 24 and
        // is 12 wide. Index 40 gives x 480, y 0 and width 6.
        if ((index = glyphs.indexOf(glyph)) >= 0) {
            rect[1] = index / 100;
            rect[0] = index % 100;
            rect[0] *= 12;
            rect[1] *= 12;
            if (index <= narrowLimit) {
                rect[2] = 6;
            } else {
                rect[2] = 12;
            }
            rect[3] = 12;
        } else {
            // All four entries are -1 for an absent character; callers test rect[0] > -1 to choose
            // the fallback.
            rect[0] = -1;
            rect[1] = -1;
            rect[2] = -1;
            rect[3] = -1;
        }
        return rect;
    }

    public static int indexOfGlyph(String glyph) {
        return glyphs.indexOf(glyph);
    }

    public static int drawTextLine(String text, int x, int y, int step, Graphics g) {
        // The colour only affects the drawString fallback, since drawRegion copies the atlas
        // cell's own pixels.
        g.setColor(16777215);
        String glyph = "";
        int curX = x, width = 0, total = 0;
        for (int i = 0; i < text.length(); i++) {
            glyph = text.substring(i, i + 1);
            int[] rect = findGlyph(glyph);
            // Each character starts after the previous one's width: for a 6-wide glyph followed by
            // a 12-wide one, the second starts at x + 6 and the method returns 18.
            if (i > 0) {
                curX += width;
            }
            if (rect[0] > -1) {
                width = rect[2];
                g.drawRegion(fontImage, rect[0], rect[1], rect[2], rect[3], 0, curX, y, 0);
            } else {
                // A missing character measures 6 wide, because indexOf gives -1, which is not
                // above narrowLimit.
                width = measureText(glyph);
                g.drawString(glyph, curX, y, 0);
            }
            total += width;
        }
        return total;
    }

    /**
     * styledText is a "|"-separated list of substrings. Each occurrence in text is masked with the
     * same number of '#' characters, so lmSpace stays aligned with text character for character,
     * and every position the masking changed is drawn tinted.
     */
    public static int drawStyledText(String text, String styledText, int x, int startX, int y, int step, Graphics g) {
        g.setColor(16777215);
        boolean format = false;
        String lmSpace = "";
        String[] matches = null;
        if (styledText.length() > 0) {
            String str = "";
            format = true;
            str = text;
            matches = GameUtil.splitString(styledText, "|");
            for (int i = 0; i < matches.length; i++) {
                String repl = "";
                for (int j = 0; j < matches[i].length(); j++) {
                    repl += "#";
                }
                // Patterns are applied in order, so later ones are matched against text already
                // masked by earlier ones.
                str = GameUtil.replaceAll(str, matches[i], repl);
            }
            lmSpace = str;
        }
        String glyph = null;
        // Layout starts at startX, not x, and each later character moves by the previous width
        // plus step.
        int startPos = startX, width = 0, total = 0;
        for (int i = 0; i < text.length(); i++) {
            glyph = text.substring(i, i + 1);
            int[] rect = findGlyph(glyph);
            if (i > 0) {
                startPos += width + step;
            }
            if (rect[0] > -1) {
                width = rect[2];
                boolean highlight = false;
                if (format == true) {
                    String sp = lmSpace.substring(i, i + 1);
                    // A position is tinted when masking changed it; a '#' already in the text
                    // equals its mask and is drawn plain.
                    if (!sp.equals(glyph)) {
                        highlight = true;
                    }
                }
                if (highlight == true) {
                    drawTintedRegion(-26852, rect[0], rect[1], rect[2], rect[3], startPos, y, g);
                } else {
                    g.drawRegion(fontImage, rect[0], rect[1], rect[2], rect[3], 0, startPos, y, 0);
                }
            } else {
                width = measureText(glyph);
                g.drawString(glyph, startPos, y, 0);
            }
            total += width;
        }
        return total;
    }

    public static int drawWrappedText(String text, String styledText, int x, int y, int maxW, int step, Graphics g) {
        g.setColor(16777215);
        boolean format = false;
        String lmSpace = "";
        String pattern = "";
        String[] matches = null;
        // Highlighting is never enabled here: the pattern is always empty.
        if ("".length() > 0) {
            String str = "";
            format = true;
            str = text;
            matches = GameUtil.splitString(pattern, "|");
            for (int i = 0; i < matches.length; i++) {
                String repl = "";
                for (int j = 0; j < matches[i].length(); j++) {
                    repl += "#";
                }
                str = GameUtil.replaceAll(str, matches[i], repl);
            }
            lmSpace = str;
        }
        String glyph = null;
        int curX = x;
        int curY = y;
        int lineW = 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            glyph = text.substring(i, i + 1);
            int[] rect = findGlyph(glyph);
            if (i > 0) {
                // Step is added before the wrap check, so it counts toward the line width that
                // maxW limits.
                curX += step;
                lineW += step;
            }
            if (rect[0] > -1) {
                width = rect[2];
                if (lineW + width > maxW) {
                    lineW = 0;
                    curX = x;
                    curY += 16;
                }
                boolean highlight = false;
                if (format == true) {
                    String sp = lmSpace.substring(i, i + 1);
                    if (sp.equals("#")) {
                        highlight = true;
                    }
                }
                if (highlight == true) {
                    drawTintedRegion(-26852, rect[0], rect[1], rect[2], rect[3], curX, curY, g);
                } else {
                    g.drawRegion(fontImage, rect[0], rect[1], rect[2], rect[3], 0, curX, curY, 0);
                }
            } else {
                width = measureText(glyph);
                if (lineW + width > maxW) {
                    lineW = 0;
                    curX = x;
                    // Fallback characters move down 14 pixels on a wrap instead of 16.
                    curY += 14;
                }
                g.drawString(glyph, curX, curY, 0);
            }
            curX += width;
            lineW += width;
        }
        // Block height that counts 16 pixels for the last line: one line returns 16, and two atlas
        // lines return 32.
        return curY - y + 16;
    }

    public static int measureText(String text) {
        String glyph = "";
        int total = 0;
        for (int i = 0; i < text.length(); i++) {
            glyph = text.substring(i, i + 1);
            int index = glyphs.indexOf(glyph);
            int w = 0;
            // Uses the same narrowLimit rule as findGlyph, so two narrow characters and one wide
            // one measure 24.
            if (index <= narrowLimit) {
                w = 6;
            } else {
                w = 12;
            }
            total += w;
        }
        return total;
    }

    public static void drawTintedRegion(int color, int x, int y, int w, int h, int drawX, int drawY, Graphics g) {
        // A 12 by 12 cell needs a 144-element buffer, allocated anew on each call.
        int[] rgbData = new int[w * h];
        fontImage.getRGB(rgbData, 0, w, x, y, w, h);
        for (int i = 0; i < rgbData.length; i++) {
            // Only pixels exactly equal to -1, which is opaque white in ARGB, take the tint
            // colour. drawRGB with alpha processing keeps transparent pixels see-through.
            if (rgbData[i] == -1) {
                rgbData[i] = color;
            }
        }
        g.drawRGB(rgbData, 0, w, drawX, drawY, w, h, true);
    }
}
