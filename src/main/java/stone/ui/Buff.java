package stone.ui;

import stone.util.Record;

/**
 * A map record: key is the map key and sortOrder 1 marks a map that has been opened (the save's
 * Map section keeps it).
 */
public final class Buff extends Record {
    public String musicName = "";
    public String backgroundName = "";
    public String battleBackground = "";

    public Buff(MapScene owner) {}
}
