package stone.data;

import stone.util.Record;

/**
 * An item or piece of equipment, read by ItemStock.loadRecord. category is the label shown in
 * lists, name the line of text shown about it. scope is 1 for one member, 2 for the whole party.
 */
public final class ItemDef extends Record {
    public String name = "";
    public int kind = 0;
    public int slot = 0;
    public int cost = 0;
    public String group = "";
    public String statText = "";
    public int hpBonus = 0;
    public int mpBonus = 0;
    public int scope = 0;
    public int rate = 0;
    public int mode = 0;
    public int useMode = 0;
    public int[] stats = new int[14];

    public ItemDef(ItemStock stock) {}
}
