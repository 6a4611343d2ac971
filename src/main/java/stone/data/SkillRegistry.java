/*
 * Parses '#'-delimited skill definitions into SkillEntry objects and keeps every one it builds in
 * a shared Vector. findByKey later scans that Vector in order. register takes the text directly,
 * or loads it by the index name when the text is empty.
 */
package stone.data;

import java.util.Vector;
import stone.util.GameUtil;

/**
 * Registry of skill definitions.
 * Caches SkillEntry objects loaded from skill files for lookup by key.
 */
public final class SkillRegistry {
    private static SkillRegistry instance = new SkillRegistry();
    /**
     * register appends without checking keys, so a key added twice is stored twice and findByKey
     * returns the earlier entry.
     */
    public static Vector registry = new Vector(1);

    public static SkillEntry findByKey(String key) {
        SkillEntry skill = null;
        for (int i = 0; i < registry.size(); i++) {
            skill = (SkillEntry) registry.elementAt(i);
            if (skill.key.equals(key)) return skill;
        }
        // No match, including on an empty registry, gives null.
        return null;
    }

    public static SkillEntry register(String fileData, String index) {
        SkillEntry skill = new SkillEntry(instance);
        // An empty fileData means the text is loaded using index as the file name.
        String rawData = fileData.length() == 0 ? GameUtil.loadText(index) : fileData;
        String[] fields = GameUtil.splitString(rawData, "#");

        // With fewer than 9 fields a blank entry with key "" is still added to the registry.
        if (fields.length >= 9) {
            skill.key = index;
            skill.parentKey = fields[0];
            skill.category = fields[1];
            skill.description = fields[2];
            skill.cost = Integer.valueOf(fields[3]);
            skill.power = Integer.valueOf(fields[4]);
            skill.range = Integer.valueOf(fields[5]);
            skill.targetType = Integer.valueOf(fields[6]);
            skill.imageName = fields[7];
            skill.iconIndex = GameUtil.parseFileIndex(fields[7]);
            skill.frameList = fields[8];

            // One int per token of frameList. A non-numeric token throws NumberFormatException
            // before the entry is registered.
            String[] indexStrings = GameUtil.splitString(skill.frameList, "");
            skill.frames = new int[indexStrings.length];
            for (int i = 0; i < indexStrings.length; i++) {
                skill.frames[i] = Integer.valueOf(indexStrings[i]);
            }
        }
        registry.addElement(skill);
        return skill;
    }
}
