/*
 * Static helpers shared across the game: loading packed images and text, parsing "@@" and
 * delimiter-separated strings, random numbers, key-code mapping, simple drawing and a reversible
 * text encoding. loadImage and loadText build a resource path from a fixed prefix plus
 * computeChecksum of the name, then loadEncryptedResource reads and unscrambles the bytes.
 * encodeText writes the marker-and-hex form that GameData.decodeText reads back, drawing markers
 * from wideCharPool and narrowCharPool. updateFlags turns the code stored in stateCode into
 * actionType and the two soft-key flags, so stateCode must be set before it is called.
 */
package stone.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import stone.main.MainCanvas;

//------------------------------------------------------------------------------
public final class GameUtil {
	public static int stateCode = 0;
	public static int pointerX = 0;
	public static int pointerY = 0;
	public static boolean hasPending = false;
	public static boolean isBusy = false;
	public static int actionType = 0;
	public static boolean leftSoftKey = false;
	public static boolean rightSoftKey = false;
	public static int selectedIndex = 0;

	public static boolean isReady;
	public static boolean isActive;
	public static boolean isVisible;
	public static boolean isLocked;
	public static boolean isSelected;
	public static boolean isEnabled;
	public static boolean isOpen;

	private static long seed = 0;
	private static Random random = new Random();

	public static String[] attributeNames = {
		"\u529b\u91cf", "\u667a\u529b", "\u8010\u529b", "\u667a\u6167", "\u654f\u6377",
		"\u901f\u5ea6", "\u95ea\u907f", "\u66b4\u51fb", "\u7269\u653b", "\u7269\u9632", "\u9b54\u653b",
		"\u9b54\u9632", "\u751f\u547d\u503c", "\u9b54\u6cd5\u503c"
	};

	public static String[] equipSlotNames = {
		"\u5934\u90e8", "\u4e3b\u624b", "\u526f\u624b", "\u8eab\u4f53", "\u9879\u94fe",
		"\u6212\u6307"
	};

	public static String currentText = "";

//------------------------------------------------------------------------------

public static Image loadImage(String name)
{
	byte[] folderBytes = {
		(byte) 0x2F, (byte) 0x67, (byte) 0x2F
	};
	byte[] data;
	String path = name;
	String baseName = "";
	// The base name lies between the last '/' and the last '.' (char codes 47 and 46):
	// "/a/hero.png" gives "hero"; with no slash, start is -1 and the name stays empty.
	int start = path.lastIndexOf(47);
	int end = path.lastIndexOf(46);
	if(end == -1)
		end = path.length();
	if(start >= 0 && end >= start)
		baseName = path.substring(start + 1, end);
	// Only the base name feeds the checksum, unlike loadText, which hashes the whole name it is
	// given.
	String key = new String(folderBytes) + computeChecksum(baseName);
	data = loadEncryptedResource(key, baseName);
	return Image.createImage(data, 0, data.length);
}

//------------------------------------------------------------------------------

public static String loadText(String name)
{
	String result = "";
	try
	{
		byte[] folderBytes = {
			(byte) 0x2F, (byte) 0x67, (byte) 0x2F
		};
		StringBuffer folder = new StringBuffer();
		folder.append(new String(folderBytes));
		folder.append(computeChecksum(name));
		String path = folder.toString();
		byte[] data = loadEncryptedResource(path, name);
		result = new String(data, "UTF-8");
	}
	catch(UnsupportedEncodingException exception)
	{
		exception.printStackTrace();
	}
	return result;
}

//------------------------------------------------------------------------------

public static void setSelectedIndex(int index)
{
	selectedIndex = index;
}

public static void updateFlags()
{
	leftSoftKey = false;
	rightSoftKey = false;
	// Each action accepts either a negative code or a number key: -1 or KEY_NUM2 gives 1, -2 or
	// KEY_NUM8 gives 2, through -5 or KEY_NUM5 giving 5; anything else gives 0.
	if(stateCode == -1 || stateCode == Canvas.KEY_NUM2)
		actionType = 1;
	else
	if(stateCode == -2 || stateCode == Canvas.KEY_NUM8)
		actionType = 2;
	else
	if(stateCode == -3 || stateCode == Canvas.KEY_NUM4)
		actionType = 3;
	else
	if(stateCode == -4 || stateCode == Canvas.KEY_NUM6)
		actionType = 4;
	else
	if(stateCode == -5 || stateCode == Canvas.KEY_NUM5)
		actionType = 5;
	else
		actionType = 0;
	// Soft keys are checked separately from actionType, so -6 or KEY_NUM1 sets leftSoftKey while
	// actionType stays 0.
	if(stateCode == -6 || stateCode == Canvas.KEY_NUM1)
		leftSoftKey = true;
	else
	if(stateCode == -7 || stateCode == Canvas.KEY_NUM3)
		rightSoftKey = true;
}

public static String findKeyValue(String text, String key)
{
	// Records are "key=value" joined by "@@"; wrapping the text in "@@" lets the first and last
	// record match too. For "a=1@@b=2" and key "b" the match is at 5 and the next "@@" at 10,
	// giving "2"; a missing key gives "".
	String prefix = "@@" + key + "=";
	String content = "@@" + text + "@@";
	int start = content.indexOf(prefix);
	if(start >= content.length() || start <= -1)
		return "";
	int end = content.indexOf("@@", start + 1);
	if(end > content.length() || end <= -1)
		return "";
	return content.substring(start + prefix.length(), end);
}

public static String findDelimitedValue(String text, String key, String delimiter)
{
	// The marker has no '=', so the key is matched as a field prefix and the rest of the field
	// returned: "hp100|mp50" with key "mp" and "|" gives "50"; the first matching field wins.
	String marker = delimiter + key;
	String payload = delimiter + text + delimiter;
	int start = payload.indexOf(marker);
	if(start >= payload.length() || start <= -1)
		return "";
	int end = payload.indexOf(delimiter, start + 1);
	if(end > payload.length() || end <= -1)
		return "";
	return payload.substring(start + marker.length(), end);
}

public static String[] splitString(String text, String delimiter)
{
	String[] result = null;
	if(delimiter.equals(""))
		delimiter = "|";
	// The array is sized by countTokens and filled field by field: "a||b" gives {"a", "", "b"},
	// and a trailing delimiter as in "a|" gives {"a", ""} through the empty-remainder branch.
	int count = countTokens(text, delimiter);
	result = new String[count];
	String remaining = text;
	int index = 0;
	// The condition never fails; the loop ends only through the break once the remainder is empty.
	while(remaining.length() >= 0)
	{
		if(remaining.length() > 0)
		{
			int pos = remaining.indexOf(delimiter);
			if(pos >= 0)
			{
				result[index] = remaining.substring(0, pos);
				remaining = remaining.substring(remaining.indexOf(delimiter) + delimiter.length());
			}
			else
			{
				result[index] = remaining;
				remaining = "";
			}
			index++;
		}
		else
		{
			if(count > index)
				result[index] = "";
			break;
		}
	}
	return result;
}

public static int countTokens(String text, String delimiter)
{
	if(delimiter.equals(""))
		delimiter = "|";
	// Counts delimiter occurrences plus one, so empty text counts as one empty field and "a|b"
	// counts two.
	int count = 1;
	int pos = -1;
	if(text.equals(""))
		count = 1;
	else
	while((pos = text.indexOf(delimiter, pos + 1)) > -1)
		count++;
	return count;
}

public static String replaceAll(String text, String search, String replacement)
{
	StringBuffer result = new StringBuffer(text);
	int pos = 0;
	while(pos >= 0)
	{
		pos = result.toString().indexOf(search, pos);
		if(pos >= 0)
		{
			result.delete(pos, pos + search.length());
			result.insert(pos, replacement);
			// Searching resumes after the inserted text, so a replacement that contains search is
			// not replaced again.
			pos += replacement.length();
		}
	}
	return result.toString();
}

public static String extractDelimited(String text, String key, String delimiter)
{
	String content = delimiter + text + delimiter;
	String needle = delimiter + key + delimiter;
	String result = content;
	// Repeats because neighbouring fields share a delimiter: "a|a|b" with key "a" becomes "|a|b|"
	// after one pass and "|b|" after two, returning "b"; removing every field leaves one delimiter
	// and returns "".
	while(result.indexOf(needle) >= 0)
		result = replaceAll(result, needle, delimiter);
	if(result.length() > delimiter.length() << 1)
		return result.substring(delimiter.length(), result.length() - delimiter.length());
	else
		return "";
}

public static boolean containsDelimited(String text, String key, String delimiter)
{
	String content = delimiter + text + delimiter;
	String needle = delimiter + key + delimiter;
	// Matches whole fields only, so key "a" is not found in "ab|c".
	int pos = content.indexOf(needle);
	if(pos >= 0)
		return true;
	else
		return false;
}

public static int computeNextIndex(int count, int currentIndex)
{
	if(count <= 2)
		return 0;
	int nextIndex = 0;
	// Past the last index the result becomes -(count - 2): count 5 and current 4 give -3, current
	// 2 gives 3; counts up to 2 always give 0.
	if(currentIndex + 1 >= count)
		nextIndex = -(count - 2);
	else
		nextIndex = currentIndex + 1;
	return nextIndex;
}

public static int randomInt(int min, int max)
{
	// Both bounds are inclusive; range turns non-positive when max < min or when max - min + 1
	// overflows, and that throws.
	int range = max - min + 1;
	if(range <= 0)
		throw new IllegalArgumentException("n must be positive");
	// For a power-of-two range the top bits are scaled directly, e.g. range 8 keeps the top three
	// of the 31 bits.
	if((range & -range) == range)
		return (int)((long)range * (long)nextRandomBits(31) >> 31) + min;
	int bits;
	int result;
	do
	{
		bits = nextRandomBits(31);
		result = bits % range;
	} while((bits - result) + (range - 1) < 0);
	return result + min;
}

private static int nextRandomBits(int bits)
{
	// Each call takes a fresh long from random, applies one 48-bit linear congruential step, then
	// returns bits 17 to 47 as a non-negative 31-bit value.
	seed = random.nextLong();
	seed = (seed * 0x5deece66dL + 11L) & 0xffffffffffffL;
	return (int)(seed >>> 48 - 31);
}

public static String randomDigits(int length)
{
	StringBuffer buffer = new StringBuffer();
	for(int i = 0; i < length; i++)
		buffer.append(String.valueOf(randomInt(0, 9)));
	return buffer.toString();
}

public static boolean rollChance(int weight)
{
	if(weight <= 0)
		return false;
	// Success means rolling below 100 out of 0 to 10000 / weight: weight 1 gives 100 chances in
	// 10001, weight 50 gives 100 in 201, weight 100 gives 100 in 101, and any weight above 100
	// always succeeds.
	int roll = randomInt(0, 10000 / weight);
	return roll < 100;
}

//------------------------------------------------------------------------------

private static byte[] loadEncryptedResource(String path, String name)
{
	InputStream stream = MainCanvas.instance.getClass().getResourceAsStream(path);
	try
	{
		// lastByteHigh becomes the digit sum of the first byte of the name's first character, e.g.
		// "h" is byte 104, giving 1 + 0 + 4 = 5; name must be non-empty or the copy below gets a
		// negative length.
		int lastByteHigh = 0;
		if(name.length() != 0)
		{
			String first = name.substring(0, 1);
			byte[] bytes = first.getBytes();
			String digits = String.valueOf(bytes[0]);
			for(int i = 0; i < digits.length(); i++)
			{
				int digit = Integer.parseInt(digits.substring(i, i + 1));
				lastByteHigh = lastByteHigh + digit;
			}
		}
		int length = stream.available();
		byte[] buffer = new byte[length];
		new DataInputStream(stream).readFully(buffer);
		int dataLength = length - 0x04;
		byte[] data = new byte[dataLength];
		// These two copies drop four bytes just before the last lastByteHigh - 1 bytes: with 100
		// bytes and a sum of 5, bytes 0 to 91 are kept, 92 to 95 dropped and 96 to 99 moved to 92
		// to 95, leaving 96.
		System.arraycopy(buffer, 0, data, 0, buffer.length - lastByteHigh - 0x04 + 1);
		System.arraycopy(buffer, buffer.length - lastByteHigh + 1, data, buffer.length - lastByteHigh - 0x04 + 1, lastByteHigh - 0x01);
		int headerBytes = 17;
		int bodyLen = dataLength - headerBytes;
		byte[] header = new byte[headerBytes];
		byte[] body = new byte[bodyLen];
		// The last 17 bytes are moved to the front and the rest shifted after them.
		System.arraycopy(data, 0, body, 0, body.length);
		System.arraycopy(data, body.length, header, 0, header.length);
		System.arraycopy(header, 0, data, 0, header.length);
		System.arraycopy(body, 0, data, header.length, body.length);
		for(int i = 0; i < dataLength; i++)
		{
			if(i < headerBytes)
			{
				// Only the first 17 bytes are offset by their index, with byte wraparound, before
				// every byte is inverted; 255 - b cast to byte equals the bitwise complement of b.
				data[i] += i;
				if(data[i] > 255)
					data[i] -= 255;
			}
			data[i] = (byte) (255 - data[i]);
		}
		return data;
	}
	catch(IOException exception)
	{
		exception.printStackTrace();
		return null;
	}
	finally
	{
		try
		{
			stream.close();
		}
		catch(Exception exception)
		{
		}
	}
}

//------------------------------------------------------------------------------

public static final int[] colorPaletteA = {
	16361216, 15753984, 14164480
};

/**
 * Each palette holds three colors, which drawColorBars draws as three stacked one-pixel lines.
 */
public static final int[] colorPaletteB = {
	10075881, 5736397, 3496864
};

public static final int[] colorPaletteC = {
	16762709, 16361216, 12878849
};

public static int parseFileIndex(String filename)
{
	// The three characters before the first dot are read as a number: "map012.png" gives 12; no
	// dot, or fewer than three characters before it, throws.
	String prefix = filename.substring(0, filename.indexOf("."));
	return Integer.parseInt(prefix.substring(prefix.length() - 3));
}

public static void drawHpBar(int x, int y, Graphics g)
{
	g.setColor(0);
	// A 52 by 5 black box with a white line on its middle row from 2 pixels in to x + 48, leaving
	// 3 black pixels at the right end.
	g.fillRect(x, y, 52, 5);
	g.setColor(0xFFFFFF);
	g.drawLine(x + 2, y + 2, x + 48, y + 2);
}

public static void drawColorBars(int[] colors, int x, int y, int width, Graphics g)
{
	if(width == 0)
		return;
	// drawLine includes both end points, so ending at x + width - 1 makes each line exactly width
	// pixels long.
	width--;
	for(int i = 0; i < colors.length; i++)
	{
		g.setColor(colors[i]);
		g.drawLine(x, y + i, x + width, y + i);
	}
}

public static void drawFramedRect(int x, int y, int width, int height, int borderColor, int innerColor, Graphics g)
{
	if(g != null)
	{
		g.setColor(borderColor);
		g.drawRect(x, y, width, height);
		g.setColor(innerColor);
		// drawRect covers width + 1 by height + 1 pixels, so this fill, one pixel in and one
		// smaller, sits inside the border.
		g.fillRect(x + 1, y + 1, width - 1, height - 1);
	}
}

//------------------------------------------------------------------------------

public static String encodeText(String text)
{
	String result = "";
	try
	{
		byte[] ch0 = null;
		for(int i = 0; i < text.length(); i++)
		{
			// Each character becomes its UTF-8 bytes; only three-byte and one-byte forms are
			// written, other lengths add nothing.
			ch0 = text.substring(i, i + 1).getBytes("UTF-8");
			if(ch0.length == 0x03)
			{
				int index = randomInt(0, wideCharPool.length() - 0x01);
				String single = wideCharPool.substring(index, index + 0x01);
				result = result + single;
				for(int j = 0; j < 0x03; j++)
				{
					// These bytes are negative in Java, so negating gives two hex digits, e.g. -28
					// becomes "1c"; decodeText negates them back.
					int val = 0 - ch0[j];
					result = result + Integer.toHexString(val);
				}
			}
			else
			if(ch0.length == 0x01)
			{
				int index = randomInt(0, narrowCharPool.length() - 0x01);
				String single = narrowCharPool.substring(index, index + 0x01);
				result = result + single;
				for(int j = 0; j < 0x01; j++)
				{
					int val2 = ch0[0];
					result = result + Integer.toHexString(val2);
				}
			}
		}
		// The first 17 characters move to the end, so the encoded text must reach 17 characters or
		// this throws.
		result = result.substring(17) + result.substring(0, 17);
	}
	catch(UnsupportedEncodingException exception)
	{
		exception.printStackTrace();
		return "";
	}
	return result;
}

//------------------------------------------------------------------------------

public static String readKeyValue(String text, String key)
{
	String prefix = "@@" + key + "=";
	String content = "@@" + text;
	int start = content.indexOf(prefix);
	// Unlike findKeyValue, no trailing "@@" is added and a miss is not checked, so key must be
	// present and its value followed by "@@".
	int end = content.indexOf("@@", start + 1 + "@@".length());
	return content.substring(start + prefix.length(), end);
}

//------------------------------------------------------------------------------

private static String computeChecksum(String text)
{
	int[] factors = {
		11, 113, 41, 51, 87, 57, 31, 101, 79, 53, 17
	};
	int checksum = 0;
	byte[] bytes = text.getBytes();
	for(int i = 0; i < bytes.length; i++)
		checksum += factors[i % factors.length] * (bytes[i] + i) + i * (i + (i - 1)) * (i + 12);
	return String.valueOf(checksum);
}

//------------------------------------------------------------------------------

// Marker characters for multi-byte and single-byte characters in encoded text; set elsewhere
public static String wideCharPool;
/**
 * GameData.decodeText tests wideCharPool first, so a character present in both pools is read as a
 * wide marker.
 */
public static String narrowCharPool;

//------------------------------------------------------------------------------

}
