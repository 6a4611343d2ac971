/*
 * Pre-renders a message into a 170 by 80 offscreen image and copies it to a fixed spot while
 * visible. renderText draws the talk background, then the text character by character from the
 * font atlas, wrapping inside the box and tinting characters that belong to the '|'-separated
 * words passed as body. paint closes the box 3 seconds after rendering when autoClose is set, tick
 * closes it when closeOnTimeout is set and either GameUtil flag is raised, and dismiss pops code9
 * and hides it.
 */
package stone.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import stone.main.MainCanvas;
import stone.util.GameUtil;
import stone.util.ImageAssets;
import stone.util.TextRenderer;

public final class MessageBox {
    private static int boxWidth = 170;
    private int boxHeight = 80;
    private int boxX = 0;
    private int boxY = 0;
    public boolean visible = false;
    public boolean requested = false;
    private long shownAt = 0;
    private boolean closeOnTimeout = true;
    private boolean autoClose = true;
    private Graphics drawTarget;
    private Graphics bufferGraphics;
    private Image bufferImage;

    public MessageBox() {
        boxX = (240 - boxWidth) / 2;
        // For the 170 by 80 box this gives boxX = 35 and boxY = 240 / 2 / 3 - 5 = 35.
        boxY = ((320 - boxHeight) / 2) / 3 - 5;
        bufferImage = Image.createImage(boxWidth, boxHeight);
        bufferGraphics = bufferImage.getGraphics();
    }

    public final void show(String title, String body, boolean closeOnTimeout, boolean autoClose) {
        // Passes fixed flags, closeOnTimeout true and autoClose false, so the box closes through
        // tick or dismiss rather than the timer.
        requested = true;
        renderText(title, body, true, false);
    }

    public final void renderText(String title, String body, boolean closeOnTimeout, boolean autoClose) {
        try {
            if (!autoClose) {
                // The search keeps code9 from being pushed twice when the box is re-rendered while
                // still open.
                if (MainCanvas.searchHistory(ImageAssets.code9) == -1) {
                    MainCanvas.pushHistory(ImageAssets.code9);
                }
            }
            this.closeOnTimeout = closeOnTimeout;
            this.autoClose = autoClose;
            int charPos = 0;
            String hashMarkedText = "";
            int hasHashMarks = 0;

            // Mask the highlighted words with '#' so their glyphs are drawn in the highlight colour
            if (body.length() > 0) {
                hasHashMarks = 1;
                hashMarkedText = title;
                String[] vals = GameUtil.splitString(body, "|");

                for (int i = 0; i < vals.length; i++) {
                    String rep = "";

                    for (int j = 0; j < vals[i].length(); j++) {
                        rep = rep + "#";
                    }

                    hashMarkedText = GameUtil.replaceAll(hashMarkedText, vals[i], rep);
                }
            }

            int areaWidth = boxWidth - 6;
            int areaHeight = boxHeight - 6;
            String charMark = "";
            // Drawing the background first wipes the previous message from the reused buffer.
            bufferGraphics.drawImage(ImageAssets.getTalkImage(), 0, 0, 0);
            int titleLen = title.length();
            int lineY = 0;
            int titleWidth;
            int offsetX;
            int offsetY;

            // Centre a single line, otherwise centre the wrapped block vertically
            if ((titleWidth = TextRenderer.measureText(title) + titleLen * 1) - 1 <= areaWidth) {
                offsetX = (areaWidth - titleWidth) / 2;
                offsetY = (areaHeight - 12) / 2;
            } else {
                int lastPixel;
                // Lines are estimated by rounding up: titleWidth 351 gives 350 / 164 = 2 remainder
                // 22, so 3 lines of 13 pixels, height 38 and offsetY = 18.
                int lineCount = (lastPixel = titleWidth - 1) / areaWidth;
                if (lastPixel % areaWidth > 0) {
                    lineCount++;
                }

                int textHeight = lineCount * 13 - 1;
                offsetX = 0;
                offsetY = (areaHeight - textHeight) / 2;
            }

            int penX = 0;
            for (int i = 0; i < titleLen; i++) {
                charPos++;
                String cStr = title.substring(charPos - 1, charPos - 1 + 1);
                if (hasHashMarks == 1) {
                    charMark = hashMarkedText.substring(charPos - 1, charPos - 1 + 1);
                }

                int drawX = penX + 3 + offsetX;
                int drawY = lineY + 3 + offsetY;
                int[] glyph;
                // findGlyph yields x, y, width and height in fontImage; an x of -1 means no atlas
                // glyph, so the character is measured, given height 12 and drawn untinted with
                // drawString.
                int glyphX = (glyph = TextRenderer.findGlyph(cStr))[0];
                int glyphY = glyph[1];
                int glyphW = glyph[2];
                int glyphH = glyph[3];
                int charW;
                int charH;
                if (glyphX > -1) {
                    charW = glyphW;
                    charH = glyphH;
                } else {
                    charW = TextRenderer.measureText(cStr);
                    charH = 12;
                }

                penX += charW + 1;

                int nextCharWidth;
                // Checking the next character's width makes the wrap happen before a character
                // would cross the right edge, not after.
                if (charPos < titleLen) {
                    nextCharWidth = TextRenderer.measureText(title.substring(charPos - 1 + 1, charPos - 1 + 1 + 1));
                } else {
                    nextCharWidth = 0;
                }

                // Wrap before the next character would pass the right edge
                if (penX + nextCharWidth > areaWidth) {
                    penX = 0;
                    lineY += charH + 1;
                }

                if (glyphX > -1) {
                    if (hasHashMarks == 1) {
                        if (charMark.equals("#")) {
                            TextRenderer.drawTintedRegion(-26852, glyph[0], glyph[1], glyph[2], glyph[3], drawX, drawY, bufferGraphics);
                        } else {
                            bufferGraphics.drawRegion(TextRenderer.fontImage, glyphX, glyphY, glyphW, glyphH, 0, drawX, drawY, 0);
                        }
                    } else {
                        bufferGraphics.drawRegion(TextRenderer.fontImage, glyphX, glyphY, glyphW, glyphH, 0, drawX, drawY, 0);
                    }
                } else {
                    bufferGraphics.drawString(cStr, drawX, drawY, 0);
                }
            }

            // Each call restarts the 3-second timer that paint checks.
            shownAt = System.currentTimeMillis();
            visible = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void paint(Graphics gr) {
        drawTarget = gr;
        if (!visible) {
            return;
        }

        // The timeout is only checked when paint runs, and visible is tested again so a box closed
        // here is not drawn this frame.
        if (autoClose && System.currentTimeMillis() - shownAt >= 3000L) {
            dismiss();
        }

        if (visible) {
            drawTarget.drawImage(bufferImage, boxX, boxY, 0);
        }
    }

    public final void tick() {
        if (!visible) {
            return;
        }

        if (closeOnTimeout && (GameUtil.hasPending || GameUtil.isBusy)) {
            dismiss();
        }
    }

    public final void dismiss() {
        MainCanvas.popNamed(ImageAssets.code9);
        visible = false;
    }
}
