package stone.data;

import stone.util.Record;

/**
 * NPC definition from chapter data.
 * Contains the line of text, the '|'-separated words to highlight in it, and the speaker key.
 */
public final class NpcInfo extends Record {
    public String text = "";
    public String highlights = "";
    public String speaker = "";

    /**
     * The loader argument is not stored. The fields stay empty unless the NPC entry has at least 6
     * fields.
     */
    public NpcInfo(ChapterLoader loader) {}
}
