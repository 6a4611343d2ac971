package stone.data;

import stone.util.Record;

/**
 * A skill, read by ItemLoader.parseItem. type 1 can be used from the field menu; target is 1 for
 * enemies, 2 for the party; scope 1 for one, 2 for all. useType 1 casts in place, 2 walks to the
 * target. calcType 1 is physical, 2 magic; calcSub 0 deals damage, 1 only stuns (power frames,
 * with chance %). imageName is the effect strip and spriteName the cast strip, each with its
 * frame width in the three digits before the dot.
 */
public final class ItemInfo extends Record {
    public String spriteName = "";
    public String description = "";
    public String imageName = "";
    public int type = 0;
    public int target = 0;
    public int scope = 0;
    public int useType = 0;
    public int chance = 0;
    public int levelRequired = 0;
    public int calcSub = 0;
    public int offsetX = 0;
    public int offsetY = 0;
    public int hpCost = 0;
    public int mpCost = 0;
    public int coinCost = 0;
    public int hpRestore = 0;
    public int mpRestore = 0;
    public int animLoops = 0;
    public int calcType = 0;
    public int power = 0;

    public ItemInfo(ItemLoader loader) {}
}
