/*
 * Shows a failure screen that types a loaded text over a background into a 240x320 off-screen
 * image, then returns to the main menu. The constructor sets up the fields and runs the first step
 * of updateTyping, which draws the background and starts typing. Each render runs one step of
 * updateTyping and copies the buffer to the screen, so typing speed follows the render rate.
 * update acts only on a finished screen, and the render after it frees the images and switches to
 * a MainMenuScreen.
 */
package stone.screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import stone.main.MainCanvas;
import stone.ui.Scene;
import stone.util.GameUtil;
import stone.util.MusicPlayer;
import stone.util.TextRenderer;

/**
 * Failure scene that types text "006" one character per render. state holds the current state.
 * The STATE_ fields are only compared against it and never change.
 */
public final class FailureScreen
  implements Scene
{
  private int state = 0;
  private int STATE_START = 1;
  private int STATE_TYPING = 2;
  private int STATE_DONE = 3;
  private int STATE_LEAVE = 4;
  private String message;
  private Image background;
  private Image buffer;
  private Graphics graphics;
  /**
   * Guards render: it stays false until the constructor has built the buffer and text, and goes
   * back to false on leaving so later renders do nothing.
   */
  private boolean ready = false;
  /**
   * One character is drawn every frameDelay renders; with 1 that is every render.
   */
  private int frameDelay = 1;
  private int frameCounter = 0;
  private int charGap;
  private int lineHeight;
  private int drawY;
  private int wrapWidth;
  private int startX;
  private int startY;
  private int charIndex;
  private int textLength;
  private int cursorX;
  private int charWidth;
  private int nextCharWidth;
  private int absoluteY;
  private int absoluteX;
  private String currentChar;
  
  public FailureScreen()
  {
    MainCanvas.gameState = null;
    this.background = GameUtil.loadImage("/u/over");
    this.message = GameUtil.loadText("006");
    this.buffer = Image.createImage(240, 320);
    this.graphics = this.buffer.getGraphics();
    
    this.state = this.STATE_START;
    MusicPlayer.playForScreen("failure", false);
    this.charGap = 2;
    updateTyping();
    
    this.ready = true;
  }
  
  private void updateTyping()
  {
    if (this.state == this.STATE_START)
    {
      this.startX = 30;
      this.startY = 230;
      this.wrapWidth = 180;
      this.charIndex = 0;
      this.textLength = this.message.length();
      this.cursorX = 0;
      this.drawY = 0;
      this.lineHeight = 18;
      this.graphics.drawImage(this.background, 0, 0, 0);
      this.state = this.STATE_TYPING;
    }
    else if (this.state == this.STATE_TYPING)
    {
      this.frameCounter += 1;
      if (this.frameCounter != this.frameDelay) {
        return;
      }
      this.frameCounter = 0;
      // Typing ends one step after the last character is drawn: the step that finds charIndex at
      // textLength sets STATE_DONE and draws nothing.
      if (this.charIndex >= this.textLength)
      {
        this.state = this.STATE_DONE;
        this.startX = 36;
        this.startY = 36;
        return;
      }
      this.charIndex += 1;
      this.currentChar = this.message.substring(this.charIndex - 1, this.charIndex);
      



      this.absoluteX = (this.cursorX + this.startX);
      this.charWidth = TextRenderer.measureText(this.currentChar);
      // cursorX moves past the character plus charGap; the wrap test below subtracts that gap
      // again so trailing spacing does not count toward wrapWidth.
      this.cursorX += this.charWidth + this.charGap;
      // startY is the vertical origin while typing. The first line is at y 230 and the second
      // at 230 + 18 + 2 = 250.
      this.absoluteY = (this.drawY + this.startY);
      TextRenderer.drawTextLine(this.currentChar, this.absoluteX, this.absoluteY, 0, this.graphics);
      if (this.charIndex < this.textLength)
      {
        String nextChar = this.message.substring(this.charIndex, this.charIndex + 1);
        



        this.nextCharWidth = TextRenderer.measureText(nextChar);
      }
      else
      {
        this.nextCharWidth = 0;
      }
      // Wraps before the next character would overflow: with cursorX 168 and a next character 16
      // wide, 168 + 16 - 2 = 182 exceeds 180, so cursorX resets and drawY grows by 20.
      if (this.cursorX + this.nextCharWidth - this.charGap > this.wrapWidth)
      {
        this.cursorX = 0;
        this.drawY += this.lineHeight + this.charGap;
      }
    }
    else if (this.state != this.STATE_DONE)
    {
      if (this.state == this.STATE_LEAVE)
      {
        // ready goes false first so a later render cannot reach updateTyping with the freed
        // fields.
        this.ready = false;
        this.graphics = null;
        this.background = null;
        this.buffer = null;
        this.message = null;
        System.gc();
        
        MainCanvas.clearHistory();
        MainCanvas.setScene(new MainMenuScreen(2));
      }
    }
  }
  
  public final void update()
  {
    // Input has no effect while typing; only a finished screen moves on to leaving.
    if (this.state == this.STATE_DONE) {
      this.state = this.STATE_LEAVE;
    }
  }
  
  public final boolean render(Graphics g)
  {
    if (this.ready)
    {
      updateTyping();
      // buffer is null after the leave step, so that render draws nothing.
      if (this.buffer != null) {
        g.drawImage(this.buffer, 0, 0, 0);
      }
    }
    return false;
  }
  
  public final void show() {}
  
  public final void hide() {}
  
  public final void dispose() {}
}
