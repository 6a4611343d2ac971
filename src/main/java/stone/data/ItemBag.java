/*
 * Holds a label and a growable list of NpcInfo entries; add appends one to the end.
 */
package stone.data;

import java.util.Vector;
import stone.util.Record;

public final class ItemBag extends Record {
    public String label = "";
    public Vector entries = new Vector(4);

    public ItemBag(ChapterLoader loader) {
    }

    public final void add(NpcInfo npcInfo) {
        entries.addElement(npcInfo);
    }
}
