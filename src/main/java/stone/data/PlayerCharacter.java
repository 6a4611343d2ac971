package stone.data;

import javax.microedition.lcdui.Image;
import stone.ui.Labeled;
import stone.util.Creature;

/**
 * Extends Creature with class-specific attributes and assets.
 */
public final class PlayerCharacter extends Creature implements Labeled {
    public String description = "";
    public String nickname = "";
    public String tip = "";
    public String startEquipment = "";
    /**
     * Six slots that start out null until they are filled.
     */
    public String[] equipped = new String[6];
    public int exp = 0;
    public int expCap = 0;
    public Image portrait = null;
    public Image sprite = null;
    /** Frame width of the battle strip idleImage. */
    public int frameWidth = 0;
    /** The equipment group this member can wear (ItemDef.group). */
    public String equipType = "";
    /** What the worn equipment adds to stats. */
    public int[] baseStats = new int[14];
    public int skillPoints = 0;
    public int statPoints = 0;
    public String statsText = "";
    public String statusText = "";

    public PlayerCharacter(Party party) {}

    /**
     * The list label is the Record category, not name or nickname.
     */
    @Override
    public final String getLabel() { return category; }

    /**
     * Null until a portrait image is assigned.
     */
    @Override
    public final Image getIcon() { return portrait; }
}
