/*
 * Types a loaded story text over a background into a 240x320 off-screen image, then draws a second
 * loaded page, then returns to the main menu. state runs 1 set-up, 2 typing, 3 page drawing, 4
 * waiting, 5 leaving. render performs the step for the current state and copies the buffer to the
 * screen. update moves 2 to 3 only after the last character is typed, and 4 to 5. The constructor
 * runs the set-up step itself, so renders begin in state 2.
 */
package stone.screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import stone.main.MainCanvas;
import stone.ui.Scene;
import stone.util.GameUtil;
import stone.util.MusicPlayer;
import stone.util.TextRenderer;

public final class StoryScreen
  implements Scene
{
  private int state = 0;
  private String text;
  private Image background;
  private Image buffer;
  private Graphics bufferGraphics;
  /**
   * Stays false until the constructor finishes and goes false again on leaving, so render skips
   * updateState.
   */
  private boolean ready = false;
  private int frameDelay = 1;
  private int frameCounter = 0;
  private int charGap;
  private int lineHeight;
  private int lineY;
  private int lineWidth;
  private int startX;
  private int startY;
  private int charIndex;
  private int textLength;
  private int cursorX;
  private int charWidth;
  private int nextCharWidth;
  private int drawY;
  private int drawX;
  private String currentChar;
  
  public StoryScreen()
  {
    MainCanvas.gameState = null;
    this.background = GameUtil.loadImage("/u/continue");
    this.text = GameUtil.loadText("005");
    this.buffer = Image.createImage(240, 320);
    this.bufferGraphics = this.buffer.getGraphics();
    
    this.state = 1;
    this.charGap = 2;
    MusicPlayer.playForScreen("gamestart", true);
    updateState();
    
    this.ready = true;
  }
  
  private void updateState()
  {
    if (this.state == 1)
    {
      this.startX = 20;
      this.startY = 20;
      this.lineWidth = 120;
      this.lineHeight = 18;
      this.charIndex = 0;
      this.textLength = this.text.length();
      this.cursorX = 0;
      this.lineY = 0;
      this.frameCounter = 0;
      this.bufferGraphics.drawImage(this.background, 0, 0, 0);
      
      this.state = 2;
      return;
    }
    if (this.state == 2)
    {
      this.frameCounter += 1;
      if (this.frameCounter != this.frameDelay) {
        return;
      }
      this.frameCounter = 0;
      // Once every character is drawn, typing idles until update moves to state 3.
      if (this.charIndex >= this.textLength) {
        return;
      }
      this.charIndex += 1;
      this.currentChar = this.text.substring(this.charIndex - 1, this.charIndex);
      



      this.drawX = (this.cursorX + this.startX);
      this.charWidth = TextRenderer.measureText(this.currentChar);
      this.cursorX += this.charWidth + this.charGap;
      this.drawY = (this.lineY + this.startY);
      // The backslash itself is not drawn and the wrap test is skipped for it; every later line
      // keeps the 220 width.
      if (this.currentChar.equals("\\"))
      {
        // a backslash starts a new, wider line
        this.cursorX = 0;
        this.lineY += this.lineHeight + this.charGap;
        
        this.lineWidth = 220;
        return;
      }
      TextRenderer.drawTextLine(this.currentChar, this.drawX, this.drawY, 0, this.bufferGraphics);
      if (this.charIndex < this.textLength)
      {
        String nextChar = this.text.substring(this.charIndex, this.charIndex + 1);
        



        this.nextCharWidth = TextRenderer.measureText(nextChar);
      }
      else
      {
        this.nextCharWidth = 0;
      }
      // Wraps before the next character would overflow: with cursorX 110 and a next character 14
      // wide, 110 + 14 - 2 = 122 exceeds 120, so the line moves down by 20.
      if (this.cursorX + this.nextCharWidth - this.charGap > this.lineWidth)
      {
        this.cursorX = 0;
        this.lineY += this.lineHeight + this.charGap;
      }
    }
    else if (this.state == 3)
    {
      this.bufferGraphics.drawImage(this.background, 0, 0, 0);
      this.startX = 20;
      this.startY = 60;
      String pageText = GameUtil.loadText("003");
      String[] parts = GameUtil.splitString(pageText, "\\");
      for (int i = 0; i < parts.length; i++)
      {
        // Each backslash-separated part is wrapped to lineWidth, which is 220 if the typed text
        // held a backslash and 120 otherwise; parts start 36 pixels apart from y 60.
        TextRenderer.drawWrappedText(parts[i], "", this.startX, this.startY, this.lineWidth, 0, this.bufferGraphics);
        this.startY += 36;
      }
      this.state = 4;
    }
    else if (this.state == 4) {}
    else if (this.state == 5)
    {
      this.bufferGraphics = null;
      this.background = null;
      this.buffer = null;
      this.text = null;
      // With buffer null and ready false, later renders draw nothing.
      this.ready = false;
      System.gc();
      
      MainCanvas.clearHistory();
      MainCanvas.setScene(new MainMenuScreen(2));
    }
  }
  
  public final void update()
  {
    if ((this.state == 2) && (this.charIndex >= this.textLength))
    {
      this.state = 3;
    }
    else if (this.state == 4)
    {
      this.state = 5;
    }
  }
  
  public final boolean render(Graphics g)
  {
    if (this.ready)
    {
      updateState();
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
