package stone.data;

import stone.util.Creature;

/**
 * An enemy, read by MapLoader.parseMap. goldMin..goldMax is the gold it drops. A boss on the map
 * is the leader of its battle; engaged is set when its battle starts.
 */
public final class BattleInfo extends Creature {
    public String openingLine = "";
    public String closingLine = "";
    public String pointImage = "";
    public int expReward = 0;
    public int goldMin = 0;
    public int goldMax = 0;
    public int posX = 0;
    public int posY = 0;
    public boolean isLeader = false;
    public boolean engaged = false;

    public BattleInfo(MapLoader loader) {}
}
