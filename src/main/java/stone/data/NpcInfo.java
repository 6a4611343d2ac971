package stone.data;

import stone.util.Record;

/**
 * NPC definition from chapter data.
 * Contains name, portrait reference and dialog.
 */
public final class NpcInfo extends Record {
    public String npcName = "";
    public String npcPortrait = "";
    public String npcDialog = "";

    /**
     * The loader argument is not stored. The fields stay empty unless the NPC entry has at least 6
     * fields.
     */
    public NpcInfo(ChapterLoader loader) {}
}
