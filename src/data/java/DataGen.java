import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Writes every data file the game loads into one folder, the game's classpath root:
 * java -Djava.awt.headless=true -cp target/data-generator DataGen target/classes
 *
 * Every format here is the one its reader fixes (Localiser.loadIndex, openStream, loadFileHeader,
 * loadString, DataReader, BitmapFont.loadFont, SpriteTable.loadTables and activate, SpriteImage,
 * Sound), and every id is one the game code opens. Art and sound are plain placeholders; the font is drawn
 * from a font of this machine so that text can be read. The game tables and the level are
 * LevelData's (written by LevelData.write); its sprite groups and strings are merged in here.
 *
 * A resource id without bit 29 is the classpath file "/" + hex(id & 0x7fff). With bit 29 it is
 * entry (id & 0x7fff) of the packed file numbered (id >>> 16) & 0xff, itself the classpath file
 * "/" + hex(number); number 255 is the selected language's strings file.
 */
public final class DataGen {

	// ---- Packed files and the entries the code opens in them ----

	/** Packed file 0x21 holds the index and the preload lists (ids 0x2021010A, 0x2521010x). */
	static final int INDEX_FILE = 0x21;
	static final int INDEX_ENTRY = 0x010A;
	/** Intro frames of state 14, read in GameEngine.loadAssets; 0 is a black frame. */
	static final int INTRO_LIST_ENTRY = 0x0100;
	/** Preloaded in state 5, before the loading sprite and the bitmap font are made. */
	static final int BOOT_LIST_ENTRY = 0x0103;
	/** Preloaded in GameEngine.loadAssets, behind the loading bar. */
	static final int ASSET_LIST_ENTRY = 0x0104;

	/** Packed file 7: the menu backdrop 0x22070316 and the intro picture. */
	static final int ART_FILE = 7;
	static final int BACKDROP = 0x22070316;
	static final int INTRO_PICTURE = 0x22070317;

	/** The title image, an entry of each language's strings file (file field 255). */
	static final int TITLE = 0x22FF02A8;

	/** Plain classpath images (kind 2): the name is the hex of the low 15 bits. */
	static final int LOADING_SPRITE = 0x02000457;
	static final int HEADER_TILE = 0x0200033D;
	static final int CORNER_TOP = 0x02000137;
	static final int CORNER_BOTTOM = 0x02000287;
	static final int SOFT_KEY_SHEET = 0x020003E9;

	/** new BitmapFont(144119311294792783L): the high int is the sheet, the low int the encoding. */
	static final int FONT_SHEET = (int) (144119311294792783L >>> 32);
	static final int FONT_ENCODING = (int) 144119311294792783L;

	/**
	 * Every sound the code plays (kind 0x0B is MIDI in Sound.createPlayer): the intro and after-
	 * loading tracks of GameEngine, and the events GameObject reports through playSound, which
	 * loadAssets also counts for its loading bar.
	 */
	static final int[] SOUNDS = { 0x0B0001C4, 0x0B00024F, 0x0B0001B7, 0x0B0002C7, 0x0B0001BC };

	/** The sprite system: the slot table, group files from 0x4AE, images in packed file 9. */
	static final int SLOT_TABLE = 0x04AD;
	static final int GROUP_BASE = 0x04AE;
	static final int SPRITE_IMAGE_FILE = 9;
	static final int SPRITE_IMAGE_BASE = 0x0533;
	static final int SLOTS = 1488;
	static final int IMAGES = 932;
	static final int GROUPS = 133;

	/** The two groups the menus own: TextMenu's scroll arrows and the loading overlay of state 5. */
	static final int ARROWS_GROUP = 96;
	static final int OVERLAY_GROUP = 115;

	// ---- Languages and texts ----

	/**
	 * One row per language: the Glu-Locale name that Localiser.setLocale matches, the name the
	 * language list (state 4) shows, and the packed file holding its strings.
	 */
	static final Object[][] LANGUAGES = {
		{ "en", "English", 0x30 },
		{ "fr", "Fran\u00e7ais", 0x31 },
	};

	/** A no-break space keeps French '?', '!' and ':' on the line of their word. */
	static final String NB = "\u00a0";

	/**
	 * Text of every string id the code passes to Localiser.loadString, in the order of LANGUAGES.
	 * Each is worded from its call site; %n is filled by PropertyUtil.format, '|' splits a dialog
	 * prompt into its two lines (state 32) or becomes a line break (states 33 to 37).
	 */
	static final Object[][] TEXTS = {
		// Main menu (state 18): its title is also the pause menu's quit item.
		{ 570360415, "Main Menu", "Menu principal" },
		{ 570360330, "Play", "Jouer" },
		{ 570360774, "Play Demo", "Jouer la d\u00e9mo" },
		{ 570360816, "More Games", "Plus de jeux" },
		{ 570360645, "Options", "Options" },
		{ 570360571, "Help", "Aide" },
		{ 570360698, "About", "\u00c0 propos" },
		{ 570360609, "Exit", "Quitter" },
		// Continue menu (state 19) and the level list it leads to (state 20).
		{ 570360585, "Saved Game", "Partie sauv\u00e9e" },
		{ 570360854, "Continue", "Continuer" },
		{ 570360404, "New Game", "Nouvelle partie" },
		{ 570360595, "Choose Level", "Choisir le niveau" },
		{ 570360935, "Level 1", "Niveau 1" },
		{ 570360543, "Level 2", "Niveau 2" },
		{ 570360642, "Level 3", "Niveau 3" },
		{ 570360901, "Level 4", "Niveau 4" },
		{ 570360656, "Level 5", "Niveau 5" },
		{ 570360928, "Level 6", "Niveau 6" },
		{ 570360129, "Level 7", "Niveau 7" },
		{ 570360425, "Level 8", "Niveau 8" },
		// Options (state 25): two sound settings that exclude each other, vibration, and the
		// overlay MapRenderer tints the view with; each gets an on/off suffix.
		{ 570360667, "Music", "Musique" },
		{ 570360368, "Sound", "Son" },
		{ 570360558, "Vibration", "Vibreur" },
		{ 570360407, "Effects", "Effets" },
		{ 570360704, "On", "oui" },
		{ 570360492, "Off", "non" },
		// Pause menu (state 31).
		{ 570360873, "Paused", "Pause" },
		{ 570360769, "Resume", "Reprendre" },
		// Dialogs (state 32): the refusing and the confirming item, then the prompts.
		{ 570360715, "No", "Non" },
		{ 570360931, "Yes", "Oui" },
		{ 570360632, "Enable sound?", "Activer le son" + NB + "?" },
		{ 570360493, "Exit the game?", "Quitter le jeu" + NB + "?" },
		{ 570360808, "Quit to the main menu?|Your game is kept.",
			"Retour au menu" + NB + "?|Votre partie est gard\u00e9e." },
		{ 570360369, "Start a new game?|The saved game is lost.",
			"Nouvelle partie" + NB + "?|La partie sauv\u00e9e est perdue." },
		{ 570360510, "More games?|This opens a web page.",
			"Plus de jeux" + NB + "?|Une page web va s'ouvrir." },
		{ 570360561, "Open this page?|%0s", "Ouvrir cette page" + NB + "?|%0s" },
		// Loading bar title (state 12) and the pause message GameMain paints.
		{ 570360933, "Please wait...", "Patientez..." },
		// Read once at the end of loadAssets.
		{ 570360446, "Ready", "Pr\u00eat" },
		// Under the intro frames (state 14).
		{ 570360477, "Press any key", "Appuyez sur une touche" },
		// Soft key labels of state 5: only their presence counts, the sheet draws the keys.
		{ 570360501, "OK", "OK" },
		{ 570360987, "Select", "Choisir" },
		{ 570360243, "Back", "Retour" },
		{ 570361002, "Pause", "Pause" },
		{ 570360643, "Menu", "Menu" },
		// Help (state 27): two halves joined, filled with the seven texts below in order.
		{ 570360777, "%0\n\n2 4 6 8: %1\n5: %2\n%3\n\n", "%0\n\n2 4 6 8" + NB + ": %1\n5" + NB + ": %2\n%3\n\n" },
		{ 570360118, "%4\n\n%5\n\n%6", "%4\n\n%5\n\n%6" },
		{ 570360827, "Explore the island and collect all you can find.",
			"Explorez l'\u00eele et ramassez tout ce que vous trouvez." },
		{ 570360754, "walk", "marcher" },
		{ 570360723, "search, talk or hit", "fouiller, parler ou frapper" },
		{ 570360848, "Soft key: pause menu", "Touche menu" + NB + ": pause" },
		{ 570360315, "Bushes and crates hide useful things.",
			"Buissons et caisses cachent des objets utiles." },
		{ 570360392, "Talk to the islanders: every third talk brings a gift.",
			"Parlez aux habitants" + NB + ": un cadeau toutes les trois fois." },
		{ 570360381, "Keep away from creatures that chase you.",
			"Fuyez les cr\u00e9atures qui vous poursuivent." },
		// About (state 28): name, version, credits, web address, closing line.
		{ 570360986, "%0\nVersion %1\n\n%2\n%3\n\n%4", "%0\nVersion %1\n\n%2\n%3\n\n%4" },
		{ 570360646, "Program", "Program" },
		{ 570360472, "(c) Program developers", "(c) Les d\u00e9veloppeurs de Program" },
		{ 570360270, "http://example.com/", "http://example.com/" },
		{ 570360162, "Thanks for playing!", "Merci d'avoir jou\u00e9" + NB + "!" },
		{ 570360712, "Cheats are on.", "Triches activ\u00e9es." },
		// Demo mode (GameMain.readDemoProperties and states 33 to 35).
		{ 570360450, "Demo", "D\u00e9mo" },
		{ 570360793, "Full Game", "Jeu complet" },
		{ 570360815, "This is the demo.", "Ceci est la d\u00e9mo." },
		{ 570360159, "You can play %0 games", "Vous pouvez jouer %0 parties" },
		{ 570360235, "You can play %0 seconds", "Vous pouvez jouer %0 secondes" },
		{ 570360507, "Demo over", "D\u00e9mo termin\u00e9e" },
		{ 570360554, "Your demo time is over.|Get the full game to play on.",
			"Le temps de d\u00e9mo est fini.|Prenez le jeu complet pour continuer." },
		{ 570360976, "Get the full game?|This opens a web page.",
			"Jeu complet" + NB + "?|Une page web va s'ouvrir." },
		// Play (GameObject): a rival that wants item 76 first, and the roaming helper of kind 6.
		{ 570360513, "Bring them something first.", "Apportez-leur d'abord quelque chose." },
		{ 570360880, "It can't go there.", "Impossible d'aller l\u00e0." },
		{ 570360282, "There is nothing to look for.", "Il n'y a rien \u00e0 chercher." },
		{ 570360679, "It went too far away.", "Il est all\u00e9 trop loin." },
		{ 570360591, "Found: %1 (%0)", "Trouv\u00e9" + NB + ": %1 (%0)" },
	};

	/** Characters BitmapFont lists as the accented letters a language file may use. */
	static final String ACCENTS = "\u010d\u010c\u017e\u017d\u016f\u016e\u0159\u0158\u00e9\u00c9\u00e0\u00c0\u00f3\u00d3"
		+ "\u00e7\u00c7\u00e3\u00c3\u00e1\u00c1\u00fa\u00da\u00ed\u00cd\u00f1\u00d1\u00e2\u00c2\u00ea\u00ca\u00ee"
		+ "\u00ce\u00f4\u00d4\u00fb\u00db\u00f6\u00d6\u00e8\u00c8\u00f2\u00d2\u00fc\u00dc\u00e4\u00c4\u00f5\u00d5"
		+ "\u00f9\u00d9\u00ec\u00cc";

	// ---- Look of the placeholders ----

	static final String FONT_FAMILY = "DejaVu Sans";
	static final int FONT_SIZE = 11;
	/** The frame colours GameEngine.drawFramedBox paints its bands with. */
	static final int BAND_DARK = 0x443A34;
	static final int BAND_MID = 0x9C763C;
	static final int BAND_LIGHT = 0xFCFE9C;
	static final int GOLD = 0xF2B700;
	/** The widest screen the game is laid out for; full-screen pictures cover it. */
	static final int SCREEN_W = 240;
	static final int SCREEN_H = 320;

	static File outDir;

	public static void main(String[] args) throws IOException {
		// With no argument, the default folder is used; mkdirs makes any missing parents.
		outDir = new File(args.length > 0 ? args[0] : "target/classes");
		outDir.mkdirs();
		// The level and game tables first: the rest only adds files of its own.
		LevelData.write(outDir.getPath());

		// Texts are collected first because the font draws every character they hold.
		Map<Integer, String[]> texts = collectTexts();
		writeStrings(texts);
		writeIndex();
		writeImages();
		writeFont(texts);
		writeSounds();
		writeSprites();
	}

	// ---- Packed files (Localiser.loadFileHeader) ----

	/**
	 * A packed file: u16 flags (0x4000 = int offsets; ids are always listed), u16 count, per entry
	 * u16 id and its offset, then an int end offset. Offsets are absolute positions in the file and
	 * rise with the ids, because openStream only reads forward and reopens for an earlier entry.
	 */
	static byte[] packed(TreeMap<Integer, byte[]> entries) throws IOException {
		int count = entries.size();
		int total = 8 + 4 * count;
		for (byte[] data : entries.values()) {
			total += data.length;
		}
		// Tests the size the file would have with 6-byte entries, the larger layout, so ints are
		// also chosen when only the 4-byte layout would fit in u16. Example: 100 entries of 600
		// bytes give 8 + 400 + 60000 + 200 = 60608, so u16 offsets are kept.
		boolean intOffsets = total + 2 * count > 0xFFFF;
		// The first entry starts after the 8 bytes of flags, count and end offset plus the entry
		// table. Three entries with u16 offsets start at 8 + 3 * 4 = 20.
		int offset = 8 + count * (intOffsets ? 6 : 4);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(intOffsets ? 0x4000 : 0);
		out.writeShort(count);
		for (Map.Entry<Integer, byte[]> e : entries.entrySet()) {
			out.writeShort(e.getKey());
			if (intOffsets) {
				out.writeInt(offset);
			} else {
				out.writeShort(offset);
			}
			offset += e.getValue().length;
		}
		// The end offset is an int whichever width the entry offsets have, so the last entry's
		// length is this end minus its start.
		out.writeInt(offset);
		for (byte[] data : entries.values()) {
			out.write(data);
		}
		return bytes.toByteArray();
	}

	/** The entry number of a packed id, checked to name the given file. */
	static int entryOf(int id, int file) {
		// Bit 29 marks a packed id, and bits 16 to 23 name its file. BACKDROP 0x22070316 is entry
		// 0x316 of file 7.
		if ((id & 0x20000000) == 0 || ((id >>> 16) & 0xff) != file) {
			throw new IllegalArgumentException("id " + Integer.toHexString(id) + " is not in file " + file);
		}
		return id & 0x7fff;
	}

	// ---- Strings and the index ----

	/** TEXTS plus LevelData.strings(), by id; an id given twice keeps its first text. */
	static Map<Integer, String[]> collectTexts() {
		Map<Integer, String[]> texts = new LinkedHashMap<>();
		for (Object[] row : TEXTS) {
			texts.put((Integer) row[0], new String[] { (String) row[1], (String) row[2] });
		}
		for (String[] row : LevelData.strings()) {
			// LevelData ids arrive as decimal text. putIfAbsent lets a TEXTS row win over a
			// LevelData row with the same id.
			texts.putIfAbsent(Integer.parseInt(row[0].trim()), new String[] { row[1], row[2] });
		}
		return texts;
	}

	/**
	 * One packed strings file per language. A string entry holds its modified UTF-8 bytes without
	 * the length that loadString puts back; the file also carries the language's title image.
	 */
	static void writeStrings(Map<Integer, String[]> texts) throws IOException {
		byte[] title = png(titleImage());
		// Column lang + 1 of TEXTS holds this language, so LANGUAGES and the text columns must
		// stay in the same order.
		for (int lang = 0; lang < LANGUAGES.length; lang++) {
			TreeMap<Integer, byte[]> entries = new TreeMap<>();
			for (Map.Entry<Integer, String[]> e : texts.entrySet()) {
				// This throws for any text id outside packed file 255. For example, 570360415 is
				// 0x21FF025F, entry 0x25F of file 255.
				int entry = entryOf(e.getKey(), 255);
				// Two ids that differ only in bits entryOf ignores would land on one entry. The
				// title's entry is kept free for the image put in below.
				if (entries.containsKey(entry) || entry == entryOf(TITLE, 255)) {
					throw new IllegalStateException("two texts share entry " + Integer.toHexString(entry));
				}
				// The TreeMap sorts entries by number, which packed needs for its rising offsets.
				entries.put(entry, utfBody(e.getValue()[lang]));
			}
			entries.put(entryOf(TITLE, 255), title);
			write((Integer) LANGUAGES[lang][2], packed(entries));
		}
	}

	/** DataOutputStream.writeUTF's bytes less its two-byte length. */
	static byte[] utfBody(String s) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeUTF(s);
		byte[] all = bytes.toByteArray();
		// writeUTF has already thrown for a string of more than 65535 encoded bytes, so the body
		// is never longer than that.
		byte[] body = new byte[all.length - 2];
		System.arraycopy(all, 2, body, 0, body.length);
		return body;
	}

	/**
	 * Packed file 0x21: the index (an empty indirection table, as no kind-6 id is used, then the
	 * languages) and the three id lists, each an int count and the ints (DataReader.readIntArray).
	 */
	static void writeIndex() throws IOException {
		TreeMap<Integer, byte[]> entries = new TreeMap<>();

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// An empty indirection table is just a count of 0.
		out.writeInt(0);
		// The language count is one byte, so at most 255 languages fit.
		out.writeByte(LANGUAGES.length);
		for (Object[] lang : LANGUAGES) {
			out.writeUTF((String) lang[0]);
			out.writeUTF((String) lang[1]);
			out.writeInt((Integer) lang[2]);
		}
		entries.put(INDEX_ENTRY, bytes.toByteArray());

		// State 5 makes the loading sprite and the bitmap font right after this preload.
		entries.put(BOOT_LIST_ENTRY, intArray(LOADING_SPRITE, FONT_SHEET, FONT_ENCODING));
		// What the menus and the game open first, read while the loading bar is up.
		int[] assets = new int[5 + SOUNDS.length];
		assets[0] = HEADER_TILE;
		assets[1] = CORNER_TOP;
		assets[2] = CORNER_BOTTOM;
		assets[3] = BACKDROP;
		assets[4] = TITLE;
		System.arraycopy(SOUNDS, 0, assets, 5, SOUNDS.length);
		entries.put(ASSET_LIST_ENTRY, intArray(assets));
		// A picture, then the menu backdrop; state 14 puts the title on each and the last one
		// stays behind the main menu, which builds its own only when there is none.
		entries.put(INTRO_LIST_ENTRY, intArray(INTRO_PICTURE, BACKDROP));

		write(INDEX_FILE, packed(entries));
	}

	static byte[] intArray(int... values) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(values.length);
		for (int v : values) {
			out.writeInt(v);
		}
		return bytes.toByteArray();
	}

	// ---- Images (PNG bytes; SpriteImage hands them to Image.createImage) ----

	static void writeImages() throws IOException {
		write(LOADING_SPRITE, png(loadingImage()));
		// The header tile repeats across the title bar drawFramedBox draws, 19 px high.
		write(HEADER_TILE, png(bands(8, 19, BAND_MID, BAND_LIGHT)));
		// drawFramedBox mirrors each corner for the right side; the bottom one sits upside down.
		write(CORNER_TOP, png(corner(false)));
		write(CORNER_BOTTOM, png(corner(true)));
		write(SOFT_KEY_SHEET, png(softKeySheet()));

		TreeMap<Integer, byte[]> art = new TreeMap<>();
		art.put(entryOf(BACKDROP, ART_FILE), png(backdropImage()));
		art.put(entryOf(INTRO_PICTURE, ART_FILE), png(introImage()));
		write(ART_FILE, packed(art));
	}

	/**
	 * 120 x 100: state 9 shows it cut at 60 and 79 px wide, then whole, so the cuts show the
	 * picture growing; state 13 draws dark bands over it while the menu gets ready.
	 */
	static BufferedImage loadingImage() {
		BufferedImage img = image(120, 100);
		Graphics2D g = img.createGraphics();
		fill(g, 0x3A7BD5, 0, 0, 120, 60);
		fill(g, 0x1B4F8A, 0, 60, 120, 25);
		fill(g, 0xE8CF8A, 0, 85, 120, 15);
		fill(g, 0xFFE066, 84, 14, 18, 18);
		outline(g, BAND_DARK, 0, 0, 120, 100);
		g.dispose();
		return img;
	}

	/** Horizontal bands from dark to light to dark, the look of the framed box. */
	static BufferedImage bands(int w, int h, int dark, int light) {
		BufferedImage img = image(w, h);
		for (int y = 0; y < h; y++) {
			// t rises from 0 at the top row to 1 in the middle and falls back to 0 at the bottom,
			// so h must be at least 2. For h = 19, row 9 is the lightest.
			float t = 1 - Math.abs(2f * y / (h - 1) - 1);
			int rgb = mix(dark, light, t);
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, 0xFF000000 | rgb);
			}
		}
		return img;
	}

	/** A 10 x 10 corner knob: a band-coloured square with a dark rim and a light spot. */
	static BufferedImage corner(boolean bottom) {
		BufferedImage img = image(10, 10);
		Graphics2D g = img.createGraphics();
		fill(g, BAND_MID, 0, 0, 10, 10);
		outline(g, BAND_DARK, 0, 0, 10, 10);
		// The bottom knob's spot at rows 5 and 6 mirrors the top knob's rows 3 and 4.
		fill(g, BAND_LIGHT, 3, bottom ? 5 : 3, 2, 2);
		g.dispose();
		return img;
	}

	/**
	 * Four 40 x 16 frames side by side, in the order SoftKeys.setLabels numbers them: 0 select,
	 * 1 back, 2 pause, 3 menu. Drawn as symbols, so one sheet serves every language.
	 */
	static BufferedImage softKeySheet() {
		int w = 40;
		int h = 16;
		BufferedImage img = image(4 * w, h);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		for (int f = 0; f < 4; f++) {
			int x = f * w;
			fill(g, 0x2A2A2A, x + 1, 1, w - 2, h - 2);
			outline(g, GOLD, x + 1, 1, w - 2, h - 2);
			g.setColor(Color.WHITE);
			int cx = x + w / 2;
			switch (f) {
				case 0 -> {
					g.setStroke(new BasicStroke(2));
					g.drawPolyline(new int[] { cx - 5, cx - 1, cx + 5 }, new int[] { 8, 12, 4 }, 3);
					g.setStroke(new BasicStroke(1));
				}
				case 1 -> {
					g.fillPolygon(new int[] { cx - 6, cx - 1, cx - 1 }, new int[] { 8, 4, 12 }, 3);
					g.fillRect(cx - 1, 7, 7, 3);
				}
				case 2 -> {
					g.fillRect(cx - 4, 4, 3, 9);
					g.fillRect(cx + 1, 4, 3, 9);
				}
				default -> {
					g.fillRect(cx - 6, 4, 12, 2);
					g.fillRect(cx - 6, 7, 12, 2);
					g.fillRect(cx - 6, 10, 12, 2);
				}
			}
		}
		g.dispose();
		return img;
	}

	/** The menu backdrop, drawn at the top left of every menu screen: sky over sea. */
	static BufferedImage backdropImage() {
		BufferedImage img = image(SCREEN_W, SCREEN_H);
		for (int y = 0; y < SCREEN_H; y++) {
			// The upper half brightens towards the middle, and the lower half starts darker and
			// fades towards black, so a hard line marks the horizon at y = 160.
			int rgb = y < SCREEN_H / 2
				? mix(0x1C3F6E, 0x5C8FC7, (float) y / (SCREEN_H / 2))
				: mix(0x0E3550, 0x061A2A, (float) (y - SCREEN_H / 2) / (SCREEN_H / 2));
			for (int x = 0; x < SCREEN_W; x++) {
				img.setRGB(x, y, 0xFF000000 | rgb);
			}
		}
		return img;
	}

	/** The first intro frame: a dark field with a framed panel where the picture would be. */
	static BufferedImage introImage() {
		BufferedImage img = image(SCREEN_W, SCREEN_H);
		Graphics2D g = img.createGraphics();
		fill(g, 0x10202C, 0, 0, SCREEN_W, SCREEN_H);
		fill(g, 0x2E5A78, 30, 70, SCREEN_W - 60, 100);
		outline(g, GOLD, 30, 70, SCREEN_W - 60, 100);
		g.dispose();
		return img;
	}

	/** The title that states 14 and 18 draw centred near the top: the game's name. */
	static BufferedImage titleImage() {
		Font font = new Font(FONT_FAMILY, Font.BOLD, 20);
		// Column 1 is the English text. This one image goes into every language's file.
		String name = (String) TEXTS[textRow(570360646)][1];
		Glyph text = renderOutlined(name, font, 0xFFE9A0, 0x3A2000);
		// The image adds 8 px of padding on each side and 4 px above and below.
		BufferedImage img = image(text.image.getWidth() + 16, text.image.getHeight() + 8);
		Graphics2D g = img.createGraphics();
		g.drawImage(text.image, 8, 4, null);
		g.dispose();
		return img;
	}

	static int textRow(int id) {
		for (int i = 0; i < TEXTS.length; i++) {
			if ((Integer) TEXTS[i][0] == id) {
				return i;
			}
		}
		throw new IllegalArgumentException("no text " + id);
	}

	// ---- The bitmap font (BitmapFont.loadFont) ----

	/** One drawn character: its tight image and where that sits from the pen and the baseline. */
	static final class Glyph {
		BufferedImage image;
		int left;
		int top;
		int advance;
		int sheetX;
		int sheetY;
	}

	/**
	 * Draws every printable character the texts use, white with a dark outline so that it reads on
	 * any backdrop, and writes the sheet and its encoding. The space and the no-break space are
	 * "extra" characters, widths without an image. Glyph and extra characters are each sorted,
	 * because loadFont merges them in order and findGlyph binary-searches the result.
	 */
	static void writeFont(Map<Integer, String[]> texts) throws IOException {
		TreeSet<Character> chars = new TreeSet<>();
		// All printable ASCII from '!' to '~' is drawn whatever the texts use, along with the
		// accents added below.
		for (char c = 0x21; c < 0x7F; c++) {
			chars.add(c);
		}
		for (char c : ACCENTS.toCharArray()) {
			chars.add(c);
		}
		for (String[] row : texts.values()) {
			for (String s : row) {
				for (char c : s.toCharArray()) {
					chars.add(c);
				}
			}
		}
		// Control characters (line breaks, the menu's layout marks) are never drawn, and the two
		// spaces are extras.
		chars.removeIf(c -> c < 0x20 || c == ' ' || c == '\u00a0');

		Font font = new Font(FONT_FAMILY, Font.PLAIN, FONT_SIZE);
		FontMetrics metrics = metrics(font);
		List<Glyph> glyphs = new ArrayList<>();
		int top = 0;
		int bottom = 0;
		for (char c : chars) {
			Glyph g = renderOutlined(String.valueOf(c), font, 0xFFFFFF, 0x101010);
			// The font's own advance: neighbouring outlines may overlap, the white stays clear.
			g.advance = metrics.charWidth(c);
			glyphs.add(g);
			// top starts at 0 and only falls, and bottom starts at 0 and only rises, so the line
			// always spans the baseline.
			top = Math.min(top, g.top);
			bottom = Math.max(bottom, g.top + g.image.getHeight());
		}
		// One free row under the lowest ink parts lines of wrapped text.
		int height = bottom - top + 1;
		int baseline = -top;

		// Rows of glyphs on a sheet 256 px wide, one pixel apart.
		int sheetW = 256;
		int x = 0;
		int y = 0;
		int rowH = 0;
		for (Glyph g : glyphs) {
			// A row closes when the next glyph would cross the 256 px edge, and rows keep one
			// pixel between them.
			if (x + g.image.getWidth() > sheetW) {
				x = 0;
				y += rowH + 1;
				rowH = 0;
			}
			g.sheetX = x;
			g.sheetY = y;
			x += g.image.getWidth() + 1;
			rowH = Math.max(rowH, g.image.getHeight());
		}
		// The sheet ends at the last row's bottom, with no spare row.
		BufferedImage sheet = image(sheetW, y + rowH);
		Graphics2D sg = sheet.createGraphics();
		for (Glyph g : glyphs) {
			sg.drawImage(g.image, g.sheetX, g.sheetY, null);
		}
		sg.dispose();
		write(FONT_SHEET, png(sheet));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[4]);
		out.writeByte(baseline);
		out.writeByte(height);
		// Spacing is added to every advance; the advances already hold the gap.
		out.writeByte(0);
		out.writeByte(0);
		out.writeShort(glyphs.size());
		String extras = " \u00a0";
		out.writeShort(extras.length());
		StringBuilder glyphChars = new StringBuilder();
		for (char c : chars) {
			glyphChars.append(c);
		}
		// The glyph list was filled by walking the same TreeSet, so character i of this string is
		// glyph i of the records below.
		out.writeUTF(glyphChars.toString());
		for (Glyph g : glyphs) {
			out.writeShort(g.sheetX);
			out.writeShort(g.sheetY);
			out.writeByte(g.image.getWidth());
			out.writeByte(g.image.getHeight());
			// Where the image goes from the pen: x from the pen, y from the top of the line.
			out.writeByte(g.left);
			// This is relative to the top of the line. Since top is the least glyph top, the value
			// is never negative.
			out.writeByte(g.top - top);
			out.writeByte(g.advance);
			out.writeByte(0);
		}
		out.writeUTF(extras);
		for (char c : extras.toCharArray()) {
			// Only the char's low byte is written, and both extras are below 0x100. The no-break
			// space takes the plain space's width.
			out.writeByte(c);
			out.writeByte(metrics.charWidth(' '));
		}
		write(FONT_ENCODING, bytes.toByteArray());
	}

	static FontMetrics metrics(Font font) {
		// Any image's graphics can give metrics, so no screen is needed under headless mode.
		Graphics2D g = image(1, 1).createGraphics();
		FontMetrics metrics = g.getFontMetrics(font);
		g.dispose();
		return metrics;
	}

	/**
	 * Draws text antialiased in one colour and rings it with a one-pixel outline in another (the
	 * glyph's coverage spread to its eight neighbours), cut to the inked box. left and top give
	 * that box from the pen position and the baseline.
	 */
	static Glyph renderOutlined(String text, Font font, int fill, int ring) {
		FontMetrics metrics = metrics(font);
		int margin = 4;
		// One font size of extra width beyond the advance leaves room for ink that runs past it.
		int w = metrics.stringWidth(text) + 2 * margin + font.getSize();
		int h = metrics.getAscent() + metrics.getDescent() + 2 * margin;
		int penX = margin;
		int baseY = margin + metrics.getAscent();

		BufferedImage mask = image(w, h);
		Graphics2D g = mask.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
		g.setFont(font);
		g.setColor(Color.WHITE);
		g.drawString(text, penX, baseY);
		g.dispose();

		float[][] ink = new float[w][h];
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				// The mask is white on clear, so its alpha is the coverage, from 0 to 1.
				ink[x][y] = (mask.getRGB(x, y) >>> 24) / 255f;
			}
		}
		float[][] edge = new float[w][h];
		int x0 = w;
		int y0 = h;
		int x1 = -1;
		int y1 = -1;
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				float a = 0;
				for (int dx = -1; dx <= 1; dx++) {
					for (int dy = -1; dy <= 1; dy++) {
						int nx = x + dx;
						int ny = y + dy;
						if (nx >= 0 && ny >= 0 && nx < w && ny < h) {
							a = Math.max(a, ink[nx][ny]);
						}
					}
				}
				// Each pixel takes its strongest neighbour's coverage raised by half, so faint
				// antialiased edges still get a solid ring. Coverage 0.4 gives a ring of 0.6, and
				// anything from 0.67 up gives a full ring.
				edge[x][y] = Math.min(1f, a * 1.5f);
				if (edge[x][y] > 0) {
					x0 = Math.min(x0, x);
					y0 = Math.min(y0, y);
					x1 = Math.max(x1, x);
					y1 = Math.max(y1, y);
				}
			}
		}

		Glyph glyph = new Glyph();
		// A text with no ink leaves x1 at -1 and x0 at w, so the width is -w and BufferedImage
		// rejects it. Every text drawn here must leave some ink.
		glyph.image = image(x1 - x0 + 1, y1 - y0 + 1);
		for (int x = x0; x <= x1; x++) {
			for (int y = y0; y <= y1; y++) {
				// The fill over the ring: alpha adds up, colour is the fill's share of it.
				float a = ink[x][y];
				// The fill is laid over the ring. With a = 0.5 under a full ring, alpha is 1 and
				// the colour lies halfway from ring to fill.
				float alpha = a + edge[x][y] * (1 - a);
				if (alpha > 0) {
					int rgb = mix(ring, fill, a / alpha);
					// alpha never exceeds 1, so the rounded value fits the top byte.
					glyph.image.setRGB(x - x0, y - y0, Math.round(alpha * 255) << 24 | rgb);
				}
			}
		}
		glyph.left = x0 - penX;
		glyph.top = y0 - baseY;
		return glyph;
	}

	// ---- Sounds (Sound.createPlayer: kind 0x0B is audio/midi) ----

	/**
	 * A Standard MIDI File, format 0, one track: the tempo, then the end of the track a quarter
	 * note later. It plays and ends without a note.
	 */
	static void writeSounds() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("MThd");
		out.writeInt(6);
		// Format 0, then a count of one track.
		out.writeShort(0);
		out.writeShort(1);
		// 96 ticks per quarter note.
		out.writeShort(96);
		// Delta 0 then a tempo meta event of 500000 µs per quarter. After a delta of 0x60 = 96
		// ticks, one quarter at the header's division, comes the end-of-track event.
		byte[] track = {
			0x00, (byte) 0xFF, 0x51, 0x03, 0x07, (byte) 0xA1, 0x20,
			0x60, (byte) 0xFF, 0x2F, 0x00,
		};
		out.writeBytes("MTrk");
		out.writeInt(track.length);
		out.write(track);
		for (int id : SOUNDS) {
			// The same bytes serve every sound id.
			write(id, bytes.toByteArray());
		}
	}

	// ---- The sprite system (SpriteTable) ----

	/** A group as SpriteTable.activate reads it. */
	static final class Group {
		final int id;
		/** Per frame its parts, three ints each: slot, dx, dy. */
		final List<int[]> frames = new ArrayList<>();
		/** Per animation its steps, two ints each: frame index, duration in ms. */
		final List<int[]> anims = new ArrayList<>();

		Group(int id) {
			this.id = id;
		}
	}

	/**
	 * Slots and images are one to one: a slot per distinct image, so identical frames of any
	 * group share one image, and the counts stay far below SpriteTable's 1488 slots and 932 images.
	 */
	static final Map<String, Integer> slotOfImage = new LinkedHashMap<>();
	static final List<byte[]> slotImages = new ArrayList<>();

	static int slot(String key, BufferedImage img) throws IOException {
		Integer slot = slotOfImage.get(key);
		if (slot == null) {
			// A new slot takes the image's index, so slot and image numbers stay equal. The key
			// must therefore name everything that shapes the image.
			slot = slotImages.size();
			slotOfImage.put(key, slot);
			slotImages.add(png(img));
		}
		return slot;
	}

	static int boxSlot(int w, int h, int rgb) throws IOException {
		// Size and colour make up the key, so equal boxes in different groups share one slot.
		return slot("box " + w + "x" + h + " " + Integer.toHexString(rgb), box(w, h, rgb));
	}

	/**
	 * The menus' groups, then one per LevelData.spriteGroups() row; a group named twice keeps its
	 * first. Writes the slot table /4ad, a file per group and packed file 9 with the images.
	 */
	static void writeSprites() throws IOException {
		Map<Integer, Group> groups = new LinkedHashMap<>();
		addGroup(groups, arrowsGroup());
		addGroup(groups, overlayGroup());
		for (int[] row : LevelData.spriteGroups()) {
			addGroup(groups, boxGroup(row));
		}
		// Because slot i shows image i, the count is bounded by both tables at once.
		if (slotImages.size() > Math.min(SLOTS, IMAGES)) {
			throw new IllegalStateException(slotImages.size() + " sprite images, more than fit");
		}

		for (Group group : groups.values()) {
			// Group ids 0 to 132 give files 0x4AE to 0x532, ending just below 0x533, the first
			// sprite image entry.
			write(GROUP_BASE + group.id, groupFile(group));
		}

		// Every image is in section 0 of the 24 level sizes, so slot image i is entry 0x533 + i.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Section 0 claims all 932 image numbers, and the other 23 sections claim none.
		out.writeShort(IMAGES);
		for (int i = 1; i < 24; i++) {
			out.writeShort(0);
		}
		for (int slot = 0; slot < SLOTS; slot++) {
			// Slot i shows image i, and the unused slots point at image 0.
			out.writeShort(slot < slotImages.size() ? slot : 0);
			// Flag 0: drawn as stored, no mirroring.
			out.writeByte(0);
		}
		write(SLOT_TABLE, bytes.toByteArray());

		TreeMap<Integer, byte[]> images = new TreeMap<>();
		for (int i = 0; i < slotImages.size(); i++) {
			images.put(SPRITE_IMAGE_BASE + i, slotImages.get(i));
		}
		write(SPRITE_IMAGE_FILE, packed(images));
	}

	static void addGroup(Map<Integer, Group> groups, Group group) {
		// Group ids must lie in 0 to 132, one for each of the 133 groups.
		if (group.id < 0 || group.id >= GROUPS) {
			throw new IllegalArgumentException("sprite group " + group.id + " is outside 0.." + (GROUPS - 1));
		}
		if (groups.containsKey(group.id)) {
			System.err.println("DataGen: sprite group " + group.id + " given twice, the first is kept");
			return;
		}
		groups.put(group.id, group);
	}

	/**
	 * TextMenu's scroll arrows: animation 0 points up and is drawn 5 px below the box's top,
	 * animation 1 points down and is drawn 5 px above its bottom, so it hangs above its origin.
	 * Both loop, bobbing one pixel.
	 */
	static Group arrowsGroup() throws IOException {
		Group group = new Group(ARROWS_GROUP);
		int up = slot("arrow up", arrow(true));
		int down = slot("arrow down", arrow(false));
		group.frames.add(new int[] { up, 0, 0 });
		group.frames.add(new int[] { up, 0, -1 });
		// Both arrows move up a pixel on their second frame. The down arrow's -5 puts all 5 of its
		// rows above the origin.
		group.frames.add(new int[] { down, 0, -5 });
		group.frames.add(new int[] { down, 0, -4 });
		group.anims.add(new int[] { 0, 300, 1, 300 });
		group.anims.add(new int[] { 2, 300, 3, 300 });
		return group;
	}

	/** The looping overlay under GameMain's pause message: four dots, one lit in turn. */
	static Group overlayGroup() throws IOException {
		Group group = new Group(OVERLAY_GROUP);
		int dim = boxSlot(5, 5, 0x806A30);
		int lit = boxSlot(5, 5, GOLD);
		int[] steps = new int[8];
		for (int f = 0; f < 4; f++) {
			int[] parts = new int[12];
			for (int i = 0; i < 4; i++) {
				parts[3 * i] = i == f ? lit : dim;
				// The dots sit at x = -15, -7, 1 and 9: each is 5 px wide with 3 px gaps, so
				// together they span -15 to 13.
				parts[3 * i + 1] = -15 + 8 * i;
				parts[3 * i + 2] = 0;
			}
			group.frames.add(parts);
			steps[2 * f] = f;
			steps[2 * f + 1] = 150;
		}
		group.anims.add(steps);
		return group;
	}

	/**
	 * A LevelData row {group, animCount, framesPerAnim, frameMs, width, height, originX, originY,
	 * rgb0, rgb1, ...}: every frame of animation a is one box in colour rgb[a % colours] at
	 * (originX, originY) from the sprite's position, so each animation needs one frame, repeated.
	 */
	static Group boxGroup(int[] row) throws IOException {
		Group group = new Group(row[0]);
		int animCount = row[1];
		int framesPerAnim = row[2];
		int frameMs = row[3];
		// A step stores ms / 10, so a frameMs under 10 would be written as a step of 0.
		if (animCount < 1 || framesPerAnim < 1 || frameMs < 10 || row.length < 8) {
			throw new IllegalArgumentException("sprite group " + row[0] + ": needs animations with frames");
		}
		int colours = row.length - 8;
		for (int a = 0; a < animCount; a++) {
			// Colours cycle over the animations: three animations with two colours use rgb0, rgb1,
			// rgb0. With no colour given, the box is grey.
			int rgb = colours == 0 ? 0x808080 : row[8 + a % colours];
			group.frames.add(new int[] { boxSlot(row[4], row[5], rgb), row[6], row[7] });
			int[] steps = new int[2 * framesPerAnim];
			for (int f = 0; f < framesPerAnim; f++) {
				// Every step shows frame a, the animation's own single frame.
				steps[2 * f] = a;
				steps[2 * f + 1] = frameMs;
			}
			group.anims.add(steps);
		}
		return group;
	}

	/**
	 * short frame count; per frame a byte part count and per part short slot, dx, dy; short
	 * animation count; per animation a byte step count and per step short frame, short ms / 10;
	 * then one mask: u16 bit count 1488, u16 the number of slots set, and the slot bits (bit i in
	 * byte i / 8 at i % 8), the slots activate loads.
	 */
	static byte[] groupFile(Group group) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// (1488 + 7) / 8 = 186 bytes, one bit per slot.
		byte[] bits = new byte[(SLOTS + 7) / 8];
		out.writeShort(group.frames.size());
		for (int[] parts : group.frames) {
			// The part count is one byte, so a frame holds at most 255 parts.
			out.writeByte(parts.length / 3);
			for (int p = 0; p < parts.length; p += 3) {
				out.writeShort(parts[p]);
				out.writeShort(parts[p + 1]);
				out.writeShort(parts[p + 2]);
				// Bit i of the mask is bit i % 8, lowest first, of byte i / 8. Slot 13 sets bit 5
				// of byte 1.
				bits[parts[p] / 8] |= 1 << (parts[p] % 8);
			}
		}
		out.writeShort(group.anims.size());
		for (int[] steps : group.anims) {
			out.writeByte(steps.length / 2);
			for (int s = 0; s < steps.length; s += 2) {
				out.writeShort(steps[s]);
				// Integer division truncates: 150 ms is stored as 15, and 305 ms as 30.
				out.writeShort(steps[s + 1] / 10);
			}
		}
		int set = 0;
		for (byte b : bits) {
			set += Integer.bitCount(b & 0xff);
		}
		// This byte is the mask count: one.
		out.writeByte(1);
		out.writeShort(SLOTS);
		out.writeShort(set);
		out.write(bits);
		return bytes.toByteArray();
	}

	/** A scroll arrow, 9 x 5: a gold triangle with a dark rim. */
	static BufferedImage arrow(boolean up) {
		BufferedImage img = image(9, 5);
		for (int row = 0; row < 5; row++) {
			// Row 0 is the tip going up, the base going down.
			int half = up ? row : 4 - row;
			for (int x = 4 - half; x <= 4 + half; x++) {
				// The rim is each row's two ends plus the base row, which is row 4 going up and
				// row 0 going down.
				boolean rim = x == 4 - half || x == 4 + half || row == (up ? 4 : 0);
				img.setRGB(x, row, 0xFF000000 | (rim ? BAND_DARK : GOLD));
			}
		}
		return img;
	}

	/** A placeholder box: filled in the colour, with a one-pixel darker border. */
	static BufferedImage box(int w, int h, int rgb) {
		// A zero width or height still gives a 1 x 1 image, which stays clear because the fill
		// covers nothing.
		BufferedImage img = image(Math.max(1, w), Math.max(1, h));
		Graphics2D g = img.createGraphics();
		fill(g, rgb, 0, 0, w, h);
		if (w > 2 && h > 2) {
			// Mixing from black keeps 60 % of each channel, so 0x808080 gets a 0x4D4D4D border.
			outline(g, mix(0, rgb, 0.6f), 0, 0, w, h);
		}
		g.dispose();
		return img;
	}

	// ---- Helpers ----

	static BufferedImage image(int w, int h) {
		return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
	}

	static void fill(Graphics2D g, int rgb, int x, int y, int w, int h) {
		g.setColor(new Color(rgb));
		g.fillRect(x, y, w, h);
	}

	static void outline(Graphics2D g, int rgb, int x, int y, int w, int h) {
		g.setColor(new Color(rgb));
		// drawRect with w - 1 and h - 1 covers exactly w by h pixels, so the ring lies on the
		// outermost pixels.
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** The colour t of the way from a to b. */
	static int mix(int a, int b, float t) {
		int rgb = 0;
		// Only blue, green and red are mixed; alpha is dropped and callers add it. mix(0,
		// 0xFFFFFF, 0.5f) rounds 127.5 up, giving 0x808080.
		for (int shift = 0; shift <= 16; shift += 8) {
			int ca = (a >> shift) & 0xff;
			int cb = (b >> shift) & 0xff;
			rgb |= Math.round(ca + (cb - ca) * t) << shift;
		}
		return rgb;
	}

	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bytes);
		return bytes.toByteArray();
	}

	/** Names written so far: two ids that meet in one file name would lose one of them. */
	static final TreeSet<String> written = new TreeSet<>();

	/** Writes the classpath file a plain id (or a packed file's number) opens: "/" + hex. */
	static void write(int id, byte[] data) throws IOException {
		// Only the low 15 bits name the file: 0x0200033D becomes "33d", and packed file 0x21
		// becomes "21".
		String name = Integer.toHexString(id & 0x7fff);
		// A second id with the same low 15 bits would otherwise overwrite the first file.
		if (!written.add(name)) {
			throw new IllegalStateException("file /" + name + " written twice");
		}
		try (FileOutputStream out = new FileOutputStream(new File(outDir, name))) {
			out.write(data);
		}
	}
}
