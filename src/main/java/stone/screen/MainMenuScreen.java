/*
 * Runs the main menu scene through three screenState values: 1 asks a music yes/no question, 2
 * shows a carousel of menuLabels between two animated arrows, and 3 overlays a panel chosen by
 * selectedItem (save slots, options, or a scrolling text page). Drawing happens in two stages.
 * rebuildMenu paints screenBuffer and panelBuffer and rebuilds the touch-area list only when
 * needsRedraw is set. render copies those buffers to the canvas every frame and adds the live
 * carousel label and the soft-key images. update sends key input to handleKeyPress, or resolves a
 * pointer tap against the MenuItem list by copying the touched item's fields into this screen
 * first. While a dialog is on the history stack, update polls YesNoDialog results instead. dispose
 * carries out the portal exits that pendingExit has flagged.
 */
package stone.screen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import portal.CommunityPortal;
import stone.main.MainCanvas;
import stone.ui.AnchoredSprite;
import stone.ui.MessageBox;
import stone.ui.Scene;
import stone.ui.SpriteLayer;
import stone.ui.YesNoDialog;
import stone.util.GameData;
import stone.util.GameUtil;
import stone.util.ImageAssets;
import stone.util.MusicPlayer;
import stone.util.SaveLoadTask;
import stone.util.ScrollMenu;
import stone.util.TextRenderer;

public final class MainMenuScreen implements Scene {

    /**
     * Touch areas that update tests before buttons. Unlike buttons, this list is emptied on every
     * rebuildMenu call, not only on a repaint.
     */
    private Vector fixedButtons;
    /**
     * Touch areas for the current view, rebuilt only when needsRedraw is true. When one is tapped,
     * each of its fields that is not MIN_VALUE overwrites the matching field of this screen.
     */
    private Vector buttons;
    /**
     * Full 240x320 backdrop for states 1 and 2, repainted only when needsRedraw is true.
     */
    private Image screenBuffer;
    /**
     * 172x204 panel image for state 3, drawn at panelX, panelY over the carousel.
     */
    private Image panelBuffer;
    /**
     * Set from a tapped MenuItem. The values 1 to 5 are replayed as a key action and then reset to
     * MIN_VALUE so they do not fire again.
     */
    private int actionId;
    private ScrollMenu scrollMenu;
    private Graphics screenGraphics;
    private Graphics panelGraphics;
    /**
     * Canvas Graphics from the latest render call. The present branches of the draw helpers draw
     * onto it, so they must only run from render.
     */
    private Graphics targetGraphics;
    /**
     * Panel origin on screen. Panel touch areas add it to turn panel coordinates into screen
     * coordinates.
     */
    private int panelX;
    private int panelY;
    private int promptX;
    private int promptY;
    /**
     * In state 1, 0 records the yes answer taken by progressToMainMenu. On info pages opened with
     * loadMode 1, left and right cycle it over GameData.pageLabels.
     */
    private int optionIndex = -1;
    /**
     * Highlighted row inside the current panel. handleKeyPress wraps it at both ends.
     */
    private int selectedIndex = -1;
    /**
     * Eight carousel labels. Their index order is the selectedItem numbering used in
     * activateMenuItem, rebuildMenu and render.
     */
    private String[] menuLabels = {"\u5f00\u59cb\u6e38\u620f", "\u8bfb\u53d6\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e",
            "\u6e38\u620f\u7b80\u4ecb", "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u6e38\u620f",
            "\u6e38\u620f\u793e\u533a", "\u9000\u51fa\u6e38\u620f"};
    /**
     * 1 is the music prompt, 2 the carousel, 3 a panel over the carousel.
     */
    private int screenState = 0;
    /**
     * Panel sub-mode. For the save list, 1 makes confirm load a slot and 2 makes it return. For
     * info pages, 1 lets left and right cycle optionIndex.
     */
    private int loadMode = 0;
    /**
     * Set whenever the buffers or touch areas must be rebuilt. rebuildMenu clears it after
     * painting.
     */
    private boolean needsRedraw = false;
    /**
     * Turned off once a load starts. After that, rebuildMenu, drawPanel and the body of render do
     * nothing.
     */
    private boolean active = false;
    private YesNoDialog dialog;
    private MessageBox messageBox;
    /**
     * Index into menuLabels shown by the carousel. In state 3 it also picks which panel is drawn.
     */
    private int selectedItem = 0;
    /**
     * Soft-key hit boxes shared through static fields. They are 18 pixels square during the music
     * prompt and shrink to 12 in progressToMainMenu.
     */
    private static int leftKeyX;
    private static int leftKeyY;
    private static int rightKeyX;
    private static int rightKeyY;
    private static int softKeyWidth = 18;
    private static int softKeyHeight = 18;
    /**
     * Holds the two arrow sprites, left at index 0 and right at index 1.
     */
    private SpriteLayer spriteLayer = new SpriteLayer();
    private AnchoredSprite arrowSprite;
    /**
     * Drawn centred at y 304 on the carousel backdrop.
     */
    private String copyrightText = "2009 \u84dd\u6cb3\u5de5\u4f5c\u5ba4";
    /**
     * Lines of the current info page, filled by activateMenuItem. drawInfoPage and handleKeyPress
     * need it to be non-null for items 3 to 5.
     */
    private String[] infoLines = null;
    /**
     * Passed to the scroll bar as the number of lines one page shows.
     */
    private int infoVisibleLines = 9;
    /**
     * 0 means nothing pending. 1 makes dispose open the portal and quit; 2 makes it open the
     * portal and then return to the carousel.
     */
    private int pendingExit = 0;

    /**
     * Clears the canvas's game, input and sound objects and pushes code10, so update sees this
     * screen as the top of history. It then allocates both buffers, starts the menu music and
     * paints the given state, which is 1 or 2 by the branches below.
     */
    public MainMenuScreen(int state) {
        MainCanvas.gameState = null;
        MainCanvas.inputHandler = null;
        MainCanvas.soundPlayer = null;
        // update handles menu input only while peekHistory returns this same code.
        MainCanvas.pushHistory(ImageAssets.code10);
        dialog = MainCanvas.yesNoDialog;
        messageBox = MainCanvas.graphicsManager;
        panelX = 34;
        panelY = 38;
        screenBuffer = Image.createImage(240, 320);
        screenGraphics = screenBuffer.getGraphics();
        panelBuffer = Image.createImage(172, 204);
        panelGraphics = panelBuffer.getGraphics();
        fixedButtons = new Vector(10);
        buttons = new Vector(10);
        active = true;
        optionIndex = 1;
        screenState = state;
        needsRedraw = true;
        MusicPlayer.reset();
        MusicPlayer.playForScreen("gamemenu", true);
        selectedItem = 0;
        scrollMenu = new ScrollMenu();
        rebuildMenu(true);
    }

    /**
     * Paints the current state into the offscreen buffers. The draw helpers are called with
     * present false, so nothing reaches the canvas here. buttons is cleared only on a repaint, so
     * the touch areas of an unchanged view survive. forceRedraw true forces that repaint. Because
     * needsRedraw is reset at the end, a call with nothing changed only empties fixedButtons.
     */
    private void rebuildMenu(boolean forceRedraw) {
        if (!active) {
            return;
        }
        if (forceRedraw) {
            needsRedraw = true;
        }
        if (needsRedraw) {
            buttons.removeAllElements();
        }
        fixedButtons.removeAllElements();
        if (screenState == 1) {
            if (needsRedraw) {
                Image yesImage = GameUtil.loadImage("/u/smshi");
                Image noImage = GameUtil.loadImage("/u/smfou");
                String musicQuestion = "\u662f\u5426\u6253\u5f00\u97f3\u4e50?";
                // Centres the question on the 240-pixel screen. A 120-pixel wide text gives x =
                // 60.
                promptX = (240 - TextRenderer.measureText(musicQuestion)) / 2;
                promptY = 152;
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);
                TextRenderer.drawTextLine(musicQuestion, promptX, promptY, 0, screenGraphics);
                softKeyWidth = 18;
                softKeyHeight = 18;
                // Places 18-pixel soft keys in the bottom corners: left at (1, 301) and right at
                // (221, 301).
                leftKeyX = 1;
                leftKeyY = 320 - softKeyHeight - 1;
                rightKeyX = 240 - softKeyWidth - 1;
                rightKeyY = leftKeyY;
                screenGraphics.drawImage(yesImage, leftKeyX, leftKeyY, 0);
                screenGraphics.drawImage(noImage, rightKeyX, rightKeyY, 0);
            }
        } else if (screenState == 2) {
            drawMainMenu(false);
        } else if (screenState == 3) {
            if (selectedItem == 1) {
                drawLoadMenu(false);
            } else if (selectedItem == 2) {
                drawOptionsMenu(false);
            } else if (selectedItem == 3) {
                drawInfoPage(false, "intro");
            } else if (selectedItem == 4) {
                drawInfoPage(false, "help");
            } else if (selectedItem == 5) {
                drawInfoPage(false, "about");
            }
        }
        needsRedraw = false;
    }

    /**
     * With needsRedraw, paints the background into screenBuffer and registers the carousel touch
     * areas. With present, draws the current label onto targetGraphics, which is set only in render,
     * so only render passes true.
     */
    private void drawMainMenu(boolean present) {
        if (needsRedraw) {
            Image menuLogo = GameUtil.loadImage("/u/menu1");
            screenGraphics.drawImage(GameUtil.loadImage("/u/menuw"), 0, 0, 0);
            // Logo drawn at (83, 263). The confirm area below covers the same 74x30 box and
            // carries actionId 5, which update replays as fire.
            screenGraphics.drawImage(menuLogo, 83, 263, 0);
            int copyrightX = (240 - TextRenderer.measureText(copyrightText)) / 2;
            TextRenderer.drawTextLine(copyrightText, copyrightX, 304, 0, screenGraphics);
            MenuItem confirmButton = new MenuItem();
            confirmButton.actionId = 5;
            confirmButton.screenState = 2;
            confirmButton.x = 83;
            confirmButton.y = 263;
            confirmButton.width = 74;
            confirmButton.height = 30;
            buttons.addElement(confirmButton);
            // Vertical centre of the logo; both arrows are anchored on it.
            int arrowY = 263 + menuLogo.getHeight() / 2;
            // Cleared first so the left arrow is always sprite 0 and the right arrow sprite 1.
            // activateMenuItem and resumeArrows rely on that order.
            spriteLayer.sprites.removeAllElements();
            arrowSprite = new AnchoredSprite(spriteLayer, GameUtil.loadImage("/u/arrow2"), 39, 25, "");
            arrowSprite.setAnchor(1, 1);
            arrowSprite.setTransform(2);
            arrowSprite.placeAt(59, arrowY);
            arrowSprite.setDrawPosition(53, arrowY);
            arrowSprite.setAnimation(-1, 2);
            spriteLayer.add(arrowSprite);
            MenuItem leftArrowButton = new MenuItem();
            leftArrowButton.actionId = 3;
            leftArrowButton.screenState = 2;
            // Each arrow's touch area copies the sprite position after placeAt and is 6 pixels
            // wider than the sprite. It carries actionId 3 for the left arrow or 4 for the right,
            // the carousel's previous and next actions.
            leftArrowButton.x = arrowSprite.x;
            leftArrowButton.y = arrowSprite.y;
            leftArrowButton.width = arrowSprite.getWidth() + 6;
            leftArrowButton.height = arrowSprite.getHeight();
            buttons.addElement(leftArrowButton);
            arrowSprite = new AnchoredSprite(spriteLayer, GameUtil.loadImage("/u/arrow2"), 39, 25, "");
            arrowSprite.setAnchor(1, 1);
            arrowSprite.placeAt(83 + menuLogo.getWidth() + 24, arrowY);
            arrowSprite.setDrawPosition(83 + menuLogo.getWidth() + 30, arrowY);
            arrowSprite.setAnimation(-1, 2);
            spriteLayer.add(arrowSprite);
            MenuItem rightArrowButton = new MenuItem();
            rightArrowButton.actionId = 4;
            rightArrowButton.screenState = 2;
            rightArrowButton.x = arrowSprite.x;
            rightArrowButton.y = arrowSprite.y;
            rightArrowButton.width = arrowSprite.getWidth() + 6;
            rightArrowButton.height = arrowSprite.getHeight();
            buttons.addElement(rightArrowButton);
        }
        if (present) {
            // The current label is drawn live each frame at a fixed point on the logo. That is why
            // moving the carousel needs no repaint.
            TextRenderer.drawTextLine(menuLabels[selectedItem], 96, 271, 0, targetGraphics);
        }
    }

    /**
     * Paints one 52-pixel row per save slot into panelBuffer, with a frame behind the selected row
     * and styled text on it. Each row adds a touch area that sets screenState 3, selects that slot
     * and forces a repaint.
     */
    private void drawLoadMenu(boolean present) {
        if (needsRedraw) {
            panelGraphics.drawImage(ImageAssets.backImage, 0, 0, 0);
            String title = "\u8bfb\u53d6\u6e38\u620f\u8fdb\u5ea6";
            GameUtil.drawFramedRect(14, 4, title.length() * 12 + 12, 24, 16760137, 6175268, panelGraphics);
            TextRenderer.drawStyledText(title, title, 1, 20, 10, 0, panelGraphics);
            // Frame for the selected row, drawn before the rows so the text lands on top. With
            // selectedIndex 2 it starts at y = 31 + 104 = 135.
            GameUtil.drawFramedRect(8, 31 + selectedIndex * 52, 156, 52, 16760137, 6175268, panelGraphics);
            for (int slot = 0; slot < MainCanvas.world.slots.length; slot++) {
                int rowTop = 31 + slot * 52 + 3;
                int lineY = rowTop;
                MenuItem slotButton = new MenuItem();
                slotButton.screenState = 3;
                slotButton.selectedIndex = slot;
                slotButton.needsRedraw = true;
                // Converts the row to screen coordinates. Slot 0 gets x = 8 + 34 = 42 and y = 34 -
                // 3 + 38 = 69.
                slotButton.x = 8 + panelX;
                slotButton.y = rowTop - 3 + panelY;
                slotButton.width = 156;
                slotButton.height = 52;
                buttons.addElement(slotButton);
                String saveSlotText;
                if ((saveSlotText = MainCanvas.world.slots[slot]).length() == 0) {
                    // Slots with a number above world.chapter are not yet available. With
                    // chapter 2, only slots 0 and 1 show the empty label.
                    if (slot + 1 > MainCanvas.world.chapter) {
                        saveSlotText = "<\u672a\u6fc0\u6d3b>";
                    } else {
                        saveSlotText = "<\u7a7a>";
                    }
                }
                // A saved slot's text uses a backslash as its line break. Each line steps 16
                // pixels, so three lines take 48 of the row's 52 pixels.
                String[] lines = GameUtil.splitString(saveSlotText, "\\");
                for (int line = 0; line < lines.length; line++) {
                    if (slot == selectedIndex) {
                        TextRenderer.drawStyledText(lines[line], lines[line], 1, 11, lineY, 0, panelGraphics);
                    } else {
                        TextRenderer.drawTextLine(lines[line], 11, lineY, 0, panelGraphics);
                    }
                    lineY += 16;
                }
            }
        }
        if (present) {
            drawPanel(panelBuffer, 0, 0);
        }
    }

    /**
     * Copies the buffer to the canvas at the panel origin, and does nothing once active is false.
     */
    private void drawPanel(Image img, int i, int j) {
        if (active) {
            targetGraphics.drawImage(img, panelX, panelY, 0);
        }
    }

    /**
     * Paints two rows, music on/off and volume, each with a pair of 16x16 touch areas over the
     * row's arrows. The areas carry actionId 3 or 4 plus the row's selectedIndex, so a tap selects
     * the row and acts like a left or right key press on it.
     */
    private void drawOptionsMenu(boolean present) {
        if (needsRedraw) {
            panelGraphics.drawImage(ImageAssets.backImage, 0, 0, 0);
            GameUtil.drawFramedRect(14, 4, 60, 24, 16760137, 6175268, panelGraphics);
            TextRenderer.drawStyledText("\u7cfb\u7edf\u8bbe\u7f6e", "\u7cfb\u7edf\u8bbe\u7f6e", 1, 20, 10, 0, panelGraphics);
            String musicStatusText;
            if (MusicPlayer.musicState == 1) {
                musicStatusText = "\u97f3\u4e50:<< \u5f00 >>";
            } else {
                musicStatusText = "\u97f3\u4e50:<< \u5173 >>";
            }
            // Centres the text inside the 172-pixel panel. The arrow touch areas then sit 30 and
            // 66 pixels to the right of this x.
            int musicTextX = (172 - TextRenderer.measureText(musicStatusText)) / 2;
            if (selectedIndex == 0) {
                GameUtil.drawFramedRect(4, 31, 163, 18, 16760137, 6175268, panelGraphics);
                TextRenderer.drawStyledText(musicStatusText, musicStatusText, 1, musicTextX, 34, 0, panelGraphics);
            } else {
                TextRenderer.drawTextLine(musicStatusText, musicTextX, 34, 0, panelGraphics);
            }
            MenuItem confirmButton = new MenuItem();
            confirmButton.screenState = 3;
            confirmButton.selectedIndex = 0;
            confirmButton.actionId = 3;
            confirmButton.x = musicTextX + 30 + panelX;
            confirmButton.y = 34 + panelY;
            confirmButton.width = 16;
            confirmButton.height = 16;
            buttons.addElement(confirmButton);
            confirmButton = new MenuItem();
            confirmButton.screenState = 3;
            confirmButton.selectedIndex = 0;
            confirmButton.actionId = 4;
            confirmButton.x = musicTextX + 66 + panelX;
            confirmButton.y = 34 + panelY;
            confirmButton.width = 16;
            confirmButton.height = 16;
            buttons.addElement(confirmButton);
            String text;
            // Pads the volume to two digits, so level 5 shows as 05 and the text width stays the
            // same across single-digit levels.
            if ((text = String.valueOf(MusicPlayer.volumeLevel)).length() == 1) {
                text = "0" + text;
            }
            String volumeText = "\u97f3\u91cf:<< " + text + " >>";
            int volumeTextX = (172 - TextRenderer.measureText(volumeText)) / 2;
            if (selectedIndex == 1) {
                GameUtil.drawFramedRect(4, 49, 160, 18, 16760137, 6175268, panelGraphics);
                TextRenderer.drawStyledText(volumeText, volumeText, 1, volumeTextX, 52, 0, panelGraphics);
            } else {
                TextRenderer.drawTextLine(volumeText, volumeTextX, 52, 0, panelGraphics);
            }
            confirmButton = new MenuItem();
            confirmButton.screenState = 3;
            confirmButton.selectedIndex = 1;
            confirmButton.actionId = 3;
            confirmButton.x = volumeTextX + 30 + panelX;
            confirmButton.y = 52 + panelY;
            confirmButton.width = 16;
            confirmButton.height = 16;
            buttons.addElement(confirmButton);
            confirmButton = new MenuItem();
            confirmButton.screenState = 3;
            confirmButton.selectedIndex = 1;
            confirmButton.actionId = 4;
            confirmButton.x = volumeTextX + 66 + panelX;
            confirmButton.y = 52 + panelY;
            confirmButton.width = 16;
            confirmButton.height = 16;
            buttons.addElement(confirmButton);
        }
        if (present) {
            drawPanel(panelBuffer, 0, 0);
        }
    }

    /**
     * pageKey only chooses the title; the body always comes from infoLines. The two touch areas
     * added at the end sit on the scroll bar's arrows and carry actionId 1 and 2. They replay as
     * the keys that move selectedIndex, and copy selectedItem so the same page stays open.
     */
    private void drawInfoPage(boolean present, String pageKey) {
        if (needsRedraw) {
            String title = "";
            if (pageKey.equals("intro")) {
                title = "\u6e38\u620f\u7b80\u4ecb";
            } else if (pageKey.equals("help")) {
                title = "\u6e38\u620f\u5e2e\u52a9";
            } else if (pageKey.equals("about")) {
                title = "\u5173\u4e8e\u6e38\u620f";
            }
            panelGraphics.drawImage(ImageAssets.backImage, 0, 0, 0);
            GameUtil.drawFramedRect(14, 4, 60, 24, 16760137, 6175268, panelGraphics);
            TextRenderer.drawStyledText(title, title, 1, 20, 10, 0, panelGraphics);
            // Draws the scroll bar from infoVisibleLines, the total line count and the current
            // row. The window is then read back from scrollMenu's firstIndex and visibleCount.
            scrollMenu.paintScrollbar(infoVisibleLines, infoLines.length, selectedIndex, scrollMenu.firstIndex, panelGraphics);
            int lineIndex = 0;
            for (int line = scrollMenu.firstIndex; line < scrollMenu.visibleCount + scrollMenu.firstIndex; line++) {
                // Lines are 18 pixels apart from y = 34; the third visible line lands at y = 70.
                int lineY = 34 + lineIndex++ * 18;
                TextRenderer.drawTextLine(infoLines[line], 8, lineY, 0, panelGraphics);
            }
            MenuItem confirmButton = new MenuItem();
            confirmButton.needsRedraw = true;
            confirmButton.actionId = 1;
            confirmButton.x = scrollMenu.upArrowX + panelX;
            confirmButton.y = scrollMenu.upArrowY + panelY;
            confirmButton.width = scrollMenu.width;
            confirmButton.height = scrollMenu.height;
            confirmButton.screenState = 3;
            confirmButton.selectedItem = selectedItem;
            buttons.addElement(confirmButton);
            confirmButton = new MenuItem();
            confirmButton.needsRedraw = true;
            confirmButton.actionId = 2;
            confirmButton.x = scrollMenu.downArrowX + panelX;
            confirmButton.y = scrollMenu.downArrowY + panelY;
            confirmButton.width = scrollMenu.width;
            confirmButton.height = scrollMenu.height;
            confirmButton.screenState = 3;
            confirmButton.selectedItem = selectedItem;
            buttons.addElement(confirmButton);
        }
        if (present) {
            drawPanel(panelBuffer, 0, 0);
        }
    }

    /**
     * Restarts both arrow animations. It relies on drawMainMenu having added the left arrow first
     * and the right arrow second.
     */
    private void resumeArrows() {
        arrowSprite = spriteLayer.get(0);
        arrowSprite.animating = true;
        arrowSprite = spriteLayer.get(1);
        arrowSprite.animating = true;
    }

    /**
     * Acts on GameUtil's current input: actionType 1 and 2 move the panel row, 3 and 4 mean left
     * and right, 5 is fire, and the two soft-key flags are also read. It ends with
     * rebuildMenu(false), so any needsRedraw set here is painted before the next render.
     */
    private void handleKeyPress() {
        int count = 0;
        if (screenState == 1) {
            if (GameUtil.leftSoftKey || GameUtil.actionType == 5) {
                optionIndex = 0;
                progressToMainMenu();
            } else if (GameUtil.rightSoftKey) {
                optionIndex = 1;
                progressToMainMenu();
            }
        } else if (screenState == 2) {
            if (GameUtil.actionType == 3) {
                // The carousel wraps. Action 3 from item 0 goes to item 7, and action 4 from item
                // 7 goes back to 0.
                selectedItem = selectedItem == 0 ? menuLabels.length - 1 : selectedItem - 1;
            } else if (GameUtil.actionType == 4) {
                selectedItem = selectedItem == menuLabels.length - 1 ? 0 : selectedItem + 1;
            } else if (GameUtil.actionType == 5 || GameUtil.leftSoftKey) {
                activateMenuItem();
            }
        } else if (screenState == 3) {
            // count is the number of rows in the open panel: the slots, the two option rows, or
            // the page lines. With three slots, moving forward from row 2 wraps to row 0.
            if (GameUtil.actionType == 2) {
                if (selectedItem == 1) {
                    count = MainCanvas.world.slots.length;
                } else if (selectedItem == 2) {
                    count = 2;
                } else if (selectedItem == 3 || selectedItem == 4 || selectedItem == 5) {
                    count = infoLines.length;
                }
                needsRedraw = true;
                selectedIndex = selectedIndex < count - 1 ? selectedIndex + 1 : 0;
            } else if (GameUtil.actionType == 1) {
                if (selectedItem == 1) {
                    count = MainCanvas.world.slots.length;
                } else if (selectedItem == 2) {
                    count = 2;
                } else if (selectedItem == 3 || selectedItem == 4 || selectedItem == 5) {
                    count = infoLines.length;
                }
                needsRedraw = true;
                selectedIndex = selectedIndex > 0 ? selectedIndex - 1 : count - 1;
            } else if (GameUtil.actionType == 4) {
                // Outside info pages opened with loadMode 1, left and right only matter in the
                // options panel. Row 0 calls setMusicState(-1) for either direction. Row 1 raises
                // the volume through adjustVolume(1) after setMusicState(1), or lowers it with
                // adjustVolume(0).
                if (selectedItem != 3 && selectedItem != 4 && selectedItem != 5 || loadMode != 1) {
                    if (selectedItem == 2) {
                        needsRedraw = true;
                        if (selectedIndex == 0) {
                            MusicPlayer.setMusicState(-1);
                        } else if (selectedIndex == 1) {
                            MusicPlayer.setMusicState(1);
                            MusicPlayer.adjustVolume(1);
                        }
                    }
                } else {
                    optionIndex = optionIndex < GameData.pageLabels.length - 1 ? optionIndex + 1 : 0;
                }
            } else if (GameUtil.actionType == 3) {
                if (selectedItem != 3 && selectedItem != 4 && selectedItem != 5 || loadMode != 1) {
                    if (selectedItem == 2) {
                        needsRedraw = true;
                        if (selectedIndex == 0) {
                            MusicPlayer.setMusicState(-1);
                        } else if (selectedIndex == 1) {
                            MusicPlayer.adjustVolume(0);
                        }
                    }
                } else {
                    optionIndex = optionIndex > 0 ? optionIndex - 1 : GameData.pageLabels.length - 1;
                }
            } else if (GameUtil.rightSoftKey) {
                // The back soft key leaves any panel for the carousel and turns key repeat off
                // again.
                screenState = 2;
                needsRedraw = true;
                MainCanvas.keyRepeatEnabled = false;
            } else if (GameUtil.actionType == 5 || GameUtil.leftSoftKey) {
                confirmPanel();
            }
        }
        rebuildMenu(false);
    }

    private void progressToMainMenu() {
        // optionIndex 0 comes from the left soft key or fire and sets music state 1. The other
        // answers set 0.
        MusicPlayer.setMusicState(optionIndex == 0 ? 1 : 0);
        // Shrinks the soft-key hit boxes to 12 pixels at (1, 307) and (227, 307), where render
        // draws the OK and back images in state 3.
        needsRedraw = true;
        screenState = 2;
        softKeyWidth = 12;
        softKeyHeight = 12;
        leftKeyX = 1;
        leftKeyY = 307;
        rightKeyX = 227;
        rightKeyY = leftKeyY;
    }

    private void activateMenuItem() {
        // Arrow animation stops while a panel or another screen is shown. resumeArrows starts it
        // again on return.
        arrowSprite = spriteLayer.get(0);
        arrowSprite.animating = false;
        arrowSprite = spriteLayer.get(1);
        arrowSprite.animating = false;
        // Item 0 clears history and hands over to StartSequenceScreen.
        if (selectedItem == 0) {
            MainCanvas.clearHistory();
            MainCanvas.setScene(new StartSequenceScreen());
            return;
        }
        if (selectedItem == 1) {
            // Item 1 opens the save list with loadMode 1, so confirmPanel loads the chosen slot.
            screenState = 3;
            loadMode = 1;
            needsRedraw = true;
            selectedIndex = 0;
            optionIndex = 0;
            return;
        }
        if (selectedItem == 2) {
            screenState = 3;
            loadMode = 32;
            needsRedraw = true;
            selectedIndex = 0;
            optionIndex = 0;
            return;
        }
        if (selectedItem != 3 && selectedItem != 4 && selectedItem != 5) {
            if (selectedItem == 7) {
                // Item 7 asks a yes/no question named exitgame. If the answer is yes, update sets
                // pendingExit 1 and dispose then quits.
                dialog.open("exitgame", "\u662f\u5426\u786e\u5b9a\u9000\u51fa\u6e38\u620f?", 1, "");
                return;
            }
            if (selectedItem == 6) {
                // Item 6 only flags the portal visit; dispose opens it.
                pendingExit = 2;
                return;
            }
            if (selectedItem == 8) {
                MainCanvas.clearHistory();
                MainCanvas.setScene(new ExtrasScreen());
                return;
            }
            if (selectedItem == 9) {
                MainCanvas.clearHistory();
                MainCanvas.setScene(new BonusScreen());
            }
            return;
        }
        // Items 3 to 5 open a text page with key repeat on, so holding a key keeps scrolling.
        screenState = 3;
        MainCanvas.keyRepeatEnabled = true;
        needsRedraw = true;
        selectedIndex = 0;
        String pageText = "";
        if (selectedItem == 3) {
            optionIndex = 2;
            loadMode = 1;
            pageText = GameUtil.loadText("001");
        } else if (selectedItem == 4) {
            optionIndex = 2;
            loadMode = 1;
            pageText = GameUtil.loadText("002");
        } else if (selectedItem == 5) {
            optionIndex = 0;
            loadMode = 2;
            pageText = GameUtil.loadText("003");
        }
        // The page text marks line breaks with a backslash, which is swapped for a crlf marker and
        // then split on it. For example, a text holding a, backslash, b gives the lines a and b.
        infoLines = GameUtil.splitString(GameUtil.replaceAll(pageText, "\\", "crlf"), "crlf");
    }

    /**
     * Handles fire or the left soft key while a panel is open. On the save list with loadMode 1,
     * an empty slot only shows a message. Otherwise it opens the loadrecordfrommenu question with
     * the slot index as a string, and update starts the load once the answer is yes. The options
     * panel and info pages return to the carousel and restart the arrows.
     */
    private void confirmPanel() {
        if (selectedItem == 1) {
            if (loadMode == 2) {
                screenState = 2;
                needsRedraw = true;
                resumeArrows();
                return;
            }
            if (loadMode == 1) {
                if (MainCanvas.world.slots[selectedIndex].length() == 0) {
                    messageBox.renderText("\u7a7a\u5b58\u6863,\u65e0\u6cd5\u8f7d\u5165!", "", true, true);
                    return;
                }
                dialog.open("loadrecordfrommenu", "\u662f\u5426\u786e\u5b9a\u8bfb\u53d6\u5b58\u6863?", 0, String.valueOf(selectedIndex));
                return;
            }
        } else {
            if (selectedItem == 2) {
                screenState = 2;
                needsRedraw = true;
                resumeArrows();
                return;
            }
            if (selectedItem == 3 || selectedItem == 4 || selectedItem == 5) {
                screenState = 2;
                needsRedraw = true;
                MainCanvas.keyRepeatEnabled = false;
                resumeArrows();
            }
        }
    }

    public final void update() {
        if (MainCanvas.peekHistory().equals(ImageAssets.code10)) {
            // input mode 2 means a pointer event
            if (GameUtil.selectedIndex != 2) {
                handleKeyPress();
                return;
            }
            boolean softKeyHit = false;
            // The soft-key boxes accept taps 8 pixels beyond their images. With the 12-pixel keys,
            // the left key accepts x from 1 to 21 and y from 299 to 319.
            if (GameUtil.pointerX <= leftKeyX + softKeyWidth + 8 && GameUtil.pointerX >= leftKeyX
                    && GameUtil.pointerY <= leftKeyY + softKeyHeight && GameUtil.pointerY >= leftKeyY - 8) {
                GameUtil.leftSoftKey = true;
                softKeyHit = true;
            } else if (GameUtil.pointerX <= rightKeyX + softKeyWidth && GameUtil.pointerX >= rightKeyX - 8
                    && GameUtil.pointerY <= rightKeyY + softKeyHeight && GameUtil.pointerY >= rightKeyY - 8) {
                GameUtil.rightSoftKey = true;
                softKeyHit = true;
            }
            if (!softKeyHit) {
                boolean hit = false;
                int pointerX = GameUtil.pointerX;
                int pointerY = GameUtil.pointerY;
                int index = 0;
                // A single index walks fixedButtons and then buttons, and the first box that
                // contains the point wins. Where boxes overlap, the one added earlier takes the
                // tap.
                while (index < fixedButtons.size() + buttons.size()) {
                    MenuItem item;
                    if (index < fixedButtons.size()) {
                        item = (MenuItem) fixedButtons.elementAt(index);
                    } else {
                        item = (MenuItem) buttons.elementAt(index - fixedButtons.size());
                    }
                    if (pointerX < item.x || pointerX > item.x + item.width || pointerY < item.y
                            || pointerY > item.y + item.height) {
                        index++;
                        continue;
                    }
                    // copy the values the touched item carries; MIN_VALUE means "leave unchanged"
                    needsRedraw = item.needsRedraw;
                    if (item.actionId != Integer.MIN_VALUE) {
                        actionId = item.actionId;
                    }
                    if (item.screenState != Integer.MIN_VALUE) {
                        screenState = item.screenState;
                    }
                    if (item.optionIndex != Integer.MIN_VALUE) {
                        optionIndex = item.optionIndex;
                    }
                    if (item.selectedIndex != Integer.MIN_VALUE) {
                        selectedIndex = item.selectedIndex;
                    }
                    if (item.selectedItem != Integer.MIN_VALUE) {
                        selectedItem = item.selectedItem;
                    }
                    if (item.loadMode != Integer.MIN_VALUE) {
                        loadMode = item.loadMode;
                    }
                    hit = true;
                    break;
                }
                if (hit) {
                    // If the resulting actionId is 1 to 5, the tap is replayed as that key action
                    // in input mode 1. Otherwise the tap acts as fire in the state the item set,
                    // through activateMenuItem or confirmPanel. So tapping a save slot both
                    // selects it and confirms it.
                    if (actionId == 1 || actionId == 2 || actionId == 3 || actionId == 4 || actionId == 5) {
                        GameUtil.selectedIndex = 1;
                        GameUtil.actionType = actionId;
                        actionId = Integer.MIN_VALUE;
                        handleKeyPress();
                        return;
                    }
                    if (screenState != 1) {
                        if (screenState == 2) {
                            activateMenuItem();
                        } else if (screenState == 3) {
                            confirmPanel();
                        }
                    }
                    rebuildMenu(false);
                }
                return;
            }
            // A soft-key tap sets a soft-key flag and is then processed as key input.
            GameUtil.selectedIndex = 1;
            handleKeyPress();
        } else if (MainCanvas.searchHistory(ImageAssets.code6) > 0) {
            dialog.update();
            if (dialog.result == 0) {
                if (dialog.name.equals("clearrs")) {
                    // Clears every slot, makes sure the records exist, saves the main record and
                    // then reports completion.
                    MainCanvas.world.clearAllSlots();
                    MainCanvas.world.ensureRecords();
                    MainCanvas.world.saveMainRecord();
                    messageBox.renderText("\u6e05\u9664\u5b8c\u6210!", "", true, true);
                } else if (dialog.name.equals("loadrecordfrommenu")) {
                    // Switches to the loading scene and starts the load with the dialog's caption.
                    // active goes false and the buffers and lists are released, so this scene
                    // stops drawing and touching them.
                    MainCanvas.loadingScene.nextLine();
                    MainCanvas.setScene(MainCanvas.loadingScene);
                    new SaveLoadTask("loadrecordfrommenu", dialog.caption);
                    active = false;
                    screenGraphics = null;
                    panelGraphics = null;
                    screenBuffer = null;
                    panelBuffer = null;
                    buttons = null;
                    fixedButtons = null;
                    scrollMenu = null;
                    System.gc();
                } else if (dialog.name.equals("exitgame")) {
                    // Returns before the rebuild and before the result is reset; dispose performs
                    // the quit.
                    pendingExit = 1;
                    return;
                }
            }
            // Any other outcome repaints the menu. The result is reset to -1 so the same answer is
            // not handled twice.
            rebuildMenu(true);
            dialog.result = -1;
        }
    }

    /**
     * Keeps g so the present branches can draw onto it. It then draws the backdrop, the arrow
     * sprites and, in states 2 and 3, the carousel label, so the label also shows beneath an open
     * panel. The panel for selectedItem comes on top, and the OK and back images are drawn in
     * state 3 unless GameUtil.isLocked. The return value is false on every path.
     */
    public final boolean render(Graphics g) {
        targetGraphics = g;
        if (active) {
            g.drawImage(screenBuffer, 0, 0, 0);
            spriteLayer.updateAndPaint(targetGraphics, 0, 0);
            if (screenState == 2 || screenState == 3) {
                drawMainMenu(true);
            }
            if (screenState == 3) {
                if (selectedItem == 1) {
                    drawLoadMenu(true);
                } else if (selectedItem == 2) {
                    drawOptionsMenu(true);
                } else if (selectedItem == 3) {
                    drawInfoPage(true, "intro");
                } else if (selectedItem == 4) {
                    drawInfoPage(true, "help");
                } else if (selectedItem == 5) {
                    drawInfoPage(true, "about");
                }
            }
            if (screenState == 3 && !GameUtil.isLocked) {
                g.drawImage(ImageAssets.okImage, leftKeyX, leftKeyY, 0);
                g.drawImage(ImageAssets.back1Image, rightKeyX, rightKeyY, 0);
            }
        }
        return false;
    }

    public final void show() {
    }

    public final void hide() {
    }

    /**
     * Performs the exit flagged by pendingExit. Value 1 opens the portal in mode 1 and then quits
     * the midlet. Value 2 opens it in mode 0, clears the flag and resets the screen to the
     * carousel on item 0.
     */
    public final void dispose() {
        if (pendingExit == 1) {
            CommunityPortal.mode = 1;
            CommunityPortal.open(MainCanvas.midlet, MainCanvas.midlet.display, "YOUR_GAME_ID",
                    "\u5251\u4e0e\u9b54\u6cd5-\u6bc1\u706d\u4e4b\u5854I", "10", 240, 320, -6, -7);
            MainCanvas.midlet.quit();
            return;
        }
        if (pendingExit == 2) {
            CommunityPortal.mode = 0;
            CommunityPortal.open(MainCanvas.midlet, MainCanvas.midlet.display, "YOUR_GAME_ID",
                    "\u5251\u4e0e\u9b54\u6cd5-\u6bc1\u706d\u4e4b\u5854I", "10", 240, 320, -6, -7);
            pendingExit = 0;
            selectedItem = 0;
            screenState = 2;
            needsRedraw = true;
            rebuildMenu(false);
        }
    }

}
