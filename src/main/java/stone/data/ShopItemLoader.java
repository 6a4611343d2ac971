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
     * MainCanvas.world.add returns, so callers must use the return value.
     */
    public static ShopItem parseShopItem(String filePath, ShopItem item) {
        if (item == null) item = new ShopItem(instance);
        // The raw text is also kept in GameUtil.lastText.
        String content = GameUtil.lastText = GameUtil.loadText(filePath);
        String[] parts = GameUtil.splitString(content, "#");
        if (parts.length >= 8) {
            item.key = filePath;
            item.parentKey = parts[0];
            item.category = parts[1];
            item.price = Integer.valueOf(parts[2]).intValue();
            item.description = parts[3];
            item.stock = Integer.parseInt(parts[4]);
            item.discount = Integer.parseInt(parts[5]);
            item.iconName = parts[6];
            item.itemKey = parts[7];
            item = (ShopItem) MainCanvas.world.add(item);
        }
        return item;
    }
}
