package stone.data;

import stone.main.MainCanvas;
import stone.util.GameUtil;

/**
 * Loads shop item definitions and holds the current one.
 */
public final class ShopItemLoader {
    private static ShopItemLoader instance = new ShopItemLoader();
    public static ShopItem current = null;

    /**
     * Fills the given item, or a new one when it is null. A full entry is replaced by whatever
     * MainCanvas.world.restoreEntry returns, so callers must use the return value.
     */
    public static ShopItem parseShopItem(String filePath, ShopItem item) {
        if (item == null) item = new ShopItem(instance);
        // The raw text is also kept in GameUtil.currentText.
        String content = GameUtil.currentText = GameUtil.loadText(filePath);
        String[] parts = GameUtil.splitString(content, "#");
        if (parts.length >= 8) {
            item.key = filePath;
            item.parentKey = parts[0];
            item.category = parts[1];
            item.price = Integer.valueOf(parts[2]).intValue();
            item.enemyCountTable = parts[3];
            item.minLevel = Integer.parseInt(parts[4]);
            item.discount = Integer.parseInt(parts[5]);
            item.enemyIds = parts[6];
            item.shopId = parts[7];
            item = (ShopItem) MainCanvas.world.restoreEntry(item);
        }
        return item;
    }
}
