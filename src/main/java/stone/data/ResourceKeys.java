package stone.data;

/**
 * String constants used as keys for resource lookup.
 */
public final class ResourceKeys {
	/**
	 * These strings are the field names SaveLoadTask writes as "name=value@@". The reader must use
	 * the same strings, and none may contain '=' or "@@".
	 */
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
	 * Go by the values: keyY holds "x", keyZ holds "y" and keyKz holds "z".
	 */
	public String keyY = "x";
	public String keyZ = "y";
	public String keyKz = "z";
	public String keyRi = "ri";
	public String chapterKey = "Chapter";
	public String npcKey = "NPC";
	public String courseKey = "Course";
	public String mapKey = "Map";

}
