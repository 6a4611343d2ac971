/*
 * Shows scripted dialogue in a 240x70 box at the bottom of a 240x320 screen, typing each entry's
 * text character by character next to an animated speaker portrait. A show method loads a script
 * of NpcInfo entries, begin pushes the dialog onto MainCanvas's history and loads the first entry
 * through prepareNext, and render is then called once per frame to type, wait and blit.
 * requestAdvance, called on input, either completes the current page, clears to a new page or
 * moves to the next entry; after the last entry, finish pops the history and releases the images.
 * Text is drawn into an off-screen buffer that render copies to the screen whenever it runs to the
 * end.
 */
package stone.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import stone.data.Callback;
import stone.data.ChapterLoader;
import stone.data.ItemBag;
import stone.data.NpcInfo;
import stone.data.Party;
import stone.data.PlayerCharacter;
import stone.data.SkillRegistry;
import stone.main.MainCanvas;
import stone.util.GameUtil;
import stone.util.ImageAssets;
import stone.util.TextRenderer;

public final class TalkBox {
    private String text;
    private Image portrait;
    /**
     * Set by requestAdvance and consumed by the next render call that passes the speed gate.
     */
    private boolean advanceRequested;
    /**
     * True while no entry is being shown; render then draws nothing and requestAdvance is ignored.
     */
    public boolean idle;
    /**
     * 1 puts the portrait on the left with the text to its right, 2 puts the portrait on the
     * right; a speaker resolved through the callback keeps the previous entry's side.
     */
    private int side;
    private ItemBag script;
    private int boxWidth;
    private int boxHeight;
    private int originX;
    private int originY;
    private int padding;
    private int lineSpacing;
    private int charSpacing;
    private int textX;
    private int textY;
    private int lineWidth;
    private int lineHeight;
    private int frameWidth;
    private int frameHeight;
    private Image background;
    private Image buffer;
    private Image snapshot;
    private Image cursorImage;
    private String speaker;
    /**
     * When true, the speaker given to show overrides each entry's own speaker.
     */
    private boolean speakerFixed;
    /**
     * 1 lets prepareNext fall back to callback when no speaker source is found; every show method
     * except showWithCallback resets it to 0.
     */
    private int callbackMode;
    private Callback callback;
    private int spriteX;
    private int spriteY;
    private String speakerName;
    /**
     * Same length as text, with highlighted words replaced by runs of '#', so character i of both
     * strings is the same position.
     */
    private String markedText;
    private String marker;
    private int frameIndex;
    private int tick;
    private int frameCounter;
    private int cursorFrame;
    private int cursorSpacing;
    /**
     * The portrait frame toggles once every tickInterval typing steps.
     */
    private int tickInterval;
    /**
     * render only advances on every speedTicks-th call; 1 means every call.
     */
    private int speedTicks;
    private String currentChar;
    private String nextChar;
    private int charWidth;
    private int charHeight;
    private int totalLength;
    private int penX;
    private int penY;
    private int kerning;
    private int drawX;
    private int drawY;
    private int charIndex;
    /**
     * Characters typed per render step; raised to the remaining length to finish a page at once.
     */
    private int charsPerTick;
    /**
     * True when the box is full or the text has ended; typing then stops and the wait cursor shows
     * until an advance.
     */
    private boolean lineFull;
    /**
     * Asks the next render call to capture the finished page, with the portrait on frame 0, into
     * snapshot for redrawing under the moving cursor.
     */
    private boolean snapshotPending;
    private Graphics bufferGraphics;
    private int cursorX;
    private int cursorY;
    private int[] glyph;
    private int glyphX;
    private int glyphY;
    private int glyphW;
    private int glyphH;
    private int nextIndex;
    private boolean markup;
    private Sprite sprite;
    /**
     * With value 3, finish also tells the game state that the talk ended.
     */
    public int mode;
    Graphics screen;

    public TalkBox() {
        this.text = "";
        this.advanceRequested = false;
        this.idle = true;
        this.side = 1;
        this.boxWidth = 240;
        this.boxHeight = 70;
        this.originX = 0;
        this.originY = 0;
        this.padding = 4;
        this.lineSpacing = 2;
        this.charSpacing = 2;
        this.textX = 0;
        this.textY = 0;
        this.lineWidth = 0;
        this.lineHeight = 0;
        this.frameWidth = 0;
        this.frameHeight = 0;
        this.background = null;
        this.buffer = null;
        this.snapshot = null;
        this.cursorImage = null;
        this.speaker = "";
        this.speakerFixed = false;
        this.callbackMode = 0;
        this.spriteX = 0;
        this.spriteY = 0;
        this.speakerName = "";
        this.markedText = "";
        this.marker = "";
        this.frameIndex = 0;
        this.tick = 0;
        this.frameCounter = 0;
        this.cursorFrame = 0;
        this.cursorSpacing = 2;
        this.tickInterval = 4;
        this.speedTicks = 1;
        this.currentChar = "";
        this.nextChar = "";
        this.totalLength = 0;
        this.penX = 0;
        this.penY = 0;
        this.kerning = 0;
        this.drawX = 0;
        this.drawY = 0;
        this.charIndex = 0;
        this.charsPerTick = 1;
        this.lineFull = false;
        this.snapshotPending = false;
        this.cursorX = 0;
        this.cursorY = 0;
        this.glyph = new int[4];
        this.glyphX = 0;
        this.glyphY = 0;
        this.glyphW = 0;
        this.glyphH = 0;
        this.nextIndex = 0;
        this.markup = false;
        this.mode = 0;
        this.screen = MainCanvas.graphicsContext;
        // With boxWidth 240 and boxHeight 70 the box sits at x 0, y 250, flush with the bottom of
        // the screen.
        this.originX = (240 - this.boxWidth) / 2;
        this.originY = 320 - this.boxHeight;
    }

    /**
     * Builds a one-entry script with a fixed speaker; an empty speaker argument falls back to the
     * entry's speaker.
     */
    public final void show(NpcInfo info, String speaker) {
        this.callbackMode = 0;
        this.speakerFixed = true;
        this.script = new ItemBag(ChapterLoader.instance);
        if (speaker.length() > 0) {
            this.speaker = speaker;
        } else {
            this.speaker = info.speaker;
        }
        this.script.add(info);
    }

    /**
     * Entries then name their own speakers, since speaker is cleared and speakerFixed is off.
     */
    private void setScript(ItemBag chapter) {
        this.callbackMode = 0;
        this.speaker = "";
        this.speakerFixed = false;
        this.script = chapter;
    }

    /**
     * The argument is the key to load; the loaded content is also published as
     * GameUtil.currentText before being parsed into a chapter.
     */
    public final void showText(String text) {
        this.callbackMode = 0;
        String content = GameUtil.loadText(text);
        GameUtil.currentText = content;
        this.setScript(ChapterLoader.parseChapter(content, text));
    }

    /**
     * Loads content under keyFor(text), parses the single entry named by text and shows it with
     * the given speaker.
     */
    public final void showWithSpeaker(String text, String speaker) {
        this.callbackMode = 0;
        String content = GameUtil.loadText(TalkBox.keyFor(text));
        GameUtil.currentText = content;
        this.show(ChapterLoader.parseNpc(content, text), speaker);
    }

    /**
     * callbackMode is set last because setScript resets it to 0.
     */
    public final void showWithCallback(String text, Callback callback) {
        this.callback = callback;
        String content = GameUtil.loadText(text);
        GameUtil.currentText = content;
        this.setScript(ChapterLoader.parseChapter(content, text));
        this.callbackMode = 1;
    }

    /**
     * Takes the part of text before the first underscore and appends "_g", so "intro_2" maps to
     * "intro_g".
     */
    public static String keyFor(String text) {
        StringBuffer buffer = new StringBuffer();
        String s = GameUtil.splitString(text, "_")[0];
        buffer.append(s);
        buffer.append("_g");
        return buffer.toString();
    }

    public final void requestAdvance() {
        // Only acts while this dialog is on top of the history stack and an entry is showing.
        if (MainCanvas.peekHistory().equals(ImageAssets.code2) && !this.idle) {
            this.advanceRequested = true;
        }
    }

    public final void begin() {
        GameUtil.isSelected = true;
        MainCanvas.pushHistory(ImageAssets.code2);
        this.screen = MainCanvas.graphicsContext;
        // History was already pushed above, so a null or empty script calls finish to pop it
        // again.
        if (this.script == null || this.script.entries.size() == 0) {
            this.finish();
            return;
        }
        this.cursorImage = ImageAssets.getWaitImage();
        this.background = ImageAssets.getDialogImage();
        // The buffer is allocated on each begin and dropped in finish.
        this.buffer = Image.createImage(this.boxWidth, this.boxHeight);
        this.idle = false;
        this.nextIndex = 0;
        this.prepareNext();
    }

    /**
     * Returns false when all entries are used up, or when no speaker source is found outside
     * callback mode; otherwise true, also after printing a caught exception.
     */
    private boolean prepareNext() {
        try {
            if (this.nextIndex == this.script.entries.size()) {
                return false;
            }
            NpcInfo entry = (NpcInfo)this.script.entries.elementAt(this.nextIndex);
            Labeled source = null;
            if (!this.speakerFixed) {
                this.speaker = entry.speaker;
            }
            // An empty speaker means the first member of the active party speaks.
            if (this.speaker.length() == 0) {
                this.speaker = ((PlayerCharacter)Party.active.elementAt(0)).key;
            }
            // Sources are tried in the order game state, party, skill registry, items; the first
            // hit wins and sets the side.
            if (MainCanvas.gameState != null && (source = MainCanvas.gameState.lookup(this.speaker)) != null) {
                this.side = 2;
            }
            if (source == null && (source = Party.findById(this.speaker)) != null) {
                this.side = 1;
            }
            if (source == null && (source = SkillRegistry.findByKey(this.speaker)) != null) {
                this.side = 1;
            }
            if (source == null && MainCanvas.items != null && (source = MainCanvas.findItem(this.speaker)) != null) {
                this.side = 2;
            }
            // Without a source a plain script ends the dialog, while callback mode lets the
            // callback supply the name and icon.
            if (source == null) {
                if (this.callbackMode != 1) {
                    this.idle = true;
                    this.finish();
                    return false;
                }
                source = this.callback;
            }
            this.speakerName = source.getLabel();
            this.portrait = source.getIcon();
            // The portrait strip is cut into 48-pixel-wide frames; render alternates frames 0 and
            // 1 while typing.
            this.sprite = new Sprite(this.portrait, 48, this.portrait.getHeight());
            this.frameWidth = 48;
            this.frameHeight = 48;
            // Example: (70 - 48) / 2 gives a margin of 11, so side 1 has the portrait at x 11 and
            // text from 70, and side 2 the portrait at 181 and text from 0.
            int spriteMargin = (this.boxHeight - this.frameHeight) / 2;
            if (this.side == 1) {
                this.textX = spriteMargin + this.frameWidth + spriteMargin;
                this.spriteX = spriteMargin;
            } else if (this.side == 2) {
                this.textX = 0;
                this.spriteX = this.boxWidth - this.frameWidth - spriteMargin;
            }
            this.spriteY = spriteMargin;
            this.textY = 0;
            // 240 - 22 - 48 gives 170; after the padding below, the text area is 162 wide and 62
            // high, with text starting 4 pixels in.
            this.lineWidth = this.boxWidth - (spriteMargin << 1) - this.frameWidth;
            this.lineHeight = this.boxHeight;
            this.lineHeight -= this.padding << 1;
            this.lineWidth -= this.padding << 1;
            this.textX += this.padding;
            this.textY += this.padding;
            this.text = entry.text;
            // The speaker name is typed as part of the text and highlighted along with the entry's
            // words.
            this.text = this.speakerName + ":" + this.text;
            this.markedText = "";
            // The combined highlight list is stored back on the entry object itself.
            if (entry.highlights.length() > 0) {
                entry.highlights = this.speakerName + "|" + entry.highlights;
            } else {
                entry.highlights = this.speakerName;
            }
            if (entry.highlights.length() > 0) {
                // highlighted words are masked with '#' so they can be drawn tinted
                this.markup = true;
                this.markedText = this.text;
                String[] tokens = GameUtil.splitString(entry.highlights, "|");
                for (int idx = 0; idx < tokens.length; ++idx) {
                    this.marker = "";
                    for (int ci = 0; ci < tokens[idx].length(); ++ci) {
                        this.marker = this.marker + "#";
                    }
                    // Each marker has its token's length, so markedText stays aligned with text;
                    // for text "Bo:hi" and token "Bo" it becomes "##:hi".
                    this.markedText = GameUtil.replaceAll(this.markedText, tokens[idx], this.marker);
                }
            } else {
                this.markup = false;
            }
            this.charsPerTick = 1;
            this.tick = 0;
            this.nextChar = "";
            this.totalLength = this.text.length();
            this.charIndex = 0;
            this.penX = 0;
            this.penY = 0;
            this.lineFull = false;
            this.bufferGraphics = this.buffer.getGraphics();
            this.bufferGraphics.drawImage(this.background, 0, 0, 0);
            // Centers the 9-pixel-wide wait cursor 11 pixels above the bottom: x 115, y 59.
            this.cursorX = (this.boxWidth - 9) / 2;
            this.cursorY = this.boxHeight - 11;
            ++this.nextIndex;
        }
        catch (Exception e2) {
            e2.printStackTrace();
        }
        return true;
    }

    public final void render() {
        // Draws nothing unless the dialog is selected and an entry is showing.
        if (!GameUtil.isSelected) {
            return;
        }
        if (this.idle) {
            return;
        }
        // Runs on the call after the page filled, so the stored page holds all of its characters
        // and the portrait on frame 0.
        if (this.snapshotPending) {
            this.sprite.setFrame(0);
            this.sprite.setPosition(this.spriteX, this.spriteY);
            this.sprite.paint(this.bufferGraphics);
            this.snapshot = Image.createImage(this.buffer);
            this.snapshotPending = false;
        }
        this.charsPerTick = 1;
        ++this.frameCounter;
        // Calls that miss the speed gate return before the buffer is copied to the screen.
        if (this.frameCounter != this.speedTicks) {
            return;
        }
        this.frameCounter = 0;
        if (this.advanceRequested) {
            // Page finished: move on to the next entry if the text is used up, otherwise clear the
            // box and continue the same text on a new page.
            if (this.lineFull) {
                if (this.totalLength <= this.charIndex || this.totalLength == 0) {
                    // prepareNext may already have set idle and called finish, and the idle check
                    // keeps finish from running twice.
                    if (!this.prepareNext() && !this.idle) {
                        this.idle = true;
                        this.finish();
                    }
                } else {
                    this.lineFull = false;
                    this.penX = 0;
                    this.penY = 0;
                    this.bufferGraphics.drawImage(this.background, 0, 0, 0);
                    this.tick = 0;
                }
            } else {
                // Advancing mid-page types all remaining characters in this call; the loop still
                // stops when the page fills.
                this.charsPerTick = this.totalLength - this.charIndex;
            }
            this.advanceRequested = false;
        } else if (this.lineFull) {
            // While waiting, the stored page is restored under the cursor, which bobs through
            // offsets of 0, 2 and 4 pixels.
            this.bufferGraphics.drawImage(this.snapshot, 0, 0, 0);
            this.bufferGraphics.drawImage(this.cursorImage, this.cursorX, this.cursorY + this.cursorFrame * this.cursorSpacing, 0);
            ++this.cursorFrame;
            if (this.cursorFrame == 3) {
                this.cursorFrame = 0;
            }
        }
        if (!this.lineFull) {
            // The portrait alternates frames 0 and 1 every tickInterval typing steps, every 4th
            // with the defaults.
            if (this.tick == 0) {
                this.sprite.setFrame(this.frameIndex);
                this.sprite.setPosition(this.spriteX, this.spriteY);
                this.sprite.paint(this.bufferGraphics);
                ++this.frameIndex;
                if (this.frameIndex == 2) {
                    this.frameIndex = 0;
                }
            }
            ++this.tick;
            if (this.tickInterval == this.tick) {
                this.tick = 0;
            }
            for (int step = 0; step < this.charsPerTick; ++step) {
                ++this.charIndex;
                // charIndex is one ahead of the character being read; passing the end marks the
                // page finished.
                if (this.charIndex - 1 >= this.text.length()) {
                    this.lineFull = true;
                    this.snapshotPending = true;
                    break;
                }
                String token = this.text.substring(this.charIndex - 1, this.charIndex - 1 + 1);
                if (this.markup) {
                    this.currentChar = this.markedText.substring(this.charIndex - 1, this.charIndex - 1 + 1);
                }
                this.drawX = this.textX + this.penX;
                this.drawY = this.textY + this.penY;
                this.glyph = TextRenderer.findGlyph(token);
                this.glyphX = this.glyph[0];
                this.glyphY = this.glyph[1];
                this.glyphW = this.glyph[2];
                this.glyphH = this.glyph[3];
                // glyphX -1 means the character is missing from the font image, so it is measured
                // and drawn as a 12-pixel-high string instead.
                if (this.glyphX > -1) {
                    this.charWidth = this.glyphW;
                    this.charHeight = this.glyphH;
                } else {
                    this.charWidth = TextRenderer.measureText(token);
                    this.charHeight = 12;
                }
                this.penX += this.charWidth + this.charSpacing;
                if (this.charIndex < this.totalLength) {
                    this.nextChar = this.text.substring(this.charIndex - 1 + 1, this.charIndex - 1 + 1 + 1);
                    // Room for the next character is estimated as 6 pixels when its glyph index is
                    // at most narrowLimit, else 12. Example: with lineWidth 162 and penX 152, a
                    // wide next character needs 164, so the pen wraps.
                    this.kerning = TextRenderer.indexOfGlyph(this.nextChar) <= TextRenderer.narrowLimit ? 6 : 12;
                } else {
                    this.kerning = 0;
                }
                if (this.penX + this.kerning > this.lineWidth) {
                    this.penX = 0;
                    this.penY += this.charHeight + this.lineSpacing;
                }
                // When the next row would not fit, the pen resets and the box waits for an
                // advance; the current character is still drawn at its computed position below.
                // With 12-pixel characters spaced by 2, rows sit at 0, 14, 28 and 42 within 62.
                if (this.penY + this.charHeight > this.lineHeight) {
                    this.penX = 0;
                    this.penY = 0;
                    this.lineFull = true;
                }
                if (this.glyphX > -1) {
                    if (this.markup) {
                        // A '#' at this index of markedText marks a highlighted character, which
                        // is drawn tinted.
                        if (this.currentChar.equals("#")) {
                            TextRenderer.drawTintedRegion(-26852, this.glyph[0], this.glyph[1], this.glyph[2], this.glyph[3], this.drawX, this.drawY, this.bufferGraphics);
                        } else {
                            this.bufferGraphics.drawRegion(TextRenderer.fontImage, this.glyphX, this.glyphY, this.glyphW, this.glyphH, 0, this.drawX, this.drawY, 0);
                        }
                    } else {
                        this.bufferGraphics.drawRegion(TextRenderer.fontImage, this.glyphX, this.glyphY, this.glyphW, this.glyphH, 0, this.drawX, this.drawY, 0);
                    }
                } else {
                    this.bufferGraphics.drawString(token, this.drawX, this.drawY, 0);
                }
                // The last character ends the page even if room remains.
                if (this.totalLength <= this.charIndex) {
                    this.lineFull = true;
                }
                if (this.lineFull) {
                    this.snapshotPending = true;
                    break;
                }
            }
        }
        // finish sets background to null, so nothing is copied once the dialog has ended.
        if (this.background != null) {
            this.screen.drawImage(this.buffer, this.originX, this.originY, 0);
        }
    }

    /**
     * Pops this dialog's history entry, clears the selection flag and drops the images; a later
     * begin loads them again.
     */
    private void finish() {
        MainCanvas.popNamed(ImageAssets.code2);
        GameUtil.isSelected = false;
        this.background = null;
        this.cursorImage = null;
        this.buffer = null;
        if (this.mode == 3) {
            MainCanvas.gameState.endTalk();
        }
    }
}
