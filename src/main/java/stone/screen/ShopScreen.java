/*
 * Runs a shop panel with a buy tab and a sell tab, drawn into a 172x204 back buffer that is shown
 * at (34, 38). open loads the shop's goods, pushes ImageAssets.code3 onto the MainCanvas history
 * and paints. update handles keys and touches while code3 is on top, and otherwise feeds the
 * shared YesNoDialog while code6 is in the history. Painting also rebuilds itemRegions, the touch
 * areas later pointer input is matched against. goods holds String[] entries whose column 0 is the
 * ItemStock key and column 1 the shown name; it is reloaded on a tab change and after a sale.
 */
package stone.screen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import stone.data.ItemDef;
import stone.data.ItemStock;
import stone.data.TaskRequest;
import stone.main.MainCanvas;
import stone.ui.MessageBox;
import stone.ui.YesNoDialog;
import stone.util.GameUtil;
import stone.util.ImageAssets;
import stone.util.ScrollMenu;
import stone.util.TextRenderer;

public final class ShopScreen {
   private Vector listItems = new Vector(1);
   private Vector itemRegions = new Vector(10);
   private Vector goods = new Vector(10);
   private Graphics screenGraphics;
   private MessageBox messageBox;
   private YesNoDialog pendingAction;
   private String[] modeLabels = new String[]{"买入", "卖出"};
   /**
    * Action kind taken from the last touched area; Integer.MIN_VALUE means none, and it is set
    * back to that after being dispatched.
    */
   private int actionId = Integer.MIN_VALUE;
   /**
    * Copied from a touched area's pressed flag; tab areas set it true and rows false, so a hit
    * with it set reloads the list for the new tab.
    */
   private boolean tabHit = false;
   private ScrollMenu scrollList;
   private int originX = 0;
   private int originY = 0;
   private Graphics canvasGraphics;
   private Image backBuffer = null;
   /**
    * 0 is the buy tab listing the shop's goods, 1 the sell tab listing the player's items.
    */
   private int modeIndex = -1;
   private int selectedIndex = -1;
   private int mode = 0;
   /**
    * paint redraws the back buffer only when this is set, and refresh clears the old touch regions
    * only then, so regions are replaced together with the drawing.
    */
   private boolean needsRedraw = false;
   private String shopKey;
   private int visibleRows = 7;
   /**
    * Background request started for the 10001 case; update drops it once it is no longer running.
    */
   private TaskRequest confirmDialog;

   public final void open(String shopKey) {
      this.shopKey = shopKey;
      this.originX = 34;
      this.originY = 38;
      this.backBuffer = Image.createImage(172, 204);
      this.canvasGraphics = this.backBuffer.getGraphics();
      this.mode = 1;
      this.scrollList = new ScrollMenu();
      System.gc();
      this.messageBox = MainCanvas.graphicsManager;
      this.pendingAction = MainCanvas.yesNoDialog;
      this.modeIndex = 0;
      this.goods = ItemStock.filter(this.shopKey, -1, -1, "", "");
      this.needsRedraw = true;
      this.selectedIndex = 0;
      // refresh and resume do nothing unless isReady is true, so it is set before the first
      // refresh.
      GameUtil.isReady = true;
      MainCanvas.pushHistory(ImageAssets.code3);
      this.refresh();
   }

   /**
    * Rebuilds the back buffer without showing it; the copy to the screen is done by paint(true) in
    * resume.
    */
   private void refresh() {
      if(GameUtil.isReady) {
         this.screenGraphics = MainCanvas.graphicsContext;
         if(this.needsRedraw) {
            this.itemRegions.removeAllElements();
         }

         this.listItems.removeAllElements();
         if(this.mode == 1) {
            this.paint(false);
         }

         this.needsRedraw = false;
      }
   }

   private void paint(boolean present) {
      if(this.needsRedraw) {
         this.canvasGraphics.drawImage(ImageAssets.backImage, 0, 0, 0);

         // buy / sell tabs
         for(int tab = 0; tab < this.modeLabels.length; ++tab) {
            // Tab n's label sits at x 20 + 36n and its touch area starts 6 pixels to the left: tab
            // 0 spans x 14 to 50, tab 1 x 50 to 86.
            int tabX = 14 + tab * 36 + 6;
            TextRenderer.drawTextLine(this.modeLabels[tab], tabX, 10, 0, this.canvasGraphics);
            tabX -= 6;
            TouchArea tabArea = new TouchArea();
            tabArea.id = 1;
            tabArea.index = tab;
            tabArea.group = 0;
            tabArea.enabled = true;
            tabArea.pressed = true;
            tabArea.x = tabX;
            tabArea.y = 4;
            tabArea.width = 36;
            tabArea.height = 24;
            this.itemRegions.addElement(tabArea);
         }

         String goldText = "金币:" + MainCanvas.world.coins;
         // Right-aligns the coin text 8 pixels from the buffer's right edge.
         TextRenderer.drawTextLine(goldText, 172 - TextRenderer.measureText(goldText) - 8, 10, 0, this.canvasGraphics);
         this.scrollList.paintScrollbar(this.visibleRows, this.goods.size(), this.selectedIndex, this.scrollList.firstIndex, this.canvasGraphics);

         // visible item rows
         int row = 0;
         String description = "";
         // Only the rows the scroll list reports as visible are drawn, starting at its firstIndex.
         for(int item = this.scrollList.firstIndex; item < this.scrollList.visibleCount + this.scrollList.firstIndex; ++item) {
            // Rows are 18 pixels apart from y 34: the third visible row is at 34 + 2 * 18 = 70.
            int rowY = 34 + row++ * 18;
            if(item == this.selectedIndex) {
               description = this.drawRow(8, rowY, 8, item, true);
            } else {
               this.drawRow(8, rowY, 8, item, false);
            }

            TouchArea rowArea = new TouchArea();
            rowArea.id = 1;
            rowArea.index = this.modeIndex;
            // group carries the row's item index, so touching a row selects that item.
            rowArea.group = item;
            rowArea.pressed = false;
            rowArea.enabled = true;
            rowArea.x = 5;
            rowArea.y = rowY - 3;
            rowArea.width = 151;
            rowArea.height = 18;
            this.itemRegions.addElement(rowArea);
         }

         // scroll arrows act like the up and down keys
         TouchArea upArrow = new TouchArea();
         upArrow.enabled = true;
         upArrow.kind = 1;
         upArrow.x = this.scrollList.upArrowX;
         upArrow.y = this.scrollList.upArrowY;
         upArrow.width = this.scrollList.width;
         upArrow.height = this.scrollList.height;
         upArrow.index = this.modeIndex;
         // The arrows keep the current selection as group, so a hit leaves selectedIndex unchanged
         // and then replays key action 1 or 2 through update.
         upArrow.group = this.selectedIndex;
         this.itemRegions.addElement(upArrow);
         TouchArea downArrow = new TouchArea();
         downArrow.enabled = true;
         downArrow.kind = 2;
         downArrow.x = this.scrollList.downArrowX;
         downArrow.y = this.scrollList.downArrowY;
         downArrow.width = this.scrollList.width;
         downArrow.height = this.scrollList.height;
         downArrow.index = this.modeIndex;
         downArrow.group = this.selectedIndex;
         this.itemRegions.addElement(downArrow);

         // description panel of the selected item
         this.canvasGraphics.drawRegion(ImageAssets.backImage, 0, 168 - 4, 172, 36 + 4, 0, 0, 168 - 4, 0);
         GameUtil.drawFramedRect(5, 160, 161, 34, 16760137, 6175268, this.canvasGraphics);
         TextRenderer.drawWrappedText(description, "", 8, 164, 161, 0, this.canvasGraphics);
         // Frames the active tab and redraws its label in the highlighted style.
         GameUtil.drawFramedRect(14 + this.modeIndex * 36, 4, 36, 24, 16760137, 6175268, this.canvasGraphics);
         int labelX = 14 + this.modeIndex * 36 + 6;
         TextRenderer.drawStyledText(this.modeLabels[this.modeIndex], this.modeLabels[this.modeIndex], 1, labelX, 10, 0, this.canvasGraphics);
      }

      if(present) {
         this.screenGraphics.drawImage(this.backBuffer, this.originX, this.originY, 0);
      }

   }

   /**
    * Draws one goods row and returns the item's ItemDef name when the row is highlighted, or an
    * empty string otherwise; paint puts that name in the description panel.
    */
   private String drawRow(int left, int y, int indent, int index, boolean highlighted) {
      String[] entry = (String[])this.goods.elementAt(index);
      if(!highlighted) {
         TextRenderer.drawTextLine(entry[1], 8, y, 0, this.canvasGraphics);
      } else {
         TextRenderer.drawStyledText(entry[1], entry[1], 1, 8, y, 0, this.canvasGraphics);
      }

      String description = "";
      if(highlighted) {
         ItemDef record = ItemStock.loadRecord(entry[0]);
         description = record.name;
      }

      String value = "";
      // The sell tab shows "x" plus column 2 of the entry, the buy tab shows column 5.
      if(this.modeIndex == 1) {
         value = "x" + entry[2];
      } else if(this.modeIndex == 0) {
         value = entry[5];
      }

      // The value ends at x 156: it is drawn at valueX + 8, which is 156 minus its width.
      int valueX = 156 - TextRenderer.measureText(value) - 8;
      if(!highlighted) {
         TextRenderer.drawTextLine(value, valueX + 8, y, 0, this.canvasGraphics);
      } else {
         TextRenderer.drawStyledText(value, value, 1, valueX + 8, y, 0, this.canvasGraphics);
      }

      return description;
   }

   public final void update() {
      // Key and touch input are handled only while this shop's code3 entry is on top of the
      // history.
      if(MainCanvas.peekHistory().equals(ImageAssets.code3)) {
         int next;
         if(GameUtil.selectedIndex == 1) {
            if(this.mode == 1) {
               // Actions 4 and 3 cycle the tab forward and back with wrap-around; 2 and 1 move to
               // the next and previous goods entry, wrapping between the first and the last.
               if(GameUtil.actionType == 4) {
                  if(this.modeIndex == this.modeLabels.length - 1) {
                     next = 0;
                  } else {
                     next = this.modeIndex + 1;
                  }

                  this.modeIndex = next;
                  this.reloadItems();
               } else if(GameUtil.actionType == 3) {
                  if(this.modeIndex == 0) {
                     next = this.modeLabels.length - 1;
                  } else {
                     next = this.modeIndex - 1;
                  }

                  this.modeIndex = next;
                  this.reloadItems();
               } else if(GameUtil.actionType == 2) {
                  if(this.selectedIndex == this.goods.size() - 1) {
                     next = 0;
                  } else {
                     next = this.selectedIndex + 1;
                  }

                  this.selectedIndex = next;
                  this.needsRedraw = true;
               } else if(GameUtil.actionType == 1) {
                  if(this.selectedIndex == 0) {
                     next = this.goods.size() - 1;
                  } else {
                     next = this.selectedIndex - 1;
                  }

                  this.selectedIndex = next;
                  this.needsRedraw = true;
               } else if(!GameUtil.rightSoftKey && GameUtil.stateCode != -8) {
                  if(GameUtil.actionType == 5 || GameUtil.leftSoftKey) {
                     this.tryPurchaseOrSell();
                  }
               } else {
                  MainCanvas.popNamed(ImageAssets.code3);
                  // isReady goes false before the references are dropped, so the refresh below and
                  // later resume calls return at once.
                  GameUtil.isReady = false;
                  this.backBuffer = null;
                  this.canvasGraphics = null;

                  this.listItems = null;
                  this.goods = null;
                  System.gc();
                  this.pendingAction = null;
                  this.messageBox = null;
                  this.screenGraphics = null;
                  this.confirmDialog = null;
                  this.modeLabels = null;
                  this.scrollList = null;
                  MainCanvas.gameState.resume();
               }
            }

            // Runs after every key action, including moves that only set needsRedraw.
            this.refresh();
         } else if(GameUtil.selectedIndex == 2) {
            boolean handled = false;
            // Taps on the soft-key boxes become soft-key presses and are handled again as key
            // input.
            if(MainCanvas.isInButtonBox()) {
               handled = true;
               GameUtil.rightSoftKey = true;
            }

            if(MainCanvas.isInBox()) {
               handled = true;
               GameUtil.leftSoftKey = true;
            }

            if(handled) {
               GameUtil.selectedIndex = 1;
               this.update();
            } else {
               TouchArea area = null;
               // Pointer coordinates are made relative to the back buffer; taps left of or above
               // it are ignored.
               int touchX = GameUtil.pointerX - this.originX;
               int touchY = GameUtil.pointerY - this.originY;
               boolean hit = false;

               if(touchX >= 0 && touchY >= 0) {
                  for(int k = 0; k < this.listItems.size() + this.itemRegions.size(); ++k) {
                     if(k < this.listItems.size()) {
                        area = (TouchArea)this.listItems.elementAt(k);
                     } else if(k < this.listItems.size() + this.itemRegions.size()) {
                        area = (TouchArea)this.itemRegions.elementAt(k - this.listItems.size());
                     }

                     // Edges count as inside. The first matching area wins, and each of its fields
                     // is copied only when it is not Integer.MIN_VALUE.
                     if(touchX >= area.x && touchX <= area.x + area.width && touchY >= area.y && touchY <= area.y + area.height) {
                        hit = true;
                        this.needsRedraw = area.enabled;
                        this.tabHit = area.pressed;
                        if(area.id != Integer.MIN_VALUE) {
                           this.mode = area.id;
                        }

                        if(area.kind != Integer.MIN_VALUE) {
                           this.actionId = area.kind;
                        }

                        if(area.group != Integer.MIN_VALUE) {
                           this.selectedIndex = area.group;
                        }

                        if(area.index != Integer.MIN_VALUE) {
                           this.modeIndex = area.index;
                        }
                        break;
                     }
                  }
               }

               if(hit) {
                  // Action kinds 1 to 5 are replayed as key input; other hits reload the list for
                  // a tab, or on the list try to buy or sell the touched row at once.
                  if(this.actionId != 1 && this.actionId != 2 && this.actionId != 3 && this.actionId != 4 && this.actionId != 5) {
                     if(this.tabHit) {
                        this.reloadItems();
                        this.tabHit = false;
                     } else if(this.mode == 1) {
                        this.tryPurchaseOrSell();
                     }

                     this.refresh();
                  } else {
                     GameUtil.selectedIndex = 1;
                     GameUtil.actionType = this.actionId;
                     this.actionId = Integer.MIN_VALUE;
                     this.update();
                  }
               }
            }
         }
      } else if(MainCanvas.searchHistory(ImageAssets.code6) > 0) {
         // While searchHistory finds code6 at a position above 0, the dialog gets this update
         // instead of the shop.
         this.pendingAction.update();
         // A result of 0 acts on the dialog's name; result is set back to -1 after every update,
         // so each answer is handled once.
         if(this.pendingAction.result == 0) {
            if(this.pendingAction.name.equals(String.valueOf(10001))) {
               this.messageBox.show("兑换金币中,请稍等...", "", false, false);
                confirmDialog = new TaskRequest(this.pendingAction.name, 1);
                confirmDialog.reset();
            } else if(this.pendingAction.name.equals("sell")) {
               if(this.selectedIndex < this.goods.size() && this.goods.size() > 0) {
                  String[] entry = (String[])this.goods.elementAt(this.selectedIndex);
                  ItemStock.removeCount(entry[0]);
                  // After a sale the list is reloaded from the player's items and the selection
                  // clamped: selling the only item leaves an empty list and selectedIndex -1.
                  this.goods = ItemStock.filter(MainCanvas.world.playerName, -1, -1, "", "");
                  this.needsRedraw = true;

                  if(this.goods.size() <= this.selectedIndex) {
                     this.selectedIndex = this.goods.size() - 1;
                  }
               }
            } else if(this.pendingAction.name.equals("buy")) {
               String[] entry = (String[])this.goods.elementAt(this.selectedIndex);
               ItemStock.purchase(entry[0]);
                this.needsRedraw = true;
            }

            this.refresh();
         }

          this.pendingAction.result = -1;
      }

      // Forgets the request once it is no longer running.
      if(confirmDialog != null && !confirmDialog.running) {
          confirmDialog = null;
      }

   }

   /**
    * Resets the selection to the first entry and reloads goods for the current tab: by shopKey for
    * buy, by the player's name for sell.
    */
   private void reloadItems() {
      if(this.mode == 1) {
         this.needsRedraw = true;
         this.selectedIndex = 0;
         if(this.modeIndex == 0) {
            this.goods = ItemStock.filter(this.shopKey, -1, -1, "", "");
         } else if(this.modeIndex == 1) {
            this.goods = ItemStock.filter(MainCanvas.world.playerName, -1, -1, "", "");
         }
      }

   }

   /**
    * Picks the reaction from ItemStock. On the buy tab, checkUse 0 opens the "buy" question, 1
    * starts a TaskRequest using settings entries 2 and 3, and 3 shows a notice. On the sell tab,
    * category 0 opens the "sell" question and 6 shows a notice. Other values do nothing; the
    * answers are handled in update.
    */
   private void tryPurchaseOrSell() {
      int check;
      if(this.modeIndex == 0) {
         String[] entry = (String[])this.goods.elementAt(this.selectedIndex);
         check = ItemStock.checkUse(entry[0]);
         if(check == 0) {
            this.pendingAction.open("buy", "是否购买?", 0, "");
         } else if(check == 1) {
             confirmDialog = new TaskRequest(String.valueOf(10001), 1);
            this.confirmDialog.endpoint = TaskRequest.settings[2];
            this.confirmDialog.message = TaskRequest.settings[3];
             confirmDialog.reset();
         } else if(check == 3) {
            this.messageBox.show("该物品只能拥有一个!", "", true, true);
         }
      } else if(this.modeIndex == 1 && this.selectedIndex < this.goods.size() && this.goods.size() > 0) {
         String[] entry = (String[])this.goods.elementAt(this.selectedIndex);
         check = ItemStock.getCategory(entry[0]);
         if(check == 0) {
            this.pendingAction.open("sell", "是否卖出?", 0, "");
         } else if(check == 6) {
            this.messageBox.show("任务物品不能买卖!", "", true, true);
         }
      }

   }

   public final void pause() {
      if(this.confirmDialog != null) {
         // Runs the pending request, if there is one.
         this.confirmDialog.execute();
      }

   }

   /**
    * Once a request reports done, clears it and repaints; then, while the shop is open, copies the
    * back buffer to the screen at the panel origin.
    */
   public final void resume() {
      if(GameUtil.isReady) {
         if(this.confirmDialog != null && this.confirmDialog.done) {
            this.needsRedraw = true;
            this.confirmDialog.done = false;
             confirmDialog = null;
            this.refresh();
         }

         if(GameUtil.isReady && this.mode == 1) {
            this.paint(true);
         }

      }
   }
}
