package stone.data;

import javax.microedition.lcdui.Image;
import stone.ui.Labeled;
import stone.util.GameUtil;
import stone.util.Record;

/**
 * An object on a map (an NPC, a door, a chest...), read by ItemFactory.createItem. conditions and
 * actions are the map's script for it, kept in the save with sortOrder; description is its
 * portrait.
 */
public final class Callback extends Record implements Labeled {
    public int drawWidth = 0;
    public int drawHeight = 0;
    public int baseWidth = 0;
    public int baseHeight = 0;
    public int frames = 0;
    public int type = 0;
    public int boxX = 0;
    public int boxY = 0;
    public int boxWidth = 0;
    public int boxHeight = 0;
    public int mpBonus = 0;
    public String imageName = "";
    public String frameList = "";
    public int refreshCount = 0;
    public String description = "";
    public String effect = "";
    public String target = "";
    public String conditions = "";
    public String actions = "";
    public String note3 = "";
    public String note4 = "";
    public String note5 = "";
    public int sellPrice = 0;
    public Image image = null;
    public int[] frameIndexes = new int[0];
    public boolean usable = false;
    private Image portrait = null;

    public Callback(ItemFactory factory) {}

    public final String getLabel() { return category; }

    public final Image getIcon() {
        if (portrait == null) portrait = GameUtil.loadImage(description);
        return portrait;
    }
}
