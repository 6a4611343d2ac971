/*
 * Reads item definitions and maintains the player's inventory, which lives in
 * MainCanvas.world.playerName. The inventory is a set of '|'-joined entries, each with six
 * comma-separated fields: key, category, count, kind, slot and half the cost. loadRecord builds an
 * ItemDef by key. consume, addCount and removeCount rewrite the inventory string, and purchase and
 * removeCount also change coins. filter picks entries for a list view, and applyBonus applies
 * restore amounts to a Creature. purchase and checkUse return 0 on success, 1 for too few coins
 * and 3 for a refused item.
 */
package stone.data;

import java.util.Vector;
import stone.main.MainCanvas;
import stone.util.Creature;
import stone.util.GameUtil;
import stone.util.Record;

public final class ItemStock {
    /**
     * Shared owner passed to every ItemDef built here, including ones built outside this class.
     */
    public static ItemStock instance = new ItemStock();

    /**
     * Reads an item definition from '#'-separated text. With fewer than 16 fields every field
     * keeps its default. Fields 7 and 13 are parsed only so that a non-number still throws.
     */
    public static ItemDef loadRecord(String key) {
        ItemDef info =new ItemDef(instance);
        String[] fields;

        if ((fields = GameUtil.splitString(GameUtil.loadText(key), "#")).length >= 16) {
            info.key = key;
            info.parentKey = fields[0];
            info.category = fields[1];
            info.name = fields[2];
            info.kind = Integer.valueOf(fields[3]);
            info.slot = Integer.valueOf(fields[4]);
            info.cost = Integer.valueOf(fields[5]);
            info.group = fields[6];
            Integer.valueOf(fields[7]).intValue();
            info.statText = fields[8];
            info.hpBonus = Integer.valueOf(fields[9]);
            info.mpBonus = Integer.valueOf(fields[10]);
            info.scope = Integer.valueOf(fields[11]).intValue();
            info.rate = Integer.valueOf(fields[12]);
            Integer.valueOf(fields[13]).intValue();
            info.mode = Integer.valueOf(fields[14]);
            info.useMode = Integer.valueOf(fields[15]);

            String[] values;
            // statText is split on '|'. Only a list of at least 14 values fills stats[0..13]:
            // extra values are ignored, and a shorter list leaves every stat at its default.
            if ((values = GameUtil.splitString(info.statText, "|")).length >= 14) {
                for (int i = 0; i < 14; i++) {
                    info.stats[i] = Integer.parseInt(values[i]);
                }
            }
        }
        return info;
    }

    /**
     * Removes one of the item from the inventory and returns its category, or "" once its entry is
     * dropped. For example, "a,x,2,1,0,5" becomes "a,x,1,1,0,5", and "a,x,1,1,0,5" disappears. If
     * the key is absent, the string is rebuilt unchanged and the category is returned.
     */
    public static String consume(String key) {
        Record target = loadRecord(key);
        String category = target.category;
        String[] entries =
            GameUtil.splitString(MainCanvas.world.playerName, "");

        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < entries.length; i++) {
            String[] entryFields = GameUtil.splitString(entries[i],",");
            // Each entry must have six comma-separated fields with a numeric count; a shorter
            // entry throws when it is rebuilt below.
            int quantity = Integer.parseInt(entryFields[2]);
            // Matches on the key alone, so every entry with this key loses one.
            if (target.key.equals(entryFields[0])) {
                quantity--;
                if (quantity <= 0) {
                    category = "";
                }
            }
            // Drops every entry whose count is 0 or less at this point, not only the consumed one.
            if (quantity > 0) {
                entryFields[2] = String.valueOf(quantity);
                buffer.append(entryFields[0]);
                buffer.append(",");
                buffer.append(entryFields[1]);
                buffer.append(",");
                buffer.append(entryFields[2]);
                buffer.append(",");
                buffer.append(entryFields[3]);
                buffer.append(",");
                buffer.append(entryFields[4]);
                buffer.append(",");
                buffer.append(entryFields[5]);
                buffer.append("|");
            }
        }
        // Removes the trailing '|' written after the last kept entry; an empty result stays "".
        if (buffer.toString().length() > 0) {
            buffer.deleteCharAt(buffer.length() - 1);
        }

        MainCanvas.world.playerName = buffer.toString();
        return category;
    }

    /**
     * Returns false without changes when an entry for the item exists but useMode is not 0. If the
     * item is missing, a new entry with count amount is appended and true is returned. The leading
     * "|" on both strings makes the probe match only at the start of an entry.
     */
    public static boolean addCount(String key, int amount) {
        ItemDef record = loadRecord(key);
        boolean ok = false;
        String probe = record.key + "," + record.category;
        if (("|" + MainCanvas.world.playerName).indexOf("|" + probe) >= 0) {
            if (record.useMode == 0) {
                String entries[] = GameUtil.splitString(MainCanvas.world.playerName, "");
                StringBuffer buffer = new StringBuffer();

                for (int i = 0; i < entries.length; i++) {
                    String[] fields = GameUtil.splitString(entries[i], ",");
                    // Every entry with this key changes. amount may be negative, and the sum is
                    // stored as computed.
                    if (fields[0].equals(key)) {
                        int count = Integer.parseInt(fields[2]);
                        count += amount;
                        fields[2] = String.valueOf(count);
                    }
                    buffer.append(fields[0]);
                    buffer.append(",");
                    buffer.append(fields[1]);
                    buffer.append(",");
                    buffer.append(fields[2]);
                    buffer.append(",");
                    buffer.append(fields[3]);
                    buffer.append(",");
                    buffer.append(fields[4]);
                    buffer.append(",");
                    buffer.append(fields[5]);
                    buffer.append("|");
                }
                if (buffer.toString().length() > 0) {
                    buffer.deleteCharAt(buffer.length() - 1);
                }
                MainCanvas.world.playerName = buffer.toString();
                ok = true;
            }
        } else {
            // Adds a separator only when the inventory already holds something, so the first entry
            // has no leading '|'.
            if (MainCanvas.world.playerName.length() > 0) {
                StringBuffer buffer = new StringBuffer();
                MainCanvas.world.playerName = buffer
                        .append(MainCanvas.world.playerName).append("|")
                        .toString();
            }
            StringBuffer buffer = new StringBuffer();
            MainCanvas.world.playerName = buffer
                    .append(MainCanvas.world.playerName)
                    .append(record.key).append(",")
                    .append(record.category).append(",")
                    .append(amount).append(",")
                    .append(record.kind).append(",")
                    .append(record.slot).append(",")
                    .append(record.cost / 2).toString();
            ok = true;
        }
        return ok;
    }

    /**
     * Returns the comma-split fields of the matching inventory entries. In the default filterMode,
     * -1 in targetType or page acts as a wildcard. An entry passes when targetType is -1 or equals
     * its kind, and page is -1 or equals its fourth field. For example, with targetType 0 and page
     * -1, a kind-0 entry passes normally, a kind-3 entry passes through the extra rule, and a
     * kind-2 entry is dropped.
     */
    public static Vector filter(String entries, int targetType,
    		int page, String category, String filterMode) {

        Vector out = new Vector(10);
        String fields[];
        int entryKind = Integer.MAX_VALUE;
        int entryPage = Integer.MAX_VALUE;
        if (entries.length() > 0) {
            String indices[] = GameUtil.splitString(entries, "");
            for (int idx = 0; idx < indices.length; idx++) {
            	fields = GameUtil.splitString(indices[idx], ",");
                if (fields.length >= 4)
                  entryKind = Integer.parseInt(fields[3]);
                if (fields.length >= 5)
                  entryPage = Integer.parseInt(fields[4]);

                if (filterMode.equals("")) {
                    // When category is set and the page matches, kind is ignored and the entry is
                    // kept only if its definition's group equals category.
                    if (category.length() > 0 && page == entryPage) {
                        // Check if group filtering matches
                        ItemDef rec;
                        if (!(rec = loadRecord(fields[0])).group.equals(category))
                            continue;
                    } else if ((targetType != -1 || page != -1)
                            && (targetType != entryKind || page != -1)
                            && (targetType != -1 || page != entryPage)
                            && (targetType != entryKind || page != entryPage)) {
                        // A failed match is still kept when targetType is 0 and the entry's kind
                        // is 3, 4, 5 or 8.
                        if (targetType == 0
                                && (entryKind == 3 || entryKind == 4
                                || entryKind == 5 || entryKind == 8))
                            out.addElement(fields);
                        continue;
                    }
                } else if (!filterMode.equals("allsupply") || 
                		( entryKind != 2 &&  entryKind != 7))
                    continue;
                out.addElement(fields);
            }
        }
        return out;
    }

    /**
     * True when any active party member has key in one of equipped[0..5], and false when
     * Party.active is null. Each member needs at least six non-null slots.
     */
    private static boolean hasOwned(String key) {
        boolean found = false;

        if (Party.active != null) {
            for (int i = 0; i < Party.active.size(); i++) {
                PlayerCharacter record = (PlayerCharacter) Party.active.elementAt(i);
                for (int j = 0; j < 6; j++) {
                    if (record.equipped[j].equals(key)) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    return found;
                }
            }
        }
        return found;
    }

    /**
     * Only kinds 2 and 7 restore anything. Mode 0 adds flat amounts. Mode 1 adds a percentage of
     * stats[12] and stats[13], truncated: stats[12]=480 with hpBonus=25 gives 120 HP. Kind 7 also
     * applies when HP is 0.
     */
    public static void applyBonus(ItemDef info, Creature actor) {
        if (info.kind == 2 ||info.kind== 7) {
            int hpBonus = 0;
            int mpBonus = 0 ;
            if (info.mode == 0) {
                hpBonus= info.hpBonus;
                mpBonus = info.mpBonus;
            } else if (info.mode == 1) {
                hpBonus = actor.stats[12] * info.hpBonus/ 100;
                mpBonus = actor.stats[13] * info.mpBonus/ 100;
            }
            // For other kinds a dead actor gets neither bonus; MP is skipped together with HP.
            // Modes other than 0 and 1 leave both bonuses at 0.
            if (actor.getHp() > 0 || info.kind == 7) {
                actor.setHp(actor.getHp() + hpBonus);
                actor.setMp(actor.getMp() + mpBonus);
            }
        }
    }

    /**
     * Returns 0 when the coins were taken and the item was added, and 1 when coins are below the
     * cost. It returns 3 when addCount refuses, which happens for an item already held whose
     * useMode is not 0.
     */
    public static int purchase(String key) {
        int result = 0;
        ItemDef info =loadRecord(key);
        if (MainCanvas.world.coins>= info.cost) {
            MainCanvas.world.coins -= info.cost;
            if (!addCount(info.key, 1)) {
                result = 3;
            }
        } else if (MainCanvas.world.coins< info.cost) {
            result = 1;
        }
        return result;
    }

    /**
     * Changes nothing. Returns 1 when coins are below the cost. Returns 3 when the item has
     * useMode 1 and is already in the inventory or equipped by a party member, and 0 otherwise.
     */
    public static int checkUse(String key) {
        int result = 0;
        ItemDef info =loadRecord(key);
        if (MainCanvas.world.coins>= info.cost) {
            Record owned = loadRecord(info.key);
            String probe = owned.key + "," + owned.category + ",";
            boolean inBag = ("|" + MainCanvas.world.playerName).indexOf("|" + probe) >= 0;
            if ((inBag || hasOwned(key)) && info.useMode == 1) {
                result =3;
            }
        } else if (MainCanvas.world.coins< info.cost) {
            result = 1;
        }
        return result;
    }

    /**
     * Returns 6 for kind-6 items and 0 for every other kind.
     */
    public static int getCategory(String key) {
        int kind;
        ItemDef	 rec;
        if ((rec = loadRecord(key)).kind ==6)
            kind = rec.kind;
        else
           kind =0;
        return kind;
    }

    /**
     * Only an item in the inventory sells. It pays half its cost, truncated (cost 75 pays 37), and
     * consume removes one. Otherwise false is returned with nothing changed.
     */
    public static boolean removeCount(String key) {
        boolean sold = false;

        ItemDef info =loadRecord(key);
        String probe = info.key + "," + info.category + ",";
        if (("|" + MainCanvas.world.playerName).indexOf("|" + probe) >= 0) {
            MainCanvas.world.coins += info.cost / 2;
            consume(key);
            sold = true;
        } else {
            sold = false;
        }
        return sold;
    }

}
