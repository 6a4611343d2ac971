package stone.data;

import stone.util.Defaults;
import stone.util.GameUtil;

/**
 * Handles level progression for player characters.
 * Loads level definitions from data files and applies stat gains.
 */
public final class LevelManager {
    private static LevelManager instance = new LevelManager();

    /**
     * Reads a level file of '#' separated fields. With fewer than 8 fields it returns a LevelData
     * whose expNeeded, maxHp and stats are all 0.
     */
    private static LevelData parseLevel(String filePath) {
        LevelData level = new LevelData(instance);
        String content = GameUtil.loadText(filePath);
        String[] parts = GameUtil.splitString(content, "#");
        if (parts.length < 8) return level;

        level.key = filePath;
        level.parentKey = parts[0];
        level.category = parts[1];
        Integer.valueOf(parts[3]).intValue();
        level.expNeeded = Integer.valueOf(parts[4]).intValue();
        level.maxHp = Integer.valueOf(parts[5]).intValue();
        level.statText = parts[7];

        // Field 7 holds '|' separated stat bonuses. Fewer than 14 tokens leaves every stat at 0,
        // and tokens past the fourteenth are ignored.
        String[] statTokens = GameUtil.splitString(level.statText, "|");
        if (statTokens.length >= 14) {
            for (int i = 0; i < 14; i++) {
                level.stats[i] = Integer.parseInt(statTokens[i]);
            }
        }
        return level;
    }

    /** Initialize a new character at the starting level */
    public static void startLevel(PlayerCharacter hero) {
        // Acts only on a hero whose charLevel is 0 or less. A started hero (one loaded from a
        // save) keeps his stats, HP and MP and gets back only what his level file sets beside them.
        if (hero.charLevel <= 0) {
            hero.exp = 0;
            hero.charLevel = Defaults.INITIAL_LEVEL;
            applyLevel(hero);
        } else {
            hero.maxHp = parseLevel("Level_" + hero.key + "_" + hero.charLevel).maxHp;
            hero.staminaLimit = hero.maxHp / 25;
        }
    }

    /**
     * Only the upper bound is enforced. With expCap 0, any positive exp drops to 0.
     */
    public static void addExp(PlayerCharacter hero, int amount) {
        hero.exp += amount;
        if (hero.exp > hero.expCap) hero.exp = hero.expCap;
    }

    /**
     * May climb several levels at once and carries the leftover exp forward. Example: cap 100 and
     * exp 250 gives exp 150, and then the next level file sets the new cap. An expCap of 0, which
     * a short level file yields, ends the loop.
     */
    public static boolean levelUp(PlayerCharacter hero) {
        boolean leveled = false;
        while (hero.charLevel < 19 && hero.exp >= hero.expCap && hero.expCap > 0) {
            hero.exp -= hero.expCap;
            hero.charLevel++;
            applyLevel(hero);
            leveled = true;
        }
        return leveled;
    }

    /**
     * Level 19 is the ceiling. Above it, the level and exp are clamped and no file is read.
     */
    private static void applyLevel(PlayerCharacter hero) {
        if (hero.charLevel > 19) {
            hero.charLevel = 19;
            if (hero.exp > hero.expCap) hero.exp = hero.expCap;
            return;
        }
        // A hero with key k at level 3 reads "Level_k_3".
        String filePath = "Level_" + hero.key + "_" + hero.charLevel;
        LevelData current = parseLevel(filePath);
        hero.expCap = current.expNeeded;

        // replace the previous level's stat bonuses with the current ones
        if (hero.charLevel > 1) {
            filePath = "Level_" + hero.key + "_" + (hero.charLevel - 1);
            LevelData previous = parseLevel(filePath);
            // This subtraction assumes hero.stats still holds exactly the previous level's bonuses
            // on top of the base values.
            for (int i = 0; i < 14; i++) {
                hero.stats[i] -= previous.stats[i];
            }
        }

        for (int i = 0; i < 14; i++) {
            hero.stats[i] += current.stats[i];
        }

        hero.maxHp = current.maxHp;
        // Integer division, so maxHp 120 gives 4.
        hero.staminaLimit = hero.maxHp / 25;
        // Index 12 is the HP cap and index 13 the MP cap used by Creature.setHp and setMp, so
        // these calls refill both to full.
        hero.setHp(hero.stats[12]);
        hero.setMp(hero.stats[13]);
    }

    /**
     * Raises every party member below 19 by exactly one level, without checking or changing exp.
     */
    public static void levelUpAll() {
        for (int i = 0; i < Party.active.size(); i++) {
            PlayerCharacter hero = (PlayerCharacter) Party.active.elementAt(i);
            if (hero.charLevel < 19) {
                hero.charLevel++;
                applyLevel(hero);
            }
        }
    }
}
