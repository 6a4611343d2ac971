package stone.util;

import stone.data.ItemInfo;

/**
 * Base class for all game entities with stats.
 * Holds combat stats, resources (hp, mp) clamped to their maximums,
 * level and equipment slots.
 */
public class Creature extends Record {
	public int level = 1;
	public String name = "";
	public String job = "";
	public String element = "";
	public String race = "";
	public String weapon = "";
	public String armor = "";
	public String accessory = "";
	public String title = "";

	/**
	 * Package-private, so code outside stone.util changes them only through the clamping setters.
	 */
	int hp = 0;
	int mp = 0;

	public int attack = 0;
	public int charLevel = 0;

	public int[] stats = new int[14];
	public int[] statsB = new int[14];
	public int[] statsC = new int[14];

	public int defense = 0;
	public int agility = 0;
	public int maxHp = 0;
	public int speed = 0;
	public int staminaLimit = 0;
	public long timeStamp = 0;

  	public ItemInfo itemInfo;
  	public boolean stunned = false;
  	public int stunTime = 0;

	/**
	 * Battle state: the ATB gauge (a turn at 50), the skill list ("key,name|key,name...", entry 0
	 * the plain attack), the battle images, and a buff added to stats for buffDuration turns.
	 */
	public int atbGauge = 0;
	public String skills = "";
	public String idleImage = "";
	public String hurtImage = "";
	public String deadImage = "";
	public String defendImage = "";
	public String healedImage = "";
	/** The single frame shown while the unit is hit. */
	public String damagedImage = "";
	public int[] statBonus = new int[14];
	public int buffDuration = 0;
	public int buffElapsed = 0;
	public int attackBonus = 0;

	/**
	 * Clamps HP to the range 0 to stats[12]. A cap of 0 or less disables the upper bound. Example:
	 * with cap 80, 95 becomes 80 and -5 becomes 0.
	 */
	public final void setHp(int value) {
		hp = value;
		if (hp < 0) {
			hp = 0;
		} else if (hp > stats[12] && stats[12] > 0) {
			hp = stats[12];
		}
	}

	public final int getHp() { return hp; }

	/**
	 * Same rule for MP, with stats[13] as the cap.
	 */
	public final void setMp(int value) {
		mp = value;
		if (mp < 0) {
			mp = 0;
		} else if (mp > stats[13] && stats[13] > 0) {
			mp = stats[13];
		}
	}

	public final int getMp() { return mp; }
}
