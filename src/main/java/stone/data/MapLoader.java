/*
 * Builds a BattleInfo from a '#'-delimited battle file: text fields, integer HP and reward values,
 * and a 14-entry '|' stat list in field 7 from which current HP and MP are set.
 */
package stone.data;

import stone.util.GameUtil;

/**
 * Loads and parses # delimited battle data files.
 */
public final class MapLoader {
    private static MapLoader instance = new MapLoader();

    public static BattleInfo parseMap(String filePath) {
        BattleInfo map = new BattleInfo(instance);
        String content = GameUtil.loadText(filePath);
        String[] mainParts = GameUtil.splitString(content, "#");

        if (mainParts.length < 15) return map;

        map.key = filePath;
        map.parentKey = mainParts[0];
        map.category = mainParts[1];
        map.name = mainParts[2];
        map.skills = mainParts[3];
        map.damagedImage = mainParts[4];
        map.idleImage = mainParts[5];
        // Field 6 is not read.
        map.accessory = mainParts[7];
        map.title = mainParts[8];
        map.maxHp = Integer.valueOf(mainParts[9]);
        map.openingLine = mainParts[10];
        map.closingLine = mainParts[11];
        map.expReward = Integer.parseInt(mainParts[12]);
        map.goldMin = Integer.parseInt(mainParts[13]);
        map.goldMax = Integer.parseInt(mainParts[14]);

        // attack holds the token count of the name field, not a parsed number.
        map.attack = GameUtil.countTokens(map.name, "");

        if (map.accessory.length() > 0) {
            String[] parts = GameUtil.splitString(map.accessory, "|");
            // With fewer than 14 tokens the stats stay zero, so setHp and setMp below store 0.
            if (parts.length >= 14) {
                for (int i = 0; i < 14; i++) {
                    map.stats[i] = Integer.parseInt(parts[i]);
                }
            }
        }

        map.setHp(map.stats[12]);
        map.setMp(map.stats[13]);
        // Integer division, e.g. maxHp 130 gives 5.
        map.staminaLimit = map.maxHp / 25;

        return map;
    }
}
