/*
 * Runs the in-game pause menu. A grid of six entries opens the party status, equipment, magic,
 * item, task and system pages, and the system page leads on to achievements, save and load slots,
 * and sound settings. The state number, the selection and a few per-page index fields decide what
 * is shown. Key presses and taps change those fields, run an action and then call repaint. repaint
 * draws the current page into a 172 by 204 off-screen image and records a Hotspot for each
 * tappable area. On frames with no redraw or refresh pending, paint copies that image to the
 * screen at (offsetX, offsetY) and draws the blinking highlight and any popup on top. initScreen
 * must run first, because it creates the image, hotspot lists and scroller that the other methods
 * use, and exitScreen releases them.
 */
package stone.screen;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import platform.Dialogs;
import stone.data.ItemDef;
import stone.data.ItemInfo;
import stone.data.ItemLoader;
import stone.data.ItemSelector;
import stone.data.ItemStock;
import stone.data.Party;
import stone.data.PlayerCharacter;
import stone.data.TaskRequest;
import stone.main.MainCanvas;
import stone.ui.MessageBox;
import stone.ui.YesNoDialog;
import stone.util.GameUtil;
import stone.util.ImageAssets;
import stone.util.MusicPlayer;
import stone.util.SaveLoadTask;
import stone.util.SaveManager;
import stone.util.ScrollMenu;
import stone.util.TextRenderer;

/**
 * One menu session lasts from initScreen to exitScreen. repaint, the key path of handleInput and
 * the drawing helpers check running, so they stop doing work once exitScreen has cleared it.
 */
public final class InGameMenuScreen {
	/**
	 * All page drawing goes into this 172 by 204 off-screen panel, and paint copies it to the
	 * screen. Tap positions are turned into panel coordinates by subtracting offsetX and offsetY.
	 */
	private Image backImage;
	/**
	 * repaint fetches screenGraphics again from MainCanvas.graphicsContext on every call.
	 * pictureGraphics only serves the strip copy in prepareBuffer, and backGraphics draws into
	 * backImage.
	 */
	private Graphics screenGraphics, pictureGraphics, backGraphics;

	/**
	 * messageBox and command are shared objects taken from MainCanvas in the constructor.
	 * messageBox shows result text, and command is the yes/no dialog whose name and result
	 * handleInput reads back while the dialog's history entry is present.
	 */
	private MessageBox messageBox;
	private YesNoDialog command;
	private ScrollMenu scroller;

	/**
	 * Top-left screen position of the panel, set to (34, 38) in initScreen. drawOffset adds it
	 * when drawing and the tap handler subtracts it, so hotspot rectangles stay in panel
	 * coordinates.
	 */
	private int offsetX = 0, offsetY = 0;
	/**
	 * redraw rebuilds the page background and its fixed parts and collects the button hotspots
	 * again. refresh redraws only the changing parts: the highlighted row, the list rows and the
	 * bottom description. repaint clears both when it finishes, and paint draws nothing while
	 * either is still set.
	 */
	private boolean redraw = false, refresh = false;
	/**
	 * Key code of the last tapped hotspot: 1 up, 2 down, 3 left, 4 right. Integer.MIN_VALUE means
	 * no key is waiting to be replayed.
	 */
	private int replayKey = Integer.MIN_VALUE;
	/**
	 * Set when the tapped hotspot is a tab for a party member or an item category. The tap then
	 * reloads that tab through confirmSelection instead of opening a popup.
	 */
	private boolean pendingClick = false;

	/**
	 * A value of 0 matches no branch in repaint or paint, so nothing is drawn until initScreen
	 * sets 1.
	 */
	private int state = 0; // 1:主菜单;2:子菜单;3:系统子页;4:装备选择
	/**
	 * selection is the main-menu entry, 0 to 5 for role, equipment, magic, items, task and system,
	 * and it stays set while that page is open. goodsIndex is the highlighted row of the item
	 * list, and also of the equipment choice list in state 4. magicIndex is the highlighted row of
	 * the skill list and systemIndex that of the system list.
	 */
	private int selection = -1, goodsIndex = -1, magicIndex = -1, systemIndex = -1; 
	/**
	 * equipIndex is the equipment slot, 0 to 5, and roleIndex picks the party member. saveSlot is
	 * the slot on the save and load pages, but on the settings page it is the row: 0 for music, 1
	 * for volume. popupIndex is the highlighted popup option.
	 */
	private int equipIndex = -1, saveSlot = -1, roleIndex = -1, popupIndex = -1;

	/**
	 * These values of systemIndex match positions in systemNames. Index 0 has no constant;
	 * openPopup treats it as closing the menu.
	 */
	private int actionUpload = 1, actionSave = 2, actionLoad = 3, actionSettings = 4;
	private int actionReturnTitle = 5, actionExit = 6;

	/**
	 * popupOpen sends key and tap input to the popup, and makes repaint and paint draw the popup
	 * over the page.
	 */
	private boolean running = false, popupOpen = false;
	/**
	 * Each highlight pass switches this between 0 and 2, which moves the selection arrow two
	 * pixels back and forth so it appears to blink.
	 */
	private int blinkPhase = 0;
	/**
	 * openPopup and confirmPopup look this item up from the selected list row. The throwgoods
	 * dialog branch consumes it by its key.
	 */
	private ItemDef currentItem;

	/**
	 * requirementsMet records whether the last skill checked by openPopup passed its level, HP, MP
	 * and coin checks. currentSkill is that parsed skill.
	 */
	private boolean requirementsMet;
	private ItemInfo currentSkill;

	/**
	 * Many methods reassign this while looping over Party.active. Code that needs one particular
	 * member therefore sets it again from roleIndex right before using it.
	 */
	private PlayerCharacter currentRole;
	/**
	 * popupOptions holds the popup labels. It may contain empty strings for member rows with no
	 * party member behind them. popupMode is a tag set in openPopup (2xx equipment, 3xx magic, 4xx
	 * items) that tells confirmPopup which action set the options belong to.
	 */
	private String[] popupOptions;
	private int popupMode = 0;

	
	/**
	 * Server request started when the player saves into a slot past the current chapter. update
	 * calls execute on it each tick, and handleInput drops it once it is no longer running.
	 */
	private TaskRequest serverTask;
	/**
	 * saveLoadAction sets this when totalScore is above the score last uploaded. update then shows
	 * the confirm dialog once and clears it.
	 */
	private boolean pendingAchievement = false;

	
	/**
	 * Only binds the shared message box and yes/no dialog. The buffers and lists are created
	 * later, in initScreen.
	 */
	public InGameMenuScreen() {
		messageBox = MainCanvas.graphicsManager;
		command = MainCanvas.yesNoDialog;
	}

	/**
	 * Creates the panel image, hotspot and list vectors and the scroller, and makes the menu
	 * visible. It then opens the main grid with entry 0 selected and draws it at once.
	 */
	public final void initScreen() {
		InGameMenuScreen self = this;
		System.gc();
		self.offsetX = 34;
		self.offsetY = 38;
		// The layout constants in this class (widths of 172, heights of 204) assume this panel
		// size.
		self.backImage = Image.createImage(172, 204);
		self.backGraphics = self.backImage.getGraphics();
		
		self.popupHotspots = new Vector(10);
		self.buttonHotspots = new Vector(10);
		self.magicNames = new Vector(5);
		self.subItems = new Vector(5);
		
		self.scroller = new ScrollMenu();
		System.gc();
		GameUtil.isVisible = true;
		// handleInput takes the menu branch only while code4 is on top of MainCanvas's history.
		// exitScreen removes it again.
		MainCanvas.pushHistory(ImageAssets.code4);
		
		// running must be set before repaint is called, because repaint returns at once while
		// running is false.
		redraw = true;
		refresh = true;
		state = 1;
		selection = 0;
		running = true;
		self.repaint(false);
	}

	/**
	 * Fills magicNames for party member index and leaves currentRole pointing at that member. Each
	 * group of the skills text is split on commas into a String[]: [0] is the skill key passed to
	 * ItemLoader.parseItem and [1] is the display name. An empty skills string leaves the list
	 * empty, so magicIndex 0 points past its end and the range check in openPopup refuses it.
	 */
	private void loadMagicList(int index) {
		currentRole = (PlayerCharacter) Party.active.elementAt(index);
		String raw = currentRole.skills;
		magicNames.removeAllElements();
		if (raw.length() <= 0)
			return;
		String[] groups = GameUtil.splitString(raw, "");
		for (int k = 0; k < groups.length; k++) {
			magicNames.addElement(GameUtil.splitString(groups[k], ","));
		}
	}

	/**
	 * Copies the part of image at (imageX, imageY), width + 1 wide and 19 high, into a new
	 * slotImage before the highlight frame is drawn over it. The next refresh draws slotImage back
	 * at the same place, which erases the old frame. Callers must set imageX and imageY first. The
	 * strip is one pixel wider and taller than the frame it protects.
	 */
	private void prepareBuffer(Image image, int width, int height) {
		if (running) {
			slotImage = null;
			slotImage = Image.createImage(width + 1, 19);
			pictureGraphics = slotImage.getGraphics();
			pictureGraphics.drawRegion(image, imageX, imageY, width + 1, 19, 0, 0, 0, 0);
		}
	}

	/**
	 * Replaces subItems with the player's stock filtered by type, level and key. For type 2, level
	 * and key are ignored and the allsupply filter is used instead. Each row is a String[]: [0]
	 * item key, [1] name, [2] count, as drawGoodsSlot reads them. The equipment choice list passes
	 * type 1, with the slot number as level and the role's equipType as key.
	 */
	private void loadItemList(int type, int level, String key) {
		if (type == 2) {
			subItems = ItemStock.filter(MainCanvas.world.playerName, -1, -1, "", "allsupply");
		} else
			subItems = ItemStock.filter(MainCanvas.world.playerName, type, level, key, "");
	}

	
	/**
	 * buttonHotspots collects the tappable areas of the page and is cleared only on a redraw.
	 * popupHotspots collects the popup rows and is cleared on every repaint. subItems and
	 * magicNames hold the rows of the items and magic pages.
	 */
	private Vector buttonHotspots;
	private Vector popupHotspots;
	private Vector subItems;
	private Vector magicNames;
	/**
	 * Brings backImage up to date for the current state. With force set, both flags are raised and
	 * the whole page is rebuilt. The page methods are called with highlight false, so they only
	 * draw into backImage and record hotspots; the highlighted overlay is left to paint.
	 * paintPopup is the exception: it draws straight to the screen, and this is the only pass that
	 * adds its hotspots.
	 */
	public final void repaint(boolean force) {
		InGameMenuScreen self = this;
		if (!GameUtil.isVisible)
			return;
		// screenGraphics is fetched before the running check, so the field follows MainCanvas's
		// current context even while the menu is stopped.
		screenGraphics = MainCanvas.graphicsContext;
		if (!self.running)
			return;
		if (force) {
			redraw = true;
			refresh = true;
		}
		if (redraw) {
			// A redraw replaces the whole background with ImageAssets.backImage, so the button
			// hotspots of the old layout are dropped at the same moment.
			self.buttonHotspots.removeAllElements();
			self.backGraphics.drawImage(ImageAssets.backImage, 0, 0, 0);
		}
		// Popup hotspots are rebuilt on every pass, because the popup is drawn onto the screen
		// again each time it is shown.
		self.popupHotspots.removeAllElements();
		if (state == 1) {
			paintMain(false);
		} else if (state == 2) {
			if (selection == 0) {
				paintRole(false);
			} else if (selection == 1) {
				paintEquip(false);
			} else if (selection == 2) {
				paintMagic(false);
			} else if (selection == 3) {
				paintGoods(false);
			} else if (selection == 4) {
				paintTask(false);
			} else if (selection == 5) {
				paintSystemMenu(false);
			}
			if (popupOpen)
				paintPopup(false);
		} else if (state == 3) {
			// State 3 pages exist only under the system entry, so selection is 5 here and
			// systemIndex picks the page.
			if (selection == 5) {
				if (systemIndex == actionUpload) {
					paintAchievement(false);
				} else if (systemIndex == actionSave) {
					paintSaveLoad(false, "save");
				} else if (systemIndex == actionLoad) {
					paintSaveLoad(false, "load");
				} else if (systemIndex == actionSettings) {
					paintSettings(true);
				}
			}
		} else if (state == 4) {
			paintEquipList(false);
		}
		// Clearing both flags here is what lets the next paint call draw the highlight pass.
		redraw = false;
		refresh = false;
		System.gc();
	}

	/**
	 * Adds tap areas for the scroller's up and down arrows, with key codes 1 and 2. The tap
	 * handler replays those codes as up and down key presses. Each hotspot copies the current
	 * selection and indices, so applying it leaves them unchanged before the replay moves them.
	 */
	private void addScrollHotspots(Vector hotspots) {
		Hotspot hotspot;
		(hotspot = new Hotspot()).redraw = true;
		hotspot.refresh = true;

		hotspot.keyCode = 1;
		hotspot.x = scroller.upArrowX;
		hotspot.y = scroller.upArrowY;
		hotspot.width = scroller.width;
		hotspot.height = scroller.height;
		hotspot.selection = selection;
		hotspot.goodsType = goodsType;
		hotspot.roleIndex = roleIndex;
		hotspot.equipIndex = equipIndex;
		hotspot.goodsIndex = goodsIndex;
		hotspot.magicIndex = magicIndex;

		hotspots.addElement(hotspot);

		Hotspot hotspot2;
		(hotspot2 = new Hotspot()).redraw = true;
		hotspot2.refresh = true;

		hotspot2.keyCode = 2;
		hotspot2.x = scroller.downArrowX;
		hotspot2.y = scroller.downArrowY;
		hotspot2.width = scroller.width;
		hotspot2.height = scroller.height;
		hotspot2.selection = selection;
		hotspot2.goodsType = goodsType;
		hotspot2.roleIndex = roleIndex;
		hotspot2.equipIndex = equipIndex;
		hotspot2.goodsIndex = goodsIndex;
		hotspot2.magicIndex = magicIndex;

		hotspots.addElement(hotspot2);
	}

	/**
	 * Draws the coin count centred at the top and the six names, framed, in two columns of three
	 * rows. Each name gets a hotspot that sets state 1 and its selection, so a tap enters that
	 * page through enterSubmenu. With highlight set, it copies backImage to the screen, draws the
	 * selected name styled, and puts the blinking arrow to its left.
	 */
	private void paintMain(boolean highlight) {
		if (redraw) {
			paintMainMenu:
			{
				Graphics graphics = backGraphics;
				String goldText = "金币:" + MainCanvas.world.coins;
				Graphics gc = graphics;
				// Centred on the 172-pixel panel: a text 60 pixels wide starts at (172 - 60) / 2 =
				// 56.
				int textX = (172 - TextRenderer.measureText(goldText)) / 2;
				int textY = 4;
				TextRenderer.drawTextLine(goldText, textX, textY, 0, gc);
				for (int i = 0; i < mainMenuNames.length; i++) {
					// Two names to a row. For i = 3: textX = 24 + 75 + 26 = 125 across, and
					// textY = 50 + 40 = 90 down. The frame sits 30 pixels left and 4 pixels up
					// from the text.
					textX = 24 + 75 * (i % 2) + 26;
					textY = 50 + (i / 2) * 40;
					GameUtil.drawFramedRect(textX - 26 - 4, textY - 4, 56, 20, 16760137, 6175268, backGraphics);
					TextRenderer.drawTextLine(mainMenuNames[i], textX, textY, 0, backGraphics);
					Hotspot hotspot;
					(hotspot = new Hotspot()).state = 1;
					hotspot.selection = i;
					hotspot.redraw = true;
					hotspot.x = textX - 26 - 4;
					hotspot.y = textY - 4;
					hotspot.width = 56;
					hotspot.height = 20;
					buttonHotspots.addElement(hotspot);
				}
			}
		}
		// This text goes straight to screenGraphics, so its position adds offsetX and offsetY
		// here, while drawOffset adds them itself for the arrow. For selection 0 the name lands at
		// (24 + 26 + 34, 50 + 38) = (84, 88) on screen.
		if (highlight && (selection >= 0 && selection < mainMenuNames.length)) {
			int row = selection / 2;
			int x = 24 + 75 * (selection % 2);
			int y = 50 + row * 40;
			if (blinkPhase == 0) {
				blinkPhase = 2;
			} else {
				blinkPhase = 0;
			}
			drawOffset(backImage, 0, 0);
			TextRenderer.drawStyledText(mainMenuNames[selection],
					mainMenuNames[selection], 1, x + 26 + offsetX, y + offsetY,
					0, screenGraphics);
			drawOffset(ImageAssets.arrowRightImage, x + blinkPhase, y + 1);
		}
	}

	/**
	 * Status page for the party member at roleIndex. It shows one 48-pixel name tab per member,
	 * the portrait, the name and level, bars for experience, HP and MP, and twelve attribute lines
	 * in two columns. The tabs carry pendingClick, so a tap reloads the page for that member.
	 * Everything is drawn on redraw, since this page changes only when the member changes, and
	 * that sets redraw.
	 */
	private void paintRole(boolean highlight) {
		if (redraw) {
			freeHotspots:
			{
				int x3;
				for (int i = 0; i < Party.active.size(); i++) {
					// Tab i spans x = 14 + 48i to 62 + 48i, and its name starts 6 pixels in, so
					// member 1's name is at x 68.
					x3 = 14 + i * 48 + 6;
					int y2 = 0;
					currentRole = (PlayerCharacter) Party.active.elementAt(i);
					Graphics graphics = backGraphics;
					String text = currentRole.name;
					int x = x3;
					int y = y2 + 10;
					int anchor = 0;
					Graphics gc = graphics;
					int textY = y;
					TextRenderer.drawTextLine(text, x, textY, anchor, gc);
					x3 -= 6;
					y2 = 4;
					Hotspot hotspot;
					(hotspot = new Hotspot()).state = 2;
					hotspot.selection = 0;
					hotspot.roleIndex = i;
					hotspot.pendingClick = true;
					hotspot.redraw = true;
					hotspot.x = x3;
					hotspot.y = y2;
					hotspot.width = 48;
					hotspot.height = 24;
					buttonHotspots.addElement(hotspot);
				}
				int x = 0;
				int y = 38;
				StringBuffer buffer = new StringBuffer();
				// currentRole is set from roleIndex again because the tab loop leaves it on the
				// last member.
				currentRole = (PlayerCharacter) Party.active
						.elementAt(roleIndex);

				Image image = currentRole.portrait;
				// The portrait holds 48-px frames (TalkBox animates them); the page shows the first.
				backGraphics.drawRegion(image, 0, 0, 48, image.getHeight(), 0, x + 8, y, 0);
				y += image.getHeight() + 2;
				x = 48;

				buffer.append(currentRole.name);
				buffer.append(" ");
				buffer.append(currentRole.charLevel);
				buffer.append("级");
				TextRenderer.drawStyledText(buffer.toString(),
						currentRole.name, 1, 4, y, 0, backGraphics);
				// The bars start at x 68 (48 + 8 + 6 + 6), to the right of the 48-pixel portrait
				// column, at y 38, 58 and 78.
				x3 = x + 8 + 6;
				int y2 = x3 + 6;
				drawStatBar("经验值", GameUtil.colorPaletteC, currentRole.exp,
						currentRole.expCap, y2, 38);
				drawStatBar(GameUtil.attributeNames[12],
						GameUtil.colorPaletteA, currentRole.getHp(),
						currentRole.stats[12], y2, 58);
				drawStatBar(GameUtil.attributeNames[13],
						GameUtil.colorPaletteB, currentRole.getMp(),
						currentRole.stats[13], y2, 78);
				// Attributes 0 to 5 go in the left column at x 8 and attributes 6 to 11 in the
				// right column at x 83, 17 pixels apart from y 101. Indexes 5, 6 and 7 are shown
				// with a percent sign.
				drawAttribute(GameUtil.attributeNames[0], 0, 8,
						101, false);
				drawAttribute(GameUtil.attributeNames[1], 1, 8,
						118, false);
				drawAttribute(GameUtil.attributeNames[2], 2, 8,
						135, false);
				drawAttribute(GameUtil.attributeNames[3], 3, 8,
						152, false);
				drawAttribute(GameUtil.attributeNames[4], 4, 8,
						169, false);
				drawAttribute(GameUtil.attributeNames[5], 5, 8,
						186, true);
				drawAttribute(GameUtil.attributeNames[6], 6, 83,
						101, true);
				drawAttribute(GameUtil.attributeNames[7], 7, 83,
						118, true);
				drawAttribute(GameUtil.attributeNames[8], 8, 83,
						135, false);
				drawAttribute(GameUtil.attributeNames[9], 9, 83,
						152, false);
				drawAttribute(GameUtil.attributeNames[10], 10, 83,
						169, false);
				drawAttribute(GameUtil.attributeNames[11], 11, 83,
						186, false);
				// After the stat lines, the active tab gets a frame and its name is drawn again,
				// styled, over it.
				x3 = 14 + roleIndex * 48;
				backGraphics.drawImage(backImage, 0, 0, 0);
				GameUtil.drawFramedRect(x3, 4, 48, 24, 16760137, 6175268,
						backGraphics);
				y2 = 14 + roleIndex * 48 + 6;
				currentRole = (PlayerCharacter) Party.active
						.elementAt(roleIndex);
				TextRenderer.drawStyledText(currentRole.name,
						currentRole.name, 1, y2, 10, 0, backGraphics);
			}
		}
		if (highlight)
			drawOffset(backImage, 0, 0);
	}

	/**
	 * Equipment page for roleIndex: the member tabs, then six slot rows 18 pixels apart from y 34,
	 * each with a hotspot marked listRow. On refresh it erases the previous row frame with
	 * slotImage, frames the row at equipIndex, draws that row styled and puts the item's text in
	 * the bottom bar. A tab resets equipIndex to 0 and reloads through confirmSelection, which
	 * also clears slotImage so a strip saved for another member is not pasted back.
	 */
	private void paintEquip(boolean highlight) {
		
		if (redraw) {
			registerHotspots:
			{
				int x3;
				for (int i = 0; i < Party.active.size(); i++) {
					x3 = 14 + i * 48 + 6;
					int y2 = 0;
					currentRole = (PlayerCharacter) Party.active.elementAt(i);
					Graphics graphics = backGraphics;
					String text = currentRole.name;
					int x = x3;
					int y = y2 + 10;
					int anchor = 0;
					Graphics gc = graphics;
					int textY = y;
					TextRenderer.drawTextLine(text, x, textY, anchor, gc);
					Hotspot hotspot;
					(hotspot = new Hotspot()).state = 2;
					hotspot.selection = 1;
					hotspot.roleIndex = i;
					hotspot.equipIndex = 0; 
					hotspot.pendingClick = true;
					hotspot.redraw = true;
					hotspot.refresh = true;
					hotspot.x = x3 - 6;
					hotspot.y = 4;
					hotspot.width = 48;
					hotspot.height = 24;
					buttonHotspots.addElement(hotspot);
				}
				currentRole = (PlayerCharacter) Party.active
						.elementAt(roleIndex);
				for (int i = 0; i < 6; i++) {
					int y = 34 + i * 18;
					drawEquipSlot(8, y, 8, i, false);
					Hotspot hotspot;
					(hotspot = new Hotspot()).state = 2;
					hotspot.selection = 1;
					hotspot.roleIndex = roleIndex;
					hotspot.equipIndex = i;
					hotspot.refresh = true;
					hotspot.listRow = true;
					hotspot.x = 5;
					hotspot.y = y - 3;
					hotspot.width = 161;
					hotspot.height = 18;
					buttonHotspots.addElement(hotspot);
				}
				x3 = 14 + roleIndex * 48;
				GameUtil.drawFramedRect(x3, 4, 48, 24, 16760137, 6175268,
						backGraphics);
				int y2 = 14 + roleIndex * 48 + 6;
				currentRole = (PlayerCharacter) Party.active
						.elementAt(roleIndex);
				TextRenderer.drawStyledText(currentRole.name,
						currentRole.name, 1, y2, 10, 0, backGraphics);
			}
		}
		if (refresh) {
			// The strip saved under the previous frame must be restored before the new position is
			// taken. In the other order the old frame would stay visible.
			if (slotImage != null)
				backGraphics.drawImage(slotImage, imageX, imageY, 0);
			String resultText = null;
			// For slot 2 the frame is at y 34 + 36 - 3 = 67 and is 161 by 18. prepareBuffer saves
			// the strip at that spot first.
			int y2 = 34 + equipIndex * 18;
			imageX = 5;
			imageY = y2 - 3;
			prepareBuffer(backImage, 161, 18);
			GameUtil.drawFramedRect(imageX, imageY, 161, 18, 16760137, 6175268,
					backGraphics);
			resultText = drawEquipSlot(8, y2, 8, equipIndex, true);
			drawBottomBar(resultText);
		}
		if (highlight) {
			drawOffset(backImage, 0, 0);
		}
		
	}

	/**
	 * Skill list for roleIndex. The tabs are drawn on redraw. On refresh it draws the scrollbar,
	 * up to visibleCount rows from the scroller's firstIndex, their hotspots, the scroll arrows,
	 * the description of the selected skill in the bottom bar and the frame of the active tab. The
	 * key path sets both flags when it moves through this list, so the rows are always drawn over
	 * a fresh background.
	 */
	private void paintMagic(boolean highlight) {
		if (redraw) {
			legacyScrollScreen:
			{
				int x3;
				for (int i = 0; i < Party.active.size(); i++) {
					x3 = 14 + i * 48 + 6;
					int y2 = 0;
					currentRole = (PlayerCharacter) Party.active.elementAt(i);
					Graphics graphics = backGraphics;
					String text = currentRole.name;
					int x = x3;
					int y = y2 + 10;
					int anchor = 0;
					Graphics gc = graphics;
					int textY = y;
					TextRenderer.drawTextLine(text, x, textY, anchor, gc);
					x3 -= 6;
					y2 = 4;
					Hotspot hotspot;
					(hotspot = new Hotspot()).state = 2;
					hotspot.selection = 2;
					hotspot.roleIndex = i;
					hotspot.magicIndex = 0;
					hotspot.pendingClick = true;
					hotspot.redraw = true;
					hotspot.refresh = true;
					hotspot.x = x3;
					hotspot.y = y2;
					hotspot.width = 48;
					hotspot.height = 24;
					buttonHotspots.addElement(hotspot);
				}
			}
		}
		String resultText = "";
		if (refresh) {
			// The loop below reads firstIndex and visibleCount from the scroller after this call,
			// which passes pageSize 7, the list size and magicIndex.
			scroller.paintScrollbar(pageSize, magicNames.size(), magicIndex,
					scroller.firstIndex, backGraphics);
			int i = 0;
			for (int j = scroller.firstIndex; j < scroller.visibleCount
					+ scroller.firstIndex; j++) {
				// Rows are placed by screen position, not by list index. With firstIndex 3, entry
				// 3 sits at y 34 and entry 4 at y 52.
				int y = 34 + i++ * 18;
				// Only the selected row fetches the description that ends up in the bottom bar. If
				// no visible row is selected, the bar stays empty.
				if (j == magicIndex) {
					resultText = drawMagicSlot(8, y, j, true);
				} else
					drawMagicSlot(8, y, j, false);
				Hotspot hotspot;
				(hotspot = new Hotspot()).state = 2;
				hotspot.selection = 2;
				hotspot.magicIndex = j;
				hotspot.redraw = true;
				hotspot.refresh = true;
				hotspot.x = 5;
				hotspot.y = y - 3;
				hotspot.width = 151;
				hotspot.height = 18;
				buttonHotspots.addElement(hotspot);
			}
			addScrollHotspots(buttonHotspots);
			drawBottomBar(resultText);
			int x = 14 + roleIndex * 48;
			int y2 = 0;
			GameUtil.drawFramedRect(x, 4, 48, 24, 16760137, 6175268,
					backGraphics);
			y2 = 14 + roleIndex * 48 + 6;
			currentRole = (PlayerCharacter) Party.active.elementAt(roleIndex);
			TextRenderer.drawStyledText(currentRole.name,
					currentRole.name, 1, y2, 10, 0, backGraphics);
		}
		if (highlight) {
			drawOffset(backImage, 0, 0);
		}
		
	}

	/**
	 * Item page with four category tabs, each 36 pixels wide, laid out like the magic page.
	 * goodsType picks the tab and goodsIndex the row. A tab hotspot sets only goodsType and
	 * pendingClick; confirmSelection then reloads subItems through goodsTypeIds.
	 */
	private void paintGoods(boolean highlight) {
		if (redraw) {
			legacyScrollScreen:
			{
				int x3;
				for (int i = 0; i < goodsTypeNames.length; i++) {
					x3 = 14 + i * 36 + 6;
					int y2 = 0;
					Graphics graphics = backGraphics;
					String text = goodsTypeNames[i];
					int x = x3;
					int y = y2 + 10;
					int anchor = 0;
					Graphics gc = graphics;
					int textY = y;
					TextRenderer.drawTextLine(text, x, textY, anchor, gc);
					x3 -= 6;
					y2 = 4;
					Hotspot hotspot;
					(hotspot = new Hotspot()).state = 2;
					hotspot.selection = 3;
					hotspot.goodsType = i;
					hotspot.goodsIndex = 0;
					hotspot.pendingClick = true;
					hotspot.redraw = true;
					hotspot.refresh = true;
					hotspot.x = x3;
					hotspot.y = y2;
					hotspot.width = 36;
					hotspot.height = 24;
					buttonHotspots.addElement(hotspot);
				}
			}
		}
		String resultText = "";
		if (refresh) {
			scroller.paintScrollbar(pageSize, subItems.size(), goodsIndex,
					scroller.firstIndex, backGraphics);
			int i = 0;
			for (int j = scroller.firstIndex; j < scroller.visibleCount
					+ scroller.firstIndex; j++) {
				int y = 34 + i++ * 18;
				if (j == goodsIndex) {
					resultText = drawGoodsSlot(8, y, 8, j, true);
				} else
					drawGoodsSlot(8, y, 8, j, false);
				Hotspot hotspot;
				(hotspot = new Hotspot()).state = 2;
				hotspot.selection = 3;
				hotspot.goodsIndex = j;
				hotspot.redraw = true;
				hotspot.refresh = true;
				hotspot.x = 5;
				hotspot.y = y - 3;
				hotspot.width = 151;
				hotspot.height = 18;
				buttonHotspots.addElement(hotspot);
			}
			addScrollHotspots(buttonHotspots);
			drawBottomBar(resultText);
			// Tab i is framed at x 14 + 36i, so tab 2 starts at 86.
			int x = 14 + goodsType * 36;
			int y2 = 0;
			GameUtil.drawFramedRect(x, 4, 36, 24, 16760137, 6175268,
					backGraphics);
			y2 = 14 + goodsType * 36 + 6;
			TextRenderer.drawStyledText(goodsTypeNames[goodsType],
					goodsTypeNames[goodsType], 1, y2, 10, 0, backGraphics);
		}
		if (highlight) {
			drawOffset(backImage, 0, 0);
		}
		
	}

	/**
	 * Shows a fixed 任务 tab and wraps the current NPC label from ItemSelector to the panel width
	 * less 14-pixel margins on each side, 144 pixels. This page adds no hotspots, and openPopup
	 * does nothing for it.
	 */
	private void paintTask(boolean highlight) {
		if (redraw) {
			GameUtil.drawFramedRect(14, 4, 36, 24, 16760137, 6175268,
					backGraphics);
			TextRenderer.drawStyledText("任务", "任务", 1, 20, 10, 0,
					backGraphics);
			TextRenderer.drawWrappedText(
					ItemSelector.getCurrentItemNpcLabel(), "", 14, 36,
					172 - 14 - 14, 2, backGraphics);
		}
		if (highlight) {
			drawOffset(backImage, 0, 0);
		}
		
	}

	/**
	 * Achievement page. On each redraw it first updates the save data. achScore7 gets
	 * levelAchievementPoints if any party member is exactly level 19, and achScore8 gets
	 * gearAchievementPoints if every member has all six slots filled with items of cost 3000. It
	 * then sums the nine scores into totalScore, which saveLoadAction compares with uploadedScore.
	 * Finally it lists one line per key/label pair of achievementTable, followed by an upload
	 * button.
	 */
	private void paintAchievement(boolean highlight) {
		if (redraw) {
			legacyScrollScreen:
			{
				int x = 0;
				int y = 0;
				
				GameUtil.drawFramedRect(14, 4, 60, 24, 16760137, 6175268,
						backGraphics);
				TextRenderer.drawStyledText("我的成就", "我的成就", 1, 20, 10,
						0, backGraphics);
				
				SaveManager save = MainCanvas.world;
				boolean hasLevel19 = false;
				for(int i=0; i<Party.active.size();i++) {
					PlayerCharacter role = (PlayerCharacter) Party.active.elementAt(i);
					if(role.charLevel==19) {
						hasLevel19 = true;
						break;
					}
				}
				if(hasLevel19==true) {
					save.achScore7 = save.levelAchievementPoints;
				}
				boolean hasAllDefEquip = true;
				for(int i=0; i<Party.active.size();i++) {
					PlayerCharacter role = (PlayerCharacter) Party.active.elementAt(i);

					for(int j=0;j<6;j++) {
						// An empty slot fails the check at once, so loadRecord is asked only about
						// filled slots. The break leaves only the slot loop, and the flag stays
						// false for the remaining members.
						if(role.equipped[j].length()==0) {
							hasAllDefEquip = false;
							break;
						}
						ItemDef item = ItemStock.loadRecord(role.equipped[j]);
						if(item.cost!=3000) {
							hasAllDefEquip = false;
							break;
						}
					}
				}
				if(hasAllDefEquip==true) {
					save.achScore8 = save.gearAchievementPoints;
				}
				
				save.totalScore = save.achScore1+save.achScore2+save.achScore3
						+save.achScore4+save.achScore5+save.achScore6+save.achScore7+save.achScore8+save.achScore9;
				String text = "总成就:"+MainCanvas.world.totalScore;
				// Right-aligned with an 8-pixel margin: a text 70 pixels wide starts at 172 - 70 -
				// 8 = 94.
				x = 172-TextRenderer.measureText(text)-8;
				TextRenderer.drawTextLine(text, x , 10, 0, backGraphics);
				String[] AchTable = MainCanvas.world.achievementTable;
				// achievementTable alternates keys and labels, so pair i has its key at 2i and its
				// label at 2i + 1. A table of 8 strings gives 4 lines, at y 34, 52, 70 and 88.
				for(int i=0;i<AchTable.length/2;i++) {
					// Each label gets a [score] token, which the key match below replaces with the
					// matching achScore field.
					text = AchTable[(i<<1)+1]+":[score]分";
					if(AchTable[i<<1].equals("achscore1")) {
						text = GameUtil.replaceAll(text, "[score]", String.valueOf(MainCanvas.world.achScore1));
					} else if(AchTable[i<<1].equals("achscore2")) {
						text = GameUtil.replaceAll(text, "[score]", String.valueOf(MainCanvas.world.achScore2));
					} else if(AchTable[i<<1].equals("achscore3")) {
						text = GameUtil.replaceAll(text, "[score]", String.valueOf(MainCanvas.world.achScore3));
					} else if(AchTable[i<<1].equals("achscore4")) {
						text = GameUtil.replaceAll(text, "[score]", String.valueOf(MainCanvas.world.achScore4));
					} else if(AchTable[i<<1].equals("achscore5")) {
						text = GameUtil.replaceAll(text, "[score]", String.valueOf(MainCanvas.world.achScore5));
					} else if(AchTable[i<<1].equals("achscore6")) {
						text = GameUtil.replaceAll(text, "[score]", String.valueOf(MainCanvas.world.achScore6));
					} else if(AchTable[i<<1].equals("achscore7")) {
						text = GameUtil.replaceAll(text, "[score]", String.valueOf(MainCanvas.world.achScore7));
					} else if(AchTable[i<<1].equals("achscore8")) {
						text = GameUtil.replaceAll(text, "[score]", String.valueOf(MainCanvas.world.achScore8));
					}
					TextRenderer.drawTextLine(text, 6, 34+i*18, 0, backGraphics);
				}
				text = "上传";
				// The upload button sits one row below the last line; with 4 pairs it is at y 34 +
				// 4 * 18 = 106. Its hotspot sets state 3 and systemIndex actionUpload, so a tap
				// runs saveLoadAction.
				y = 34+AchTable.length/2*18;
				x = (172-TextRenderer.measureText(text)-6)/2;
				GameUtil.drawFramedRect(x, 34+AchTable.length/2*18, 36, 16, 16760137, 6175268, backGraphics);
				x = x+6;
				y = 34+AchTable.length/2*18+2;
				TextRenderer.drawStyledText(text, text,	1, x, y, 0,	backGraphics);
				Hotspot hotspot;

				(hotspot = new Hotspot()).state = 3;
				hotspot.selection = 5;
				hotspot.systemIndex = actionUpload;
				hotspot.listRow = true;
				hotspot.refresh = true;
				hotspot.x = x-6;
				hotspot.y = y-2;
				hotspot.width = 36;
				hotspot.height = 16;
				buttonHotspots.addElement(hotspot);
			}
		}
		if (highlight) {
			drawOffset(backImage, 0, 0);
		}
		
	}
	/**
	 * Repaints the bottom 40 rows of the panel (y 164 to 204) from the background image, then
	 * draws a frame at y 160 and the text wrapped to 161 pixels. Copying the background first
	 * clears the previous description, so shorter text leaves no old letters behind.
	 */
	private void drawBottomBar(String text) {
		backGraphics.drawRegion(ImageAssets.backImage, 0, 164, 172, 40, 0, 0,
				164, 0);
		GameUtil.drawFramedRect(5, 160, 161, 34, 16760137, 6175268, backGraphics);
		TextRenderer.drawWrappedText(text, "", 8, 164, 161, 0,
				backGraphics);
	}
	/**
	 * State 4 list of the items that fit the chosen slot, loaded by confirmPopup. Unlike the items
	 * page, everything here is drawn on redraw, and the key path sets redraw together with refresh
	 * on every move. Its hotspots keep state 4 and the current selection, so tapping a row selects
	 * it and equips it at once through equipSelectedItem.
	 */
	private void paintEquipList(boolean highlight) {
		if (redraw) {
			filterList:
			{
				String resultText = "";
				scroller.paintScrollbar(pageSize, subItems.size(), goodsIndex,
						scroller.firstIndex, backGraphics);
				int i = 0;
				int x = 14;
				int y = 4;
				GameUtil.drawFramedRect(x, y, 36, 24, 16760137, 6175268,
						backGraphics);
				TextRenderer.drawStyledText("装备", "装备", 1, 20, 10,
						0, backGraphics);
				for (int j = scroller.firstIndex; j < scroller.visibleCount
						+ scroller.firstIndex; j++) {
					y = 34 + i++ * 18;
					if (j == goodsIndex) {
						resultText = drawGoodsSlot(8, y, 8, j, true);
					} else
						drawGoodsSlot(8, y, 8, j, false);
					Hotspot hotspot;
					(hotspot = new Hotspot()).state = 4;
					hotspot.selection = selection;
					hotspot.goodsIndex = j;
					hotspot.redraw = true;
					hotspot.refresh = true;
					hotspot.x = 5;
					hotspot.y = y - 3;
					hotspot.width = 161;
					hotspot.height = 18;
					buttonHotspots.addElement(hotspot);
				}
				addScrollHotspots(buttonHotspots);
				drawBottomBar(resultText);
			}
		}
		if (highlight) {
			drawOffset(backImage, 0, 0);
		}
		
	}
	/**
	 * The strip of backImage saved under the current highlight frame, and its top-left corner in
	 * panel coordinates. null means there is nothing to restore.
	 */
	private Image slotImage;
	private int imageX,imageY;
	/**
	 * Draws the popup straight onto the screen, centred vertically in the panel and 84 pixels
	 * wide, from x 44 to 128. Its height is 16 per option plus 4: three options give 52, with the
	 * top at (204 - 52) / 2 = 76 and the first row at 80. Hotspots are added only when highlight
	 * is false, that is, from repaint. They are marked popup, so the tap handler matches them only
	 * while the popup is open.
	 */
	private void paintPopup(boolean highlight) {
		int x = 0;
		int y = 0;
		int height = (popupOptions.length << 4) + 8 - 4;
		y = (204 - height) / 2;
		x = 44 + offsetX;
		GameUtil.drawFramedRect(x, y + offsetY, 172 - 44 - 44, height, 16760137,6175268, screenGraphics);
		int itemY = y + 8 - 4;
		for (int i = 0; i < popupOptions.length; i++) {
			y = itemY + (i << 4);
			TextRenderer.drawTextLine(popupOptions[i],	80 - 4 + offsetX, y + offsetY, 0, screenGraphics);
			if (i == popupIndex) {
				TextRenderer.drawStyledText(popupOptions[i],
						popupOptions[i], 1, 80 - 4 + offsetX, y + offsetY, 0,
						screenGraphics);
				if (blinkPhase == 0) {
					blinkPhase = 2;
				} else
					blinkPhase = 0;
				// drawOffset adds offsetX and offsetY itself, so y is passed here in panel
				// coordinates, unlike the text calls above.
				drawOffset(ImageAssets.arrowRightImage, 52 + blinkPhase, y);
			} else
				TextRenderer.drawTextLine(popupOptions[i],
						80 - 4 + offsetX, y + offsetY, 0, screenGraphics);
			if (!highlight) {
				Hotspot hotspot;
				(hotspot = new Hotspot()).state = 2;
				hotspot.popup = true;
				hotspot.selection = selection;
				hotspot.popupIndex = i;
				// Hotspot rows are stored in panel coordinates, which match the pointer position
				// after the tap handler subtracts the offsets.
				hotspot.x = 44;
				hotspot.y = y - 2;
				hotspot.width = 84;
				hotspot.height = 16;
				popupHotspots.addElement(hotspot);
			}
		}
	}

	/**
	 * Draws the slot name at x 8 and the equipped item's category right-aligned to end at x 164,
	 * or 无 when the slot is null or empty. Returns the item's name for the bottom bar, or an empty
	 * string for an empty slot.
	 */
	private String drawEquipSlot(int x, int y, int x2, int slot, boolean selected) {
		String label = GameUtil.equipSlotNames[slot];
		if (!selected) {
			TextRenderer.drawTextLine(label, 8, y, 0, backGraphics);
		} else {
			TextRenderer.drawStyledText(label, label, 1, 8, y, 0, backGraphics);
		}
		String itemName = "(无)";
		String description = "";
		if (currentRole.equipped[slot] != null && currentRole.equipped[slot].length() > 0) {
			ItemDef item = ItemStock.loadRecord(currentRole.equipped[slot]);
			itemName = item.category;
			description = item.name;
		}
		// Right alignment: a name 40 pixels wide gives nameX 116, is drawn at 124 and ends at 164.
		int nameX = 156 - TextRenderer.measureText(itemName);
		if (!selected) {
			TextRenderer.drawTextLine(itemName, nameX + 8, y, 0, backGraphics);
		} else {
			TextRenderer.drawStyledText(itemName, itemName, 1, nameX + 8, y, 0, backGraphics);
		}
		return description;
	}

	/**
	 * Draws one subItems row: the name at x 8, and the count as x followed by the number,
	 * right-aligned to end at x 156. Only the selected row loads the item record and returns its
	 * name for the bottom bar. Other rows return an empty string without calling ItemStock.
	 */
	private String drawGoodsSlot(int x, int y, int x2, int index, boolean selected) {
		String[] itemParam = (String[]) subItems.elementAt(index);
		if (!selected) {
			TextRenderer.drawTextLine(itemParam[1], 8, y, 0, backGraphics);
		} else {
			TextRenderer.drawStyledText(itemParam[1], itemParam[1], 1, 8, y, 0, backGraphics);
		}
		String description = "";
		if (selected) {
			description = ItemStock.loadRecord(itemParam[0]).name;
		}
		String countText = "x" + itemParam[2];
		// A count text 20 pixels wide gives countX 128, is drawn at 136 and ends at 156.
		int countX = 156 - TextRenderer.measureText(countText) - 8;
		if (!selected) {
			TextRenderer.drawTextLine(countText, countX + 8, y, 0, backGraphics);
		} else {
			TextRenderer.drawStyledText(countText, countText, 1, countX + 8, y, 0, backGraphics);
		}
		return description;
	}

	/**
	 * Draws one skill row by its display name. Only for the selected row does it return the
	 * description of the skill parsed from its key.
	 */
	private String drawMagicSlot(int x, int y, int index, boolean selected) {
		String[] skillParam = (String[]) magicNames.elementAt(index);
		if (!selected) {
			TextRenderer.drawTextLine(skillParam[1], 8, y, 0, backGraphics);
		} else {
			TextRenderer.drawStyledText(skillParam[1], skillParam[1], 1, 8, y, 0, backGraphics);
		}
		String description = "";
		if (selected) {
			description = ItemLoader.parseItem(skillParam[0]).description;
		}
		return description;
	}

	/**
	 * System list: seven names at x 62, from y 34 and 18 apart, each with a row hotspot 163 wide
	 * (172 - 2 * 4 - 1). On refresh the highlight frame follows systemIndex, using the same strip
	 * save and restore as the equipment page.
	 */
	private void paintSystemMenu(boolean highlight) {
		if (redraw) {
			paintSystem:
			{
				int x = 0;
				int y = 0;
				
				GameUtil.drawFramedRect(14, 4, 36, 24, 16760137, 6175268,
						backGraphics);
				TextRenderer.drawStyledText("系统", "系统", 1, 20, 10, 0,
						backGraphics);
				for (int i = 0; i < systemNames.length; i++) {
					y = 34 + i * 18;
					TextRenderer.drawTextLine(systemNames[i], 62,
							y, 0, backGraphics);
					Hotspot hotspot;
					(hotspot = new Hotspot()).state = 2;
					hotspot.selection = 5;
					hotspot.systemIndex = i;
					hotspot.listRow = true;
					hotspot.refresh = true;
					hotspot.x = 4;
					hotspot.y = y - 3;
					hotspot.width = 172 - (hotspot.x << 1) - 1;
					hotspot.height = 18;
					buttonHotspots.addElement(hotspot);
				}
			}
		}
		if (refresh) {
			if (slotImage != null)
				backGraphics.drawImage(slotImage, imageX, imageY, 0);
			int nameIndex = systemIndex;
			int y = 34 + nameIndex * 18;
			imageX = 4;
			imageY = y - 3;
			prepareBuffer(backImage, 172 - 9, 18);
			GameUtil.drawFramedRect(imageX, imageY, 172 - 9, 18, 16760137,
					6175268, backGraphics);
			TextRenderer.drawStyledText(systemNames[nameIndex],
					systemNames[nameIndex], 1, 62, y, 0, backGraphics);
		}
		if (highlight) {
			drawOffset(backImage, 0, 0);
		}
		
	}
	private void paintSaveLoad(boolean highlight, String action) {
		if (redraw) {
			saveload:
			{
				String title = "";
				if (action == "save") {
					title = "保存游戏进度";
				} else if (action == "load") {
					title = "读取游戏进度";
				}
				int x = 0;
				int y = 0;
				
				
				// The frame width follows the title length at 12 pixels per character, plus 12;
				// six characters give 84.
				GameUtil.drawFramedRect(14, 4, title.length() * 12 + 12, 24,
						16760137, 6175268, backGraphics);
				TextRenderer.drawStyledText(title, title, 1, 20,
						10, 0, backGraphics);
				x = 8;
				y = 31;
				GameUtil.drawFramedRect(8, y + 52 * saveSlot, 172 - 16, 52,
						16760137, 6175268, backGraphics);
				for (int i = 0; i < MainCanvas.world.slots.length; i++) {
					x = 0;
					y = 31 + i * 52;
					y = y + 3;
					Hotspot hotspot;
					(hotspot = new Hotspot()).state = 3;
					hotspot.selection = 5;
					if (action == "save") {
						hotspot.systemIndex = actionSave;
					} else if (action == "load") {
						hotspot.systemIndex = actionLoad;
					}
					hotspot.saveSlot = i;
					hotspot.redraw = true;
					hotspot.refresh = true;
					hotspot.x = x + 8;
					hotspot.y = y - 3;
					hotspot.width = 156;
					hotspot.height = 52;
					buttonHotspots.addElement(hotspot);
					String info = MainCanvas.world.slots[i];
					if (info.length() == 0) {
						if (i + 1 <= MainCanvas.world.chapter) {
							info = "<空>";
						} else
							info = "<未激活>";
					}
					String[] infoLines = GameUtil.splitString(info, "\\");
					for (int j = 0; j < infoLines.length; j++) {
						if (i == saveSlot) {
							TextRenderer.drawStyledText(infoLines[j],
									infoLines[j], 1, x + 11, y, 0, backGraphics);
						} else
							TextRenderer.drawTextLine(infoLines[j],
									x + 11, y, 0, backGraphics);
						y += 16;
					}
				}
			}
		}
		if (highlight) {
			drawOffset(backImage, 0, 0);
		}
		
	}

	/**
	 * Settings page with two rows: music on/off at y 34 and volume at y 52. The row at saveSlot is
	 * framed and styled. Each row gets two 16-pixel hotspots at x + 30 and x + 66 from the start
	 * of its centred text, with key codes 3 and 4, so a tap works like pressing left or right on
	 * that row. The page copies backImage to the screen at the end whatever highlight is.
	 */
	private void paintSettings(boolean highlight) {
		if (redraw) {
			setting:
			{
				int x = 0;
				int y = 0;
				
				GameUtil.drawFramedRect(14, 4, 60, 24, 16760137, 6175268,
						backGraphics);
				TextRenderer.drawStyledText("系统设置", "系统设置", 1,
						20, 10, 0, backGraphics);
				String mode = "";
				if (MusicPlayer.musicState == 1) {
					mode = "音乐:<< 开 >>";
				} else
					mode = "音乐:<< 关 >>";
				x = (172 - TextRenderer.measureText(mode)) / 2;
				if (saveSlot == 0) {
					GameUtil.drawFramedRect(4, 31, 163, 18, 16760137,
							6175268, backGraphics);
					TextRenderer.drawStyledText(mode, mode, 1,
							x, 34, 0, backGraphics);
				} else
					TextRenderer.drawTextLine(mode, x, 34, 0, backGraphics);
				Hotspot hotspot;
				(hotspot = new Hotspot()).state = 3;
				hotspot.selection = 5;
				hotspot.systemIndex = actionSettings;
				hotspot.saveSlot = 0;
				hotspot.keyCode = 3;
				hotspot.x = x + 30;
				hotspot.y = 34;
				hotspot.width = 16;
				hotspot.height = 16;
				buttonHotspots.addElement(hotspot);
				Hotspot hotspot2;
				(hotspot2 = new Hotspot()).state = 3;
				hotspot2.selection = 5;
				hotspot2.systemIndex = actionSettings;
				hotspot2.saveSlot = 0;
				hotspot2.keyCode = 4;
				hotspot2.x = x + 66;
				hotspot2.y = 34;
				hotspot2.width = 16;
				hotspot2.height = 16;
				buttonHotspots.addElement(hotspot2);
				mode = String.valueOf(MusicPlayer.volumeLevel);
				// Volume is padded to two digits so the line keeps its width: 5 becomes 05.
				if (mode.length() == 1) {
					mode = new StringBuffer("0").append(mode).toString();
				}
				mode = "音量:<< " + mode + " >>";
				x = (172 - TextRenderer.measureText(mode)) / 2;
				if (saveSlot == 1) {
					GameUtil.drawFramedRect(4, 49, 160, 18, 16760137,
							6175268, backGraphics);
					TextRenderer.drawStyledText(mode, mode, 1,
							x, 52, 0, backGraphics);
				} else
					TextRenderer.drawTextLine(mode, x, 52, 0, backGraphics);
				Hotspot hotspot3;
				(hotspot3 = new Hotspot()).state = 3;
				hotspot3.selection = 5;
				hotspot3.systemIndex = actionSettings;
				hotspot3.saveSlot = 1;
				hotspot3.keyCode = 3;
				hotspot3.x = x + 30;
				hotspot3.y = 52;
				hotspot3.width = 16;
				hotspot3.height = 16;
				buttonHotspots.addElement(hotspot3);
				Hotspot hotspot4;
				(hotspot4 = new Hotspot()).state = 3;
				hotspot4.selection = 5;
				hotspot4.systemIndex = actionSettings;
				hotspot4.saveSlot = 1;
				hotspot4.keyCode = 4;
				hotspot4.x = x + 66;
				hotspot4.y = 52;
				hotspot4.width = 16;
				hotspot4.height = 16;
				buttonHotspots.addElement(hotspot4);
			}
		}
		drawOffset(backImage, 0, 0);
	}

	/**
	 * Writes label:current/max at (x, y) and draws the bar 14 pixels lower, starting under the
	 * numbers rather than under the label. The fill goes through a whole percentage: current 30 of
	 * max 120 gives 25 percent, and 50 * 25 / 100 = 12 pixels. A current of 0 or less draws no
	 * fill.
	 */
	private void drawStatBar(String text, int[] colors, int current, int max,
			int x, int y) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(text);
		buffer.append(":");
		int offset = TextRenderer.measureText(buffer.toString());
		buffer.append(current);
		buffer.append("/");
		buffer.append(max);
		TextRenderer.drawTextLine(buffer.toString(), x, y, 0, backGraphics);
		x += offset;
		y += 14;
		GameUtil.drawHpBar(x, y, backGraphics);
		// 进度条宽 50 像素
		GameUtil.drawColorBars(colors, x + 1, y + 1,
				current > 0 ? 50 * (current * 100 / max) / 100 : 0, backGraphics);
	}

	/**
	 * Shows stats[index] minus baseStats[index] first. When baseStats[index] is positive, it adds
	 * that value after a plus sign: stats 25 and baseStats 5 give label:20+5, or label:20%+5% with
	 * percent. A zero or negative baseStats value adds nothing.
	 */
	private void drawAttribute(String label, int index, int x, int y,
			boolean percent) {
		int value = 0;
		StringBuffer buffer = new StringBuffer();
		buffer.append(label);
		buffer.append(":");
		value = currentRole.stats[index] - currentRole.baseStats[index];
		buffer.append(value);
		if (percent)
			buffer.append("%");
		if (currentRole.baseStats[index] > 0) {
			buffer.append("+");
			buffer.append(currentRole.baseStats[index]);
			if (percent)
				buffer.append("%");
		}
		TextRenderer
				.drawTextLine(buffer.toString(), x, y, 0, backGraphics);
	}

	/**
	 * Works only while the menu's code4 entry is on top of MainCanvas's history, or while a yes/no
	 * dialog's code6 entry is in the history. GameUtil.selectedIndex 1 is a key event, read from
	 * actionType (1 up, 2 down, 3 left, 4 right, 5 confirm) and the soft-key flags. selectedIndex
	 * 2 is a pointer event. A key event ends with repaint(false). A tap ends either by entering
	 * this method again as a key event or with its own repaint.
	 */
	public final void handleInput() {
		handleInput: {
			if (MainCanvas.peekHistory().equals(ImageAssets.code4)) {
				if (GameUtil.selectedIndex == 1) {
					InGameMenuScreen self = this;
					// The running check sits inside the key branch, so keys are ignored after
					// exitScreen.
					if(self.running==false) {
						break handleInput;
					}
					if (self.state == 1) {
						// Left and right both flip between the two columns: selection 2 becomes 3
						// and 3 becomes 2.
						if (GameUtil.actionType == 4) {
							if (self.selection % 2 == 1) {
								self.selection--;
							} else
								self.selection++;
						} else if (GameUtil.actionType == 3) {
							if (self.selection % 2 == 0) {
								self.selection++;
							} else
								self.selection--;
						} else if (GameUtil.actionType == 1) {
							// Up from the top row wraps to the bottom row of the same column; with
							// six names, 0 goes to 4 and 1 to 5. The clamp handles an odd count,
							// where that column's last cell is missing.
							if (self.selection < 2) {
								self.selection = self.mainMenuNames.length
										- (2 - self.selection);
								if (self.selection >= self.mainMenuNames.length)
									self.selection = self.mainMenuNames.length - 1;
							} else
								self.selection -= 2;
						} else if (GameUtil.actionType == 2) {
							// Down from the bottom row wraps to the top row of the same column, so
							// 5 goes to 1. Otherwise it moves two entries, clamped for an odd
							// count.
							if (self.selection >= self.mainMenuNames.length - 2) {
								self.selection %= 2;
							} else {
								self.selection += 2;
								if (self.selection >= self.mainMenuNames.length)
									self.selection = self.mainMenuNames.length - 1;
							}
						} else {
							// Confirm enters the chosen page. The right soft key closes the menu
							// and leaves at once, skipping the repaint.
							if (GameUtil.actionType == 5 || GameUtil.leftSoftKey) {
								self.enterSubmenu();
							} else if (GameUtil.rightSoftKey) {
								self.exitScreen();
								break handleInput;
							}
						}
					} else if (self.state == 2) {
						if (!self.popupOpen) {
							// Confirm opens the page's popup. The right soft key goes back to the
							// main grid with a full redraw.
							if (GameUtil.actionType == 5 || GameUtil.leftSoftKey) {
								self.openPopup();
							} else if (GameUtil.rightSoftKey) {
								if (self.state == 2 && !self.popupOpen) {
									self.redraw = true;
									self.refresh = true;
									self.state = 1;
								}
							} else if (self.selection == 0) {
								// On the member pages, left and right cycle roleIndex with
								// wrap-around and reload the page through confirmSelection.
								if (GameUtil.actionType == 4) {
									self.roleIndex = self.roleIndex + 1 < Party.active
											.size() ? self.roleIndex + 1 : 0;
									self.confirmSelection();
								} else if (GameUtil.actionType == 3) {
									self.roleIndex = self.roleIndex > 0 ? self.roleIndex - 1
											: Party.active.size() - 1;
									self.confirmSelection();
								}
							} else if (self.selection == 1) {
								if (GameUtil.actionType == 4) {
									self.roleIndex = self.roleIndex + 1 < Party.active
											.size() ? self.roleIndex + 1 : 0;
									self.confirmSelection();
								} else if (GameUtil.actionType == 3) {
									self.roleIndex = self.roleIndex > 0 ? self.roleIndex - 1
											: Party.active.size() - 1;
									self.confirmSelection();
								} else if (GameUtil.actionType == 2) {
									// Moving between equipment slots needs only a refresh, because
									// the row frame moves with the saved strip instead of the page
									// being redrawn.
									self.refresh = true;
									self.equipIndex = self.equipIndex + 1 < 6 ? self.equipIndex + 1
											: 0;
								} else if (GameUtil.actionType == 1) {
									self.refresh = true;
									self.equipIndex = self.equipIndex > 0 ? self.equipIndex - 1
											: 5;
								}
							} else if (self.selection == 2) {
								if (GameUtil.actionType == 4) {
									self.roleIndex = self.roleIndex + 1 < Party.active
											.size() ? self.roleIndex + 1 : 0;
									self.confirmSelection();
								} else if (GameUtil.actionType == 3) {
									self.roleIndex = self.roleIndex > 0 ? self.roleIndex - 1
											: Party.active.size() - 1;
									self.confirmSelection();
								} else if (GameUtil.actionType == 2) {
									self.redraw = true;
									self.refresh = true;
									// With an empty list, down gives 0 and up gives -1. openPopup
									// rejects both, so confirm then does nothing.
									self.magicIndex = self.magicIndex + 1 < self.magicNames
											.size() ? self.magicIndex + 1 : 0;
								} else if (GameUtil.actionType == 1) {
									self.redraw = true;
									self.refresh = true;
									self.magicIndex = self.magicIndex > 0 ? self.magicIndex - 1
											: self.magicNames.size() - 1;
								}
							} else if (self.selection == 3) {
								if (GameUtil.actionType == 4) {
									self.goodsType = self.goodsType + 1 < self.goodsTypeNames.length ? self.goodsType + 1
											: 0;
									self.confirmSelection();
								} else if (GameUtil.actionType == 3) {
									self.goodsType = self.goodsType > 0 ? self.goodsType - 1
											: self.goodsTypeNames.length - 1;
									self.confirmSelection();
								} else if (GameUtil.actionType == 2) {
									self.redraw = true;
									self.refresh = true;
									self.goodsIndex = self.goodsIndex + 1 < self.subItems
											.size() ? self.goodsIndex + 1 : 0;
								} else if (GameUtil.actionType == 1) {
									self.redraw = true;
									self.refresh = true;
									self.goodsIndex = self.goodsIndex > 0 ? self.goodsIndex - 1
											: self.subItems.size() - 1;
								}
							} else if (self.selection == 5) {
								// The system list also needs only a refresh, for the same
								// strip-based frame move as the equipment slots.
								if (GameUtil.actionType == 2) {
									self.refresh = true;
									self.systemIndex = self.systemIndex + 1 < self.systemNames.length ? self.systemIndex + 1
											: 0;
								} else if (GameUtil.actionType == 1) {
									self.refresh = true;
									self.systemIndex = self.systemIndex > 0 ? self.systemIndex - 1
											: self.systemNames.length - 1;
								}
							}
						} else if (self.popupOpen) {
							// Only refresh is set while the popup is open, because moving inside
							// it does not change the page underneath.
							self.refresh = true;
							if (GameUtil.actionType == 5 || GameUtil.leftSoftKey) {
								self.confirmPopup();
							} else if (GameUtil.rightSoftKey) {
								self.popupOpen = false;
								self.state = 2;
							} else if (GameUtil.actionType == 2) {
								self.popupIndex = self.popupIndex + 1 < self.popupOptions.length ? self.popupIndex + 1
										: 0;
							} else if (GameUtil.actionType == 1) {
								self.popupIndex = self.popupIndex > 0 ? self.popupIndex - 1
										: self.popupOptions.length - 1;
							}
						}
					} else if (self.state == 4) {
						// Confirm equips the highlighted item. The right soft key returns to the
						// equipment page without changing anything.
						if (GameUtil.actionType == 5 || GameUtil.leftSoftKey) {
							self.equipSelectedItem();
						} else if (GameUtil.rightSoftKey) {
							self.redraw = true;
							self.refresh = true;
							self.state = 2;
						} else if (self.selection == 1) {
							if (GameUtil.actionType == 2) {
								self.redraw = true;
								self.refresh = true;
								self.goodsIndex = self.goodsIndex + 1 < self.subItems
										.size() ? self.goodsIndex + 1 : 0;
							} else if (GameUtil.actionType == 1) {
								self.redraw = true;
								self.refresh = true;
								self.goodsIndex = self.goodsIndex > 0 ? self.goodsIndex - 1
										: self.subItems.size() - 1;
							}
						}
					} else if (self.state == 3) {
						// Confirm runs the page's action through saveLoadAction. The right soft
						// key returns to the system list.
						if (GameUtil.actionType == 5 || GameUtil.leftSoftKey) {
							self.saveLoadAction();
						} else if (GameUtil.rightSoftKey) {
							self.redraw = true;
							self.refresh = true;
							self.state = 2;
						} else if (self.selection == 5) {
							if (self.systemIndex == self.actionLoad
									|| self.systemIndex == self.actionSave) {
								// Up and down cycle through every save slot with wrap-around.
								if (GameUtil.actionType == 2) {
									self.redraw = true;
									self.refresh = true;
									self.saveSlot = self.saveSlot + 1 < MainCanvas.world.slots.length ? self.saveSlot + 1
											: 0;
								} else if (GameUtil.actionType == 1) {
									self.redraw = true;
									self.refresh = true;
									self.saveSlot = self.saveSlot > 0 ? self.saveSlot - 1
											: MainCanvas.world.slots.length - 1;
								}
							} else if (self.systemIndex == self.actionSettings) {
								// On the settings page saveSlot is the row, 0 for music and 1 for
								// volume, and up and down wrap between the two.
								if (GameUtil.actionType == 2) {
									self.redraw = true;
									self.refresh = true;
									self.saveSlot = self.saveSlot + 1 < 2 ? self.saveSlot + 1
											: 0;
								} else if (GameUtil.actionType == 1) {
									self.redraw = true;
									self.refresh = true;
									self.saveSlot = self.saveSlot > 0 ? self.saveSlot - 1
											: 1;
								} else if (GameUtil.actionType == 3) {
									// On the music row, left and right both call
									// setMusicState(-1). On the volume row, left calls
									// adjustVolume(0), while right first calls setMusicState(1)
									// and then adjustVolume(1).
									self.redraw = true;
									self.refresh = true;
									if (self.saveSlot == 0) {
										MusicPlayer.setMusicState(-1);
									} else if (self.saveSlot == 1) {
										MusicPlayer.adjustVolume(0);
									}
								} else if (GameUtil.actionType == 4) {
									self.redraw = true;
									self.refresh = true;
									if (self.saveSlot == 0) {
										MusicPlayer.setMusicState(-1);
									} else if (self.saveSlot == 1) {
										MusicPlayer.setMusicState(1);
										MusicPlayer.adjustVolume(1);
									}
								}
							}
						}
					}
					self.repaint(false);
				} else if (GameUtil.selectedIndex == 2) {
					// A tap inside MainCanvas's soft-key areas is turned into the matching soft
					// key and handled again as a key event. If both flags end up set, the key
					// branches test the left key first.
					boolean tappedPopup = false;
					
					if (MainCanvas.isInButtonBox()) {
						GameUtil.rightSoftKey = true;
						tappedPopup = true;
					}

					if (MainCanvas.isInBox()) {
						GameUtil.leftSoftKey = true;
						tappedPopup = true;
					}
					if (tappedPopup) {
						// selectedIndex is switched to 1 before re-entering, so the key branch
						// runs.
						GameUtil.selectedIndex = 1;
						handleInput();
					} else if (GameUtil.isBusy) {
						// Otherwise, and only while GameUtil.isBusy is set, the tap is matched
						// against the hotspots.
						boolean found = false;
						int x = 0;
						int y = 0;
						Hotspot hotspot = null;
						
						// The pointer is moved into panel coordinates. A tap left of or above the
						// panel matches nothing.
						x = GameUtil.pointerX - offsetX;
						y = GameUtil.pointerY - offsetY;
						// Popup hotspots come first in the combined index and button hotspots
						// after them, so while the popup is open its rows win over the page
						// underneath.
						if (x >= 0 && y >= 0)
							for (int i = 0; i < popupHotspots.size()
									+ buttonHotspots.size(); i++) {
								if (i < popupHotspots.size()) {
									hotspot = (Hotspot) popupHotspots.elementAt(i);
								} else if (i < popupHotspots.size()
										+ buttonHotspots.size()) {
									hotspot = (Hotspot) buttonHotspots.elementAt(i
											- popupHotspots.size());
								}
								// Edges are inclusive: a hotspot at x 5 with width 161 matches x 5
								// through 166.
								if (x < hotspot.x || x > hotspot.x
										+ hotspot.width || y < hotspot.y 
										|| y > hotspot.y + hotspot.height) continue;
								// A hotspot counts only when its popup flag equals popupOpen. The
								// page cannot be tapped behind an open popup, and popup rows left
								// from an earlier pass are ignored once it closes.
								if (hotspot.popup != popupOpen) continue;
								// The hotspot is applied like a saved state. Flags that are true
								// are copied, while false ones keep the current value. Any int
								// field holding Integer.MIN_VALUE is left out.
								if (hotspot.redraw)
									redraw = hotspot.redraw;
								if (hotspot.refresh)
									refresh = hotspot.refresh;
								if (hotspot.pendingClick)
									pendingClick = hotspot.pendingClick;
								if (hotspot.state != Integer.MIN_VALUE)
									state = hotspot.state;
								if (hotspot.selection != Integer.MIN_VALUE)
									selection = hotspot.selection;
								if (hotspot.goodsIndex != Integer.MIN_VALUE)
									goodsIndex = hotspot.goodsIndex;
								if (hotspot.magicIndex != Integer.MIN_VALUE)
									magicIndex = hotspot.magicIndex;
								if (hotspot.systemIndex != Integer.MIN_VALUE)
									systemIndex = hotspot.systemIndex;
								if (hotspot.equipIndex != Integer.MIN_VALUE)
									equipIndex = hotspot.equipIndex;
								if (hotspot.saveSlot != Integer.MIN_VALUE)
									saveSlot = hotspot.saveSlot;
								if (hotspot.roleIndex != Integer.MIN_VALUE)
									roleIndex = hotspot.roleIndex;
								if (hotspot.popupIndex != Integer.MIN_VALUE)
									popupIndex = hotspot.popupIndex;
								if (hotspot.goodsType != Integer.MIN_VALUE)
									goodsType = hotspot.goodsType;
								if (hotspot.keyCode != Integer.MIN_VALUE)
									replayKey = hotspot.keyCode;

								// The first match wins and the scan stops.
								found = true;
								break;
							}
						if (found == true) {
							// Key codes 1 to 4 come from scroll arrows and settings arrows. They
							// are replayed through the key path as the matching actionType, so a
							// tap behaves exactly like the key. replayKey is reset to
							// Integer.MIN_VALUE so the next tap does not repeat it.
							if ((replayKey == 1 || replayKey == 2
									|| replayKey == 3 || replayKey == 4)) {
								GameUtil.selectedIndex = 1;
								GameUtil.actionType = replayKey;
								replayKey = Integer.MIN_VALUE;
								handleInput();
							} else if (popupOpen == false) {
								// A tab tap reloads its page. Any other match runs the same action
								// as the confirm key for the state the hotspot has just set.
								if (pendingClick) {
									confirmSelection();
									pendingClick = false;
								} else {
									if (state == 1) {
										enterSubmenu();
									} else if (state == 2) {
										openPopup();
									} else if (state == 3) {
										saveLoadAction();
									} else if (state == 4) {
										equipSelectedItem();
									}
								}
							} else if (popupOpen) {
								confirmPopup();
							}
							repaint(false);						
						}
					}
				}
			} else if (MainCanvas.searchHistory(ImageAssets.code6) > 0) {
				// command.update() is called first, then command.result is read. Result 0 runs the
				// action named by command.name. For exitgame2 the roles are swapped: result 0 only
				// dismisses and result 1 quits. Any other result just resets to -1.
				command.update();
				InGameMenuScreen self = this;
				if (command.result == 0) {
					if (self.command.name.equals("exitgame2")) {
						self.command.result = -1;
					} else if (self.command.name.equals("exitgame")) {
						MainCanvas.midlet.quit();
					} else {
						if (self.command.name.equals("menu")) {
							// Returns to the title through a new MainMenuScreen scene.
							MainCanvas.setScene(new MainMenuScreen(2));
						} else if (self.command.name.equals("throwgoods")) {
							// The text returned by ItemStock.consume is shown with the discard
							// message, and the forced repaint then rebuilds the page.
							String result = ItemStock.consume(self.currentItem.key);
							String resultText = "";
							resultText = result + " 丢弃成功!";
							self.messageBox.renderText(resultText, result, false, true);
							
							self.repaint(true);
						} else if (self.command.name
								.equals(String.valueOf(10005))) {
							// The request is built and reset here without keeping a reference to
							// it.
							self.messageBox.renderText("激活中,请稍等...", "", false, false);
							TaskRequest request;
							(request = new TaskRequest(self.command.name, 6))
									.reset();
						} else if (self.command.name.equals("saverecord")) {
							self.messageBox.renderText("保存游戏中...", "", false, false);
							// command.caption carries the slot number that saveLoadAction passed
							// when it opened the overwrite dialog.
							new SaveLoadTask("save", self.command.caption);
						} else if (self.command.name.equals("loadrecord")) {
							// The loading scene is shown before the load task starts.
							MainCanvas.loadingScene.nextLine();
							MainCanvas.setScene(MainCanvas.loadingScene);
							new SaveLoadTask("load", self.command.caption);
						} else if (self.command.name.equals("uploaddata")) {
							self.messageBox.renderText("成就更新中...", "", false, false);
							new SaveLoadTask("uploaddata", "");
						} else if (self.command.name.equals("viewrank")) {
							try {
								// Builds the text swordmagicI@@userId@@ followed by ten random
								// digits and encodes it with GameUtil.encodeText. It then passes
								// the ranking address, with the encoded text as its data
								// parameter, to platformRequest. A ConnectionNotFoundException is
								// only printed.
								String rnd = GameUtil.randomDigits(10);
								StringBuffer buffer = new StringBuffer();
								buffer.append("swordmagicI");
								buffer.append("@@");
								buffer.append(MainCanvas.world.userId);
								buffer.append("@@");
								buffer.append(rnd);
								String encoded = GameUtil
										.encodeText(buffer.toString());
								buffer.setLength(0);
								buffer
										.append("http://wap.scores.example/rank.aspx");
								buffer.append("?data=");
								buffer.append(encoded);
								MainCanvas.midlet
										.platformRequest(buffer.toString());
							} catch (ConnectionNotFoundException e) {
								e.printStackTrace();
							}
						} else if (self.command.name.equals("clearrs")) {
							// Clears every slot; ensureRecords and saveMainRecord then store the
							// emptied state before the message is shown.
							MainCanvas.world.clearAllSlots();
							MainCanvas.world.ensureRecords();
							MainCanvas.world.saveMainRecord();
							self.messageBox.renderText("清除完成!", "", true, true);
						}
						// Resetting result to -1 keeps the same answer from being handled again on
						// the next call.
						self.command.result = -1;
					}
				} else if (self.command.result == 1 && self.command.name.equals("exitgame2")) {
					MainCanvas.midlet.quit();
				} else {
					self.command.result = -1;
				}
			}
		}
		// A finished server task is dropped here, so update stops calling execute on it.
		if(serverTask!= null) {
			if(serverTask.running==false) {
				serverTask = null;
			}
		}
	}

	/**
	 * Reloads the current member or item page after roleIndex or goodsType has changed, only in
	 * state 2 with no popup open. It resets the row index to 0, and the magic and item pages
	 * reload their lists. The equipment page also drops slotImage, so the strip saved for another
	 * member is not pasted back. The role page needs only the redraw.
	 */
	private void confirmSelection() {
		if (state == 2 && popupOpen==false) {
			if (selection == 0) {
				redraw = true;
				refresh = true;
			} else if (selection == 1) {
				redraw = true;
				refresh = true;
				equipIndex = 0;
				slotImage = null;
			} else if (selection == 2) {
				redraw = true;
				refresh = true;
				magicIndex = 0;
				loadMagicList(roleIndex);
			} else if (selection == 3) {
				redraw = true;
				refresh = true;
				goodsIndex = 0;
				loadItemList(goodsTypeIds[goodsType], -1, "");
			}
		}
	}
	
	/**
	 * Opens the chosen page from the main grid: state 2, a full redraw and the page's starting
	 * indices. The items page starts on tab 0, whose goodsTypeIds entry is 1, which matches the
	 * loadItemList(1) call. The task page needs no setup.
	 */
	private void enterSubmenu() {
		redraw = true;
		refresh = true;
		state = 2;
		slotImage = null;
		if (selection == 0) {
			roleIndex = 0;
		} else if (selection == 1) {
			roleIndex = 0;
			equipIndex = 0;
		} else if (selection == 2) {
			roleIndex = 0;
			magicIndex = 0;
			loadMagicList(roleIndex);
		} else if (selection == 3) {
			goodsType = 0;
			goodsIndex = 0;
			loadItemList(1, -1, "");
		} else if (selection == 5) {
			systemIndex = 0;
		}
	}
	/**
	 * Builds the popup for the highlighted row of the current page; for the system page it runs
	 * the entry at once instead. On the equipment page a filled slot gets unequip, equip and close
	 * (mode 212), and an empty slot gets equip and close (mode 211).
	 */
	private void openPopup() {
		popupOptions = null;
		if (selection == 1) {
			refresh = true;
			currentRole = (PlayerCharacter) Party.active.elementAt(roleIndex);
			if (currentRole.equipped[equipIndex] != null
					&& currentRole.equipped[equipIndex].length() > 0) {
				popupOptions = new String[] { "卸载", "装备" , "关闭"};
				popupMode = 212;
			} else {
				popupOptions = new String[] { "装备" , "关闭"};
				popupMode = 211;
			}
			popupIndex = 0;
			popupOpen = true;
		} else if (selection == 2) {
			refresh = true;
			// An out-of-range magicIndex, as with an empty list, opens nothing.
			if (magicIndex >= magicNames.size() || magicIndex < 0)
				return;
			String[] skillParam = (String[]) magicNames.elementAt(magicIndex);
			String skillName = skillParam[0];
			currentSkill = ItemLoader.parseItem(skillName);
			// Only skills of type 1 can be used from the menu. Other skills open no popup and show
			// no message.
			if (currentSkill.type == 1) {
				String failReason = "";
				// currentRole is the caster, set by loadMagicList or paintMagic. The checks run in
				// the order level, HP, MP, coins, and only the first failure is reported.
				if (currentSkill.levelRequired > currentRole.charLevel) {
					requirementsMet = false;
					failReason = currentRole.name
							+ "的等级还未到"
							+ currentSkill.levelRequired + "级.";
				} else if (currentSkill.hpCost > currentRole.getHp()) {
					requirementsMet = false;
					failReason = "生命值不够.";
				} else if (currentSkill.mpCost > currentRole.getMp()) {
					requirementsMet = false;
					failReason = "魔法值不够.";
				} else if (currentSkill.coinCost > MainCanvas.world.coins) {
					requirementsMet = false;
					failReason = "金币不够.";
				} else {
					requirementsMet = true;
					if (currentSkill.scope == 1) {
						// There are three name rows. Members fill them in order, and missing
						// members leave empty strings, which confirmPopup ignores. Mode 311
						// targets the one member chosen by row; mode 312 targets the whole party.
						popupOptions = new String[] { "", "", "", "关闭" };
						popupMode = 311;
						for (int i = 0; i < Party.active.size(); i++) {
							currentRole = (PlayerCharacter) Party.active
									.elementAt(i);
							popupOptions[i] = currentRole.name;
						}
					} else if (currentSkill.scope == 2) {
						popupMode = 312;
						popupOptions = new String[] { "全体", "关闭" };
					}
					popupIndex = 0;
					popupOpen = true;
				}
				if (!requirementsMet) {
					messageBox.renderText("无法使用该魔法,"
							+ failReason, "", true, true);
				}
			}
		} else if (selection == 3) {
			refresh = true;
			if (goodsIndex >= subItems.size() || goodsIndex < 0)
				return;
			String[] itemParam = (String[]) subItems.elementAt(goodsIndex);
			String itemName = itemParam[0];
			currentItem = ItemStock.loadRecord(itemName);
			// Kinds 2 and 7 can be used. Scope 1 offers up to three members, discard and close
			// (mode 411). Scope 2 offers all, discard and close (mode 412). Any other item gets
			// only discard and close (mode 413).
			if (currentItem.kind == 2 || currentItem.kind == 7) {
				if (currentItem.scope == 1) {
					popupMode = 411;
					popupOptions = new String[] { "", "", "", "丢弃", "关闭" };
					for (int i = 0; i < Party.active.size(); i++) {
						currentRole = (PlayerCharacter) Party.active
								.elementAt(i);
						popupOptions[i] = currentRole.name;
					}
				} else if (currentItem.scope == 2) {
					popupMode = 412;
					popupOptions = new String[] { "全体", "丢弃", "关闭" };
				}
			} else {
				popupMode = 413;
				popupOptions = new String[] { "丢弃", "关闭" };
			}
			popupIndex = 0;
			popupOpen = true;
		} else if (selection == 5) {
			redraw = true;
			refresh = true;
			// Entry 0 closes the menu. Entries 1 to 4 open a state 3 page, with saveSlot reset to
			// 0 for save, load and settings. Entries 5 and 6 open yes/no dialogs, which the dialog
			// branch of handleInput completes.
			if (systemIndex == 0) {
				exitScreen();
			} else if (systemIndex == actionUpload) {
				state = 3;
			} else if (systemIndex == actionSave || systemIndex == actionLoad) {
				saveSlot = 0;
				state = 3;
			} else if (systemIndex == actionSettings) {
				saveSlot = 0;
				state = 3;
			} else if (systemIndex == actionReturnTitle) {
				command.open("menu", "是否返回标题?", 1, "");
			} else if (systemIndex == actionExit) {
				command.open("exitgame", "是否退出游戏?", 1, "");
			}
		}
	}

	/**
	 * Confirm action for the state 3 pages. Upload queues the confirm dialog for update only when
	 * totalScore, as last computed by the achievement page, is above uploadedScore. Otherwise it
	 * reports that there is no score yet or that it was already uploaded. The settings page has no
	 * confirm action.
	 */
	private void saveLoadAction() {
		if (selection == 5) {
			if (systemIndex == actionUpload) {
				if (MainCanvas.world.uploadedScore < MainCanvas.world.totalScore) {
					pendingAchievement = true;
				} else if (MainCanvas.world.totalScore == 0) {
					messageBox.renderText("您还没有成就,无法上传!", "", true, true);
				} else {
					messageBox.renderText("您已经上传过成就了!", "", true, true);
				}
			} else if (systemIndex == actionSave) {
				redraw = true;
				// A slot past the reached chapter cannot be saved directly; saving there starts
				// the server TaskRequest that update drives. With chapter 2, saveSlot 2 gives 3 >
				// 2 and takes this path.
				if ((saveSlot+1) > MainCanvas.world.chapter) {
					serverTask = null;
					serverTask = new TaskRequest(String.valueOf(10005), 6);
					serverTask.endpoint = TaskRequest.settings[14];
					serverTask.message = TaskRequest.settings[15];
					serverTask.reset();
				} else {
					String record = MainCanvas.world.slots[saveSlot];
					// An empty slot is written at once. A used slot first asks through the
					// saverecord dialog, with the slot number as caption.
					if (record.length() == 0) {
						messageBox.renderText("保存中!", "", false, false);
						new SaveLoadTask("save", String.valueOf(saveSlot));
					} else {
						command.open("saverecord", "是否确定覆盖?", 1, String
								.valueOf(saveSlot));
					}
				}
			} else if (systemIndex == actionLoad) {
				redraw = true;
				String record = MainCanvas.world.slots[saveSlot];
				// Loading an empty slot only shows a message. Otherwise the loadrecord dialog asks
				// first.
				if (record.length() == 0) {
					messageBox.renderText("空存档,无法载入!", "", false, true);
				} else {
					command.open("loadrecord", "是否确定载入?", 0, String
							.valueOf(saveSlot));
				}
			}
		}
	}
	private void confirmPopup() {
		// The last popup option is always "关闭" (close), so the last index closes the popup in
		// every mode. An empty row (a party member the party does not have) does nothing.
		if (popupIndex == popupOptions.length - 1) {
			redraw = true;
			refresh = true;
			popupOpen = false;
		} else if (popupOptions[popupIndex].length() == 0) {
			return;
		} else if (selection == 1) {
			// Equipment popup. In mode 212, row 0 unequips and row 1 opens the choice list; in
			// mode 211, row 0 opens the list. The list holds type 1 items filtered by slot number
			// and the member's equipType.
			currentRole = (PlayerCharacter) Party.active.elementAt(roleIndex);
			if (popupMode == 212) {
				if (popupIndex == 0) {
					currentRole = (PlayerCharacter) Party.active
							.elementAt(roleIndex);
					Party.unequip(currentRole, equipIndex);
					slotImage = null;
				} else if (popupIndex == 1) {
					loadItemList(1, equipIndex, currentRole.equipType);
					goodsIndex = 0;
					state = 4;
				}
				popupOpen = false;
				redraw = true;
				refresh = true;
			} else if (popupMode == 211) {
				popupOpen = false;
				redraw = true;
				refresh = true;
				loadItemList(1, equipIndex, currentRole.equipType);
				goodsIndex = 0;
				state = 4;
			}
		} else if (selection == 2) {
			// Magic popup. The cost is taken once from the caster at roleIndex. The heal then goes
			// to the member at popupIndex (mode 311) or to every member (mode 312).
			String[] skillParam = (String[]) magicNames.elementAt(magicIndex);
			String skillName = skillParam[0];
			currentRole = (PlayerCharacter) Party.active.elementAt(roleIndex);
			currentSkill = ItemLoader.parseItem(skillName);
			ItemLoader.consumeCost(currentRole, currentSkill);
			if (popupMode == 311) {
				currentRole = (PlayerCharacter) Party.active
						.elementAt(popupIndex);
				ItemLoader.applyHeal(currentRole, currentSkill);
				messageBox.renderText(currentRole.name + " 补充完成!",
						currentRole.name, true, true);
			} else if (popupMode == 312) {
				for (int i = 0; i < Party.active.size(); i++) {
					currentRole = (PlayerCharacter) Party.active.elementAt(i);
					ItemLoader.applyHeal(currentRole, currentSkill);
				}
				messageBox.renderText("全体补充完成!","", true, true);
			}
			popupOpen = false;
			redraw = true;
			refresh = true;
		} else if (selection == 3) {
			String[] itemParam = (String[]) subItems.elementAt(goodsIndex);
			String itemName = itemParam[0];
			currentItem = ItemStock.loadRecord(itemName);
			// Discard is second to last in each item mode, so its index is length - 2: 3 in mode
			// 411, 1 in mode 412 and 0 in mode 413. This branch only shows the message; the
			// consume call below runs for discarding and for using alike.
			if (popupIndex == popupOptions.length - 2) {
				messageBox.renderText("丢弃成功!", "", true, true);
			} else if (popupMode == 411) {
				currentRole = (PlayerCharacter) Party.active
						.elementAt(popupIndex);
				ItemStock.applyBonus(currentItem, currentRole);
				messageBox.renderText(
						currentRole.name + " 补充完成!",
						currentRole.name, true, true);
			} else if (popupMode == 412) {
				for (int i = 0; i < Party.active.size(); i++) {
					PlayerCharacter role = (PlayerCharacter) Party.active
							.elementAt(i);
					ItemStock.applyBonus(currentItem, role);
				}
				messageBox.renderText("全体补充完成!", "", true, true);
			}
			// After consuming, the list is reloaded and goodsIndex is clamped to the last entry.
			// An emptied list leaves goodsIndex at -1, which openPopup and equipSelectedItem both reject.
			ItemStock.consume(currentItem.key);
			loadItemList(goodsTypeIds[goodsType], -1, "");
			if (subItems.size() <= goodsIndex) {
				goodsIndex = subItems.size() - 1;
			}
			popupOpen = false;
			redraw = true;
			refresh = true;
		}
	}

	/**
	 * Equips the highlighted choice on the member at roleIndex and returns to the equipment page.
	 * It does nothing outside the equipment page, when the list is empty or when goodsIndex is
	 * negative. slotImage is dropped because the redraw replaces the background under it.
	 */
	private void equipSelectedItem() {
		if (selection == 1 && (goodsIndex >= 0 && subItems.size() > 0)) {
			String[] itemParam = (String[]) subItems.elementAt(goodsIndex);
			String itemName = itemParam[0];
			ItemDef item = ItemStock.loadRecord(itemName);
			currentRole = (PlayerCharacter) Party.active.elementAt(roleIndex);
			Party.equip(currentRole, item);
			slotImage = null;
			redraw = true;
			refresh = true;
			state = 2;
		}
	}

	/**
	 * Leaves the menu. It removes code4 from the history, hides the menu and sets running to
	 * false, then drops the buffers, lists and current objects so they can be collected.
	 * initScreen must run again before the screen is reused.
	 */
	private void exitScreen() {
		MainCanvas.popNamed(ImageAssets.code4);
		GameUtil.isVisible = false;
		running = false;
		flushPending();
		
		InGameMenuScreen self = this;
		self.backImage = null;
		self.backGraphics = null;
		self.buttonHotspots = null;
		self.popupHotspots = null;
		self.magicNames = null;
		self.subItems = null;

		self.currentItem = null;
		self.currentSkill = null;
		self.currentRole = null;
		self.scroller = null;
		
		System.gc();
	}

	/**
	 * When MainCanvas.active is set while the menu runs, this clears it and forces a full rebuild
	 * of the page. paint calls it at the end of each frame.
	 */
	private void flushPending() {
		
		if (running && MainCanvas.active) {
			MainCanvas.active = false;
			repaint(true);
		}
	}

	
	/**
	 * Draws image on the screen at its panel coordinates plus the panel offset. It is skipped once
	 * running is false.
	 */
	private void drawOffset(Image image, int x, int y) {
		
		if (running) {
			screenGraphics.drawImage(image, offsetX + x, offsetY + y, 0);
		}
		
	}

	/**
	 * Screen pass of the page. It draws nothing while the menu is hidden or not running, or while
	 * redraw or refresh is still pending, since backImage is then not up to date. Otherwise it
	 * calls the page method with highlight true, which copies backImage to the screen and draws
	 * the blinking highlight and the popup on top.
	 */
	public final void paint() {
		InGameMenuScreen self = this;
		if (!GameUtil.isVisible)
			;
		else if (self.redraw)
			;
		else if (self.refresh)
			;
		else if (!self.running)
			;
		else if (self.state == 1) {
			self.paintMain(true);
		} else if (self.state == 2) {
			if (self.selection == 0) {
				self.paintRole(true);
			} else if (self.selection == 1) {
				self.paintEquip(true);
			} else if (self.selection == 2) {
				self.paintMagic(true);
			} else if (self.selection == 3) {
				self.paintGoods(true);
			} else if (self.selection == 4) {
				self.paintTask(true);
			} else if (self.selection == 5) {
				self.paintSystemMenu(true);
			}

			if (self.popupOpen)
				self.paintPopup(true);
		} else if (self.state == 3) {
			if (selection == 5) {
				if (systemIndex == actionUpload) {
					paintAchievement(true);
				} else if (systemIndex == actionSave) {
					paintSaveLoad(true, "save");
				} else if (systemIndex == actionLoad) {
					paintSaveLoad(true, "load");
				} else if (systemIndex == actionSettings) {
					paintSettings(true);
				}
			}
		} else if (self.state == 4) {
			self.paintEquipList(true);
		}
		if (GameUtil.isVisible) {
			flushPending();
		}
	}

	/**
	 * Work done each tick. A pending achievement upload shows Dialogs.confirm with the total
	 * score. Accepting sets uploadedScore to totalScore, so the next upload attempt reports an
	 * earlier upload. Otherwise a queued serverTask is executed.
	 */
	public final void update() {
		if (pendingAchievement) {
			boolean pay;
			if (pay = Dialogs.confirm(MainCanvas.midlet, MainCanvas.midlet.display, 
					"恭喜,您已经获得" + 
					MainCanvas.world.totalScore+"成就.", "YOUR_APP_ID", String
					.valueOf(MainCanvas.world.totalScore), "游戏积分")) {
				MainCanvas.world.uploadedScore = MainCanvas.world.totalScore;
			}
			pendingAchievement = false;
			// Returning here puts off the server task until the next tick.
			return ;
		}
		
		
		if (serverTask != null) {
			serverTask.execute();
		}
		
	}
	
	
	/**
	 * The order matters: index 0 closes the menu, and indexes 1 to 6 equal actionUpload through
	 * actionExit.
	 */
	private String[] systemNames = { "继续游戏", "我的成就", "保存游戏", "读取游戏",
			"系统设置", "返回标题", "退出游戏" };

	/**
	 * Tab labels of the items page. goodsTypeIds gives the item type passed for each tab.
	 */
	private String[] goodsTypeNames = { "装备", "补充", "剧情", "其他" };

	/**
	 * The order matches the selection numbers used by the page dispatch: 0 role, 1 equipment, 2
	 * magic, 3 items, 4 task, 5 system.
	 */
	private String[] mainMenuNames = { "人物", "装备", "魔法", "物品", "任务", "系统" };

	/**
	 * Tab i loads loadItemList(goodsTypeIds[i]). Tab 1 passes type 2, which loadItemList turns
	 * into the allsupply filter.
	 */
	private int[] goodsTypeIds = { 1, 2, 6, 0 }; // 物品类别映射

	/**
	 * goodsType stays -1 until enterSubmenu sets it to 0. pageSize 7 fits the list area: rows from
	 * y 34 to 142, 18 high, end at 160, where the bottom bar frame starts.
	 */
	private int goodsType = -1, pageSize = 7;

}
