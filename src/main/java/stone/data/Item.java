package stone.data;

import stone.util.Record;

/**
 * A course (quest step), read by ItemSelector.load. sortOrder is 0 not started, 1 active and
 * 2 done; it is what the save keeps.
 */
public final class Item extends Record {
    public String id = "";
    public String npcKey = "";
    public String labelA = "";
    public String labelB = "";
    public String labelC = "";
    public String code = "";
    public String primaryList = "";
    public String secondaryList = "";
    public String requirements = "";
    public int kind = 0;
    public String altList = "";
    public int priority = 0;
    public String extraA = "";
    public String extraB = "";

    public Item(ItemSelector selector) {}
}
