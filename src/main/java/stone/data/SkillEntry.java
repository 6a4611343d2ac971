package stone.data;

import javax.microedition.lcdui.Image;
import stone.ui.Labeled;
import stone.util.GameUtil;
import stone.util.Record;

/**
 * A walking character (the hero on the map, the roles of the intro), read by
 * SkillRegistry.register. imageName is its 16x32-frame sheet, description its portrait.
 */
public final class SkillEntry extends Record implements Labeled {
    public String description = "";
    public int cost = 0;
    public int power = 0;
    public int range = 0;
    public int targetType = 0;
    public int iconIndex = 0;
    public String imageName = "";
    public String frameList = "";
    public int[] frames = new int[0];
    private Image portrait = null;

    public SkillEntry(SkillRegistry registry) {}

    public final String getLabel() { return category; }

    public final Image getIcon() {
        if (portrait == null) portrait = GameUtil.loadImage(description);
        return portrait;
    }
}
