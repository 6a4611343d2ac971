/*
 * Saves and loads the game through one MIDP record store and exchanges account data with a score
 * server. Record 1 is a header with the user id, rank, bonus and three slot summaries. Records 2
 * to 4 each hold one slot as '@@'-separated key=value text. loadSlot reads a slot into these
 * fields and pushes values into the map scene, selector and party. restoreEntry and saveEntry then
 * read and update four '#'-separated sections held in memory, and buildItemData with
 * serializeParty turn them back into text for saveSlot. ensureRecords must run before any record
 * is read or set, which loadFromStore does at construction.
 */
package stone.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import stone.data.Callback;
import stone.data.Item;
import stone.data.ItemSelector;
import stone.data.Monster;
import stone.data.Party;
import stone.data.PlayerCharacter;
import stone.data.ResourceKeys;
import stone.data.ShopItemLoader;
import stone.data.SkillRegistry;
import stone.data.TaskRequest;
import stone.main.MainCanvas;
import stone.ui.Buff;
import stone.ui.MapScene;

/**
 * Keeps both the header values and the loaded slot's text sections as instance fields, so
 * restoreEntry, saveEntry and loadMember depend on loadSlot having filled currentData and the four
 * section strings first.
 */
public final class SaveManager {
	public final String serializeParty() {
		String data = "";
		StringBuffer tail = new StringBuffer();
		data += this.keys.partyKey;
		data += "=";
		// The key list is built in data and the member entries in tail, so the list comes before
		// every member entry in the result.
		for (int i = 0; i < Party.active.size(); i++) {
			PlayerCharacter pc = (PlayerCharacter) Party.active.elementAt(i);
			data += pc.key;
			tail.append(this.keys.partyKey + "_");
			tail.append(pc.key);
			tail.append("=");
			tail.append(pc.charLevel);
			tail.append("#");
			tail.append(pc.skillPoints);
			tail.append("#");
			tail.append(pc.statPoints);
			tail.append("#");
			for (int j = 0; j < 14; j++) {
				tail.append(pc.stats[j]);
				if (j + 1 < 14) {
					tail.append("|");
				}
			}
			tail.append("#");
			for (int j = 0; j < 14; j++) {
				tail.append(pc.baseStats[j]);
				if (j + 1 < 14) {
					tail.append("|");
				}
			}
			tail.append("#");
			tail.append(pc.statusText);
			tail.append("#");
			tail.append(pc.getHp());
			tail.append("#");
			tail.append(pc.getMp());
			tail.append("#");
			tail.append(pc.exp);
			tail.append("#");
			tail.append(pc.expCap);
			tail.append("#");
			for (int j = 0; j < pc.equipped.length; j++) {
				// An empty slot is written as an empty string, and the null is replaced in the
				// character's own array, not only in the output.
				if (pc.equipped[j] == null) {
					pc.equipped[j] = "";
				}
				tail.append(pc.equipped[j]);
				if (j + 1 < 14) {
					tail.append("|");
				}
			}
			tail.append("@@");
			if (i + 1 < Party.active.size()) {
				data += "|";
			}
		}
		data += "@@";
		data += tail.toString();
		return data;
	}

	/**
	 * Reads the entry written by serializeParty. Fewer than 11 "#" fields leaves the character
	 * untouched. Stored equipment keys fill the slots in order, and any remaining slots are cleared
	 * to "". Either stat array is replaced only when at least 14 values are present; otherwise it
	 * keeps its current values. A non-numeric field throws NumberFormatException out of this
	 * method.
	 */
	public final void loadMember(PlayerCharacter pc) {
		// The lookup key is the party key, an underscore and the character key, the same form
		// serializeParty writes.
		String entry = GameUtil.findKeyValue(this.currentData,
				this.keys.partyKey + "_" + pc.key);

		String[] fields = GameUtil.splitString(entry, "#");
		if (fields.length < 11) {
			return;
		}

		// Field positions follow serializeParty: 0 to 2 are level and point pools, 3 and 4 the
		// stat arrays, 5 status, 6 and 7 HP and MP, 8 and 9 exp and its cap, 10 equipment.
		pc.charLevel = Integer.valueOf(fields[0]);
		pc.skillPoints = Integer.valueOf(fields[1]);
		pc.statPoints = Integer.valueOf(fields[2]);
		pc.statsText = fields[3];
		String baseStatsText = fields[4];
		pc.statusText = fields[5];
		pc.setHp(Integer.valueOf(fields[6]).intValue());
		pc.setMp(Integer.valueOf(fields[7]).intValue());
		pc.exp = Integer.valueOf(fields[8]);
		pc.expCap = Integer.valueOf(fields[9]);
		String equipmentText = fields[10];
		String[] equipmentParts = GameUtil.splitString(equipmentText, "|");
		for (int i = 0; i < pc.equipped.length; i++) {
			if (equipmentParts.length > i) {
				pc.equipped[i] = equipmentParts[i];
			} else {
				pc.equipped[i] = "";
			}
		}
		// pc.statsText was just set from fields[3], so parsing it here gives the same values as
		// parsing that field.
		String[] statParts = GameUtil.splitString(pc.statsText, "|");
		String[] baseStatParts;
		if (statParts.length >= 14) {
			for (int i = 0; i < 14; i++) {
				pc.stats[i] = Integer.parseInt(statParts[i]);
			}
		}
		if ((baseStatParts = GameUtil.splitString(baseStatsText, "|")).length >= 14) {
			for (int i = 0; i < 14; i++) {
				pc.baseStats[i] = Integer.parseInt(baseStatParts[i]);
			}
		}
		pc.startEquipment = "";
	}

	/**
	 * Returns the response body decoded as UTF-8, or the literal "error" on any exception. Callers
	 * compare against that string, so a body of exactly "error" also reads as a failure.
	 */
	private static String postRequest(String url, String data) {
		HttpConnection connection = null;
		DataInputStream inputStream = null;
		DataOutputStream outputStream = null;
		StringBuffer response = new StringBuffer();

		try {
			// The body is written before the input stream is opened; with HttpConnection, opening
			// the input stream is what sends the request and waits for the reply.
			connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
			connection.setRequestMethod("POST");
			outputStream = connection
					.openDataOutputStream();
			outputStream.write(data.getBytes());
			inputStream = new DataInputStream(
					connection.openInputStream());
			// The body is read in a single call, sized by the length the connection reports.
			byte[] body = new byte[(int) connection.getLength()];
			inputStream.readFully(body);
			return new String(body, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "error";
		} finally {
			// Cleanup errors are only printed, so the value already returned from the try or catch
			// stands.
			try {
				if (connection != null) {
					connection.close();
				}

				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	public final String uploadData() {
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("swordmagicI@@");
			sb.append(this.userId + "@@");
			sb.append(this.deviceId + "@@");
			sb.append(TaskRequest.status + "@@");
			sb.append(this.token + "@@");

			sb.append(System.currentTimeMillis());

			String respond = postRequest("http://data.scoreboard.example/index.aspx",
					GameUtil.encodeText(sb.toString()));
			if (respond.equals("error")) {
				return "err";
			}

			respond = GameData.decodeText(respond);
			String[] data = GameUtil.splitString(respond, "@@");
			System.gc();

			if (!data[0].equals("ok")) {
				return "err";
			}

			// Status and token are cleared before rank and bonus are parsed, so a reply of
			// 'ok@@name@@x' clears them and sets userName, and the method still returns 'err1'.
			TaskRequest.status = "";
			this.token = "";

			this.userName = data[1];
			this.rank = Integer.parseInt(data[2]);
			this.bonus = Integer.parseInt(data[3]);
			return "ok";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "err1";
	}

	/**
	 * Fills the two GameUtil character pools from byte tables, then loads the header. A user id
	 * shorter than 40 characters, such as the empty default, is replaced by the millisecond clock
	 * plus 27 random digits and written back at once.
	 */
	public SaveManager() {
		GameUtil.wideCharPool = new String(GameData.keyBytesA);
		GameUtil.narrowCharPool = new String(GameData.keyBytesB);

		this.loadFromStore();
		if (this.userId.length() < 40) {
			this.userId = String.valueOf(System.currentTimeMillis())
					+ GameUtil.randomDigits(27);
			this.saveMainRecord();
		}
	}

	/**
	 * Loads slot 0 to 2 into this object and the game. An index outside that range or a blank
	 * summary counts as empty, and an empty slot returns false unless isNewGame is set; a new game
	 * then falls back to the default for every value below. Any exception also returns false,
	 * keeping whatever was set before it.
	 */
	public final boolean loadSlot(int slotIndex, boolean isNewGame) {
		try {
			// The party is cleared and a new MapScene installed before the empty check, so even a
			// false return leaves no party and a fresh scene.
			Party.active.removeAllElements();
			boolean slotEmpty = slotIndex >= 3 || slotIndex <= -1
					|| this.slots[slotIndex].equals("");

			MainCanvas.gameState = null;
			MainCanvas.gameState = new MapScene();
			if (slotEmpty && isNewGame == false) {
				return false;
			}

			// For an out-of-range index readSlot gives '', so a new game started that way uses
			// only defaults.
			this.currentData = this.readSlot(slotIndex);
			this.monsterData = GameUtil.findKeyValue(this.currentData,
					this.keys.monsterDataKey);
			this.itemData = GameUtil.findKeyValue(this.currentData,
					this.keys.itemDataKey);
			this.skillData = GameUtil.findKeyValue(this.currentData,
					this.keys.skillDataKey);
			this.equipData = GameUtil.findKeyValue(this.currentData,
					this.keys.equipDataKey);
			ItemSelector.pendingCode = GameUtil.findKeyValue(this.currentData,
					this.keys.pendingCodeKey);

			// Each lookup below treats an empty value as missing and puts a default in its place,
			// most of them from GameData.
			String value;
			if ((value = GameUtil.findKeyValue(this.currentData, this.keys.playerNameKey))
					.length() == 0) {
				value = GameData.shopItemList;
			}

			this.playerName = value;
			if ((value = GameUtil.findKeyValue(this.currentData, this.keys.coinsKey))
					.length() == 0) {
				value = String.valueOf(0);
			}

			this.coins = Integer.parseInt(value);
			if ((value = GameUtil.findKeyValue(this.currentData, this.keys.shopKey))
					.length() == 0) {
				value = GameData.chapterId;
			}

			ShopItemLoader.current = ShopItemLoader.parseShopItem(value,
					ShopItemLoader.current);
			// This default applies only to a new game; loading an existing slot that lacks the key
			// passes the empty value to ItemSelector.select.
			if ((value = GameUtil.findKeyValue(this.currentData, this.keys.selectorKey))
					.length() == 0 && isNewGame) {
				value = GameData.areaId;
			}

			ItemSelector.select(value);
			if (isNewGame) {
				ItemSelector.current.sortOrder = 1;
				MainCanvas.world.saveEntry(ItemSelector.current);
			}

			if ((value = GameUtil.findKeyValue(this.currentData, this.keys.difficultyKey))
					.length() == 0) {
				value = "0";
			}

			this.difficulty = Integer.parseInt(value);
			if ((value = GameUtil.findKeyValue(this.currentData, this.keys.mapIndexKey))
					.length() == 0) {
				value = "1";
			}

			this.mapIndex = Integer.parseInt(value);
			if ((value = GameUtil.findKeyValue(this.currentData, this.keys.levelKey))
					.length() == 0) {
				value = "1";
			}

			this.level = Integer.parseInt(value);
			if ((value = GameUtil.findKeyValue(this.currentData, this.keys.equippedSlotKey))
					.length() == 0) {
				value = "0";
			}

			this.equippedSlot = Integer.parseInt(value);
			if ((value = GameUtil.findKeyValue(this.currentData, this.keys.offsetXKey))
					.length() == 0) {
				value = String.valueOf(0);
			}

			// The position, facing and view values are set on the new scene before enterMap runs.
			MainCanvas.gameState.offsetX = Integer.parseInt(value);
			if ((value = GameUtil.findKeyValue(this.currentData, this.keys.offsetYKey))
					.length() == 0) {
				value = String.valueOf(0);
			}

			MainCanvas.gameState.offsetY = Integer.parseInt(value);
			if ((value = GameUtil.findKeyValue(this.currentData, this.keys.facingKey))
					.length() == 0) {
				value = String.valueOf(0);
			}

			MainCanvas.gameState.facing = Integer.parseInt(value);
			if ((value = GameUtil.findKeyValue(this.currentData, this.keys.viewXKey))
					.length() == 0) {
				value = String.valueOf(0);
			}

			MainCanvas.gameState.viewX = Integer.parseInt(value);
			if ((value = GameUtil.findKeyValue(this.currentData, this.keys.viewYKey))
					.length() == 0) {
				value = String.valueOf(0);
			}

			MainCanvas.gameState.viewY = Integer.parseInt(value);
			if ((value = GameUtil.findKeyValue(this.currentData, this.keys.heroKey))
					.length() == 0) {
				value = GameData.playerName;
			}

			MainCanvas.gameState.hero = SkillRegistry.register("", value);
			if ((value = GameUtil.findKeyValue(this.currentData, this.keys.mapIdKey))
					.length() == 0) {
				value = GameData.mapId;
			}

			MainCanvas.gameState.enterMap(value, isNewGame, false);
			// Cleared again so that Party.loadAll starts from an empty list.
			Party.active.removeAllElements();
			if ((value = GameUtil.findKeyValue(this.currentData, this.keys.partyKey))
					.length() == 0) {
				value = GameData.roleList;
			}

			Party.loadAll(value);
			// These counters are overwritten only when their key is present, so a slot without one
			// keeps the value from an earlier load or the field default.
			if ((value = GameUtil.findKeyValue(this.currentData, "achscore1"))
					.length() != 0) {
				this.achScore1 = Integer.parseInt(value);
			}

			if ((value = GameUtil.findKeyValue(this.currentData, "achscore2"))
					.length() != 0) {
				this.achScore2 = Integer.parseInt(value);
			}

			if ((value = GameUtil.findKeyValue(this.currentData, "achscore3"))
					.length() != 0) {
				this.achScore3 = Integer.parseInt(value);
			}

			if ((value = GameUtil.findKeyValue(this.currentData, "achscore4"))
					.length() != 0) {
				this.achScore4 = Integer.parseInt(value);
			}

			if ((value = GameUtil.findKeyValue(this.currentData, "achscore5"))
					.length() != 0) {
				this.achScore5 = Integer.parseInt(value);
			}

			if ((value = GameUtil.findKeyValue(this.currentData, "achscore6"))
					.length() != 0) {
				this.achScore6 = Integer.parseInt(value);
			}

			if ((value = GameUtil.findKeyValue(this.currentData, "achscore7"))
					.length() != 0) {
				this.achScore7 = Integer.parseInt(value);
			}

			if ((value = GameUtil.findKeyValue(this.currentData, "achscore8"))
					.length() != 0) {
				this.achScore8 = Integer.parseInt(value);
			}

			if ((value = GameUtil.findKeyValue(this.currentData, "achscore9"))
					.length() != 0) {
				this.achScore9 = Integer.parseInt(value);
			}

			if ((value = GameUtil.findKeyValue(this.currentData, "lakooscore"))
					.length() != 0) {
				this.platformScore = Integer.parseInt(value);
			}

			if ((value = GameUtil.findKeyValue(this.currentData, "killenemy"))
					.length() != 0) {
				this.killEnemy = Integer.parseInt(value);
			}

			if ((value = GameUtil.findKeyValue(this.currentData, "uploadedscore"))
					.length() != 0) {
				this.uploadedScore = Integer.parseInt(value);
			}

			// Unlike the counters above, a missing entry here resets the flag to 0.
			if ((value = GameUtil.findKeyValue(this.currentData, "sayguide"))
					.length() != 0) {
				this.sayGuideShown = Integer.parseInt(value);
			} else {
				this.sayGuideShown = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Looks for the key followed by '|' and takes the text up to the next '#', the layout
	 * saveEntry writes; in 'm1|3#m2|5' the value for m2 is '5'.
	 */
	public static String findValue(String text, String key) {
		return GameUtil.findDelimitedValue(text, key + "|", "#");
	}

	/**
	 * Fills a record from the section for its parentKey: chapterKey reads monsterData, npcKey
	 * skillData, courseKey itemData and mapKey equipData. A record whose parentKey matches none of
	 * them, whose section is empty or whose key is absent comes back unchanged. The same object is
	 * returned, updated in place.
	 */
	public final Record restoreEntry(Record record) {
		String data = "";
		if (record.parentKey.equals(this.keys.chapterKey)) {
			data = this.monsterData;
		} else if (record.parentKey.equals(this.keys.npcKey)) {
			data = this.skillData;
		} else if (record.parentKey.equals(this.keys.courseKey)) {
			data = this.itemData;
		} else if (record.parentKey.equals(this.keys.mapKey)) {
			data = this.equipData;
		}

		if (data.length() == 0) {
			return record;
		}

		String value;
		if ((value = findValue(data, record.key)).length() > 0) {
			String[] parts;
			// An NPC value has three '|' parts, conditions, actions and sortOrder, with '|' inside
			// the first two stored as ','; 'a,b|c|2' gives conditions 'a|b', actions 'c' and
			// sortOrder 2, and an empty third part gives 0.
			if (record.parentKey.equals(this.keys.npcKey)) {
				Callback npc = (Callback) record;
				parts = GameUtil.splitString(value, "|");
				npc.conditions = GameUtil.replaceAll(parts[0], ",", "|");
				npc.actions = GameUtil.replaceAll(parts[1], ",", "|");
				if (parts[2].length() == 0) {
					npc.sortOrder = 0;
				} else {
					npc.sortOrder = Integer.parseInt(parts[2]);
				}
			} else if (record.parentKey.equals(this.keys.chapterKey)) {
				// The record is cast to the class its parentKey implies; a record of another class
				// throws ClassCastException.
				Monster monster = (Monster) record;
				if (value.length() == 0) {
					monster.killCount = 0;
				} else {
					monster.killCount = Integer.parseInt(value);
				}
			} else if (record.parentKey.equals(this.keys.courseKey)) {
				Item item = (Item) record;
				if (value.length() == 0) {
					item.sortOrder = 0;
				} else {
					item.sortOrder = Integer.parseInt(value);
				}
			} else if (record.parentKey.equals(this.keys.mapKey)) {
				Buff buff = (Buff) record;
				if (value.length() == 0) {
					buff.sortOrder = 0;
				} else {
					buff.sortOrder = Integer.parseInt(value);
				}
			}
		}

		return record;
	}

	/**
	 * Stores a record's entry in its parentKey's section, replacing an entry with the same key or
	 * appending a new one. A parentKey matching none of the four keys leaves every section
	 * unchanged, since no branch assigns a result.
	 */
	public final void saveEntry(Record record) {
		String entryKey = "";
		String entryData = "";
		if (record.parentKey.equals(this.keys.chapterKey)) {
			Monster monster = (Monster) record;
			entryKey = monster.key + "|" + String.valueOf(monster.killCount);
			entryData = this.monsterData;
		} else if (record.parentKey.equals(this.keys.npcKey)) {
			Callback npc = (Callback) record;
			// Turning '|' inside conditions and actions into ',' keeps exactly four '|' fields per
			// entry; restoreEntry turns them back.
			entryKey = npc.key + "|" + GameUtil.replaceAll(npc.conditions, "|", ",")
					+ "|" + GameUtil.replaceAll(npc.actions, "|", ",") + "|"
					+ npc.sortOrder;
			entryData = this.skillData;
		} else if (record.parentKey.equals(this.keys.courseKey)) {
			Item item = (Item) record;
			entryKey = item.key + "|" + String.valueOf(item.sortOrder);
			entryData = this.itemData;
		} else if (record.parentKey.equals(this.keys.mapKey)) {
			Buff buff = (Buff) record;
			entryKey = buff.key + "|" + String.valueOf(buff.sortOrder);
			entryData = this.equipData;
		}

		// The leading '#' lets the first entry also match '#key|', and the trailing '|' stops key
		// m1 from matching an entry for m12.
		String section = "#" + entryData;
		String result;
		if (section.indexOf("#" + record.key + "|") > -1) {
			String[] sections = GameUtil.splitString(entryData, "#");
			String rebuilt = "";

			// For monsterData 'm1|3#m2|0' and monster m2 with killCount 5 the loop gives
			// 'm1|3#m2|5'; every section starting with the key is replaced.
			for (int i = 0; i < sections.length; i++) {
				if (sections[i].startsWith(record.key + "|")) {
					sections[i] = entryKey;
				}

				rebuilt += sections[i];
				if (i + 1 < sections.length) {
					rebuilt += "#";
				}
			}

			result = rebuilt;
		} else {
			// A new entry follows a '#' separator, or becomes the whole section when it was empty:
			// '' plus monster m3 with killCount 0 gives 'm3|0'.
			if (entryData.length() > 0) {
				entryData = entryData + "#";
			}

			result = entryData + entryKey;
		}

		if (record.parentKey.equals(this.keys.chapterKey)) {
			this.monsterData = result;
		} else if (record.parentKey.equals(this.keys.npcKey)) {
			this.skillData = result;
		} else if (record.parentKey.equals(this.keys.courseKey)) {
			this.itemData = result;
		} else if (record.parentKey.equals(this.keys.mapKey)) {
			this.equipData = result;
		}
	}

	/**
	 * Reads the header into the account fields and the three slot summaries. ensureRecords runs
	 * first so record 1 exists, and the summaries are blanked first so that unlisted slots stay
	 * empty. Store and encoding errors are swallowed, leaving the current values.
	 */
	private void loadFromStore() {
		this.ensureRecords();
		int i = 0;
		try {
			while (i < 3) {
				this.slots[i] = "";
				++i;
			}

			RecordStore store = openStore();
			byte[] data = store.getRecord(1);
			String content = new String(data, "UTF-8");
			// Only a header starting with the fixed tag is parsed; a filler record from
			// ensureRecords is exactly that tag, so it passes and its lookups fall back to their
			// defaults.
			if (content.substring(0, "swordmagicI".length()).equals(
					"swordmagicI")) {
				String value = GameUtil.findKeyValue(content, this.keys.slotsKey);
				// Summaries are joined with '|' in the header, so a summary must not contain '|'.
				String[] slots = GameUtil.splitString(value, "|");

				for (i = 0; i < 3; i++) {
					// Entries past the third are ignored and missing ones stay ''.
					if (i < slots.length) {
						this.slots[i] = slots[i];
					}
				}

				this.userId = GameUtil.findKeyValue(content, this.keys.userIdKey);
				this.deviceId = GameUtil.findKeyValue(content, this.keys.deviceIdKey);
				if ((value = GameUtil.findKeyValue(content, this.keys.chapterNumberKey))
						.length() == 0) {
					value = String.valueOf(GameData.speedLevel);
				}

				this.chapter = Integer.parseInt(value);
				if ((value = GameUtil.findKeyValue(content, this.keys.rankKey))
						.length() == 0) {
					value = "0";
				}

				this.rank = Integer.parseInt(value);
				this.userName = GameUtil.findKeyValue(content, this.keys.userNameKey);
				if ((value = GameUtil.findKeyValue(content, this.keys.bonusKey))
						.length() == 0) {
					value = "0";
				}

				this.bonus = Integer.parseInt(value);
			}

			store.closeRecordStore();
		} catch (RecordStoreNotOpenException e) {
			;
		} catch (InvalidRecordIDException e) {
			;
		} catch (RecordStoreException e) {
			;
		} catch (UnsupportedEncodingException e) {
		}
	}

	/**
	 * Opens the game's record store, creating it when absent, with any-suite authorization and
	 * without write access for other suites; returns null when it cannot.
	 */
	private static RecordStore openStore() {
		try {
			return RecordStore.openRecordStore(
					"gip" + "swordmagicI", true, RecordStore.AUTHMODE_ANY, false);
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
			return null;
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (RecordStoreException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the slot's text, or '' for an index outside 0 to 2, an empty record or any store
	 * error.
	 */
	private String readSlot(int slotIndex) {
		String data = "";

		try {
			if (slotIndex >= 3 || slotIndex <= -1) {
				return "";
			}

			// record 1 holds the header, slots start at record 2
			RecordStore store = openStore();
			byte[] bytes = store.getRecord(slotIndex + 1 + 1);
			if (bytes.length > 0) {
				data = data + new String(bytes, "UTF-8");
			}

			store.closeRecordStore();
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (InvalidRecordIDException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return data;
	}

	/**
	 * Stores data in the slot's record, then rebuilds that slot's summary and rewrites the header.
	 * The store is closed even when setRecord fails, and then the summary and header stay
	 * unchanged. An index outside 0 to 2 is ignored.
	 */
	public final void saveSlot(int slotIndex, String slotName, String data) {
		try {
			if (slotIndex >= 3 || slotIndex <= -1) {
				return;
			}

			RecordStore store = openStore();
			byte[] bytes = data.getBytes("UTF-8");
			try {
				store.setRecord(slotIndex + 1 + 1, bytes, 0, bytes.length);
			} finally {
				store.closeRecordStore();
			}
			// The summary is slot number, dot, name, then month-day and hour:minute in GMT+8, a
			// backslash, then each member's name and level, with a space between the first two and
			// a backslash before the third, then a backslash or space and the coin count.
			String prefix = (slotIndex + 1) + "." + slotName;
			String text = prefix + " ";
			DateStamp stamp = new DateStamp(new Date(), "GMT+8");
			text = text
					+ (stamp.month + 1 + "-" + stamp.day) + " "
					+ (stamp.hour + ":" + stamp.minute);
			text = text + "\\";

			for (int i = 0; i < Party.active.size(); i++) {
				if (i >= 2) {
					text = text + "\\";
				} else if (i > 0) {
					text += " ";
				}

				PlayerCharacter pc;
				text = text
						+ (pc = (PlayerCharacter) Party.active.elementAt(i)).name
						+ pc.charLevel + "级";
			}

			if (Party.active.size() < 3) {
				text += "\\";
			} else {
				text += " ";
			}

			text += ("金币:" + this.coins);
			this.slots[slotIndex] = text;
			this.saveMainRecord();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
			return;
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
			return;
		} catch (RecordStoreException e) {
			e.printStackTrace();
			return;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the header as the fixed tag followed by '@@'-separated key=value pairs, ending with
	 * the slot summaries joined by '|'. A short user id is regenerated first as in the
	 * constructor. Every exception is printed and swallowed.
	 */
	public final void saveMainRecord() {
		try {
			if (this.userId.length() < 40) {
				this.userId = String.valueOf(System.currentTimeMillis())
						+ GameUtil.randomDigits(27);
			}

			RecordStore store = openStore();
			StringBuffer buffer = new StringBuffer();
			buffer.append("swordmagicI");
			buffer.append("@@");
			buffer.append(keys.userIdKey);
			buffer.append("=");
			buffer.append(this.userId);
			buffer.append("@@");
			buffer.append(keys.deviceIdKey);
			buffer.append("=");
			buffer.append(this.deviceId);
			buffer.append("@@");
			buffer.append(keys.chapterNumberKey);
			buffer.append("=");
			buffer.append(this.chapter);
			buffer.append("@@");
			buffer.append(keys.rankKey);
			buffer.append("=");
			buffer.append(this.rank);
			buffer.append("@@");
			buffer.append(keys.userNameKey);
			buffer.append("=");
			buffer.append(this.userName);
			buffer.append("@@");
			buffer.append(keys.bonusKey);
			buffer.append("=");
			buffer.append(this.bonus);
			buffer.append("@@");
			buffer.append(keys.slotsKey);
			buffer.append("=");

			for (int i = 0; i < this.slots.length; i++) {
				buffer.append(this.slots[i]);
				if (i + 1 < this.slots.length) {
					buffer.append("|");
				}
			}

			byte[] bytes = buffer.toString().getBytes("UTF-8");
			try {
				// Record 1 must already exist, as ensureRecords makes sure; otherwise setRecord
				// throws and nothing is saved.
				store.setRecord(1, bytes, 0, bytes.length);
			} finally {
				store.closeRecordStore();
			}
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
			return;
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
			return;
		} catch (RecordStoreException e) {
			e.printStackTrace();
			return;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Pads the store to four records, each filler holding the fixed tag; with one record present
	 * count is 3, and with four or more the loop adds nothing. In a fresh store new records get
	 * ids 1 to 4, which readSlot and saveSlot rely on.
	 */
	public final void ensureRecords() {
		byte[] data = null;

		try {
			data = "swordmagicI".getBytes("UTF-8");
			RecordStore store = openStore();
			// one header record plus three slot records
			int count = 4 - store.getNumRecords();

			try {
				for (int i = 1; i <= count; i++) {
					store.addRecord(data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
			return;
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
			return;
		} catch (RecordStoreException e) {
			e.printStackTrace();
			return;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Deletes every record store this suite can list and blanks the in-memory summaries; the other
	 * header fields in memory are kept, and openStore creates an empty store on its next call.
	 */
	public final void clearAllSlots() {
		try {
			String[] stores;
			if ((stores = RecordStore.listRecordStores()) != null) {
				for (int i = 0; i < stores.length; i++) {
					RecordStore.deleteRecordStore(stores[i]);
				}
			}

			for (int i = 0; i < this.slots.length; i++) {
				this.slots[i] = "";
			}
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
			return;
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
			return;
		} catch (RecordStoreException e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * A value of -5 stores 0.
	 */
	public final void setCoins(int v) {
		this.coins = v;
		if (this.coins < 0) {
			this.coins = 0;
		}
	}

	public int coins = 0;
	/**
	 * -1 until a header is read; loadFromStore sets 0 when the header lacks it, and uploadData
	 * sets it from the server reply.
	 */
	public int rank = -1;
	private int bonus = 0;
	private String userName = "";
	private String token = "";
	public int difficulty = 0;
	private String deviceId = "";
	/**
	 * Full text of the slot last read by loadSlot, which loadMember also reads.
	 */
	private String currentData = "";
	/**
	 * The four sections kept by restoreEntry and saveEntry, each a '#'-separated list of key|value
	 * entries: skillData serves npcKey, itemData courseKey, monsterData chapterKey and equipData
	 * mapKey.
	 */
	String skillData = "";
	public String itemData = "";
	String monsterData = "";
	String equipData = "";
	public String playerName = "";
	public int mapIndex = 1;
	public int level = 1;
	public int chapter = 1;
	public int equippedSlot = 0;
	/**
	 * Summary text for each slot, written by saveSlot; an empty string marks the slot as empty for
	 * loadSlot.
	 */
	public String[] slots = new String[3];
	/**
	 * Kept at 40 or more characters by the constructor and saveMainRecord.
	 */
	public String userId = "";
	public int starCount = 0;
	public int sayGuideShown = 0;
	/**
	 * Alternates a stored score key with its display text, eight pairs whose keys are the ones
	 * loadSlot reads into achScore1 to achScore8.
	 */
	public String[] achievementTable = { "achscore1", "消灭牛头食人魔",
			"achscore2", "消灭狮鹫", "achscore3", "消灭三头巨蛇", "achscore4", "消灭僵尸首领",
			"achscore5", "消灭黑龙", "achscore6", "开启宝箱", "achscore7", "任意主角到19级",
			"achscore8", "装备全部顶级装备" };
	public int achScore1 = 0;
	public int achScore2 = 0;
	public int achScore3 = 0;
	public int achScore4 = 0;
	public int achScore5 = 0;
	public int achScore6 = 0;
	public int achScore7 = 0;
	public int achScore8 = 0;
	public int achScore9 = 0;
	public int platformScore = 0;
	public int killEnemy = 0;
	public int bossAchievementPoints = 120;
	public int levelAchievementPoints = 100;
	public int gearAchievementPoints = 200;
	public int maxLevel = 5;
	public int defaultGold = 100;
	public int uploadedScore = 0;
	/** The sum of the achievement scores, worked out by the in-game menu. */
	public int totalScore = 0;
	/**
	 * Written with the slot or by a battle, never read back.
	 */
	public int startLevel = 0;
	public int playTime = 0;
	public int tutorialStep = 0;
	public int eventFlags = 0;
	public int winCount = 0;
	public int battleFlag = 0;
	/**
	 * Supplies the key names used in both the header and the slot text.
	 */
	ResourceKeys keys = new ResourceKeys();

	/**
	 * The slot entries SaveLoadTask does not write itself: the inventory, the party (through
	 * serializeParty) and the four sections saveEntry keeps.
	 */
	public final String buildItemData() {
		return this.keys.playerNameKey + "=" + this.playerName + "@@"
				+ this.serializeParty()
				+ this.keys.monsterDataKey + "=" + this.monsterData + "@@"
				+ this.keys.itemDataKey + "=" + this.itemData + "@@"
				+ this.keys.skillDataKey + "=" + this.skillData + "@@"
				+ this.keys.equipDataKey + "=" + this.equipData + "@@";
	}
}
