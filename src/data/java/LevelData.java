import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The game tables and the level, in the layout ScreenState.loadLevel documents: GameData.load
 * reads them from /232, /2fe, /336, /385 and /436. Also the sprite groups the world draws and the
 * texts of the string ids ScreenState adds.
 */
public final class LevelData {
	// Cell bits, as ScreenState reads them.
	static final int FLOOR = 1, WATER = 2, DRAWN = 4, GRASS = 8, ROCK = 16, BUSH = 32, SLOPE = 64;

	/**
	 * The island, 30 by 26: ~ sea, . sand, , grass, " tall grass, # rock, ^ plateau (one tile
	 * high), / slope up to it, b bush. The rock wall across row 12 has one gap, at column 15, where
	 * the bramble gate stands; the pond north of it has an islet of two tiles one tile of water away
	 * (the plank crosses onto the western one; the buried treasure lies on the eastern one). The
	 * player lands on the south beach.
	 */
	static final String[] MAP = {
		"~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~",
		"~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~",
		"~~~.......~~~~~~~.........~~~~",
		"~~..^^^^^....~~~...,,,,,,,..~~",
		"~~..^^^^^..,,,,,,,,,,,,,,,,.~~",
		"~~..^^^^^.,,,,,,,,,,,,,,,,,.~~",
		"~~../////.,,,,,,,,,,,,,,,,,.~~",
		"~~...,,,,,,,,,,,,,,,,,,,,,,.~~",
		"~~...,,,,~~~~,,,,,,,,,,,,,,.~~",
		"~~...,,,,~..~,,,,,,,,,,,,,,.~~",
		"~~...,,,,~~~~,,,,,,,,,,,,,,.~~",
		"~~...,,,,,,,,,,,,,,,,,,,,,,.~~",
		"~~~~###########.############~~",
		"~~...,,,,,,,,,,,,,,,\"\"\"\"\"\"\"..~",
		"~~...,,,b,,,,,,,,,,,\"\"\"\"\"\"\"..~",
		"~~...,,,,,,,,,,,,,,,\"\"\"\"\"\"\"..~",
		"~~...,,,,,,,,,,,,,,,\"\"\"\"\"\"\"..~",
		"~~...,,,,,,,,,,,,,,,,,,,,,,..~",
		"~~...........,,,,,..........~~",
		"~~~..........................~",
		"~~~~.........................~",
		"~~~~~........................~",
		"~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~",
		"~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~",
		"~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~",
		"~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~",
	};
	/**
	 * A tile's index in this string is its tile id and picks its entry in TILE_BITS and TILE_RGB,
	 * so the three must stay in the same order. A map character missing here gives -1 and write
	 * fails on it.
	 */
	static final String TILES = "~.,\"#^/b";
	/**
	 * Tall grass, plateau and slope are floor too; only sea has no FLOOR bit, and rock has neither
	 * floor nor water.
	 */
	static final int[] TILE_BITS = { WATER | DRAWN, FLOOR | DRAWN, FLOOR | DRAWN, FLOOR | GRASS | DRAWN,
			ROCK | DRAWN, FLOOR | DRAWN, FLOOR | SLOPE | DRAWN, FLOOR | BUSH | DRAWN };
	/**
	 * Entry t is the colour of animation t of the SURFACE_GROUP sheet that spriteGroups builds, so
	 * a tile id doubles as its animation.
	 */
	static final int[] TILE_RGB = { 0x2060C0, 0xE8D8A0, 0x60A040, 0x407830, 0x707070, 0xA09060, 0xB0A070, 0x305820 };
	/**
	 * Row 21, column 14 is sand. The intro walks two rows up, to row 19, which must be clear or
	 * the scene is skipped.
	 */
	static final int START_ROW = 21, START_COL = 14;
	/**
	 * SURFACE goes into the level header; SURFACE_GROUP is the group id of the tile sheet, and it
	 * is written as a byte, so it must stay below 128.
	 */
	static final int SURFACE = 0, SURFACE_GROUP = 126;

	// Sequences: {kind, type, width, height} and the animation entry {seq, mode, animations...}.
	static final int[][] TEMPLATES = new int[37][];
	/**
	 * Both tables are indexed by sequence id, so their length must exceed the highest id used
	 * (36).
	 */
	static final byte[][] SEQUENCES = new byte[37][];

	/**
	 * Byte 0 of the animation entry repeats the sequence id. Every animation value is cast to a
	 * byte.
	 */
	static void seq(int seq, int kind, int type, int w, int h, int... anim) {
		TEMPLATES[seq] = new int[] { kind, type, w, h };
		SEQUENCES[seq] = new byte[anim.length + 1];
		SEQUENCES[seq][0] = (byte) seq;
		for (int i = 0; i < anim.length; i++) {
			SEQUENCES[seq][i + 1] = (byte) anim[i];
		}
	}

	static {
		// With no animations the entry is just {0}.
		seq(0, 0, 86, 0, 0);
		// The player: idle up/right/down/left, walking, in banks of 8 (see GameObject.updateSprite).
		seq(1, 1, 2, 12, 12, 0, 0, 1, 2, 3, 4, 5, 6, 7);
		seq(2, 1, 11, 14, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		// The boar: walk 0-3, chase 4-7, pauses 9 and 10, defeated 8.
		seq(3, 1, 20, 16, 14, 6, 0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 8);
		seq(4, 1, 21, 14, 14, 0, 0, 1, 2, 3, 4, 5, 6, 7);
		seq(5, 9, 55, 16, 12, 1, 0);
		seq(6, 10, 56, 12, 8, 1, 0);
		seq(7, 0, 73, 16, 14, 1, 0);
		seq(8, 1, 30, 0, 0, 0, 0, 1, 2, 3, 0, 1, 2, 3);
		seq(9, 4, 50, 18, 16, 1, 0);
		seq(10, 0, 87, 0, 0, 1, 0);
		seq(11, 0, 88, 0, 0, 1, 0);
		seq(12, 0, 89, 0, 0, 1, 0);
		seq(13, 0, 90, 0, 0, 1, 0);
		seq(14, 0, 91, 0, 0, 1, 0);
		seq(15, 0, 15, 12, 12, 1, 0);
		seq(16, 0, 82, 24, 24, 1, 0);
		// The hermit sleeps: sequence 17 shows overlay 4.
		seq(17, 1, 10, 14, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		seq(18, 9, 3, 12, 8, 1, 0);
		seq(19, 0, 13, 0, 0, 1, 0);
		seq(20, 1, 65, 12, 14, 0, 0, 1, 2, 3, 4, 5, 6, 7);
		seq(21, 8, 69, 0, 0, 1, 0);
		seq(22, 3, 64, 0, 0, 3, 0);
		seq(23, 13, 60, 6, 6, 1, 0);
		seq(24, 14, 61, 0, 0, 1, 0);
		seq(25, 0, 95, 20, 12, 1, 0);
		// Fills the unused ids with a placeholder. It must run before 34 and 36 are set, or it
		// would overwrite them.
		for (int s = 26; s < 37; s++) {
			seq(s, 0, 86, 0, 0);
		}
		// The encounter: mode 1, starts hidden (animation 4).
		seq(34, 1, 40, 20, 14, 1, 4);
		// The id 36 is ScreenState's SEQ_BOBBER (kind 6).
		seq(36, 6, 45, 0, 0, 1, 0);
	}

	/**
	 * Level objects, 10 per record: {level, seq, row, col, layer, lure item, health or hits,
	 * damage, reward item or sign text entry, flags 1 wander 2 throw 4 chase}.
	 */
	static final int[][] OBJECTS = {
		{ 0, 2, 18, 10, 0, 0, 0, 0, 0, 0 }, // 0 villager, with a script
		{ 0, 17, 7, 20, 0, 0, 0, 0, 0, 0 }, // 1 hermit (type 10), wants the shell
		{ 0, 5, 15, 6, 0, 0, 0, 0, 1, 0 }, // 2 chest: the flint blade
		{ 0, 5, 4, 22, 0, 0, 0, 0, 13, 0 }, // 3 chest: the plank
		{ 0, 18, 9, 11, 0, 0, 0, 0, 18, 0 }, // 4 buried treasure on the pond's islet: a gem
		{ 0, 6, 20, 6, 0, 0, 0, 0, 0, 0 }, // 5 crab with bait
		{ 0, 6, 19, 24, 0, 0, 0, 0, 0, 0 }, // 6 crab with bait
		{ 0, 7, 17, 17, 0, 0, 3, 0, 0, 0 }, // 7 palm, three hits
		{ 0, 7, 5, 16, 0, 0, 3, 0, 0, 0 }, // 8 palm
		{ 0, 9, 19, 20, 0, 0, 2, 0, 0, 0 }, // 9 crate, two hits
		{ 0, 9, 10, 6, 0, 0, 2, 0, 0, 0 }, // 10 crate
		{ 0, 10, 3, 20, 0, 0, 0, 0, 0, 0 }, // 11 shell
		{ 0, 11, 16, 12, 0, 0, 0, 0, 0, 0 }, // 12 fruit
		{ 0, 12, 19, 11, 0, 0, 0, 0, 0, 0 }, // 13 stick
		{ 0, 15, 13, 14, 0, 0, 0, 0, 1307, 0 }, // 14 sign
		{ 0, 16, 12, 15, 0, 0, 0, 0, 0, 0 }, // 15 bramble gate
		{ 0, 3, 14, 23, 0, 16, 30, 10, 0, 4 }, // 16 boar: lured by fruit
		{ 0, 4, 16, 9, 0, 0, 0, 0, 0, 1 }, // 17 goat wanders
		{ 0, 20, 9, 16, 0, 0, 0, 0, 0, 2 }, // 18 monkey throws coconuts
		{ 0, 8, 20, 14, 0, 0, 0, 0, 0, 0 }, // 19 parrot follows
		{ 0, 34, 9, 22, 0, 0, 20, 15, 0, 0 }, // 20 the crab in the meadow
		{ 0, 19, 4, 6, 0, 0, 0, 0, 0, 0 }, // 21 pearl on the plateau
		{ 0, 25, 21, 27, 0, 0, 0, 0, 0, 0 }, // 22 raft
		{ 0, 5, 3, 8, 0, 0, 0, 0, 15, 0 }, // 23 chest on the plateau: the rope the raft needs
	};

	/** The villager's walk: say, walk through the gate, walk back. */
	static final short[][] SCRIPTS = {
		{ 0, 6, 0, 0, 0, 0, 7, 18, 15, 11, 15, 6, 0, 0, 0, 1, 7, 11, 15, 18, 15, 13, 1, 0, 0, 0 },
	};

	/** Items: {item, name entry, pop-up type}. */
	static final int[][] ITEMS = {
		{ 0, 1320, 89 }, { 1, 1321, 90 }, { 13, 1322, 91 }, { 14, 1323, 92 }, { 15, 1324, 93 },
		{ 16, 1325, 88 }, { 17, 1326, 13 }, { 18, 1327, 94 }, { 30, 1328, 97 }, { 40, 1329, 99 },
		{ 41, 1330, 100 }, { 68, 1331, 68 }, { 69, 1332, 69 }, { 73, 1333, 101 }, { 76, 1334, 87 },
		{ 77, 1335, 86 },
	};
	/** Pickup types and the item each gives. */
	static final int[][] PICKUPS = {
		{ 86, 77 }, { 117, 77 }, { 69, 69 }, { 68, 68 }, { 87, 76 }, { 88, 16 }, { 89, 0 }, { 90, 1 },
		{ 91, 13 }, { 13, 17 }, { 73, 16 },
	};
	/** Fish: {item, min cm, max cm, bite %, 0, 0, 0, pull speed}. */
	static final short[] FISH = { 40, 10, 25, 80, 0, 0, 0, 6000, 41, 20, 60, 50, 0, 0, 0, 9000 };

	static final int STR = 570359808;

	public static void write(String outDir) throws IOException {
		int rows = MAP.length;
		int cols = MAP[0].length();
		byte[] tiles = new byte[rows * cols];
		byte[] cells = new byte[rows * cols];
		byte[] heights = new byte[rows * cols];
		for (int r = 0; r < rows; r++) {
			if (MAP[r].length() != cols) {
				throw new IllegalStateException("map row " + r + " is not " + cols + " wide");
			}
			for (int c = 0; c < cols; c++) {
				int t = TILES.indexOf(MAP[r].charAt(c));
				tiles[r * cols + c] = (byte) t;
				cells[r * cols + c] = (byte) TILE_BITS[t];
				heights[r * cols + c] = (byte) (MAP[r].charAt(c) == '^' ? 1 : 0);
			}
		}
		// A record's position in OBJECTS is its object index. SCRIPTS, the chasers table and the
		// rewards refer to it, so records must not be reordered.
		short[] records = new short[OBJECTS.length * 10];
		for (int i = 0; i < OBJECTS.length; i++) {
			int[] o = OBJECTS[i];
			// o[2] is the row and o[3] the column. An object off the map fails with an index error
			// here.
			if ((TILE_BITS[tiles[o[2] * cols + o[3]]] & FLOOR) == 0) {
				throw new IllegalStateException("object " + i + " is not on floor");
			}
			for (int k = 0; k < 10; k++) {
				// Each field is cast to a short, so a value must fit in -32768..32767.
				records[i * 10 + k] = (short) o[k];
			}
		}

		// 562: levelObjects, spriteOrigins, tileWidths, then the per-kind sizes of states, params,
		// paths, scripts, flags and texts (kinds 0 to 14 alike), and turnRows.
		DataOutputStream out = file();
		// The reader expects this exact order and these element sizes; changing one shifts every
		// field after it.
		shorts(out, records);
		ints(out, new int[0]);
		bytes(out, new byte[0]);
		// Each of these six tables has 15 entries, one per object kind 0 to 14.
		bytes(out, fill(15, 10));
		bytes(out, fill(15, 10));
		bytes(out, fill(15, 5));
		bytes(out, fill(15, 1));
		bytes(out, fill(15, 10));
		bytes(out, fill(15, 1));
		// Turn rows: the directions that keep facing 0, 2, 4 and 6.
		byteArrays(out, new byte[][] { { 0 }, {}, { 1, 2, 3 }, {}, { 4 }, {}, { 5, 6, 7 }, {} });
		// Files are named by the hex of their id: 562 gives "232", 766 "2fe", 822 "336", 901 "385"
		// and 1078 "436".
		save(outDir, 562, out);

		out = file();
		// Wrapped as a one-level table, so level 0's heights are row 0.
		byteArrays(out, new byte[][] { heights });
		save(outDir, 766, out);

		out = file();
		byteArrays(out, SEQUENCES);
		save(outDir, 822, out);

		out = file();
		// {cols, rows, start row, start col, surface, first object 0, object count}, one level.
		intArrays(out, new int[][] { { cols, rows, START_ROW, START_COL, SURFACE, 0, OBJECTS.length } });
		bytes(out, new byte[0]);
		save(outDir, 901, out);

		// There are 133 type slots, the same count ScreenState uses for kindCounts; -1 means the
		// type gives nothing.
		int[] pickupItems = new int[133];
		int[] effectKinds = new int[133];
		for (int i = 0; i < 133; i++) {
			pickupItems[i] = -1;
		}
		for (int[] p : PICKUPS) {
			pickupItems[p[0]] = p[1];
		}
		effectKinds[39] = 5;
		effectKinds[63] = 11;
		effectKinds[64] = 3;
		// The table holds 80 items of 6 ints, so an item id must be below 80. Only fields 0 and 1
		// are filled.
		int[] items = new int[80 * 6];
		for (int[] it : ITEMS) {
			// The name is a full string id: the stick's entry 1320 gives 570359808 + 1320 =
			// 570361128.
			items[it[0] * 6] = STR + it[1];
			items[it[0] * 6 + 1] = it[2];
		}
		out = file();
		shorts(out, FISH);
		intArrays(out, TEMPLATES);
		// Hint triggers {map, row0, col0, row1, col1, text entry}.
		ints(out, new int[] { 0, 17, 12, 18, 17, 1308, 0, 13, 19, 16, 27, 1309, 0, 7, 17, 8, 23, 1310 });
		ints(out, pickupItems);
		ints(out, new int[0]);
		shortArrays(out, SCRIPTS);
		shortArrays(out, new short[0][]);
		// The chasers of level 0: object 16.
		shortArrays(out, new short[][] { { 16 } });
		byteArrays(out, new byte[0][]);
		shortArrays(out, new short[0][]);
		ints(out, effectKinds);
		byteArrays(out, new byte[][] { tiles });
		// Level 0: music, dusk overlay, 30 s per part of the day, fish 0 and 1.
		ints(out, new int[] { 184549967, 1, 30000, 0, 2 });
		ints(out, items);
		ints(out, new int[0]);
		bytes(out, new byte[0]);
		ints(out, new int[0]);
		// Bird spawn rectangles {map, col0, row0, col1, row1}.
		byteArrays(out, new byte[][] { { 0, 5, 13, 8, 16 }, { 0, 16, 4, 19, 7 }, { 0, 20, 17, 24, 18 }, { 0, 5, 7, 8, 10 } });
		bytes(out, objectGroups());
		// SURFACE_GROUP is the last of these groups.
		bytes(out, new byte[] { 1, 3, 13, 39, 63, 64, 98, (byte) SURFACE_GROUP });
		bytes(out, new byte[0]);
		// cellFlags comes last in the file.
		byteArrays(out, new byte[][] { cells });
		save(outDir, 1078, out);
	}

	/** Every group an object of the level or an item pop-up uses. */
	static byte[] objectGroups() {
		// Every id is below 128, so the byte cast keeps it positive.
		int[] g = { 2, 3, 10, 11, 13, 15, 20, 21, 30, 40, 45, 50, 55, 56, 60, 61, 62, 65, 68, 69, 73, 82, 86, 87, 88,
				89, 90, 91, 92, 93, 94, 95, 97, 99, 100, 101, 117 };
		byte[] b = new byte[g.length];
		for (int i = 0; i < g.length; i++) {
			b[i] = (byte) g[i];
		}
		return b;
	}

	/**
	 * {group, animCount, framesPerAnim, frameMs, width, height, originX, originY, colours...}:
	 * every frame of animation a is a box of colour a % colours.
	 */
	public static int[][] spriteGroups() {
		int[] player = new int[8 + 34];
		// {group 2, 34 animations, 4 frames, 80 ms, 12 by 20, origin -6, -18}.
		int[] head = { 2, 34, 4, 80, 12, 20, -6, -18 };
		System.arraycopy(head, 0, player, 0, 8);
		for (int a = 0; a < 34; a++) {
			// Idle blue, walking lighter, armed purple, carrying teal, hits orange, hurt red,
			// talk yellow, holding up gold, searching brown.
			int rgb = a < 4 ? 0x3050D0 : a < 8 ? 0x6080F0 : a < 16 ? 0x8040C0 : a < 20 ? 0x30A0A0
					: a == 21 ? 0xE02020 : a < 23 ? 0xF08020 : a < 25 ? 0xF0E040 : a < 33 ? 0xD0A020 : 0x805020;
			player[8 + a] = rgb;
		}
		int[] tiles = new int[8 + TILE_RGB.length];
		// One frame per animation, so each tile id draws a single 24 by 24 box.
		System.arraycopy(new int[] { SURFACE_GROUP, TILE_RGB.length, 1, 1000, 24, 24, -12, -24 }, 0, tiles, 0, 8);
		System.arraycopy(TILE_RGB, 0, tiles, 8, TILE_RGB.length);
		return new int[][] {
			player,
			tiles,
			{ 1, 4, 2, 200, 6, 6, -3, -8, 0xFFFFFF, 0x40E040, 0xE04040, 0x8080FF },
			{ 3, 3, 2, 200, 10, 6, -5, -4, 0x704020, 0x302010, 0xFFFF60 },
			{ 10, 3, 4, 120, 14, 22, -7, -20, 0x909090, 0xC0C0C0, 0xF0A0C0 },
			{ 11, 3, 4, 120, 14, 22, -7, -20, 0x40A060, 0x80E0A0, 0xF0A0C0 },
			{ 13, 3, 2, 150, 6, 6, -3, -6, 0xF0F0F0, 0xF0F0F0, 0x60FFFF },
			{ 15, 2, 4, 100, 12, 14, -6, -14, 0x806040, 0xC0A070 },
			{ 20, 11, 4, 100, 18, 14, -9, -14, 0x805030, 0x805030, 0x805030, 0x805030, 0xA03020, 0xA03020,
				0xA03020, 0xA03020, 0x302018, 0x705040, 0x705040 },
			{ 21, 8, 4, 120, 14, 14, -7, -14, 0xE0E0E0, 0xE0E0E0, 0xE0E0E0, 0xE0E0E0, 0xB0B0B0 },
			{ 30, 4, 2, 150, 8, 8, -4, -30, 0xE02020, 0x20C020 },
			{ 39, 1, 4, 80, 14, 8, -7, -8, 0xA0D0FF },
			{ 40, 5, 4, 150, 20, 14, -10, -14, 0xF08020, 0xF05020, 0xE02020, 0xE8D8A0, 0xE8D8A0 },
			{ 45, 2, 2, 200, 6, 6, -3, -6, 0xF02020, 0x602020 },
			{ 50, 3, 4, 100, 18, 18, -9, -18, 0xA07040, 0x604020, 0xC09060 },
			{ 55, 2, 2, 200, 16, 12, -8, -12, 0x804010, 0xE0C030 },
			{ 56, 4, 2, 150, 10, 6, -5, -6, 0xE03030 },
			{ 60, 1, 2, 100, 6, 6, -3, -6, 0x604020 },
			{ 61, 1, 2, 150, 8, 4, -4, -4, 0xFFFFFF },
			{ 62, 1, 2, 150, 12, 6, -6, -6, 0xC0C0D0 },
			{ 63, 1, 4, 60, 10, 4, -5, -4, 0x205010 },
			{ 64, 1, 4, 60, 6, 6, -3, -10, 0xFFF060 },
			{ 65, 8, 4, 120, 12, 16, -6, -16, 0x805020 },
			{ 68, 1, 3, 100, 6, 6, -3, -6, 0xFF80C0 },
			{ 69, 1, 3, 100, 6, 6, -3, -6, 0xF0F0F0 },
			{ 73, 3, 4, 100, 16, 34, -8, -34, 0x208020, 0x208020, 0x60C040 },
			{ 82, 2, 4, 150, 24, 20, -12, -20, 0x304010, 0x806030 },
			{ 86, 1, 2, 150, 8, 8, -4, -10, 0xF02040 },
			{ 117, 1, 2, 150, 8, 8, -4, -10, 0xF02040 },
			{ 87, 4, 3, 100, 8, 6, -4, -6, 0xF0C0C0, 0xF0C0C0, 0xFFFFFF, 0xFFE0E0 },
			{ 88, 4, 3, 100, 8, 8, -4, -8, 0xF09020, 0xF09020, 0xFFC060, 0xFFE0A0 },
			{ 89, 1, 3, 100, 14, 4, -7, -4, 0x906030 },
			{ 90, 1, 3, 100, 8, 8, -4, -8, 0x909090 },
			{ 91, 1, 3, 100, 14, 4, -7, -4, 0x906030 },
			{ 92, 1, 3, 100, 6, 6, -3, -6, 0xFFF060 },
			{ 93, 1, 3, 100, 10, 6, -5, -6, 0x704020 },
			{ 94, 1, 3, 100, 6, 6, -3, -6, 0x60FFFF },
			{ 95, 1, 2, 200, 22, 14, -11, -14, 0x9C6B3C },
			{ 97, 1, 3, 100, 6, 6, -3, -6, 0xFF80C0 },
			{ 98, 3, 3, 100, 8, 4, -4, -30, 0x60FF60, 0xFFFF00, 0xFF4040 },
			{ 99, 1, 3, 100, 12, 6, -6, -6, 0xC0C0D0 },
			{ 100, 1, 3, 100, 12, 6, -6, -6, 0xC0C0D0 },
			{ 101, 1, 3, 100, 10, 6, -5, -6, 0xE03030 },
		};
	}

	/** The texts of the string ids ScreenState and the level add: {id, English, French}. */
	public static String[][] strings() {
		return new String[][] {
			s(1300, "You found %0.", "Vous avez trouv\u00e9 : %0."),
			s(1301, "A bramble gate. A sharp blade could cut it.", "Une haie de ronces. Une lame pourrait la couper."),
			s(1302, "You fainted... and woke up on the beach.", "Vous vous \u00eates \u00e9vanoui... et r\u00e9veill\u00e9 sur la plage."),
			s(1303, "The raft needs 3 fruit and a rope.", "Le radeau demande 3 fruits et une corde."),
			s(1304, "You sail away from the island. The end!", "Vous quittez l'\u00eele. Fin !"),
			s(1305, "You need bait to fish.", "Il faut un app\u00e2t pour p\u00eacher."),
			s(1306, "You cut through the brambles.", "Vous coupez les ronces."),
			s(1307, "North: the hermit's meadow. Beware of the tall grass.", "Nord : le pr\u00e9 de l'ermite. Attention aux hautes herbes."),
			s(1308, "Press fire to act. Crabs hide bait; fish from the shore.", "Feu pour agir. Les crabes cachent des app\u00e2ts ; p\u00eachez depuis la rive."),
			s(1309, "Something rustles in the grass...", "Quelque chose bouge dans l'herbe..."),
			s(1310, "The hermit sleeps by the cliffs.", "L'ermite dort pr\u00e8s des falaises."),
			s(1320, "stick", "b\u00e2ton"),
			s(1321, "flint blade", "lame de silex"),
			s(1322, "plank", "planche"),
			s(1323, "coin", "pi\u00e8ce"),
			s(1324, "rope", "corde"),
			s(1325, "fruit", "fruit"),
			s(1326, "pearl", "perle"),
			s(1327, "gem", "gemme"),
			s(1328, "bait", "app\u00e2t"),
			s(1329, "sardine", "sardine"),
			s(1330, "snapper", "vivaneau"),
			s(1331, "treat", "friandise"),
			s(1332, "feather", "plume"),
			s(1333, "claw", "pince"),
			s(1334, "shell", "coquillage"),
			s(1335, "heart", "c\u0153ur"),
		};
	}

	static String[] s(int entry, String en, String fr) {
		// The id is STR plus the entry, written in decimal: 1300 gives "570361108".
		return new String[] { "" + (STR + entry), en, fr };
	}

	/**
	 * v is cast to a byte.
	 */
	static byte[] fill(int n, int v) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) v;
		}
		return b;
	}

	// ---- the DataReader formats: length-prefixed, big endian ----

	static ByteArrayOutputStream buffer;

	/** A table file starts with one header byte that GameData.load skips. */
	static DataOutputStream file() throws IOException {
		// The buffer is shared: each file() replaces it, so its save must come before the next
		// file().
		buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		// The header byte that GameData.load skips.
		out.writeByte(0);
		return out;
	}

	static void save(String outDir, int id, DataOutputStream out) throws IOException {
		out.flush();
		// The file name is the bare hex id, with no prefix or extension.
		try (FileOutputStream f = new FileOutputStream(new File(outDir, Integer.toHexString(id)))) {
			f.write(buffer.toByteArray());
		}
	}

	static void ints(DataOutputStream out, int[] a) throws IOException {
		out.writeInt(a.length);
		for (int v : a) {
			out.writeInt(v);
		}
	}

	static void shorts(DataOutputStream out, short[] a) throws IOException {
		out.writeInt(a.length);
		for (short v : a) {
			out.writeShort(v);
		}
	}

	static void bytes(DataOutputStream out, byte[] a) throws IOException {
		out.writeInt(a.length);
		out.write(a);
	}

	static void intArrays(DataOutputStream out, int[][] a) throws IOException {
		out.writeInt(a.length);
		for (int[] row : a) {
			// A null row is written as an empty array, so the reader always gets an array.
			ints(out, row == null ? new int[0] : row);
		}
	}

	static void shortArrays(DataOutputStream out, short[][] a) throws IOException {
		out.writeInt(a.length);
		for (short[] row : a) {
			shorts(out, row == null ? new short[0] : row);
		}
	}

	static void byteArrays(DataOutputStream out, byte[][] a) throws IOException {
		out.writeInt(a.length);
		for (byte[] row : a) {
			bytes(out, row == null ? new byte[0] : row);
		}
	}
}
