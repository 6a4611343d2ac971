/*
 * Runs a hero's command turn in battle. It moves through three phases: a command panel (phase 1),
 * a scrolling list of magic, supplies or shop goods (phase 2), and choosing a target among enemy
 * or party sprites (phase 3). refresh() redraws an off-screen buffer and the tap hotspot list, but
 * only when needsRedraw is set. paint() copies that buffer to the screen every frame and adds the
 * cursor. handleInput() turns keys, and taps that hit a hotspot, into phase changes; these end in
 * the owner's startAction and close(). start() must run first, because it pushes the history entry
 * that handleInput checks and it makes the screen active.
 */
package stone.screen;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import stone.data.ItemDef;
import stone.data.ItemInfo;
import stone.data.ItemLoader;
import stone.data.ItemStock;
import stone.data.Party;
import stone.data.PlayerCharacter;
import stone.data.ShopItemLoader;
import stone.data.TaskRequest;
import stone.main.MainCanvas;
import stone.ui.AnchoredSprite;
import stone.ui.BattleScene;
import stone.ui.MessageBox;
import stone.ui.YesNoDialog;
import stone.util.GameUtil;
import stone.util.ImageAssets;
import stone.util.ScrollMenu;
import stone.util.TextRenderer;

public final class BattleScreen {
  private BattleScene owner;
  private ScrollMenu listPanel;
  /**
   * Both lists are cleared on every refresh; a tap is tested against staticHotspots first, then
   * targetHotspots.
   */
  private Vector staticHotspots;
  private Vector targetHotspots;
  private Vector menuItems = new Vector(10);
  private ItemInfo selectedSkill = null;
  private ItemDef selectedGoods = null;
  /**
   * 1 is the command panel, 2 is the list chosen by selectedOption (1, 2 or 5), and 3 is target
   * selection.
   */
  private int phase = 0;
  /**
   * Integer.MIN_VALUE means no pending scroll action; a tapped arrow hotspot sets 1 or 2, which
   * handleInput replays as a key press.
   */
  private int pendingAction = Integer.MIN_VALUE;
  /**
   * Screen position of the current buffer, used by drawAt and to turn a tap into buffer
   * coordinates for relative hotspots.
   */
  private int offsetX = 0;
  private int offsetY = 0;
  private int bufferWidth;
  private int bufferHeight;
  private int panelX = 0;
  private int panelY = 0;
  /**
   * Size of the phase 1 command panel; the constructor centres it horizontally and places it a
   * third of the way down.
   */
  private int panelWidth = 64;
  private int panelHeight = 136;
  private int menuX = 0;
  private int menuY = 0;
  /**
   * Pixel gap between a target sprite and its pointer arrow.
   */
  private int cursorGap = 5;
  /**
   * The pointer is drawn this many pixels beyond its anchor, and the same value is passed to
   * setAnimation.
   */
  private int pointOffset = 2;
  private Image backImage = null;
  private Image smsIcon;
  private Image battleBuffer = null;
  private Image panelBuffer = null;
  private boolean needsRedraw = false;
  /**
   * Result of the last magic cost check; when false, confirmListChoice shows the refusal message.
   */
  private boolean canAfford = true;
  private MessageBox messageBox;
  private YesNoDialog dialogBox;
  private ItemMenuScreen itemMenu;
  private Graphics bufferGraphics;
  /**
   * Set to 1 by start(); only a hotspot's menuStateValue changes it after that.
   */
  private int menuState = 0;
  /**
   * Index into menuLabels; options 1, 2 and 5 select the list shown in phase 2.
   */
  private int selectedOption = -1;
  /**
   * Index into menuItems for phase 2; up and down wrap around the ends.
   */
  private int selectedRow = 0;
  private int selectedEnemy = -1;
  private int selectedTarget = -1;
  /**
   * Holds targetEnemyMode or targetRoleMode while in phase 3, and selects which sprites get
   * hotspots and pointers.
   */
  private int targetMode = -1;
  private int targetEnemyMode = 1;
  private int targetRoleMode = 2;
  /**
   * The order is significant: the indices 0 to 6 are the option numbers tested across handleInput,
   * confirmMenuChoice and useSelectedTarget.
   */
  private String[] menuLabels = new String[] { "攻击", "魔法", "物品", "防御", "逃跑", "商店", "秘笈" };
  private boolean active = false;
  private int defaultRows = 8;
  private Graphics screenGraphics;
  private int backX; 
  private int backY; 
  private int smsX;
  private int smsY;
  /**
   * paintMenu toggles blinkFrame between 0 and 2 every third call to make the cursor arrow bounce.
   */
  private int blinkFrame = 0;
  private int blinkCounter = 0;
  private PlayerCharacter currentRole;
  /**
   * Text of the highlighted list row, shown in the status bar.
   */
  private String hoverText;
  /**
   * Number of rows passed to the scroll bar painter.
   */
  private int visibleRows = 7;
  /**
   * Coin exchange request; update() runs it, and paint() or handleInput drops it once it is done
   * or no longer running.
   */
  private TaskRequest exchangeTask;
  /**
   * Drawn at the bottom corners by paint(); overlayImage switches between the sms icon (command
   * panel) and back1Image (after a command is chosen).
   */
  private Image backgroundImage; 
  private Image overlayImage;
  
  public BattleScreen(BattleScene battleScene)
	{
		// The message box and yes/no dialog are shared instances from MainCanvas; this screen also
		// registers itself in MainCanvas.soundPlayer.
		this.messageBox = MainCanvas.graphicsManager;
		this.dialogBox = MainCanvas.yesNoDialog;
		MainCanvas.soundPlayer = this;
		
		this.owner = battleScene;
		this.staticHotspots = new Vector(10);
		this.targetHotspots = new Vector(10);
		this.menuX = 34;
		this.menuY = 38;

		// With the 64x136 panel this gives x = (240 - 64) / 2 = 88 and y = (320 - 136) / 3 = 61.
		this.panelX = (240 - this.panelWidth) / 2;
		this.panelY = (320 - this.panelHeight) / 3;

		this.backImage = GameUtil.loadImage("/u/battle_back");
		this.selectedEnemy = 0;
		this.selectedTarget = 0;
		this.panelBuffer = Image.createImage(this.panelWidth, this.panelHeight);
		this.smsIcon = GameUtil.loadImage("/u/sms");
		this.listPanel = new ScrollMenu();
		// needsRedraw is still false here, so this call returns without touching the still-null
		// bufferGraphics.
		this.paintMenu(false);
		}
 
  public final void start() {
    // Puts the two corner icons on the bottom row, y 307: one at the left edge and the sms icon at
    // x 227.
    this.backX = 1;
    
    this.backY = 307;
    
    this.smsX = 227;
    
    this.smsY = this.backY;
    GameUtil.isOpen = true;
    // While code8 stays on top of the history, handleInput treats input as battle commands;
    // close() pops it.
    MainCanvas.pushHistory(ImageAssets.code8);
    this.battleBuffer = null;
    
    this.menuItems.removeAllElements();
    
    this.selectedOption = 0;
    
    // Every turn starts at the command panel with the first option selected and a forced rebuild.
    this.menuState = 1;
    this.phase = 1;
    this.active = true;
    this.needsRedraw = true;
    
    this.backgroundImage = ImageAssets.okImage;
    
    this.overlayImage = this.smsIcon;
    
    refresh();
  }

  
  private void loadSkillList() {
    // Each entry of the current unit's skill string becomes one String[] of comma-separated
    // fields, where field 0 is the item key and field 1 the display name.
    String[] skillStrings = GameUtil.splitString(this.owner.currentUnit.skills, "");
    
    for (int idx = 0; idx < skillStrings.length; idx++) {
      String[] skillParts = GameUtil.splitString(skillStrings[idx], ",");
      
      // the first entry is the plain attack, not a spell
      if (idx != 0)
      {
        this.menuItems.addElement(skillParts);
      }
    } 
  }
  
  /**
   * Does nothing unless a caller has set needsRedraw first. Phase 1 draws into a panel-sized
   * buffer at the panel position, phase 2 into a 172x204 buffer at (34, 38), and phase 3 gets no
   * buffer, only hotspots over the battle sprites.
   */
  private void refresh() {
    if (!this.needsRedraw)
    {
      return;
    }
    
    this.screenGraphics = MainCanvas.graphicsContext;
    
    // Dropping the buffer first means phase 3 ends with battleBuffer and bufferGraphics both null,
    // so paint() draws no panel during target selection.
    this.battleBuffer = null;
    
    this.bufferGraphics = null;
    
    // Hotspots are rebuilt from scratch so tap tests always match what was drawn last.
    this.staticHotspots.removeAllElements();
    
    if (this.needsRedraw)
    {
      this.targetHotspots.removeAllElements();
    }
    
    if (this.phase == 1) {
      this.bufferWidth = this.panelWidth;
      
      this.bufferHeight = this.panelHeight;
      
      this.offsetX = this.panelX;
      
      this.offsetY = this.panelY;
      
      this.battleBuffer = Image.createImage(this.bufferWidth, this.bufferHeight);
      
      this.bufferGraphics = this.battleBuffer.getGraphics();
    }
    else if (this.phase != 3) {
      this.bufferWidth = 172;
      
      this.bufferHeight = 204;
      
      this.offsetX = this.menuX;
      
      this.offsetY = this.menuY;
      
      this.battleBuffer = Image.createImage(this.bufferWidth, this.bufferHeight);
      
      this.bufferGraphics = this.battleBuffer.getGraphics();
    } 
    
    if (this.phase == 1) {
      paintMenu(false);
    }
    else if (this.phase == 2) {
      if (this.selectedOption == 1) {
        paintMagicList(false);
      }
      else if (this.selectedOption == 2) {
        paintGoodsList(false);
      }
      else if (this.selectedOption == 5) {
        paintShopList(false);
      }
    
    } else if (this.phase == 3) {
      if (this.targetMode == this.targetEnemyMode) {
        // An index left over from a larger enemy list falls back to 0; for example, 3 with two
        // enemies becomes 0.
        this.selectedEnemy = (this.selectedEnemy >= this.owner.enemyList.size()) ? 0 : this.selectedEnemy;
        
        for (int idx = 0; idx < this.owner.enemyList.size(); idx++) {
          this.owner.currentSprite = this.owner.layerManager.findByName("enemy_" + idx);
          
          BattleHotspot hotspot = new BattleHotspot();
          
          // Enemy hotspots take the sprite's screen position, so relative is false and the tap
          // test uses the raw pointer coordinates.
          hotspot.relative = false;
          
          hotspot.phaseValue = 3;
          
          hotspot.selectedEnemyValue = idx;
          
          hotspot.left = this.owner.currentSprite.x;
          
          hotspot.top = this.owner.currentSprite.y;
          
          hotspot.width = this.owner.currentSprite.getWidth();
          
          hotspot.height = this.owner.currentSprite.getHeight();
          
          this.targetHotspots.addElement(hotspot);
        
        }
      
      } else if (this.targetMode == this.targetRoleMode) {
        buildRoleSprites();
      }
    
    }
    // Clearing the flag lets paint() reuse the buffer every frame instead of redrawing labels and
    // lists.
    this.needsRedraw = false;
  }
  
  /**
   * With a redraw pending, draws every label into the buffer and adds a relative 24x12 hotspot at
   * x 30 for each one. Rows are 18 pixels apart starting at y 8, so label 3 sits at y 62. With
   * withSelection, it copies the buffer to the screen and draws the highlight and arrow over it.
   */
  private void paintMenu(boolean withSelection) {
    if (this.needsRedraw) {
    	
      this.bufferGraphics.drawImage(this.backImage, 0, 0, 0);
      
      int rowSpacing = 18; 
	  
	
      for (int idx = 0; idx < this.menuLabels.length; idx++) {
        int yPos = 8 + idx * rowSpacing;
        
        TextRenderer.drawTextLine(this.menuLabels[idx], 30, yPos, 0, this.bufferGraphics);
        
        BattleHotspot hotspot = new BattleHotspot();
        
        hotspot.phaseValue = 1;
        
        hotspot.selectedOptionValue = idx;
        
        hotspot.relative = true;
        
        hotspot.left = 30;
        
        hotspot.top = yPos;
        
        hotspot.width = 24;
        
        hotspot.height = 12;
        
        this.targetHotspots.addElement(hotspot);
      } 
    } 
    
    // The range check skips the cursor while selectedOption is still -1, its value before start().
    if (withSelection && this.selectedOption >= 0 && this.selectedOption < this.menuLabels.length) {
      int yPos = 8 + this.selectedOption * 18; 
      
      // the cursor arrow bounces every third frame
      this.blinkCounter++;
      
      // The counter flips the frame on every third call, so the arrow's x moves between 4 and 6.
      if (this.blinkCounter >= 3) {
        if (this.blinkFrame == 0) {
          this.blinkFrame = 2;
        }
        else {
          this.blinkFrame = 0;
        } 
        
        this.blinkCounter = 0;
      } 
      
      drawAt(this.battleBuffer, 0, 0);
      
      // This draws straight onto the screen, so the panel offset is added by hand instead of going
      // through drawAt.
      TextRenderer.drawStyledText(this.menuLabels[this.selectedOption], this.menuLabels[this.selectedOption], 1, 30 + this.offsetX, yPos + this.offsetY, 0, this.screenGraphics);
      
      drawAt(ImageAssets.arrowRightImage, this.blinkFrame + 4, yPos + 1);
    } 
  }
  
  /**
   * Adds one absolute hotspot per active party member, sized from the sprite named role_<index>; a
   * tap on it sets selectedTarget and phase 3. currentRole is left as the last member.
   */
  private void buildRoleSprites() {
    for (int idx = 0; idx < Party.active.size(); idx++) {
      PlayerCharacter character = (PlayerCharacter)Party.active.elementAt(idx);
      
      this.currentRole = character;
      
      this.owner.currentSprite = this.owner.layerManager.findByName("role_" + idx);
      
      BattleHotspot hotspot = new BattleHotspot();
      
      hotspot.relative = false;
      
      hotspot.phaseValue = 3;
      
      hotspot.selectedTargetValue = idx;
      
      hotspot.left = this.owner.currentSprite.x;
      
      hotspot.top = this.owner.currentSprite.y;
      
      hotspot.width = this.owner.currentSprite.getWidth();
      
      hotspot.height = this.owner.currentSprite.getHeight();
      
      this.targetHotspots.addElement(hotspot);
    } 
  }
  
  /**
   * Title, scroll bar, the visible rows and status bar are drawn into the buffer only when a
   * redraw is pending; otherwise withSelection just copies the existing buffer to the screen.
   */
  private void paintMagicList(boolean withSelection) {
    if (this.needsRedraw) {
      this.bufferGraphics.drawImage(ImageAssets.backImage, 0, 0, 0);
      
      GameUtil.drawFramedRect(14, 4, 72, 24, 16760137, 6175268, this.bufferGraphics);
      
      TextRenderer.drawStyledText(this.owner.currentUnit.name + "魔法", this.owner.currentUnit.name + "魔法", 1, 20, 10, 0, this.bufferGraphics);
      
      this.listPanel.paintScrollbar(this.visibleRows, this.menuItems.size(), this.selectedRow, this.listPanel.firstIndex, this.bufferGraphics);
      
      int rowOnScreen = 0;
      
      // Rows run from the scroll panel's firstIndex for visibleCount entries at y = 34 + 18 * n,
      // so the third visible row sits at y 70. Each row's hotspot starts 3 pixels above the text
      // and spans 151x18.
      for (int idx = this.listPanel.firstIndex; idx < this.listPanel.firstIndex + this.listPanel.visibleCount; idx++) {
        int yPos = 34 + rowOnScreen++ * 18; 
        
        if (idx == this.selectedRow) {
          // Painting the highlighted row also parses that skill into selectedSkill, and its
          // description becomes the status bar text.
          this.hoverText = paintMagicRow(yPos, idx, true);
        }
        else {
          paintMagicRow(yPos, idx, false);
        } 
        
        BattleHotspot hotspot = new BattleHotspot();
        
        hotspot.phaseValue = 2;
        
        hotspot.selectedOptionValue = 1;
        
        hotspot.selectedRowValue = idx;
        
        hotspot.left = 5;
        
        hotspot.top = yPos - 3;
        
        hotspot.width = 151;
        
        hotspot.height = 18;
        
        this.targetHotspots.addElement(hotspot);
      } 
      
      // Adds the scroll-arrow hotspots after the row hotspots, so a tap that overlaps both picks
      // the row.
      addButtons(this.targetHotspots);
      
      paintStatusBar(this.hoverText);
    } 
    
    if (withSelection)
    {
      drawAt(this.battleBuffer, 0, 0);
    }
  }
  
  /**
   * Only the highlighted row parses its skill; other rows return an empty string, so the caller
   * keeps only the highlighted text.
   */
  private String paintMagicRow(int rowTop, int rowIndex, boolean useHighlight) {
    String[] skill = (String[])this.menuItems.elementAt(rowIndex);
    
    if (!useHighlight) {
      TextRenderer.drawTextLine(skill[1], 8, rowTop, 0, this.bufferGraphics);
    }
    else {
      TextRenderer.drawStyledText(skill[1], skill[1], 1, 8, rowTop, 0, this.bufferGraphics);
    } 
    
    String info = "";
    
    if (useHighlight) {
      this.selectedSkill = ItemLoader.parseItem(skill[0]);
      
      info = this.selectedSkill.description;
    } 
    
    return info;
  }
  
  /**
   * Copies the 172x40 strip at y 164 of the list background over the same area to erase the
   * previous text, then frames it and wraps the new text within 161 pixels.
   */
  private void paintStatusBar(String info) {
    int barTop = 164;
    this.bufferGraphics.drawRegion(ImageAssets.backImage, 0, 164, 172, 40, 0, 0, barTop, 0);
    
    GameUtil.drawFramedRect(5, barTop - 4, 161, 34, 16760137, 6175268, this.bufferGraphics);
    
    TextRenderer.drawWrappedText(info, "", 8, barTop, 161, 0, this.bufferGraphics);
  }
  
  /**
   * Same layout as the magic list, with a fixed title and one quantity column; rows here come from
   * ItemStock.filter.
   */
  private void paintGoodsList(boolean withSelection) {
    if (this.needsRedraw) {
      this.bufferGraphics.drawImage(ImageAssets.backImage, 0, 0, 0);
      
      GameUtil.drawFramedRect(14, 4, 36, 24, 16760137, 6175268, this.bufferGraphics);
      
      TextRenderer.drawStyledText("补充", "补充", 1, 20, 10, 0, this.bufferGraphics);
      
      this.listPanel.paintScrollbar(this.visibleRows, this.menuItems.size(), this.selectedRow, this.listPanel.firstIndex, this.bufferGraphics);
      
      int rowOnScreen = 0;
      
      for (int idx = this.listPanel.firstIndex; idx < this.listPanel.firstIndex + this.listPanel.visibleCount; idx++) {
        int yPos = 34 + rowOnScreen++ * 18; 
        
        if (idx == this.selectedRow) {
          this.hoverText = paintGoodsRow(yPos, 8, idx, true);
        }
        else {
          paintGoodsRow(yPos, 8, idx, false);
        } 
        
        BattleHotspot hotspot = new BattleHotspot();
        
        hotspot.phaseValue = 2;
        
        hotspot.selectedOptionValue = 2;
        
        hotspot.selectedRowValue = idx;
        
        hotspot.left = 5;
        
        hotspot.top = yPos - 3;
        
        hotspot.width = 151;
        
        hotspot.height = 18;
        
        this.targetHotspots.addElement(hotspot);
      } 
      
      paintStatusBar(this.hoverText);
      
      addButtons(this.targetHotspots);
    } 
    
    if (withSelection)
    {
      drawAt(this.battleBuffer, 0, 0);
    }
  }
  
  /**
   * Fields used: [0] is the stock key, [1] the name, [2] the quantity; paddingLeft is not read.
   */
  private String paintGoodsRow(int rowTop, int paddingLeft, int rowIndex, boolean useHighlight) {
    String[] goods = (String[])this.menuItems.elementAt(rowIndex);
    
    if (!useHighlight) {
      TextRenderer.drawTextLine(goods[1], 8, rowTop, 0, this.bufferGraphics);
    }
    else {
      TextRenderer.drawStyledText(goods[1], goods[1], 1, 8, rowTop, 0, this.bufferGraphics);
    } 
    
    String info = "";
    
    if (useHighlight) {
      // The highlighted row loads its record into selectedGoods, and the item name becomes the
      // status bar text.
      this.selectedGoods = ItemStock.loadRecord(goods[0]);
      
      info = this.selectedGoods.name;
    } 
    
    String qty = "x" + goods[2];
    // Right-aligns the quantity to x 156: for text 20 pixels wide, textX = 156 - 20 - 8 = 128, and
    // drawing at 8 + 128 = 136 ends at 156.
    int textX = 156 - TextRenderer.measureText(qty) - 8;
    
    if (!useHighlight) {
      TextRenderer.drawTextLine(qty, 8 + textX, rowTop, 0, this.bufferGraphics);
    }
    else {
      TextRenderer.drawStyledText(qty, qty, 1, 8 + textX, rowTop, 0, this.bufferGraphics);
    } 
    
    return info;
  }

  /**
   * Same layout as the goods list, plus the player's coin total in the title row.
   */
  private void paintShopList(boolean withSelection) {
    if (this.needsRedraw) {
      this.bufferGraphics.drawImage(ImageAssets.backImage, 0, 0, 0);
      
      GameUtil.drawFramedRect(14, 4, 36, 24, 16760137, 6175268, this.bufferGraphics);
      
      TextRenderer.drawStyledText("商店", "商店", 1, 20, 10, 0, this.bufferGraphics);
      
      String gold = "金币:" + MainCanvas.world.coins + "元";
      // Right-aligns the coin text 6 pixels from the 172-pixel buffer edge; for text 60 pixels
      // wide it starts at 106.
      int goldX = 172 - TextRenderer.measureText(gold) - 6;
      
      TextRenderer.drawTextLine(gold, goldX, 10, 0, this.bufferGraphics);
      
      this.listPanel.paintScrollbar(this.visibleRows, this.menuItems.size(), this.selectedRow, this.listPanel.firstIndex, this.bufferGraphics);
      
      int rowOnScreen = 0;
      
      for (int idx = this.listPanel.firstIndex; idx < this.listPanel.firstIndex + this.listPanel.visibleCount; idx++) {
        int yPos = 34 + rowOnScreen++ * 18; 
        
        if (idx == this.selectedRow) {
          this.hoverText = paintShopRow(yPos, 8, idx, true);
        }
        else {
          paintShopRow(yPos, 8, idx, false);
        } 
        
        BattleHotspot hotspot = new BattleHotspot();
        
        hotspot.phaseValue = 2;
        
        hotspot.selectedOptionValue = 5;
        
        hotspot.selectedRowValue = idx;
        
        hotspot.left = 5;
        
        hotspot.top = yPos - 3;
        
        hotspot.width = 151;
        
        hotspot.height = 18;
        
        this.targetHotspots.addElement(hotspot);
      } 
      
      paintStatusBar(this.hoverText);
      
      addButtons(this.targetHotspots);
    } 
    
    if (withSelection)
    {
      drawAt(this.battleBuffer, 0, 0);
    }
  }
  
  /**
   * Fields used: [0] is the stock key, [1] the name, [5] the price; paddingLeft is not read.
   */
  private String paintShopRow(int rowTop, int paddingLeft, int rowIndex, boolean useHighlight) {
    String[] shopItem = (String[])this.menuItems.elementAt(rowIndex);
    
    if (!useHighlight) {
      TextRenderer.drawTextLine(shopItem[1], 8, rowTop, 0, this.bufferGraphics);
    }
    else {
      TextRenderer.drawStyledText(shopItem[1], shopItem[1], 1, 8, rowTop, 0, this.bufferGraphics);
    } 
    
    String info = "";
    
    if (useHighlight) {
      // The record loaded here for the highlighted row is the one that a confirmed "buy" dialog
      // purchases in handleInput.
      this.selectedGoods = ItemStock.loadRecord(shopItem[0]);
      
      info = this.selectedGoods.name;
    } 
    
    // Field 5 of a shop row is the price, right-aligned the same way as the goods quantity.
    String price = shopItem[5];
    int priceX = 156 - TextRenderer.measureText(price) - 8;
    
    if (!useHighlight) {
      TextRenderer.drawTextLine(price, 8 + priceX, rowTop, 0, this.bufferGraphics);
    }
    else {
      TextRenderer.drawStyledText(price, price, 1, 8 + priceX, rowTop, 0, this.bufferGraphics);
    } 
    
    return info;
  }
  
  /**
   * Once close() clears active, nothing more is copied to the screen.
   */
  private void drawAt(Image img, int x, int y) {
    if (this.active)
    {
      this.screenGraphics.drawImage(img, this.offsetX + x, this.offsetY + y, 0);
    }
  }
  
  /**
   * Adds hotspots over the scroll panel's up and down arrows. handleInput replays their
   * pendingAction values 1 and 2 as actionType 1 (previous row) and 2 (next row). Each hotspot
   * copies the current phase, option and row, so a tap on an arrow leaves those unchanged.
   */
  private void addButtons(Vector hotspots) {
    BattleHotspot back = new BattleHotspot();
    
    back.pendingActionValue = 1;
    
    back.left = this.listPanel.upArrowX;
    
    back.top = this.listPanel.upArrowY;
    
    back.width = this.listPanel.width;
    
    back.height = this.listPanel.height;
    
    back.phaseValue = this.phase;
    back.selectedOptionValue = this.selectedOption;
    back.selectedRowValue = this.selectedRow;
    
    hotspots.addElement(back);
    
    BattleHotspot forward = new BattleHotspot();
    
    forward.pendingActionValue = 2;
    
    forward.left = this.listPanel.downArrowX;
    
    forward.top = this.listPanel.downArrowY;
    
    forward.width = this.listPanel.width;
    
    forward.height = this.listPanel.height;
    
    forward.phaseValue = this.phase;
    forward.selectedOptionValue = this.selectedOption;
    forward.selectedRowValue = this.selectedRow;
    
    hotspots.addElement(forward);
    }
  

  /**
   * When another screen is on top of the history, input goes to the item menu or the yes/no
   * dialog. Otherwise, while active, key input (selectedIndex 1) drives the current phase, and
   * pointer input (selectedIndex 2) is turned into either soft keys or hotspot selections that
   * reuse the key path.
   */
  public final void handleInput() {
    if (!MainCanvas.peekHistory().equals(ImageAssets.code8)) {
      if (MainCanvas.searchHistory(ImageAssets.code1) > 0) {
        this.itemMenu.update();
      }
      else if (MainCanvas.searchHistory(ImageAssets.code6) > 0) {
        this.dialogBox.update();
        
        // Result 0 is acted on; the dialog's name tells which request opened it.
        if (this.dialogBox.result == 0) {
          // Confirming the "10001" dialog shows a wait message and starts the coin exchange
          // request.
          if (this.dialogBox.name.equals(String.valueOf(10001))) {
            this.messageBox.renderText("兑换金币中,请稍等...", "", false, false);
            
            this.exchangeTask = new TaskRequest(this.dialogBox.name, 2);
            
            this.exchangeTask.reset();
          
          }
          else if (this.dialogBox.name.equals("buy")) {
            // Buys whatever paintShopRow last loaded for the highlighted row, then rebuilds so the
            // list and coin total show the purchase.
            ItemStock.purchase(this.selectedGoods.key);
            
            this.needsRedraw = true;
            
            refresh();
          } 
        }
        
        // The result is reset after every update, so each dialog answer is handled once.
        this.dialogBox.result = -1;
      } 
    }
    else if (this.active) {
      if (GameUtil.selectedIndex == 1) {
        // The star key is ignored in every phase.
        if (GameUtil.stateCode != Canvas.KEY_STAR) {
          if (this.phase == 1) {
            if (GameUtil.actionType == 2) {
              // Wraps at both ends: with seven labels, next from 6 goes to 0, and previous from 0
              // goes to 6.
              this.selectedOption = (this.selectedOption + 1 < this.menuLabels.length) ? (this.selectedOption + 1) : 0;
              refresh();
            } else if (GameUtil.actionType == 1) {
              this.selectedOption = (this.selectedOption == 0) ? (this.menuLabels.length - 1) : (this.selectedOption - 1);
              refresh();
            } else if (GameUtil.rightSoftKey) {
              // The right soft key is a shortcut that jumps straight to option 6 and confirms it.
              this.selectedOption = 6;
              confirmMenuChoice();
            }
            else if (GameUtil.actionType == 5 || GameUtil.leftSoftKey) {
              confirmMenuChoice();
            } else {
              refresh();
            } 
          } else if (this.phase == 2) {
            if (GameUtil.actionType == 5 || GameUtil.leftSoftKey) {
              confirmListChoice();
            }
            else if (GameUtil.rightSoftKey) {
              // Returns to the command panel; the list is emptied and the sms icon comes back.
              this.phase = 1;
              this.needsRedraw = true;
              this.overlayImage = this.smsIcon;
              this.menuItems.removeAllElements();
            }
            else if (this.selectedOption == 1 || this.selectedOption == 2 || this.selectedOption == 5) {
              if (GameUtil.actionType == 2) {
                // Wraps: with 5 rows, next from row 4 returns to 0, and previous from 0 goes to 4.
                this.selectedRow = (this.selectedRow == this.menuItems.size() - 1) ? 0 : (this.selectedRow + 1);
                this.needsRedraw = true;
              } else if (GameUtil.actionType == 1) {
                this.selectedRow = (this.selectedRow == 0) ? (this.menuItems.size() - 1) : (this.selectedRow - 1);
                this.needsRedraw = true;
              } 
            } 
            
            refresh();
          } else if (this.phase == 3) {
            this.needsRedraw = true;
            
            if (GameUtil.actionType == 5 || GameUtil.leftSoftKey) {
              useSelectedTarget();
            }
            else if (GameUtil.rightSoftKey) {
              // Cancelling removes layer 101 before stepping back: an attack returns to the
              // command panel, and magic or items return to their list.
              this.owner.layerManager.removeById(101);
              
              if (this.selectedOption == 0) {
                this.phase = 1;
                this.overlayImage = this.smsIcon;
              
              }
              else {
                this.phase = 2;
              } 
              
              this.selectedEnemy = 0;
              
              this.selectedTarget = 0;
              
              refresh();
            }
            else {
              // Targets can only be cycled when the skill or item has scope 1; with scope 2 every
              // pointer is already shown.
              boolean allowChoice = false;
              
              if (this.selectedOption == 0) {
                if (this.selectedSkill.scope == 1)
                {
                  allowChoice = true;
                }
              }
              else if (this.selectedOption == 1) {
                if (this.selectedSkill.scope == 1)
                {
                  allowChoice = true;
                }
              }
              else if (this.selectedOption == 2 && this.selectedGoods.scope == 1) {
                allowChoice = true;
              } 
              
              if (!allowChoice) {
                refresh();
              
              }
              else if (GameUtil.actionType == 2) {
                if (this.targetMode == this.targetEnemyMode) {
                  // Cycles through enemies with wraparound, then shows only the pointer of the new
                  // choice.
                  this.selectedEnemy = (this.selectedEnemy == this.owner.enemyList.size() - 1) ? 0 : (this.selectedEnemy + 1);
                  
                  updateEnemyPointers();
                
                }
                else if (this.targetMode == this.targetRoleMode) {
                  this.selectedTarget = (this.selectedTarget == Party.active.size() - 1) ? 0 : (this.selectedTarget + 1);
                  
                  updateRolePointers();
                }
                else {
                  
                  refresh();
                } 
              
              }
              else if (GameUtil.actionType == 1) {
                if (this.targetMode == this.targetEnemyMode) {
                  this.selectedEnemy = (this.selectedEnemy == 0) ? (this.owner.enemyList.size() - 1) : (this.selectedEnemy - 1);
                  
                  updateEnemyPointers();
                
                }
                else if (this.targetMode == this.targetRoleMode) {
                  this.selectedTarget = (this.selectedTarget == 0) ? (Party.active.size() - 1) : (this.selectedTarget - 1);
                  
                  updateRolePointers();
                }
                else {
                  
                  refresh();
                } 
              }
              else {
                
                refresh();
              } 
            } 
          }
          else {
            refresh();
          } 
        }
      } else if (GameUtil.selectedIndex == 2) {
        if (GameUtil.isBusy) {
          boolean gestureHandled = false;
          
          // A tap in either soft-key box sets that soft key and reruns handleInput as key input,
          // so it behaves exactly like the key press.
          if (MainCanvas.isInButtonBox()) {
            GameUtil.rightSoftKey = true;
            
            gestureHandled = true;
          } 
          
          if (MainCanvas.isInBox()) {
            GameUtil.leftSoftKey = true;
            
            gestureHandled = true;
          } 
          
          if (gestureHandled) { 
            
            GameUtil.selectedIndex = 1;
            
            handleInput();
          }
          else
          {
            
            boolean handled = false;
            
            int touchX = GameUtil.pointerX;
            int touchY = GameUtil.pointerY;
            
            
            // Negative coordinates skip the hit test, so nothing is selected.
            if (touchX >= 0 && touchY >= 0) {
              // the first hotspot under the touch point wins
              for (int idx = 0; idx < this.staticHotspots.size() + this.targetHotspots.size(); idx++) {
                BattleHotspot hotspot;
                
                if (idx < this.staticHotspots.size()) {
                  hotspot = (BattleHotspot)this.staticHotspots.elementAt(idx);
                }
                else {
                  hotspot = (BattleHotspot)this.targetHotspots.elementAt(idx - this.staticHotspots.size());
                } 
                
                int targetX;
                
                int targetY;
                
                if (hotspot.relative) {
                  // Relative hotspots are tested in buffer coordinates: a tap at (100, 70) with
                  // the panel at (88, 61) is tested as (12, 9).
                  targetX = touchX - this.offsetX;
                  
                  targetY = touchY - this.offsetY;
			   
                }
                else {
                  targetX = touchX;
                  targetY = touchY;
                }
		  
                // Both edges count as inside, so a hotspot at left 30 with width 24 accepts x from
                // 30 to 54.
                if (targetX >= hotspot.left && targetX <= hotspot.left + hotspot.width && targetY >= hotspot.top && targetY <= hotspot.top + hotspot.height) {
                  
				  // Each field left at Integer.MIN_VALUE means "leave unchanged", so a hotspot
				  // only overwrites the state it carries.
				  if (hotspot.menuStateValue != Integer.MIN_VALUE)
                  {
                    this.menuState = hotspot.menuStateValue;
                  }
                  
                  if (hotspot.selectedOptionValue != Integer.MIN_VALUE)
                  {
                    this.selectedOption = hotspot.selectedOptionValue;
                  }
                  
                  if (hotspot.selectedEnemyValue != Integer.MIN_VALUE)
                  {
                    this.selectedEnemy = hotspot.selectedEnemyValue;
                  }
                  
                  if (hotspot.selectedTargetValue != Integer.MIN_VALUE)
                  {
                    this.selectedTarget = hotspot.selectedTargetValue;
                  }
                  
                  if (hotspot.targetModeValue != Integer.MIN_VALUE)
                  {
                      this.targetMode = hotspot.targetModeValue;
                  }
                  
                  if (hotspot.phaseValue != Integer.MIN_VALUE)
                  {
                    this.phase = hotspot.phaseValue;
                  }
                  
                  if (hotspot.selectedRowValue != Integer.MIN_VALUE)
                  {
                    this.selectedRow = hotspot.selectedRowValue;
                  }
                  
                  if (hotspot.pendingActionValue != Integer.MIN_VALUE)
                  {
                    this.pendingAction = hotspot.pendingActionValue;
                  }
                  
                  handled = true;
                  break;
                } 
              } 
            } 
            
            if (handled) { 
              // scroll buttons are replayed as key presses
              if (this.pendingAction == 1 || this.pendingAction == 2 || this.pendingAction == 3 || this.pendingAction == 4) {
                GameUtil.selectedIndex = 1;
                
                GameUtil.actionType = this.pendingAction;
                
                // Clearing the pending action before the recursive call ensures the replayed key
                // runs only once.
                this.pendingAction = Integer.MIN_VALUE;
                
                handleInput();
              }
              else {
                
                // The phase may have just been set by the hotspot, so a single tap both selects
                // and confirms, for example tapping an enemy attacks it.
                if (this.phase == 1) {
                  confirmMenuChoice();
                }
                else if (this.phase == 2) {
                  confirmListChoice();
                }
                else if (this.phase == 3) {
                  useSelectedTarget();
                } 
                
                refresh();
              } 
            }
          }
        
        }
      
      } 
    }
    
    // Drops the item menu once it is hidden and the exchange request once it has stopped, so later
    // calls see null.
    if (this.itemMenu != null && !this.itemMenu.visible)
    {
      this.itemMenu = null;
    }
    
    if (this.exchangeTask != null && !this.exchangeTask.running)
    {
      this.exchangeTask = null;
    }
  }

  /**
   * Every pointer named point_<index> is hidden, then shown again if it marks the selected enemy
   * or the skill has scope 2.
   */
  private void updateEnemyPointers() {
    for (int idx = 0; idx < this.owner.enemyList.size(); idx++) {
      this.owner.currentSprite = this.owner.layerManager.findByName("point_" + idx);
      
      this.owner.currentSprite.visible = false;
      
      if (this.selectedEnemy == idx || this.selectedSkill.scope == 2)
      {
        this.owner.currentSprite.visible = true;
      }
    } 
  }
  /**
   * Same as the enemy version, but for party pointers: all of them show when the magic (option 1)
   * or item (option 2) has scope 2.
   */
  private void updateRolePointers() {
    boolean highlightAll = false;
    
    if (this.selectedOption == 1) {
      if (this.selectedSkill.scope == 2)
      {
        highlightAll = true;
      }
    }
    else if (this.selectedOption == 2 && this.selectedGoods.scope == 2) {
      highlightAll = true;
    } 
    
    for (int idx = 0; idx < Party.active.size(); idx++) {
      this.owner.currentSprite = this.owner.layerManager.findByName("point_" + idx);
      
      this.owner.currentSprite.visible = false;
      
      if (this.selectedTarget == idx || highlightAll)
      {
        this.owner.currentSprite.visible = true;
      }
    } 
  }
  
  /**
   * Starts the chosen command. Attack goes straight to enemy targeting, magic and the two item
   * lists open phase 2, escape and option 3 finish the turn through the owner, and option 6 opens
   * the item menu. The list is cleared first, so a previous list never carries over.
   */
  private void confirmMenuChoice() {
    this.menuItems.removeAllElements();
    
    this.overlayImage = ImageAssets.back1Image;
    
    this.needsRedraw = true;
    
    if (this.selectedOption == 0) {
      // The attack is the first entry of the unit's skill string; its field 0 is parsed as the
      // skill to use.
      String[] skills = GameUtil.splitString(this.owner.currentUnit.skills, "");
      
      String[] attackFields = GameUtil.splitString(skills[0], ",");
      
      this.selectedSkill = ItemLoader.parseItem(attackFields[0]);
      
      this.targetMode = this.targetEnemyMode;
      
      this.phase = 3;
      
      this.messageBox.renderText("选择或点击敌人.", "", true, true);
      
      this.selectedEnemy = (this.selectedEnemy >= this.owner.enemyList.size() || this.selectedEnemy <= -1) ? 0 : this.selectedEnemy;
      
      for (int idx = 0; idx < this.owner.enemyList.size(); idx++) {
        this.owner.currentSprite = this.owner.layerManager.findByName("enemy_" + idx);
        
        // Each pointer sits to the right of its enemy at mid-height; an enemy at x 100, y 50, 40
        // wide and 30 tall gives (145, 65), drawn at x 147.
        int pointerX = this.owner.currentSprite.x + this.owner.currentSprite.getWidth() + this.cursorGap;
        
        int pointerY = this.owner.currentSprite.y + this.owner.currentSprite.getHeight() / 2;
        
        this.owner.currentSprite = new AnchoredSprite(this.owner.layerManager, ImageAssets.arrowLeftImage, "point_" + idx);
        
        this.owner.currentSprite.placeAt(pointerX, pointerY);
        
        this.owner.currentSprite.setDrawPosition(pointerX + this.pointOffset, pointerY);
        
        this.owner.currentSprite.setAnimation(-1, this.pointOffset);
        
        // Attack pointers use animRepeat 0, while pointers created from a list choice use 1.
        this.owner.currentSprite.animRepeat = 0;
        
        this.owner.currentSprite.animStep = 101;
        
        // With a single-target attack, only the selected enemy's pointer starts visible.
        if (this.selectedSkill.scope == 1 && idx != this.selectedEnemy)
        {
          this.owner.currentSprite.visible = false;
        }
        
        this.owner.layerManager.add(this.owner.currentSprite);
      } 
    
    }
    else if (this.selectedOption == 1) {
      this.selectedRow = 0;
      
      this.phase = 2;
      
      loadSkillList();
    
    }
    else if (this.selectedOption == 2) {
      this.selectedRow = 0;
      
      this.phase = 2;
      
      // menuItems is replaced by the filter result rather than filled, so the vector cleared above
      // is no longer used.
      this.menuItems = ItemStock.filter(MainCanvas.world.playerName, -1, -1, "", "allsupply");
      
    
    }
    else if (this.selectedOption == 5) {
      this.selectedRow = 0;
      
      this.phase = 2;
      
      this.menuItems = ItemStock.filter(ShopItemLoader.current.shopId, -1, -1, "", "");
      
    
    }
    else if (this.selectedOption == 4) {
      // Escape succeeds only when the chance roll passes and the battle has no leader. A failed
      // attempt resets the unit's ATB gauge and ends its turn.
      if (GameUtil.rollChance(20) && !this.owner.hasLeader) {
        // close() runs before the battle state is checked, in both outcomes, so this screen is
        // already inactive and popped from the history.
        close();
        
        MainCanvas.dialogOpen = true;
        
		this.owner.checkBattleEnd();
      }
      else {
        this.owner.currentUnit.atbGauge = 0;
        
        this.owner.battleReady = false;
        
        this.owner.turnOver = true;
        
        close();
        
        this.messageBox.renderText("逃跑失败.", "", true, true);
      } 
    }
    else if (this.selectedOption == 3) {
      // Option 3 starts an ACTION_SKILL with no skill, no item and target 0, then closes.
      this.owner.startAction(this.owner.SIDE_HERO, this.owner.ACTION_SKILL, null, null, 0);
      
      close();
    
    }
    else if (this.selectedOption == 6) {
      this.itemMenu = new ItemMenuScreen(2);
      
      this.itemMenu.show();
    } 
    
    // needsRedraw was set above, so this rebuild always runs, even after close().
    refresh();
  }
  
  /**
   * Confirms the target in phase 3. Attacks and enemy-targeted magic always go ahead. Magic or
   * items aimed at a party member are refused when that member has level 3, unless the scope or
   * kind lifts the block. A refusal keeps the screen open in target selection.
   */
  private void useSelectedTarget() {
    if (this.selectedOption == 0) {
      for (int idx = 0; idx < this.owner.enemyList.size(); idx++)
      {
        this.owner.layerManager.removeByName("point_" + idx);
      }
      
      this.owner.startAction(this.owner.SIDE_HERO, this.owner.ACTION_ATTACK, this.selectedSkill, null, this.selectedEnemy);
      
      
      close();
    
    }
    else if (this.selectedOption == 1) {
      boolean allowed = true;
      boolean success = false;
      
      
      // Only role targeting checks the level of the selected member.
      if (this.targetMode != this.targetEnemyMode && this.targetMode == this.targetRoleMode) {
        for (int idx = 0; idx < Party.active.size(); idx++) {
          PlayerCharacter character = (PlayerCharacter)Party.active.elementAt(idx);
          
          this.currentRole = character;
          
          if (character.level == 3 && this.selectedTarget == idx)
          {
            allowed = false;
          }
        } 
      } 
      
      // Magic that covers the whole side (scope 2) ignores the level-3 check.
      if (this.selectedSkill.scope == 2)
      {
        allowed = true;
      }
      
      if (this.targetMode == this.targetEnemyMode) {
        // Magic aimed at enemies goes through ACTION_ATTACK; magic aimed at party members goes
        // through ACTION_HEAL.
        this.owner.startAction(this.owner.SIDE_HERO, this.owner.ACTION_ATTACK, this.selectedSkill, null, this.selectedEnemy);
        
        success = true;
      
        close();
      }
      else if (this.targetMode == this.targetRoleMode) {
        
        if (allowed) {
          this.owner.startAction(this.owner.SIDE_HERO, this.owner.ACTION_HEAL, this.selectedSkill, null, this.selectedTarget);
          
          success = true;
        
          close();
        }
        else {
          
          this.messageBox.renderText("不能对已死亡的主角实施魔法.", "", true, true);
        } 
      } 
      
      if (success)
      {
        // Layer 101 is removed only after magic has actually started.
        this.owner.layerManager.removeById(101);
      }
    
    }
    else if (this.selectedOption == 2) {
      // allowed stays true unless the selected party member has level 3. True lets the action
      // start; false only shows the refusal message and keeps the screen in target selection.
      boolean allowed = true;
      
      boolean success = false;
      
      for (int idx = 0; idx < Party.active.size(); idx++) {
        PlayerCharacter character = (PlayerCharacter)Party.active.elementAt(idx);
        
        this.currentRole = character;
        
        if (character.level == 3 && this.selectedTarget == idx)
        {
          allowed = false;
        }
      } 
      
      // The dead-member block is lifted when the item affects the whole party (scope 2) or has
      // kind 7, so such items can be used with a level-3 member selected.
      if (this.selectedGoods.scope == 2 || this.selectedGoods.kind == 7)
      {
        allowed = true;
      }
      
      if (allowed) {
        this.owner.startAction(this.owner.SIDE_HERO, this.owner.ACTION_ITEM, null, this.selectedGoods, this.selectedTarget);
        
        success = true;
      
        close();
      }
      else {
        
        this.messageBox.renderText("不能对已死亡的主角使用该物品.", "", true, true);
      } 
      
      if (success)
      {
        // Pointers are removed only after success, so a refused item keeps the arrows for another
        // choice.
        for (int idx = 0; idx < Party.active.size(); idx++)
        {
          this.owner.layerManager.removeByName("point_" + idx);
        }
      }
    } 
    
    refresh();
  }
  
  /**
   * Confirms the highlighted list row. Magic is checked against level, HP, MP and coins, in that
   * order, before target selection; supplies go to party targeting unless their kind skips it;
   * shop rows open a purchase or exchange flow according to ItemStock.checkUse.
   */
  private void confirmListChoice() {
    // An empty list or an out-of-range row does nothing, not even a refresh.
    if (this.selectedRow < 0 || this.selectedRow >= this.menuItems.size()) {
      return;
    }
    if (this.selectedOption == 1) {
      String[] skillData = (String[])this.menuItems.elementAt(this.selectedRow);
      
      this.selectedSkill = ItemLoader.parseItem(skillData[0]);
      
      String reason = "";
      
      // Only the first failed check is reported; a skill needing level 5 for a level 3 unit shows
      // the level message even if MP is also short.
      if (this.selectedSkill.levelRequired > this.owner.currentUnit.charLevel) {
        this.canAfford = false;
        
        reason = this.owner.currentUnit.name + "的等级还未到" + this.selectedSkill.levelRequired + "级.";
      }
      else if (this.selectedSkill.hpCost > this.owner.currentUnit.getHp()) {
        this.canAfford = false;
        
        reason = "生命值不够.";
      }
      else if (this.selectedSkill.mpCost > this.owner.currentUnit.getMp()) {
        this.canAfford = false;
        
        reason = "魔法值不够.";
      }
      else if (this.selectedSkill.coinCost > MainCanvas.world.coins) {
        this.canAfford = false;
        
        reason = "金币不够.";
      }
      else {
        this.canAfford = true;
        
        this.phase = 3;
        
        this.needsRedraw = true;
        
        // Skill target 1 places left-pointing arrows to the right of enemies; target 2 places
        // right-pointing arrows to the left of party members.
        if (this.selectedSkill.target == 1) {
          this.targetMode = this.targetEnemyMode;
          
          this.selectedEnemy = (this.selectedEnemy >= this.owner.enemyList.size() || this.selectedEnemy <= -1) ? 0 : this.selectedEnemy;
          
          for (int idx = 0; idx < this.owner.enemyList.size(); idx++) {
            this.owner.currentSprite = this.owner.layerManager.findByName("enemy_" + idx);
            
            int pointerX = this.owner.currentSprite.x + this.owner.currentSprite.getWidth() + this.cursorGap;
            
            int pointerY = this.owner.currentSprite.y + this.owner.currentSprite.getHeight() / 2;
            
            this.owner.currentSprite = new AnchoredSprite(this.owner.layerManager, ImageAssets.arrowLeftImage, "point_" + idx);
            
            this.owner.currentSprite.placeAt(pointerX, pointerY);
            
            this.owner.currentSprite.setDrawPosition(pointerX + this.pointOffset, pointerY);
            
            this.owner.currentSprite.setAnimation(-1, this.pointOffset);
            
            this.owner.currentSprite.animRepeat = 1;
            
            if (this.selectedSkill.scope == 1 && idx != this.selectedEnemy)
            {
              this.owner.currentSprite.visible = false;
            }
            
            this.owner.currentSprite.animStep = 101;
            
            this.owner.layerManager.add(this.owner.currentSprite);
          } 
        
        }
        else if (this.selectedSkill.target == 2) {
          this.targetMode = this.targetRoleMode;
          
          this.selectedTarget = (this.selectedTarget >= Party.active.size() || this.selectedTarget <= -1) ? 0 : this.selectedTarget;
          
          for (int idx = 0; idx < Party.active.size(); idx++) {
            PlayerCharacter character = (PlayerCharacter)Party.active.elementAt(idx);
            
            this.currentRole = character;
            
            this.owner.currentSprite = this.owner.layerManager.findByName("role_" + idx);
            
            // The arrow ends cursorGap pixels left of the member: a role at x 180 with a 10-pixel
            // arrow gives x = 180 - 10 - 5 = 165.
            int pointerX = this.owner.currentSprite.x - ImageAssets.arrowRightImage.getWidth() - this.cursorGap;
            
            int pointerY = this.owner.currentSprite.y + this.owner.currentSprite.getHeight() / 2;
            
            this.owner.currentSprite = new AnchoredSprite(this.owner.layerManager, ImageAssets.arrowRightImage, "point_" + idx);
            
            this.owner.currentSprite.placeAt(pointerX, pointerY);
            
            this.owner.currentSprite.setDrawPosition(pointerX + this.pointOffset, pointerY);
            
            this.owner.currentSprite.setAnimation(-1, this.pointOffset);
            
            this.owner.currentSprite.animRepeat = 1;
            
            if (this.selectedSkill.scope == 1 && idx != this.selectedTarget)
            {
              this.owner.currentSprite.visible = false;
            }
            
            this.owner.currentSprite.animStep = 101;
            
            this.owner.layerManager.add(this.owner.currentSprite);
          } 
        } 
      } 
      
      if (!this.canAfford)
      {
        // The fixed prefix is followed by the reason chosen above.
        this.messageBox.renderText("该技能无法使用." + reason, "", true, true);
      }
    
    }
    else if (this.selectedOption == 2) {
      String[] goodsData = (String[])this.menuItems.elementAt(this.selectedRow);
      
      this.selectedGoods = ItemStock.loadRecord(goodsData[0]);
      
      // Kind 8 items skip targeting: the screen closes and ACTION_SPECIAL starts with target 0.
      if (this.selectedGoods.kind == 8) {
        close();
        
        this.owner.startAction(this.owner.SIDE_HERO, this.owner.ACTION_SPECIAL, null, this.selectedGoods, 0);
        
        // Returning here skips the final refresh, since the screen is already closed.
        return;
      } 
      this.phase = 3;
      
      this.targetMode = this.targetRoleMode;
      
      this.selectedTarget = (this.selectedTarget >= Party.active.size() || this.selectedTarget <= -1) ? 0 : this.selectedTarget;
      
      for (int idx = 0; idx < Party.active.size(); idx++) {
        PlayerCharacter character = (PlayerCharacter)Party.active.elementAt(idx);
        
        this.currentRole = character;
        
        this.owner.currentSprite = this.owner.layerManager.findByName("role_" + idx);
        
        int pointerX = this.owner.currentSprite.x - ImageAssets.arrowRightImage.getWidth() - this.cursorGap;
        
        int pointerY = this.owner.currentSprite.y + this.owner.currentSprite.getHeight() / 2;
        
        this.owner.currentSprite = new AnchoredSprite(this.owner.layerManager, ImageAssets.arrowRightImage, "point_" + idx);
        
        this.owner.currentSprite.placeAt(pointerX, pointerY);
        
        this.owner.currentSprite.setDrawPosition(pointerX + this.pointOffset, pointerY);
        
        this.owner.currentSprite.setAnimation(-1, this.pointOffset);
        
        this.owner.currentSprite.animRepeat = 1;
        
        if (this.selectedGoods.scope == 1 && idx != this.selectedTarget)
        {
          this.owner.currentSprite.visible = false;
        }
        
        this.owner.currentSprite.animStep = 101;
        
        this.owner.layerManager.add(this.owner.currentSprite);
      } 
      
      this.needsRedraw = true;
    }
    else if (this.selectedOption == 5) {
      String[] shopData = (String[])this.menuItems.elementAt(this.selectedRow);
      
      String name = shopData[0];
      
      // Status 0 asks to confirm the purchase, 1 starts a coin exchange request, and 3 reports
      // that only one may be owned; any other value does nothing.
      int status = ItemStock.checkUse(name);
      
      if (status == 0) {
        // The answer comes back through handleInput, where the dialog name "buy" triggers the
        // purchase.
        this.dialogBox.open("buy", "是否购买?", 0, "");
      }
      else if (status == 1) {
        this.exchangeTask = new TaskRequest(String.valueOf(10001), 2);
        
        // The exchange request takes its endpoint and message from settings entries 2 and 3.
        this.exchangeTask.endpoint = TaskRequest.settings[2];
        
        this.exchangeTask.message = TaskRequest.settings[3];
        
        this.exchangeTask.reset();
      }
      else if (status == 3) {
        this.messageBox.renderText("该物品只能拥有一个!", "", true, true);
      } 
    
    } 

    refresh();
  }

	/**
	 * Draws the current phase every frame from the existing buffer, then the corner icons. It also
	 * finishes a completed exchange request by forcing a rebuild, so shop prices and the coin
	 * total are redrawn, and lets an open item menu draw through onResume.
	 */
	public final void paint()
    {
      if (!GameUtil.isOpen)
      {
        return;
      }
      
      this.screenGraphics = MainCanvas.graphicsContext;
      
      if (this.phase == 1) {
        paintMenu(true);
      }
      else if (this.phase == 2) {
        if (this.selectedOption == 1) {
          paintMagicList(true);
        }
        else if (this.selectedOption == 2) {
          paintGoodsList(true);
        }
        else if (this.selectedOption == 5) {
          paintShopList(true);
        } 
      
      } 
      
      // The corner icons are hidden while GameUtil.isLocked is set.
      if (!GameUtil.isLocked) {
        if (this.backgroundImage != null)
        {
          this.screenGraphics.drawImage(this.backgroundImage, this.backX, this.backY, 0);
        }
        
        if (this.overlayImage != null)
        {
          this.screenGraphics.drawImage(this.overlayImage, this.smsX, this.smsY, 0);
        }
      } 
      
      if (this.exchangeTask != null && this.exchangeTask.done) {
        this.needsRedraw = true;
        
        this.exchangeTask.done = false;
        
        this.exchangeTask = null;
        
        refresh();
      } 
      
      if (this.itemMenu != null)
      {
        this.itemMenu.onResume();
      }
    }
       
       /**
        * Pops this screen's history entry and clears both flags, so handleInput and drawAt stop
        * acting on it.
        */
       public final void close()
       {
     	 MainCanvas.popNamed(ImageAssets.code8);	  
  
     	 GameUtil.isOpen = false;
  
     	 this.active = false; 
	   }
	
       /**
        * While the item menu is open, only it is driven; the exchange request resumes once the
        * menu is gone.
        */
       public final void update()
       {
     	 if (this.itemMenu != null)
         {
     	    this.itemMenu.onPaint();
     	    return;
         }
	
        if (this.exchangeTask != null)
        {
           this.exchangeTask.execute();
        }
      }

	
  /**
   * Releases every image, list and helper; afterwards start() or refresh() would dereference the
   * cleared vectors, so the screen cannot be reused.
   */
  public final void dispose()
  {
    this.staticHotspots = null;
    this.targetHotspots = null;
    this.menuItems = null;
    this.selectedSkill = null;
    this.selectedGoods = null;
    
    this.backImage = null;
    this.smsIcon = null;
    this.battleBuffer = null;
    this.panelBuffer = null;
    this.messageBox = null;
    this.dialogBox = null;
    this.itemMenu = null;
    this.bufferGraphics = null;
    this.screenGraphics = null;
    this.currentRole = null;
    this.exchangeTask = null;
    this.backgroundImage = null;
    this.overlayImage = null;
    this.listPanel = null;
  }

}
