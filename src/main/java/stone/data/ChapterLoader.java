package stone.data;

import stone.util.GameUtil;

/**
 * Parses NPC and chapter definition files.
 * Builds an ItemBag holding the NpcInfo entries it lists.
 */
public final class ChapterLoader {
    public static ChapterLoader instance = new ChapterLoader();

    /**
     * Fewer than 3 fields returns an empty ItemBag with no NPCs. Each NPC key in field 2 is
     * parsed from the same chapterData.
     */
    public static ItemBag parseChapter(String chapterData, String rawPath) {
        ItemBag ch = new ItemBag(instance);
        String content = GameUtil.findKeyValue(chapterData, rawPath);
        String[] parts = GameUtil.splitString(content, "#");
        if (parts.length < 3) return ch;

        ch.key = rawPath;
        ch.parentKey = parts[0];
        ch.category = parts[1];
        ch.label = parts[2];

        // A short NPC entry is still added, so a chapter can hold NpcInfo records with empty
        // fields.
        if (ch.label.length() > 0) {
            String[] npcList = GameUtil.splitString(ch.label, "");
            for (int i = 0; i < npcList.length; i++) {
                ch.add(parseNpc(chapterData, npcList[i]));
            }
        }
        return ch;
    }

    /**
     * Fewer than 6 fields returns an NpcInfo with all fields empty.
     */
    public static NpcInfo parseNpc(String chapterData, String rawPath) {
        NpcInfo npc = new NpcInfo(instance);
        String content = GameUtil.findKeyValue(chapterData, rawPath);
        String[] parts = GameUtil.splitString(content, "#");
        if (parts.length >= 6) {
            npc.key = rawPath;
            npc.parentKey = parts[0];
            npc.category = parts[1];
            npc.text = parts[2];
            npc.highlights = parts[3];
            npc.speaker = parts[4];
            // Field 5 must be an integer, otherwise NumberFormatException is thrown.
            int index = Integer.valueOf(parts[5]).intValue();
        }
        return npc;
    }
}
