/*
 * Holds the short names used in key=value save strings: letter names for slot fields, record
 * names, the names loadSlot reads back, and the header record's names. They are instance fields,
 * so they are read through an instance such as world.keys.
 */
package stone.data;

/**
 * String constants used as keys for resource lookup.
 */
public final class ResourceKeys {
	public String keyA = "a";
	public String keyB = "b";
	public String keyC = "c";
	public String keyD = "d";
	public String keyDd = "dd";
	public String keyE = "e";
	public String keyF = "f";
	public String keyG = "g";
	public String keyH = "h";
	public String keyI = "i";
	public String keyJ = "j";
	public String keyK = "k";
	public String keyL = "l";
	public String keyM = "m";
	public String keyN = "n";
	public String keyO = "o";
	public String keyP = "p";
	public String keyQ = "q";
	public String keyR = "r";
	public String keyS = "s";
	public String keyT = "t";
	public String keyU = "u";
	public String keyW = "w";
	public String keyKk = "kk";
	/**
	 * keyY holds "x", keyZ holds "y" and keyKz holds "z". The field names do not match the letters
	 * they hold.
	 */
	public String keyY = "x";
	public String keyZ = "y";
	public String keyKz = "z";
	public String keyRi = "ri";
	public String chapterKey = "Chapter";
	public String npcKey = "NPC";
	public String courseKey = "Course";
	public String mapKey = "Map";

	/**
	 * The names loadSlot reads back: each is the name under which SaveLoadTask or buildItemData
	 * writes the same value.
	 */
	public String shopKey = "a";
	/**
	 * Each value matches a letter above. For example selectorKey "b" reads what SaveLoadTask
	 * writes under keyB: ItemSelector.current's key, or an empty value when there is none.
	 */
	public String selectorKey = "b";
	public String pendingCodeKey = "c";
	public String difficultyKey = "f";
	public String mapIndexKey = "dd";
	public String levelKey = "g";
	public String equippedSlotKey = "h";
	public String mapIdKey = "j";
	public String offsetXKey = "k";
	public String offsetYKey = "l";
	public String heroKey = "m";
	public String facingKey = "n";
	public String viewXKey = "o";
	public String viewYKey = "p";
	/**
	 * Same "q" that SaveLoadTask writes world.coins under.
	 */
	public String coinsKey = "q";
	public String playerNameKey = "s";
	public String partyKey = "t";
	public String monsterDataKey = "u";
	public String itemDataKey = "w";
	/**
	 * These share the values of keyY and keyZ, and per the note above their data comes from
	 * buildItemData.
	 */
	public String skillDataKey = "x";
	public String equipDataKey = "y";

	/**
	 * The names of the header record (record 1).
	 */
	public String userIdKey = "uid";
	/**
	 * Unlike the slot names, these are full words.
	 */
	public String deviceIdKey = "did";
	public String chapterNumberKey = "chapter";
	public String rankKey = "rank";
	public String userNameKey = "uname";
	public String bonusKey = "bonus";
	public String slotsKey = "slots";

}
