/*
 * Build step: writes the game's resources into the class path, in the form the game reads them.
 *
 *   java -Djava.awt.headless=true src/build/ResourcePacker.java <resDir> <outDir>
 *
 * (pom.xml runs it in process-resources with resDir = src/main/res, outDir = target/classes.)
 *
 * - every file text/<name> goes to g/<checksum(name)>: name is the exact GameUtil.loadText key, the
 *   content UTF-8 with no BOM and no trailing newline, at least 17 bytes;
 * - every image in images.txt is a blank placeholder PNG of one fill colour and goes to
 *   g/<checksum(base name)>, or, marked "plain", to its own path unchanged; the entry marked "font"
 *   is the font atlas, drawn from the glyph table text/008;
 * - short silent music at music/NN.mid and music/31.wav (the tracks util/MusicPlayer names).
 *
 * g/ files use the layout GameUtil.loadEncryptedResource reads;
 * scramble() below is its inverse. GameUtil.loadText/loadImage/computeChecksum are the reference.
 */

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.imageio.ImageIO;

public class ResourcePacker {

	static final String FONT_FILE = "/usr/share/fonts/truetype/wqy/wqy-microhei.ttc";
	static final String FONT_PACKAGE = "fonts-wqy-microhei";

	// util/MusicPlayer.java names these tracks.
	static final String[] MIDI_TRACKS = {"01", "02", "11", "12", "13", "14", "21", "22", "23", "24", "25", "26"};
	static final String WAV_TRACK = "31";

	// TextRenderer.findGlyph: 100 cells of 12x12 per row; index <= 92 is 6 px wide.
	static final int CELL = 12;
	static final int PER_ROW = 100;
	static final int NARROW_LIMIT = 92;

	static final Color DEFAULT_FILL = new Color(0x20, 0x28, 0x38);

	static Path out;
	// g/ file name -> what was written there, to catch two names sharing one file.
	static final Map<String, String> written = new TreeMap<>();

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: java src/build/ResourcePacker.java <resDir> <outDir>");
			System.exit(2);
		}
		Path res = Path.of(args[0]);
		out = Path.of(args[1]);

		Map<String, String> texts = packTexts(res.resolve("text"));
		String glyphs = texts.get("008");
		if (glyphs == null)
			fail("text/008 (the glyph table) is missing");
		warnMissingGlyphs(texts, glyphs);
		packImages(res.resolve("images.txt"), glyphs);
		packMusic();
		System.out.println("ResourcePacker: " + written.size() + " g/ files, " + (MIDI_TRACKS.length + 1)
			+ " music files into " + out);
	}

	// ---------------------------------------------------------------------------------------------
	// Texts

	static Map<String, String> packTexts(Path dir) throws IOException {
		Map<String, String> texts = new TreeMap<>();
		List<Path> files = new ArrayList<>();
		try (var s = Files.list(dir)) {
			s.filter(Files::isRegularFile).sorted().forEach(files::add);
		}
		for (Path f : files) {
			String name = f.getFileName().toString();
			byte[] bytes = Files.readAllBytes(f);
			if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF)
				fail("text/" + name + " starts with a BOM; save it as UTF-8 without BOM");
			if (bytes.length > 0 && (bytes[bytes.length - 1] == '\n' || bytes[bytes.length - 1] == '\r'))
				fail("text/" + name + " ends with a newline; the game would read it as part of the last field");
			String text = new String(bytes, StandardCharsets.UTF_8);
			if (!Arrays.equals(text.getBytes(StandardCharsets.UTF_8), bytes))
				fail("text/" + name + " is not valid UTF-8");
			writeG(name, bytes, "text/" + name);
			texts.put(name, text);
		}
		return texts;
	}

	static void warnMissingGlyphs(Map<String, String> texts, String glyphs) {
		for (Map.Entry<String, String> e : texts.entrySet()) {
			if (e.getKey().equals("008"))
				continue;
			Set<Character> missing = new LinkedHashSet<>();
			for (char c : e.getValue().toCharArray())
				if (glyphs.indexOf(c) < 0 && c != '\\')
					missing.add(c);
			if (!missing.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (char c : missing)
					sb.append(c);
				System.out.println("WARNING: text/" + e.getKey() + " uses characters that 008 lacks"
					+ " (append them to text/008): " + sb);
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Images

	static void packImages(Path manifest, String glyphs) throws IOException {
		int lineNo = 0;
		for (String line : Files.readAllLines(manifest, StandardCharsets.UTF_8)) {
			lineNo++;
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String where = "images.txt:" + lineNo;
			String[] t = line.split("\\s+");
			String path = t[0];
			if (t.length == 2 && t[1].equals("font")) {
				writeG(baseName(path, where), png(drawAtlas(glyphs)), where);
				continue;
			}
			if (t.length < 2 || t.length > 4)
				fail(where + ": expected <path> <W>x<H> [#RRGGBB|#AARRGGBB] [plain]");
			String[] wh = t[1].split("x");
			int w = 0, h = 0;
			try {
				w = Integer.parseInt(wh[0]);
				h = Integer.parseInt(wh[1]);
			} catch (RuntimeException ex) {
				fail(where + ": bad size " + t[1]);
			}
			if (w <= 0 || h <= 0)
				fail(where + ": bad size " + t[1]);
			Color fill = DEFAULT_FILL;
			boolean plain = false;
			for (int i = 2; i < t.length; i++) {
				if (t[i].equals("plain"))
					plain = true;
				else
					fill = colour(t[i], where);
			}
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			g.setComposite(AlphaComposite.Src);
			g.setColor(fill);
			g.fillRect(0, 0, w, h);
			g.dispose();
			if (plain) {
				if (!path.startsWith("/"))
					fail(where + ": a plain path starts with '/'");
				writeFile(out.resolve(path.substring(1)), png(img));
			} else {
				writeG(baseName(path, where), png(img), where);
			}
		}
	}

	// The text between the last '/' and the last '.', as GameUtil.loadImage takes it.
	static String baseName(String path, String where) {
		int start = path.lastIndexOf('/');
		int end = path.lastIndexOf('.');
		if (end == -1)
			end = path.length();
		if (start < 0 || end < start || end == start + 1)
			fail(where + ": " + path + " has no base name (it needs a '/' and a name after it)");
		return path.substring(start + 1, end);
	}

	static Color colour(String s, String where) {
		if (!s.matches("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})"))
			fail(where + ": bad colour " + s + " (#RRGGBB or #AARRGGBB)");
		long v = Long.parseLong(s.substring(1), 16);
		if (s.length() == 7)
			v |= 0xFF000000L;
		return new Color((int) v, true);
	}

	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		return bos.toByteArray();
	}

	// ---------------------------------------------------------------------------------------------
	// Font atlas /u/zm: glyph i of 008 in the cell at ((i%100)*12, (i/100)*12), 6x12 at the cell's
	// left for i <= 92, else 12x12; pure opaque white on transparent (drawTintedRegion recolours
	// exactly 0xFFFFFFFF).

	static BufferedImage drawAtlas(String glyphs) {
		if (!new File(FONT_FILE).isFile())
			fail("font " + FONT_FILE + " is missing; install the Debian package " + FONT_PACKAGE
				+ " (apt-get install " + FONT_PACKAGE + ")");
		Font wide = null, narrow = null;
		try {
			for (Font f : Font.createFonts(new File(FONT_FILE))) {
				if (f.getFontName().endsWith("Mono"))
					narrow = f;
				else
					wide = f;
			}
		} catch (Exception ex) {
			fail("cannot read " + FONT_FILE + " (package " + FONT_PACKAGE + "): " + ex);
		}
		if (wide == null)
			fail(FONT_FILE + " holds no usable face (package " + FONT_PACKAGE + ")");
		if (narrow == null)
			narrow = wide;
		// Full-width glyphs at 12 px on baseline 10 fill rows 0..10; half-width ones from the Mono
		// face at 10 px on baseline 9 fill rows 1..10 and are at most 6 px wide.
		wide = wide.deriveFont(12f);
		narrow = narrow.deriveFont(10f);

		int n = glyphs.length();
		int w = CELL * Math.min(n, PER_ROW);
		int h = CELL * ((n + PER_ROW - 1) / PER_ROW);
		BufferedImage atlas = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_ARGB);
		StringBuilder undrawable = new StringBuilder();
		for (int i = 0; i < n; i++) {
			char c = glyphs.charAt(i);
			boolean half = i <= NARROW_LIMIT;
			Font f = half ? narrow : wide;
			if (!f.canDisplay(c))
				undrawable.append(c);
			int[] cell = half ? renderGlyph(c, f, 6, 9) : renderGlyph(c, f, 12, 10);
			int cw = half ? 6 : 12;
			int x0 = (i % PER_ROW) * CELL, y0 = (i / PER_ROW) * CELL;
			for (int y = 0; y < CELL; y++)
				for (int x = 0; x < cw; x++)
					if (cell[y * cw + x] != 0)
						atlas.setRGB(x0 + x, y0 + y, 0xFFFFFFFF);
		}
		if (undrawable.length() > 0)
			System.out.println("WARNING: the font has no glyph for: " + undrawable);
		return atlas;
	}

	// One glyph as a cw x 12 mask: drawn without anti-aliasing (hinted, so strokes stay one pixel),
	// narrowed if it is wider than the cell, and centred in it.
	static int[] renderGlyph(char c, Font f, int cw, int baseline) {
		BufferedImage tmp = new BufferedImage(4 * CELL, 2 * CELL, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = tmp.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
		FontRenderContext frc = g.getFontRenderContext();
		GlyphVector gv = f.createGlyphVector(frc, String.valueOf(c));
		Rectangle r = gv.getPixelBounds(frc, 0, 0);
		int[] mask = new int[cw * CELL];
		if (r.width <= 0 || r.height <= 0)
			return mask;
		int room = cw;
		Font use = f;
		if (r.width > room) {
			use = f.deriveFont(AffineTransform.getScaleInstance((double) room / r.width, 1.0));
			gv = use.createGlyphVector(frc, String.valueOf(c));
			r = gv.getPixelBounds(frc, 0, 0);
		}
		int ox = CELL, oy = CELL;
		g.setColor(Color.WHITE);
		g.setFont(use);
		g.drawString(String.valueOf(c), ox, oy);
		g.dispose();
		// Ink bounds as drawn.
		int minX = Integer.MAX_VALUE, maxX = -1;
		for (int y = 0; y < tmp.getHeight(); y++)
			for (int x = 0; x < tmp.getWidth(); x++)
				if ((tmp.getRGB(x, y) >>> 24) != 0) {
					minX = Math.min(minX, x);
					maxX = Math.max(maxX, x);
				}
		if (maxX < 0)
			return mask;
		int inkW = maxX - minX + 1;
		int dx = Math.max(0, (cw - inkW) / 2) - minX;
		int dy = baseline - oy;
		for (int y = 0; y < tmp.getHeight(); y++)
			for (int x = minX; x <= maxX; x++) {
				int tx = x + dx, ty = y + dy;
				if (tx >= 0 && tx < cw && ty >= 0 && ty < CELL && (tmp.getRGB(x, y) >>> 24) != 0)
					mask[ty * cw + tx] = 1;
			}
		return mask;
	}

	// ---------------------------------------------------------------------------------------------
	// Music: silent and short, so a looping player does not spin.

	static void packMusic() throws IOException {
		for (String t : MIDI_TRACKS)
			writeFile(out.resolve("music/" + t + ".mid"), silentMidi());
		writeFile(out.resolve("music/" + WAV_TRACK + ".wav"), silentWav());
	}

	// Standard MIDI file, format 0, one track: 384 ticks (2 s at the default tempo) of nothing,
	// then end-of-track.
	static byte[] silentMidi() {
		byte[] track = {0x00, (byte) 0xFF, 0x51, 0x03, 0x07, (byte) 0xA1, 0x20,   // tempo 500000 us
			(byte) 0x83, 0x00, (byte) 0xFF, 0x2F, 0x00};                           // +384, end of track
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.writeBytes(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96});
		b.writeBytes(new byte[] {'M', 'T', 'r', 'k'});
		b.writeBytes(be32(track.length));
		b.writeBytes(track);
		return b.toByteArray();
	}

	// PCM WAV, 8000 Hz, 16-bit mono, half a second of zeros.
	static byte[] silentWav() {
		int rate = 8000, samples = rate / 2, dataLen = samples * 2;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.writeBytes(new byte[] {'R', 'I', 'F', 'F'});
		b.writeBytes(le32(36 + dataLen));
		b.writeBytes(new byte[] {'W', 'A', 'V', 'E', 'f', 'm', 't', ' '});
		b.writeBytes(le32(16));
		b.writeBytes(le16(1));          // PCM
		b.writeBytes(le16(1));          // mono
		b.writeBytes(le32(rate));
		b.writeBytes(le32(rate * 2));   // byte rate
		b.writeBytes(le16(2));          // block align
		b.writeBytes(le16(16));         // bits per sample
		b.writeBytes(new byte[] {'d', 'a', 't', 'a'});
		b.writeBytes(le32(dataLen));
		b.writeBytes(new byte[dataLen]);
		return b.toByteArray();
	}

	static byte[] be32(int v) {
		return new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
	}

	static byte[] le32(int v) {
		return new byte[] {(byte) v, (byte) (v >>> 8), (byte) (v >>> 16), (byte) (v >>> 24)};
	}

	static byte[] le16(int v) {
		return new byte[] {(byte) v, (byte) (v >>> 8)};
	}

	// ---------------------------------------------------------------------------------------------
	// The g/ layout

	// GameUtil.computeChecksum: over the name's bytes, f[i%11]*(b[i]+i) + i*(2i-1)*(i+12), summed
	// in int and printed as a signed decimal.
	static String checksum(String name) {
		int[] factors = {11, 113, 41, 51, 87, 57, 31, 101, 79, 53, 17};
		int sum = 0;
		byte[] b = name.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < b.length; i++)
			sum += factors[i % factors.length] * (b[i] + i) + i * (i + (i - 1)) * (i + 12);
		return String.valueOf(sum);
	}

	// The key k of loadEncryptedResource: the digit sum of the first byte of the name.
	static int key(String name) {
		int first = name.getBytes(StandardCharsets.UTF_8)[0];
		int k = 0;
		for (char d : String.valueOf(first).toCharArray())
			k += d - '0';
		return k;
	}

	// Inverse of loadEncryptedResource. The loader drops the 4 bytes at L-k-3..L-k of a file of
	// length L, moves the last 17 bytes of what is left to the front, adds i to byte i (i < 17) and
	// inverts every byte. So: invert, subtract i, move the first 17 bytes to the end, and put 4
	// filler bytes where the loader drops them.
	static byte[] scramble(byte[] payload, int k) {
		int n = payload.length;
		byte[] rotated = new byte[n];
		for (int i = 0; i < n; i++) {
			int v = 255 - (payload[i] & 0xFF);
			if (i < 17)
				v -= i;
			rotated[i] = (byte) v;
		}
		byte[] data = new byte[n];
		System.arraycopy(rotated, 17, data, 0, n - 17);
		System.arraycopy(rotated, 0, data, n - 17, 17);
		int len = n + 4;
		byte[] file = new byte[len];
		System.arraycopy(data, 0, file, 0, len - k - 3);
		System.arraycopy(data, len - k - 3, file, len - k + 1, k - 1);
		return file;
	}

	static void writeG(String name, byte[] payload, String from) throws IOException {
		if (name.isEmpty() || name.charAt(0) > 126)
			fail(from + ": the name must start with an ASCII character (the loader's key needs it)");
		if (payload.length < 17)
			fail(from + ": the payload is " + payload.length + " bytes; the loader needs at least 17");
		String file = checksum(name);
		String before = written.put(file, from);
		if (before != null)
			fail(from + " and " + before + " both map to g/" + file + " (names must differ: the folder and"
				+ " extension of an image are not part of its file name)");
		writeFile(out.resolve("g").resolve(file), scramble(payload, key(name)));
	}

	static void writeFile(Path p, byte[] data) throws IOException {
		Files.createDirectories(p.getParent());
		Files.write(p, data);
	}

	static void fail(String message) {
		System.err.println("ResourcePacker: ERROR: " + message);
		System.exit(1);
	}
}
