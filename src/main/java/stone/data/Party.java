/*
 * Builds the active party from a '|'-separated code of character keys, reading each character's
 * '#' record out of text "101". Each member's slots are cleared before it goes through
 * MainCanvas.world.loadMember and LevelManager.startLevel. Its startEquipment is then equipped and
 * statBonus zeroed before it is appended to active, which is never cleared here. equip and unequip
 * keep equipped[], baseStats and stats in step with the inventory through ItemStock.consume and
 * addCount.
 */
package stone.data;

import java.util.Vector;
import stone.main.MainCanvas;
import stone.util.GameUtil;

public final class Party {

    private static Party instance = new Party();
    /**
     * Party members in load order; findById and ItemStock's equipment check read this list.
     */
    public static Vector active = new Vector(3);

    public static void loadAll(String partyCode) {
        if (partyCode.length() > 0) {
            String characterCatalog = GameUtil.loadText("101");
            String[] partyKeys = GameUtil.splitString(partyCode, "|");

            for (int i = 0; i < partyKeys.length; i++) {
                PlayerCharacter actor = new PlayerCharacter(instance);

                String fields[];
                // A key with fewer than 18 fields still adds a member, with default fields and no
                // key set.
                if ((fields = GameUtil.splitString(
                        GameUtil.readKeyValue(characterCatalog,partyKeys[i]),
                        "#")).length >= 18) {
                	actor.key = partyKeys[i];
                    actor.parentKey = fields[0];
                    actor.category = fields[1];
                    // category and name both come from fields[1]; fields[3] and fields[6] are not
                    // read.
                    actor.name = fields[1];
                    actor.description = fields[2];
                    actor.idleImage = fields[4];
                    actor.tip = fields[5];
                    actor.hurtImage = fields[7];
                    actor.deadImage = fields[8];
                    actor.defendImage = fields[9];
                    actor.skills = fields[10];
                    actor.healedImage = fields[11];
                    actor.damagedImage = fields[12];
                    actor.startEquipment = fields[13];
                    actor.equipType = fields[14];
                    actor.setHp(Integer.parseInt(fields[15]));
                    actor.setMp(Integer.parseInt(fields[16]));
                    actor.title = fields[17];
                    actor.portrait = GameUtil.loadImage(actor.description);
                    actor.sprite = GameUtil.loadImage(actor.tip);
                    // frameWidth is derived from the idleImage name by parseFileIndex.
                    actor.frameWidth =GameUtil.parseFileIndex(actor.idleImage);
                    
                }
                // All slots are emptied before loadMember and startLevel run.
                for (int j = 0; j < actor.equipped.length; j++) {
                	actor.equipped[j] = "";
                }
                MainCanvas.world.loadMember(actor);
                LevelManager.startLevel(actor);
                
                // Each non-empty key in startEquipment is equipped into the slot given by its own
                // record. Equipping takes one of that item from the inventory.
                if (actor.startEquipment.length() > 0) {
                	String[] indices = GameUtil.splitString(actor.startEquipment, "");
                	for (int k = 0; k < indices.length; k++) {
                		if (indices[k].length() > 0) {
                			equip(actor, ItemStock.loadRecord(indices[k]));
                		}
                	}
                } 
                // statBonus is zeroed after equipping, because equip changes only baseStats and
                // stats.
                for (int m = 0; m < 14; m++)
                	actor.statBonus[m] = 0;
               
               active.addElement(actor);
            }
        }
    }

    /**
     * Returns the first active member whose key equals id, or null when none does.
     */
    public static PlayerCharacter findById(String id) {
        for (int i = 0; i < active.size(); i++) {
        	PlayerCharacter member;
            if ((member = (PlayerCharacter) active.elementAt(i)).key.equals(id)) {
                return member;
            }
        }

        return null;
    }

    /**
     * Returns false for a null actor or item. An occupied slot is emptied first by unequip, which
     * returns the old item to the inventory and subtracts its stats. The new key is then stored,
     * its 14 stats are added to both baseStats and stats, and one of it is taken from the
     * inventory. info.slot must be a valid index into equipped.
     */
    public static boolean equip(PlayerCharacter actor, ItemDef info) {
        boolean equipped = false;
        if (actor == null || info == null) {
            return false;
        }
        if (actor.equipped[info.slot].length() > 0) {
            unequip(actor, info.slot);
        }
        if (actor.equipped[info.slot].equals("")) {
            actor.equipped[info.slot] = info.key;
            for (int i = 0; i < 14; i++) {
                actor.baseStats[i] += info.stats[i];
                actor.stats[i] += info.stats[i];
            }
            equipped = true;
            ItemStock.consume(info.key);
        }
        return equipped;
    }

    /**
     * Subtracts the equipped item's 14 stats, clamping each at 0: a baseStat of 3 minus an item
     * value of 5 leaves 0. It then empties the slot, adds one of the item back to the inventory
     * and returns the item's category.
     */
    public static String unequip(PlayerCharacter actor, int slot) {
        ItemDef info = ItemStock.loadRecord(actor.equipped[slot]);
        for (int i = 0; i < 14; i++) {
            actor.baseStats[i] -= info.stats[i];
            if (actor.baseStats[i] < 0) {
                actor.baseStats[i] = 0;
            }
            actor.stats[i] -= info.stats[i];
            if (actor.stats[i] < 0) {
                actor.stats[i] = 0;
            }
        }
        actor.equipped[slot] = "";
        ItemStock.addCount(info.key, 1);
        return info.category;
    }

}
