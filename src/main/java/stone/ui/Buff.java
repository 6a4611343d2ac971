package stone.ui;

import stone.util.Record;

/**
 * A map record: key is the map key and sortOrder 1 marks a map that has been opened (the save's
 * Map section keeps it). musicName is the map's music, backgroundName its battle background.
 */
public final class Buff extends Record {
    public String musicName = "";
    public String backgroundName = "";
    /** The drop list of the map's boss, "itemKey,name|itemKey,name". */
    public String bossDrops = "";

    public Buff(MapScene owner) {}
}
