/*
 * Extends the MIDP Sprite with anchor-aware placement and many public position and animation
 * fields that the methods here only set. setAnchor decides how a given point maps to the top-left
 * corner, and placeAt and setDrawPosition read that choice when called, so the anchor must be set
 * before placing. placeAt moves the underlying sprite and records the point as both current and
 * home position, while setDrawPosition only records drawX and drawY. playFrame and setAnimation
 * just store requests in fields.
 */
package stone.ui;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AnchoredSprite extends Sprite {
    public int drawX;
    public int drawY;
    public int x;
    public int y;
    public int homeX;
    public int homeY;
    public int animFrame = 0;
    public int animSpeed = 1;
    public int animStep = 0;
    public int animLoops = 0;
    public int animRepeat = 1;
    public int animCount = 0;
    public int animFrameCount = 1;
    public int animTicks = 0;
    public int queuedFrame = -1;
    public int frameTicks = 0;
    public boolean animating = false;
    public boolean frameQueued = false;
    public boolean visible = true;
    public boolean flipped = false;
    public boolean paused = false;
    public boolean paintAsRow = false;
    public String label;
    public int extraX = 0;
    public int extraY;
    /** The intro's walk state: 0 walking in, 1 switched to its idle row. */
    public int phase = 0;
    /** The state image a battle sprite shows, so it is reloaded only when that state changes. */
    public int dirty = 0;
    public int stopY = 0;
    int savedFrame;
    /**
     * Anchor codes per axis: the default 0 treats the point as the top-left corner, and any value
     * other than 1 or 2 behaves the same.
     */
    private int anchorX = 0;
    private int anchorY = 0;
    public AnchoredSprite parent;

    public AnchoredSprite(SpriteLayer parent, Image image, String label) {
        super(image);
        this.label = label;
    }

    public AnchoredSprite(SpriteLayer parent, Image image, int frameWidth, int frameHeight, String label) {
        super(image, frameWidth, frameHeight);
        this.label = label;
    }

    // Anchor 1 centres, anchor 2 aligns to the right or bottom edge
    public final void placeAt(int x, int y) {
        if (anchorX == 1) {
            x -= getWidth() / 2;
        } else if (anchorX == 2) {
            x -= getWidth();
        }

        if (anchorY == 1) {
            y -= getHeight() / 2;
        } else if (anchorY == 2) {
            y -= getHeight();
        }

        this.x = x;
        homeX = x;
        this.y = y;
        homeY = y;
        super.setPosition(x, y);
    }

    public final void setDrawPosition(int drawX, int drawY) {
        if (anchorX == 1) {
            drawX -= getWidth() / 2;
        } else if (anchorX == 2) {
            drawX -= getWidth();
        }

        if (anchorY == 1) {
            drawY -= getHeight() / 2;
        } else if (anchorY == 2) {
            drawY -= getHeight();
        }

        this.drawX = drawX;
        this.drawY = drawY;
    }

    public final void playFrame(int frame) {
        // Keeps the frame shown before the request in savedFrame; the displayed frame itself is
        // not changed here.
        savedFrame = super.getFrame();
        queuedFrame = frame;
        frameTicks = 0;
        frameQueued = true;
    }

    public final void setAnimation(int count, int speed) {
        animSpeed = speed;
        animFrameCount = count;
        // Restarts the tick counter but leaves animFrame and animStep where they were.
        animTicks = 0;
        animating = true;
    }

    public final void setAnchor(int x, int y) {
        anchorX = x;
        anchorY = y;
    }

    public final int getDrawX() {
        // Undoes the anchor shift: with width 40 and anchor 1, placeAt(100, 0) stored x = 80 and
        // this returns 80 + 20 = 100, provided the width has not changed since.
        return anchorX == 1 ? x + getWidth() / 2 : (anchorX == 2 ? x + getWidth() : x);
    }

    public final int getDrawY() {
        return anchorY == 1 ? y + getHeight() / 2 : (anchorY == 2 ? y + getHeight() : y);
    }
}
