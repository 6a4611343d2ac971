/*
 * Turns a '#'-delimited item text into an ItemInfo and applies that item's costs and healing to
 * creatures. parseItem loads the text with GameUtil.loadText and maps fields by position,
 * consumeCost takes hp and mp from the user and coins from MainCanvas.world, and applyHeal adds
 * hpRestore to a target that is still alive. Hp and mp go through Creature's setters, which clamp
 * them.
 */
package stone.data;

import stone.main.MainCanvas;
import stone.util.Creature;
import stone.util.GameUtil;
import stone.util.SaveManager;

/**
 * Parses # delimited item definition files
 * and applies an item's costs and effects.
 */
public final class ItemLoader {
    /**
     * Passed to each ItemInfo built here.
     */
    private static ItemLoader instance = new ItemLoader();

    /**
     * Needs at least 22 '#' fields, otherwise it returns a blank ItemInfo with zero costs and
     * effects. Every int field must hold an integer or NumberFormatException is thrown.
     */
    public static ItemInfo parseItem(String filePath) {
        ItemInfo item = new ItemInfo(instance);
        String content = GameUtil.loadText(filePath);
        String[] parts = GameUtil.splitString(content, "#");

        // Fields after index 21 are never read.
        if (parts.length < 22) return item;

        item.key = filePath;
        item.parentKey = parts[0];
        item.category = parts[1];
        item.spriteName = parts[2];
        item.description = parts[3];
        item.imageName = parts[4];
        item.type = Integer.parseInt(parts[5]);
        item.target = Integer.parseInt(parts[6]);
        item.scope = Integer.parseInt(parts[7]);
        item.useType = Integer.parseInt(parts[8]);
        item.chance = Integer.parseInt(parts[9]);
        item.levelRequired = Integer.parseInt(parts[10]);
        item.calcSub = Integer.parseInt(parts[11]);
        item.offsetX = Integer.parseInt(parts[12]);
        item.offsetY = Integer.parseInt(parts[13]);
        item.hpCost = Integer.parseInt(parts[14]);
        item.mpCost = Integer.parseInt(parts[15]);
        item.coinCost = Integer.parseInt(parts[16]);
        item.hpRestore = Integer.parseInt(parts[17]);
        item.mpRestore = Integer.parseInt(parts[18]);
        item.animLoops = Integer.parseInt(parts[19]);
        item.calcType = Integer.parseInt(parts[20]);
        item.power = Integer.parseInt(parts[21]);
        return item;
    }

    /**
     * setHp and setMp floor at 0, so a cost larger than the current value leaves 0, e.g. hp 10
     * with hpCost 15 gives 0.
     */
    public static void consumeCost(Creature hero, ItemInfo item) {
        hero.setHp(hero.getHp() - item.hpCost);
        hero.setMp(hero.getMp() - item.mpCost);

        SaveManager world = MainCanvas.world;
        world.setCoins(world.coins - item.coinCost);
    }

    /**
     * A target at 0 hp gets nothing, so this cannot revive. setHp caps the result at stats[12]
     * when that is positive, e.g. hp 40, hpRestore 30, stats[12] 60 gives 60.
     */
    public static void applyHeal(Creature target, ItemInfo item) {
        if (target.getHp() > 0) {
            target.setHp(target.getHp() + item.hpRestore);
        }
    }
}
