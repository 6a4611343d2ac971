package stone.data;

import stone.util.Record;

/**
 * Level threshold and stat data for a character.
 * Contains experience requirements, HP caps, and stat arrays per level.
 */
public final class LevelData extends Record {
    public int expNeeded = 0;
    public int maxHp = 0;
    public String statText = "";
    /**
     * Fourteen per-level stat bonuses. Indexes 12 and 13 are the HP and MP caps.
     */
    public int[] stats = new int[14];

    public LevelData(LevelManager manager) {}
}
