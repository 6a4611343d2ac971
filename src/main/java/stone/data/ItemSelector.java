/*
 * Keeps a current Item and a pendingCode string that all of its static methods share. load reads
 * an item's '#'-separated text by key, and with 16 or more fields passes it through
 * MainCanvas.world.restoreEntry. select sets current and reparses ShopItemLoader.current from
 * current.id when that differs. refresh checks current's requirements against the inventory string
 * and, when asked, picks pendingCode. canUse and refresh dereference current, so select must have
 * set it first.
 */
package stone.data;

import stone.main.MainCanvas;
import stone.ui.TalkBox;
import stone.util.GameUtil;

public final class ItemSelector {
    private static ItemSelector instance = new ItemSelector();
    public static String pendingCode = "";
    public static Item    current= null;

    /**
     * Returns the entry text for the current item's npcKey. When there is no current item, or its
     * sortOrder is 2, it uses pendingCode instead. The loaded text is also left in
     * GameUtil.currentText.
     */
    public static String getCurrentItemNpcLabel() {
        String itemScript;
        if (current!= null && current.sortOrder != 2) {
            itemScript = GameUtil.currentText = GameUtil.loadText(TalkBox.keyFor(current.npcKey));
            return ChapterLoader.parseNpc(itemScript, current.npcKey).text;
        } else {
            itemScript = GameUtil.currentText = GameUtil.loadText(TalkBox.keyFor(pendingCode));
            return ChapterLoader.parseNpc(itemScript, pendingCode).text;
        }
    }

    public static Item load(String key) {
        // An empty key returns null and leaves GameUtil.currentText untouched; refresh's alt !=
        // null check relies on this.
        if (key.length() == 0) return null;

        Item item=new Item(instance);
        // Every load overwrites GameUtil.currentText.
        String[] fields = GameUtil.splitString(GameUtil.currentText = GameUtil.loadText(key), "#");

        // With fewer than 16 fields the new Item comes back with its defaults and no key, and it
        // skips restoreEntry.
        if (fields.length >= 16) {
            item.key         = key;
            item.parentKey   = fields[0];
            item.category    = fields[1];
            item.id          = fields[2];
            item.npcKey      = fields[3];
            item.labelA      = fields[4];
            item.labelB      = fields[5];
            item.labelC      = fields[6];
            item.code        = fields[7];
            item.primaryList = fields[8];
            item.secondaryList = fields[9];
            item.requirements  = fields[10];
            // kind picks which list canUse inspects: 1 for primaryList, 2 for altList.
            item.kind          = Integer.valueOf(fields[11]);
            item.altList       = fields[12];
            item.priority      = Integer.valueOf(fields[13]);
            item.extraA        = fields[14];
            item.extraB        = fields[15];
            return (Item) MainCanvas.world.restoreEntry(item);
        }
        return item;
    }

    public static void select(String key) {
        // An empty key leaves both current and the shop item unchanged.
        if (key.length() == 0) return;
        current= load(key);
        // Reparses only when no shop item is loaded or its key differs from current.id, so
        // selecting several items with the same id keeps one shop item. The old shop item is
        // passed along to parseShopItem.
        if (ShopItemLoader.current == null
           ||!ShopItemLoader.current.key.equals(current.id))
           ShopItemLoader.current = ShopItemLoader.parseShopItem(
            current.id, ShopItemLoader.current);
    }

    public static boolean canUse(String key) {
        // Returns false unless current's sortOrder is 2, and also false when the tested item's own
        // sortOrder is 2.
        if (current.sortOrder != 2) return false;
        Item item = load(key);
        if (item.sortOrder == 2) return false;
        boolean ok = true;
        String ids = "";
        // Any kind other than 1 or 2 leaves ids empty, so the result stays true.
        if (item.kind ==1)
          ids = item.primaryList;
        else if (item.kind== 2)
          ids = item.altList;

        if (ids.length() > 0) {
            // Each listed key is loaded in turn, and the first one with sortOrder 0 stops the loop
            // with false. For example, with three keys whose second has sortOrder 0, the third is
            // never loaded.
            String[] parts = GameUtil.splitString(ids, "");
            for (int i = 0; i < parts.length; i++) {
                Item sub = load(parts[i]);
                if (sub.sortOrder == 0) {
                    ok = false;
                    break;
                }
            }
        }
        return ok;
    }

    public static boolean refresh(boolean reset) {
        boolean ok = false;
        // Passes only for a sortOrder other than 2. It then needs requirements to be empty, or
        // every listed key followed by a comma to occur in MainCanvas.world.playerName, the
        // inventory string. For example, a requirement of g7 passes when the inventory contains
        // "g7,".
        if (current.sortOrder != 2) {
            if (current.requirements.length() > 0) {
                ok = true;
                String inventory = MainCanvas.world.playerName;
                String[] required = GameUtil.splitString(current.requirements, "");
                for (int i = 0; i < required.length; i++) {
                    if (inventory.indexOf(required[i] + ",") == -1) {
                        ok = false;
                        break;
                    }
                }
            } else {
                ok = true;
            }
        }

        // pendingCode changes only when the check passed and reset is true; otherwise it keeps its
        // previous value.
        if (ok && reset) {
            if (GameUtil.countTokens(current.primaryList, "") <= 1
                    && GameUtil.countTokens(current.secondaryList, "") <= 1) {
                // An empty secondaryList makes load return null, which falls to the else below and
                // uses current.code.
                Item alt = load(current.secondaryList);
                // The alternative item is used only when its primaryList does not hold exactly one
                // token.
                if (alt!=null && GameUtil.countTokens(alt.primaryList, "") != 1) {
                    boolean altUsable = canUse(alt.key);
                    if (altUsable)
                        pendingCode =current.code;
                    else if (current.primaryList.length() > 0)
                        pendingCode = load(current.primaryList).code;
                    else
                        pendingCode = current.code;
                }
                else
                    pendingCode =current.code;
            } else {
                pendingCode = current.code;
            }
        }
        return ok;
    }

}
