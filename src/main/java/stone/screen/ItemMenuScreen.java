/*
 * Shows a list of special items loaded from text resource "007", lets the player move a highlight
 * with keys or taps, and opens a confirmation task for the chosen item. show() builds a 172x204
 * offscreen buffer and pushes ImageAssets.code1 onto the canvas history, and update() reads key
 * and pointer input only while that code is on top. Drawing is incremental: the static needsRedraw
 * flag repaints every row and rebuilds the hit boxes, while selectionChanged restores the patch
 * saved under the old highlight and draws a new one. useSelectedItem() checks usage rules and
 * starts a TaskRequest that onPaint() steps and onResume() retires with a full repaint.
 */
package stone.screen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import stone.data.Party;
import stone.data.PlayerCharacter;
import stone.data.TaskRequest;
import stone.main.MainCanvas;
import stone.ui.MessageBox;
import stone.ui.YesNoDialog;
import stone.util.GameUtil;
import stone.util.ImageAssets;
import stone.util.TextRenderer;

/**
 * 独门秘笈选单。
 */
public final class ItemMenuScreen {
    /**
     * Item records from resource "007", one String[] per "#"-separated record split on ","; index
     * 0 holds the numeric id compared against constants and index 1 the display label.
     */
    private Vector menuItems;

    /**
     * Hit boxes searched before extraEntries by the pointer test; cleared on every full repaint.
     */
    private Vector menuEntries;

    /**
     * One MenuButton per item row, rebuilt on each full repaint so the boxes always match the rows
     * drawn.
     */
    private Vector extraEntries;

    /**
     * Screen position of the menu buffer; also subtracted from pointer coordinates to get
     * buffer-local touch points.
     */
    private int originX = 0;

    private int originY = 0;

    /**
     * Offscreen 172x204 buffer holding the whole menu; copied to the screen at originX, originY.
     */
    private Image menuImage = null;

    /**
     * Copy of the 162x19 buffer patch under the current highlight, drawn back before the highlight
     * moves; null means there is nothing to restore.
     */
    private Image selectionImage = null;

    private Graphics menuGraphics;

    private Graphics selectionGraphics;

    /**
     * Top-left of the current highlight in buffer coordinates: x 5 and y 31 + 18 * selectedIndex.
     */
    private int selectionX;

    private int selectionY;

    /**
     * Static, so shared by every instance; when set, the next redraw clears the hit boxes and
     * repaints the background and all rows.
     */
    private static boolean needsRedraw = false;

    /**
     * Static; when set, drawMenu moves the highlight to selectedIndex.
     */
    private static boolean selectionChanged = false;

    /**
     * Id of the item last passed to useSelectedItem, reused when the yes/no answer starts a
     * TaskRequest.
     */
    private String selectedId;

    /**
     * Value 1 marks items 10006 and 10007 as battle-only, both in their labels and in
     * useSelectedItem.
     */
    private int menuMode = 0;

    /**
     * Yes/no dialog taken from MainCanvas, polled by update while ImageAssets.code6 is anywhere in
     * the history.
     */
    private YesNoDialog inventoryRef;

    /**
     * Screen graphics context, re-read from MainCanvas on every redraw before the buffer is
     * presented on it.
     */
    private Graphics overlayGraphics;

    private MessageBox messageBox;

    /**
     * Stays -1 until show() selects the first row.
     */
    private int selectedIndex = -1;

    private int menuState;

    /**
     * Confirmation task for the chosen item; stepped by onPaint and dropped by onResume once done,
     * or by update once it stops running.
     */
    private TaskRequest popupDialog;

    private static final int STATE_VISIBLE = 1;

    /**
     * Package-private flag; while false, redraw and refreshFrame draw nothing.
     */
    boolean visible;

    /**
     * 初始化独门秘笈选单。
     *
     * @param mode 为 1 时，限战斗中使用的物品不可使用
     */
    public ItemMenuScreen(int mode) {
        this.menuState = 0;
        this.visible = false;
        // Only references are stored here; no drawing resources exist until show().
        this.inventoryRef = MainCanvas.yesNoDialog;
        this.messageBox = MainCanvas.graphicsManager;
        this.menuMode = mode;
    }

    /** Creates the panel, loads entries from the text file, and shows the menu. */
    public final void show() {
        String[] lines;
        // isActive is shared through GameUtil; redraw returns at once while it is false, and the
        // close path clears it.
        GameUtil.isActive = true;

        // update accepts key and pointer input only while this code is the top of the history.
        MainCanvas.pushHistory(ImageAssets.code1);

        originX = 34;
        originY = 38;
        menuImage = Image.createImage(172, 204);
        menuGraphics = menuImage.getGraphics();

        menuEntries = new Vector(5);
        extraEntries = new Vector(5);
        menuItems = new Vector(5);
        menuState = STATE_VISIBLE;
        lines = GameUtil.splitString(GameUtil.loadText("007"), "#");
        menuItems.removeAllElements();
        // The loop stops at lines.length - 1, so the last "#"-separated piece is never turned into
        // a record.
        for (int i = 0; i < lines.length - 1; i++) {
            menuItems.addElement(GameUtil.splitString(lines[i], ","));
        }
        // Both flags are set so the first redraw paints every row and then the highlight on row 0.
        selectedIndex = 0;
        needsRedraw = true;
        selectionChanged = true;
        visible = true;
        redraw(false);
    }

    /**
     * 重新绘制选单，必要时重置状态并刷新选择高亮。
     *
     * @param forceRedraw 是否强制整体重绘
     */
    private void redraw(final boolean forceRedraw) {
        // Returns before touching any field once the menu is closed, because closing clears
        // isActive and nulls the buffers.
        if (!GameUtil.isActive) {
            return;
        }
        this.overlayGraphics = MainCanvas.graphicsContext;
        if (!this.visible) {
            return;
        }
        if (forceRedraw) {
            ItemMenuScreen.needsRedraw = true;
        }
        // A full repaint starts by dropping the old hit boxes and covering the buffer with the
        // background, so drawMenu can rebuild both.
        if (ItemMenuScreen.needsRedraw) {
            this.extraEntries.removeAllElements();
            this.menuEntries.removeAllElements();
            this.menuGraphics.drawImage(ImageAssets.backImage, 0,
                                            0, 0);
        }
        if (this.menuState == STATE_VISIBLE) {
            this.drawMenu(false);
        }
        // Flags are cleared before refreshFrame because it returns early while needsRedraw is set;
        // with both clear, its drawMenu(true) only presents the buffer.
        ItemMenuScreen.needsRedraw = false;
        ItemMenuScreen.selectionChanged = false;
        this.refreshFrame();
    }

    /**
     * 把选单内容绘制到离屏缓冲；必要时同步画面。
     *
     * @param present 是否把缓冲区结果立即显示
     */
    private void drawMenu(final boolean present) {
        if (ItemMenuScreen.needsRedraw) {
            GameUtil.drawFramedRect(14, 4, 60, 24,
                                        16760137, 6175268,
                                        this.menuGraphics);
            TextRenderer.drawStyledText("独门秘笈", "独门秘笈", 1,
                                                  20, 10, 0, this.menuGraphics);
            // Rows are 18 pixels apart from y 34, and each hit box starts 3 pixels higher; for
            // example, row 2 is drawn at y 70 with a box from y 67 to 85.
            for (int itemIndex = 0; itemIndex < this.menuItems.size(); itemIndex++) {
                int rowY = 34 + itemIndex * 18;
                this.drawItemLabel(8, rowY, itemIndex, false);
                MenuButton button = new MenuButton();
                button.id = itemIndex;
                button.selectionChanged = true;
                button.x = 5;
                button.y = rowY - 3;
                button.width = 161;
                button.height = 18;
                this.extraEntries.addElement(button);
            }
            // The saved highlight patch predates this repaint, so it is discarded rather than
            // drawn back over the fresh rows.
            this.selectionImage = null;
        }
        if (ItemMenuScreen.selectionChanged) {
            // The restore uses the old selectionX and selectionY, so it must run before they are
            // recomputed below.
            if (this.selectionImage != null) {
                this.menuGraphics.drawImage(this.selectionImage,
                                                this.selectionX,
                                                this.selectionY, 0);
            }
            int itemY = 34 + this.selectedIndex * 18;
            this.selectionX = 5;
            this.selectionY = itemY - 3;
            // 保存高亮区域下的原始内容，便于下次还原
            if (this.visible) {
                this.selectionImage = null;
                this.selectionImage = Image
                        .createImage(162, 19);
                this.selectionGraphics = this.selectionImage
                        .getGraphics();
                // The saved patch is one pixel wider and taller than the 161x18 highlight frame
                // drawn next.
                this.selectionGraphics.drawRegion(
                    this.menuImage, this.selectionX,
                    this.selectionY, 162, 19, 0, 0,
                    0, 0);
            }
            GameUtil.drawFramedRect(this.selectionX,
                                        this.selectionY, 161,
                                        18, 16760137, 6175268,
                                        this.menuGraphics);
            this.drawItemLabel(8, itemY, this.selectedIndex, true);
        }
        // With present false the result stays offscreen; refreshFrame passes true to copy it to
        // overlayGraphics.
        if (present) {
            if (this.visible) {
                this.overlayGraphics.drawImage(
                    this.menuImage, this.originX, this.originY, 0);
            }
        }
    }

    /**
     * 绘制单个物品的名称，并附加激活或使用限制的标记。
     *
     * @param x         未使用
     * @param y         文字的 Y 坐标
     * @param itemIndex 物品索引
     * @param selected  是否以高亮样式绘制
     * @return 空字符串
     */
    private String drawItemLabel(
            final int x, final int y,
            final int itemIndex, final boolean selected) {
        String label = "";
        // Ids are compared as strings, so itemDef[0] must match the decimal text exactly.
        String[] itemDef = (String[]) this.menuItems
                .elementAt(itemIndex);
        label = itemDef[1];
        // Each of four ids gets "[已激活]" when its own world field holds one set value; for example,
        // 10002 is tagged when mapIndex is 2.
        if (itemDef[0].equals(String.valueOf(10002))) {
            if (MainCanvas.world.mapIndex == 2) {
                label = label + "[已激活]";
            }
        } else if (itemDef[0].equals(String.valueOf(10003))) {
            if (MainCanvas.world.level == 2) {
                label = label + "[已激活]";
            }
        } else if (itemDef[0].equals(String.valueOf(10005))) {
            if (MainCanvas.world.chapter == 3) {
                label = label + "[已激活]";
            }
        } else if (itemDef[0].equals(String.valueOf(90001))) {
            if (MainCanvas.world.starCount == 1) {
                label = label + "[已激活]";
            }
        }
        // In mode 1, ids 10006 and 10007 are tagged as battle-only; useSelectedItem refuses the
        // same ids in that mode.
        if (this.menuMode == 1) {
            if (itemDef[0].equals(String.valueOf(10006))) {
                label = label + "[限战斗中使用]";
            } else if (itemDef[0].equals(String.valueOf(10007))) {
                label = label + "[限战斗中使用]";
            }
        }
        // The same label is drawn plain for normal rows and through drawStyledText for the
        // highlighted row.
        if (!selected) {
            TextRenderer.drawTextLine(label, 8, y, 0,
                                                this.menuGraphics);
        } else {
            TextRenderer.drawStyledText(label, label, 1, 8, y, 0,
                                                  this.menuGraphics);
        }
        // Always returns an empty string; both callers ignore it.
        return "";
    }

    /** Updates the menu selection and handles confirmation or cancel input. */
    public final void update() {
        // Key and pointer input are read only while this menu is the top history entry; otherwise
        // only the yes/no dialog is polled.
        if (MainCanvas.peekHistory().equals(ImageAssets.code1)) {
            // Branch 1 reads actionType and the soft keys; branch 2 below turns pointer taps into
            // those inputs or row hits.
            if (GameUtil.selectedIndex == 1) {
                if (this.menuState == STATE_VISIBLE) {
                    // actionType: 2 = 下, 1 = 上, 5 = 确认
                    if (GameUtil.actionType == 2) {
                        ItemMenuScreen.selectionChanged = true;
                        // Down wraps from the last row to 0 and up from 0 to the last; for
                        // example, with 4 items, row 3 goes to 0.
                        this.selectedIndex = this.selectedIndex == this.menuItems.size() - 1
                                ? 0 : this.selectedIndex + 1;
                    } else if (GameUtil.actionType == 1) {
                        ItemMenuScreen.selectionChanged = true;
                        this.selectedIndex = this.selectedIndex == 0
                                ? this.menuItems.size() - 1 : this.selectedIndex - 1;
                    } else if (GameUtil.rightSoftKey) {
                        // 关闭选单并释放资源
                        GameUtil.isActive = false;
                        MainCanvas.popNamed(ImageAssets.code1);
                        this.visible = false;
                        this.refreshFrame();
                        this.menuImage = null;
                        this.selectionImage = null;
                        this.extraEntries = null;
                        this.menuEntries = null;
                        this.menuItems = null;
                        this.popupDialog = null;
                        this.menuGraphics = null;
                        this.selectionGraphics = null;
                        this.inventoryRef = null;
                        this.overlayGraphics = null;
                        this.messageBox = null;
                        System.gc();
                    } else if (GameUtil.actionType == 5
                                   || GameUtil.leftSoftKey) {
                        this.useSelectedItem();
                    }
                }
                // After closing, this call returns at once because isActive is false, so the
                // nulled fields are not used.
                this.redraw(false);
            } else if (GameUtil.selectedIndex == 2) {
                boolean handled = false;
                // Taps on the soft-key areas become soft-key flags and are replayed through the
                // key branch by recursing with selectedIndex 1; the right key is tested before the
                // left there.
                if (MainCanvas.isInButtonBox()) {
                    GameUtil.rightSoftKey = true;
                    handled = true;
                }
                if (MainCanvas.isInBox()) {
                    GameUtil.leftSoftKey = true;
                    handled = true;
                }
                if (handled) {
                    GameUtil.selectedIndex = 1;
                    this.update();
                } else if (GameUtil.isBusy) {
                    boolean hit = false;
                    // With origin (34, 38), a tap at (100, 110) becomes (66, 72), inside row 2's
                    // box from y 67 to 85.
                    int touchX = GameUtil.pointerX - this.originX;
                    int touchY = GameUtil.pointerY - this.originY;
                    if (touchX >= 0 && touchY >= 0) {
                        // Both vectors are walked as one index range, menuEntries first; bounds
                        // are inclusive, so on the y line two row boxes share, the lower index
                        // matches first and the loop stops.
                        for (int entryIndex = 0; entryIndex < this.menuEntries
                                .size() + this.extraEntries
                                .size(); entryIndex++) {
                            MenuButton button;
                            if (entryIndex < this.menuEntries.size()) {
                                button = (MenuButton) this.menuEntries
                                        .elementAt(entryIndex);
                            } else {
                                button = (MenuButton) this.extraEntries
                                        .elementAt(entryIndex
                                       - this.menuEntries.size());
                            }
                            if (touchX >= button.x
                                    && touchX <= button.x + button.width
                                    && touchY >= button.y
                                    && touchY <= button.y + button.height) {
                                // needsRedraw false keeps this a highlight-only update; an id of
                                // Integer.MIN_VALUE leaves the selection unchanged.
                                ItemMenuScreen.needsRedraw = false;
                                ItemMenuScreen.selectionChanged = button.selectionChanged;
                                if (button.id != Integer.MIN_VALUE) {
                                    this.selectedIndex = button.id;
                                }
                                hit = true;
                                break;
                            }
                        }
                    }
                    // A tap selects and uses the row at once, whereas key input needs a separate
                    // confirm.
                    if (hit) {
                        if (this.menuState == STATE_VISIBLE) {
                            this.useSelectedItem();
                        }
                        this.redraw(false);
                    }
                }
            }
        } else if (MainCanvas
                       .searchHistory(ImageAssets.code6) > 0) {
            this.inventoryRef.update();
            // Result 0 with name "dos" starts a TaskRequest for the chosen item. Result 1 (no)
            // shows settings[7]. Setting result to -1 means each answer is handled once.
            if (this.inventoryRef.result == 0) {
                if (this.inventoryRef.name
                        .equals("dos")) {
                    this.messageBox
                            .renderText(
                                TaskRequest.settings[9],
                                "", false, false);
                    this.popupDialog = new TaskRequest(
                        this.selectedId, 4);
                    this.popupDialog.reset();
                }
            } else if (this.inventoryRef.result == 1) {
                this.messageBox
                        .renderText(
                            TaskRequest.settings[7],
                            "独门秘笈", true, true);
            }
            this.inventoryRef.result = -1;
        }
        // A task that has stopped running is released here even if onResume never saw it done.
        if (this.popupDialog != null && !this.popupDialog.running) {
            this.popupDialog = null;
        }
    }

    /**
     * 检查当前选中物品的使用条件，满足时弹出确认对话框。
     */
    private void useSelectedItem() {
        String[] itemData = (String[]) this.menuItems
                .elementAt(this.selectedIndex);
        this.selectedId = itemData[0];
        boolean usable = true;
        // Item 10004 is usable only while some active party member is below level 19; an empty
        // party, or one whose levels are all 19 or higher, such as 19 and 22, gets the level
        // message instead.
        if (this.selectedId.equals(String.valueOf(10004))) {
            usable = false;
            for (int heroIndex = 0; heroIndex < Party.active.size(); heroIndex++) {
                PlayerCharacter hero = (PlayerCharacter) Party.active
                        .elementAt(heroIndex);
                if (hero.charLevel < 19) {
                    usable = true;
                    break;
                }
            }
            if (!usable) {
                this.messageBox
                        .renderText(
                            GameUtil.replaceAll(
                                TaskRequest.settings[6],
                                "[level]",
                                String.valueOf(19)),
                            String.valueOf(19),
                            true, true);
            }
        } else if (this.menuMode == 1
                   && (this.selectedId.equals(String.valueOf(10006))
                       || this.selectedId.equals(String.valueOf(10007)))) {
            this.messageBox.renderText("只能在战斗中使用!", "", true, true);
            usable = false;
        }
        // Only a usable item reaches the confirmation task; a refused one leaves popupDialog
        // unchanged.
        if (usable) {
            String prompt;
            // parseInt throws NumberFormatException for an id that is not a decimal integer,
            // although the string checks above do not.
            if (Integer.parseInt(this.selectedId) == 10008) {
                prompt = TaskRequest.settings[13];
            } else {
                prompt = itemData[1];
                // The four activatable ids get a "激活" prefix on the prompt, the same ids that
                // drawItemLabel tags.
                if (Integer.parseInt(itemData[0]) == 10002
                        || Integer.parseInt(itemData[0]) == 10003
                        || Integer.parseInt(itemData[0]) == 10005
                        || Integer.parseInt(itemData[0]) == 90001) {
                    prompt = "激活" + prompt;
                }
            }
            // The task gets the prompt as endpoint and settings[7] as message; reset() is called
            // only after both are set.
            this.popupDialog = new TaskRequest(this.selectedId,
                                                              4);
            this.popupDialog.endpoint = prompt;
            this.popupDialog.message = TaskRequest.settings[7];
            this.popupDialog.reset();
        }
    }

    /**
     * 在选单可见且无需整体重绘时，把离屏缓冲绘制到画面上。
     */
    private void refreshFrame() {
        if (this.visible) {
            // Skips presenting while a full repaint is pending, so a buffer that still awaits that
            // repaint is never copied.
            if (!GameUtil.isActive || ItemMenuScreen.needsRedraw) {
                return;
            }
            if (this.visible
                    && this.menuState == STATE_VISIBLE) {
                this.drawMenu(true);
            }
        }
    }

    /**
     * 恢复场景并判断对话是否结束。
     */
    public final void onResume() {
        if (GameUtil.isActive) {
            // A finished task triggers one full repaint of the rows and highlight; done is cleared
            // and the task dropped, so this runs once per task.
            if (this.popupDialog != null && this.popupDialog.done) {
                ItemMenuScreen.needsRedraw = true;
                ItemMenuScreen.selectionChanged = true;
                this.popupDialog.done = false;
                this.popupDialog = null;
                this.redraw(true);
            }
            // Presents the buffer on every resume call, even without a finished task.
            this.refreshFrame();
        }
    }

    /**
     * 驱动弹出的对话框。
     */
    public final void onPaint() {
        // Steps the task once per call; the field is null whenever no confirmation is open.
        if (this.popupDialog != null) {
            this.popupDialog.execute();
        }
    }
}
