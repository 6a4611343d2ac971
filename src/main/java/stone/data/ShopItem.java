package stone.data;

import stone.util.Record;

/**
 * The current chapter, read by ShopItemLoader.parseShopItem: its enemies (a '|' list of enemy
 * keys), a table of ten or more digits from which a battle picks its enemy count, the level from
 * which battles stop paying, and the goods of the battle shop in inventory format.
 */
public final class ShopItem extends Record {
    public int price = 0;
    public String enemyCountTable = "";
    public int minLevel = 0;
    public int discount = 0;
    public String enemyIds = "";
    public String shopId = "";

    public ShopItem(ShopItemLoader loader) {}
}
