/*
 * Shows a modal two-option dialog of 170x80 pixels near the top of a 240x320 screen and records
 * the chosen index in result. open pushes the dialog onto MainCanvas's history, sets
 * GameUtil.isLocked and draws; update then runs each frame while the dialog is on top, reading
 * keys or a touch, moving the cursor and redrawing. Choosing an option through close stores the
 * cursor in result, pops the history and clears isLocked, after which draw paints nothing. The
 * whole dialog is composed in an off-screen buffer and copied to the canvas graphics on each draw.
 */
package stone.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import stone.main.MainCanvas;
import stone.util.GameUtil;
import stone.util.ImageAssets;
import stone.util.TextRenderer;

public final class YesNoDialog {
    private int width;
    private int height;
    private int offsetX;
    private int offsetY;
    private Image background;
    private Image buffer;
    public String name;
    private Graphics graphics;
    private Graphics bufferGraphics;
    public String caption;
    private String title;
    /**
     * -1 until an option is chosen; while it is not -1 open does nothing, so a caller has to reset
     * it before reusing the dialog.
     */
    public int result;
    private String[] options;
    private int[] optionX;
    private int[] optionY;
    /**
     * Index of the highlighted option, first set by the caller through open.
     */
    private int cursor;
    private int optionWidth;
    private int optionHeight;
    /**
     * Horizontal arrow offset, flipped between 0 and 2 on each draw so the arrow twitches.
     */
    private int blink;

    public YesNoDialog() {
        this.width = 170;
        this.height = 80;
        this.offsetX = 0;
        this.offsetY = 0;
        this.background = null;
        this.buffer = null;
        this.name = "";
        this.title = "";
        this.result = -1;
        // Two option labels, index 0 drawn on the left and index 1 on the right.
        this.options = new String[]{"\u662f", "\u5426"};
        this.optionX = new int[this.options.length];
        this.optionY = new int[this.options.length];
        this.cursor = -1;
        this.blink = 0;
        this.background = GameUtil.loadImage("/u/talk");
        this.buffer = Image.createImage(this.width, this.height);
        this.bufferGraphics = this.buffer.getGraphics();
        // offsetX is (240 - 170) / 2 = 35 and offsetY is (320 - 80) / 2 / 3 - 5 = 35.
        this.offsetX = (240 - this.width) / 2;
        this.offsetY = (320 - this.height) / 2 / 3 - 5;
    }

    /**
     * Ignored while an earlier answer is still stored in result.
     */
    public final void open(String name, String title, int cursor, String caption) {
        if (this.result != -1) {
            return;
        }
        MainCanvas.pushHistory(ImageAssets.code6);
        GameUtil.isLocked = true;
        this.name = name;
        this.cursor = cursor;
        this.title = title;
        this.caption = caption;
        this.draw();
    }

    private void draw() {
        this.graphics = MainCanvas.graphicsContext;
        // Nothing is painted once close has cleared isLocked, or before open has named the dialog.
        if (!GameUtil.isLocked) {
            return;
        }
        if (this.name.length() == 0) {
            return;
        }
        this.bufferGraphics.drawImage(this.background, 0, 0, 0);
        int titleX = (this.width - TextRenderer.measureText(this.title)) / 2;
        // A title wider than the box wraps from (6, 6) within 12 pixels of margin and pushes the
        // options down to y 58; otherwise it is centered on one line at y 20 with the options at
        // 55.
        if (TextRenderer.measureText(this.title) > this.width) {
            TextRenderer.drawWrappedText(this.title, "", 6, 6, this.width - 12, 0, this.bufferGraphics);
            this.optionY[0] = 58;
            this.optionY[1] = 58;
        } else {
            TextRenderer.drawTextLine(this.title, titleX, 20, 0, this.bufferGraphics);
            this.optionY[0] = 55;
            this.optionY[1] = 55;
        }
        this.optionWidth = 44;
        this.optionHeight = 18;
        // (170 - 88 - 12) / 2 gives 35 for the first option, and the second starts at 35 + 44 + 11
        // = 90.
        this.optionX[0] = (this.width - (this.optionWidth << 1) - 12) / 2;
        this.optionX[1] = this.optionX[0] + this.optionWidth + 12 - 1;
        for (int index = 0; index < this.options.length; ++index) {
            GameUtil.drawFramedRect(this.optionX[index], this.optionY[index], this.optionWidth, this.optionHeight, 16760137, 6175268, this.bufferGraphics);
            int textX = this.optionX[index] + 28;
            int textY = this.optionY[index] + 4;
            // The highlighted option gets styled text and an arrow at its left edge; the others
            // get plain text at the same place.
            if (this.cursor == index) {
                TextRenderer.drawStyledText(this.options[index], this.options[index], 1, textX, textY, 0, this.bufferGraphics);
                if (this.blink == 0) {
                    this.blink = 2;
                } else {
                    this.blink = 0;
                }
                this.bufferGraphics.drawImage(ImageAssets.arrowRightImage, this.optionX[index] + this.blink + 2, this.optionY[index] + 4, 0);
                continue;
            }
            TextRenderer.drawTextLine(this.options[index], textX, textY, 0, this.bufferGraphics);
        }
        this.graphics.drawImage(this.buffer, this.offsetX, this.offsetY, 0);
    }

    public final void update() {
        // Only runs while this dialog is on top of the history stack.
        if (MainCanvas.peekHistory().equals(ImageAssets.code6)) {
            // leftSoftKey forces option 0 and rightSoftKey forces option 1, and either one closes
            // the dialog at once.
            if (GameUtil.selectedIndex == 1) {
                if (GameUtil.leftSoftKey) {
                    this.cursor = 0;
                } else if (GameUtil.rightSoftKey) {
                    this.cursor = 1;
                }
                // actionType 5 confirms the current cursor; 3 and 4 step it back and forward,
                // wrapping between the two ends.
                if (GameUtil.actionType == 5 || GameUtil.leftSoftKey || GameUtil.rightSoftKey) {
                    this.close();
                } else if (GameUtil.actionType == 3) {
                    this.cursor = this.cursor == 0 ? this.options.length - 1 : this.cursor - 1;
                } else if (GameUtil.actionType == 4) {
                    this.cursor = this.cursor == this.options.length - 1 ? 0 : this.cursor + 1;
                }
            } else if (GameUtil.selectedIndex == 2 && GameUtil.isBusy) {
                // Touch path, taken for selectedIndex 2 only while GameUtil.isBusy is set; a touch
                // outside both options leaves the cursor unchanged.
                boolean selected = false;
                // Example: pointer (80, 100) becomes (45, 65), inside option 0, which spans x 35
                // to 79 and y 55 to 73 when the title fits on one line.
                int touchX = GameUtil.pointerX - this.offsetX;
                int touchY = GameUtil.pointerY - this.offsetY;
                if (touchX >= 0 && touchY >= 0) {
                    for (int index = 0; index < this.options.length; ++index) {
                        if (touchX >= this.optionX[index] && touchX <= this.optionX[index] + this.optionWidth && touchY >= this.optionY[index] && touchY <= this.optionY[index] + this.optionHeight) {
                            this.cursor = index;
                            selected = true;
                            break;
                        }
                    }
                }
                if (selected) {
                    this.close();
                }
            }
            // After close this paints nothing, because isLocked is now false.
            this.draw();
        }
    }

    private void close() {
        this.result = this.cursor;
        MainCanvas.popNamed(ImageAssets.code6);
        GameUtil.isLocked = false;
    }

    /**
     * Each call also flips the arrow offset, as every draw does.
     */
    public final void paint(Graphics g) {
        this.graphics = g;
        this.draw();
    }
}
