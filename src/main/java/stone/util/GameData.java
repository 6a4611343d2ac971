/*
 * Public static fields hold the game's shared settings and progress, which other code reads and
 * overwrites directly. decodeText turns a string from GameUtil.encodeText back into text, so both
 * must see the same GameUtil.wideCharPool and narrowCharPool.
 */
package stone.util;

import java.io.UnsupportedEncodingException;

//------------------------------------------------------------------------------
public final class GameData {
	public static int screenWidth = 240;

	public static final String[] pageLabels = {
		"首页", "上页", "下页", "末页"
	};

	public static final byte[] keyBytesA = {
		0x0E, 0x4C, 0x19, 0x05, 0x2C, 0x6F, 0x32, 0x2D
	};

	public static final byte[] keyBytesB = {
		0x2E, 0x44, 0x5F, 0x54, 0x71, 0x65, 0x79, 0x54
	};

	public static String areaId = "cou1";

	public static String chapterId = "chap1";

	public static String mapId = "mapshu2";

	public static String areaIdAlt = "cou6-1";

	public static int gold = 0;

	public static int experience = 0;

	public static String roleList = "role1|role2|role3";

	public static String playerName = "playerone";

	public static int selectedRole = 0;

	/**
	 * Entries are split by "|" and each has six comma-separated fields; GameUtil.splitString also
	 * falls back to "|" when given an empty delimiter.
	 */
	public static String shopItemList = "ga1,试练之剑,1,1,1,50|ga2,试练盔甲,1,1,3,50|gb1,试练之杖,1,1,1,50|gb2,试练长袍,1,1,3,50|gc1,试练之锤,1,1,1,50|gc2,试练长袍,1,1,3,50|g1,体力药水,5,2,-1,25|g2,魔法药水,5,2,-1,25";

	public static int difficultyLevel = 1;

	public static int speedLevel = 1;

	public static String decodeText(String text)
	{
		String result = "";
		try
		{
			byte[] dummy = null;
			// Moves the last 17 characters back to the front, undoing the rotation in encodeText;
			// shorter input throws an uncaught StringIndexOutOfBoundsException.
			text = text.substring(text.length() - 17) + text.substring(0, text.length() - 17);
			while(text.length() > 0)
			{
				String ch = text.substring(0, 1);
				text = text.substring(1);
				// A wide-pool marker is followed by three two-digit hex pairs, each negated back
				// into a byte, e.g. "1c" gives 28 and then -28.
				if(GameUtil.wideCharPool.indexOf(ch) >= 0)
				{
					for(int i = 0; i < 0x03; i++)
					{
						String hex = text.substring(0, 0x02);
						text = text.substring(0x02);
						int val = 0 - Integer.parseInt(hex, 16);
						result = result + val + "@@";
					}
					continue;
				}
				// A narrow-pool marker is followed by one pair taken as is, e.g. "41" gives 65; a
				// character in neither pool is skipped.
				if(GameUtil.narrowCharPool.indexOf(ch) >= 0)
				{
					for(int i = 0; i < 0x01; i++)
					{
						String hex = text.substring(0, 0x02);
						text = text.substring(0x02);
						int val2 = Integer.parseInt(hex, 16);
						result = result + val2 + "@@";
					}
				}
			}
			// Drops the trailing separator; if no marker matched, result is empty and this
			// substring throws.
			result = result.substring(0, result.length() - "@@".length());
			String[] parts = GameUtil.splitString(result, "@@");
			byte[] converted = new byte[parts.length];
			for(int i = 0; i < parts.length; i++)
			{
				String part = parts[i];
				int num = Integer.parseInt(part);
				converted[i] = (byte) num;
			}
			result = new String(converted, "UTF-8");
		}
		catch(UnsupportedEncodingException exception)
		{
			exception.printStackTrace();
			return "";
		}
		return result;
	}

}
