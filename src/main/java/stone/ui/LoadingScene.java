/*
 * Draws a waiting screen: a black fill, one line of wrapped text and a sprite strip that advances
 * one frame per render call. nextLine chooses the line shown, so currentLine stays null until it
 * has run once.
 */
package stone.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import stone.util.GameUtil;
import stone.util.ImageAssets;
import stone.util.TextRenderer;

public final class LoadingScene implements Scene {
    private int spriteHeight;
    private int spriteWidth;
    private int spriteX;
    private int spriteY;
    private Sprite sprite;
    private String currentLine;
    private int lineIndex = 0;

    public LoadingScene() {
        spriteWidth = 95;
        spriteHeight = 7;
        sprite = new Sprite(ImageAssets.getWaitingImage(), spriteWidth, spriteHeight);
        spriteX = (240 - spriteWidth) / 2;
        // With a 95 by 7 strip this places it at x = (240 - 95) / 2 = 72 and y = 320 - 313 / 3 =
        // 216.
        spriteY = 320 - (320 - spriteHeight) / 3;
        sprite.setPosition(spriteX, spriteY);
    }

    // Cycles through the '|'-separated lines of text "010"
    public final void nextLine() {
        currentLine = GameUtil.loadText("010");
        String[] lines = GameUtil.splitString(currentLine, "|");
        currentLine = lines[lineIndex];
        lineIndex++;
        if (lineIndex == lines.length) {
            lineIndex = 0;
        }
    }

    public final void update() {
    }

    public final boolean render(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        TextRenderer.drawWrappedText(currentLine, "", 20, 30, 200, 0, g);
        sprite.nextFrame();
        sprite.paint(g);
        return false;
    }

    public final void show() {
    }

    public final void hide() {
    }

    public final void dispose() {
    }
}
