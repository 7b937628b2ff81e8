import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game once play starts: GameEngine hands it every state from 100 up. 100 loads a level over
 * a few frames (phase), 103 is a scripted scene (the intro walk, the departure) in which creatures
 * do not engage, and 101 is play. Positions are fixed point with 10 fractional bits, tiles are 24
 * pixels, and the view is the canvas.
 */
public final class ScreenState {
	// Key bits of SoftKeys: the direction keys (keypad 2/4/6/8 include them), the fire bit of the
	// select key and keypad 5, the left soft key, and the right soft key or back key.
	private static final int KEY_UP = 256;
	private static final int KEY_DOWN = 128;
	private static final int KEY_LEFT = 64;
	private static final int KEY_RIGHT = 32;
	private static final int KEY_FIRE = 16;
	private static final int KEY_SOFT = 16777216;
	private static final int KEY_MENU = 8388608;

	// Cell bits of the level's cell table (see loadLevel).
	private static final int CELL_FLOOR = 1;
	private static final int CELL_WATER = 2;
	private static final int CELL_GRASS = 8;
	private static final int CELL_ROCK = 16;
	private static final int CELL_BUSH = 32;
	private static final int CELL_SLOPE = 64;

	// Level object record flags (field 9).
	private static final int REC_WANDER = 1;
	private static final int REC_THROWS = 2;
	private static final int REC_CHASER = 4;

	// Sequence ids with a fixed role: the player, drops, effects, projectiles, birds, the bobber.
	private static final int SEQ_PLAYER = 1;
	private static final int SEQ_FOLLOWER = 8;
	private static final int SEQ_DROP = 21;
	private static final int SEQ_EFFECT = 22;
	private static final int SEQ_PROJECTILE = 23;
	private static final int SEQ_BIRD = 24;
	private static final int SEQ_ENCOUNTER = 34;
	private static final int SEQ_BOBBER = 36;

	// Types (sprite groups) with a fixed role.
	private static final int TYPE_SPARKLE = 64;
	private static final int TYPE_SPLASH = 39;
	private static final int TYPE_TREE = 73;
	private static final int TYPE_CRATE = 50;
	private static final int TYPE_SIGN = 15;
	private static final int TYPE_GATE = 82;
	private static final int TYPE_RAFT = 95;
	private static final int TYPE_CAUGHT = 62;

	// Items: the stick (item 0) and the flint blade (the key item), the plank that crosses one
	// water tile (13), the drops of crates (14-18), bait (30), hearts and the shell the hermit wants.
	private static final int ITEM_KEY = 1;
	private static final int ITEM_FRUIT = 16;
	private static final int ITEM_ROPE = 15;
	private static final int ITEM_BAIT = 30;
	private static final int ITEM_HEART = 77;
	private static final int ITEM_TREAT = 68;

	// String ids of the play texts this class adds (LevelData.strings gives their text).
	private static final int STR_FOUND = 570361108;
	private static final int STR_LOCKED = 570361109;
	private static final int STR_FAINTED = 570361110;
	private static final int STR_RAFT_NEEDS = 570361111;
	private static final int STR_SAILED = 570361112;
	private static final int STR_NO_BAIT = 570361113;
	private static final int STR_GATE_OPEN = 570361114;

	private static final int MUSIC = 184549967;
	private static final int PLAYER_SPEED = 80;
	private static final int PLAYER_HEALTH = 100;
	private static final int SAVE_STORE = 1;
	/**
	 * loadSlot drops a save written with any other version.
	 */
	private static final int SAVE_VERSION = 1;

	/** The state GameEngine goes to after this frame; 0 stays. */
	public static int nextScreen;
	/** The screen ScreenState runs: 100 loading, 101 play, 103 a scene, 31 while paused. */
	public static int screenId;
	/** Set when play is left for the pause menu, so that the next 101 or 103 resumes it. */
	public static boolean returnPending;
	/** True while a level is loading (state 100); a state change then abandons the load. */
	public static boolean isLoading;
	/** The music started for play, or -1 when none is playing (the pause menu stops it). */
	public static int currentMusic = -1;
	/** The last play frame, kept as the pause menu's backdrop. */
	public static Image mainScreen;
	/** The open message box (a kind-2 object), or null. */
	public static GameObject currentDialog;
	/** The icon sprite of the open message, or null. */
	public static Sprite messageImage;
	/** The loading step of state 100; -1 when no level is loaded, 4 when loaded. */
	public static int phase = -1;

	public static int[] level;
	public static byte[] tileData;
	public static int mapCols;
	public static int mapRows;
	/** Map size in pixels. */
	public static int mapW;
	public static int mapH;
	/** The map id the rewards, spawn rectangles and triggers are keyed by. */
	public static int currentMap;
	/** The level whose rows of the GameData tables are read; kept when the caches are cleared. */
	public static int tableLevel;
	/** The level being played, or -1; MapRenderer draws the fishing shadow only in a level. */
	public static int levelIndex = -1;

	/** World pixel of the view's top-left corner. */
	public static int[] cameraPos = new int[2];
	/** A short jolt added to the view, which decays back to zero. */
	public static int[] baseOffsets = new int[2];
	/** The region the player is held in: left and top pixel; it is the view. */
	public static int[] bounds = new int[2];
	public static int boundsSize;
	public static int viewHeight;
	public static boolean clampToBounds;

	public static ObjectList objects = new ObjectList();
	public static Hashtable objectsById = new Hashtable();
	public static GameObject player;
	/** The object the action key acts on. */
	public static GameObject lead;
	/** A searchable object next to the player, searched when nothing is faced. */
	public static GameObject fallback;
	/** The creature the player talks to. */
	public static GameObject talkPartner;
	/** The nearest object in reach; an idle player turns to it. */
	public static GameObject target;
	/** The bobber while fishing. */
	public static GameObject bobber;
	/** The object the focus marker is drawn over. */
	public static GameObject activeActor;
	/** The raft once the player leaves on it. */
	public static GameObject exitObject;
	/** A gate while it opens; creatures wait. */
	public static GameObject gate;
	/** The item held up while its message shows; creatures wait. */
	public static GameObject heldItem;
	/** Kind-1 objects made per type since the level loaded. */
	public static byte[] kindCounts;
	/** Per level, per chaser of chasers: 1 once defeated. */
	public static short[][] enemyTable;
	/** Boxes in which creatures notice the player: one box that follows the player. */
	public static ObjectList zones = new ObjectList();
	/** Hint rectangles {map, row0, col0, row1, col1, string id}; bird spawns avoid them. */
	public static Vector triggers = new Vector();
	/** Per spawn rectangle of birdSpawns: used already. */
	public static boolean[] spawnUsed = new boolean[0];
	public static int spawnIndex = -1;
	/** Per map, records {x, y, type, new type} of objects taken, opened or broken. */
	public static Hashtable rewards = new Hashtable();

	public static int[] itemCounts = new int[80];
	public static int[] usedItems = new int[80];
	public static boolean attackQueued;
	/** The player plays a forced animation (being hit) and takes no input. */
	public static boolean beingHit;
	/** The player is hitting the lead. */
	public static boolean hitting;
	public static boolean searching;
	public static boolean talking;
	/** -1 no conversation, 0 the player waits in the talk pose, 1 an exchange is running. */
	public static int talkState = -1;
	public static int talkCount;
	/** The player stands still in a bush and is not seen. */
	public static boolean hidden;
	public static boolean cutscene;
	/** The player holds up a found item. */
	public static boolean holdingItem;
	/** 1 when the held-up item is a special one (the alternate pose). */
	public static int flavor;
	public static int playerRadius = 12;
	/** The follower's bob above its lane, in pixels. */
	public static int followOffset;
	/** The fish species after the bait, or -1 when nothing bites. */
	public static int fishSpecies = -1;
	/** The size of the hooked fish in cm. */
	public static int fishSize;
	/** 1 when the treat bag is full, so talks drop no treats. */
	public static int noTreats;
	/** Birds of the flock still in the map. */
	public static int birdsLeft;
	/** Ms until the next flock may start. */
	public static int timer;

	/** The encounter's stage, see GameObject.updateEncounter. */
	public static int encounterStage;
	public static int escapeTimer = -1;
	public static int escapeCounter;
	/** The fishing line is drawn. */
	public static boolean lineShown;

	/** Screen y of hint boxes; the player carries it in params[4] (it is the one that hides). */
	public static int hintY = 30;
	/** Message icons by sequence id. */
	public static Icon[] icons;
	public static int overlayAlpha;
	/** The part of the day: 0 morning, 1 noon, 2 evening, 3 night. */
	public static int dayPart;
	public static boolean cheatEnabled;
	/** The focus marker is shown. */
	public static boolean focusShown;
	public static Sprite focusEntity;
	public static Sprite focusAnimation;

	private static boolean busy;
	private static SpriteImage pauseBackdrop;
	private static byte[] savedGame;
	private static int savedLevel;
	private static int nextId;
	private static int dayTime;
	private static int endTimer;
	private static boolean[] triggerShown;
	private static Vector pendingMessages = new Vector();
	private static GameObject zone;
	private static boolean restoring;
	private static boolean sailed;
	private static int[] scratch = new int[2];

	/** A message box icon: the sprite of an object, measured for the text wrap. */
	public static final class Icon {
		public final Sprite sprite;

		Icon(int type) {
			if (!SpriteTable.isActive(type, 0)) {
				SpriteTable.activate(type, 0);
			}
			sprite = new Sprite(type, 0);
			sprite.setAnimationLooping(0, true);
		}

		/** Width in pixels of the icon's current frame. */
		public int measure() {
			sprite.offsetX = 0;
			sprite.offsetY = 0;
			sprite.measureBounds();
			return Sprite.bounds[4];
		}
	}

	// ---------------------------------------------------------------- flow

	/**
	 * Builds the given state. 100 starts loading: the saved game when GameEngine came through
	 * continue (exitMode -1), otherwise a new game on the level state 20 chose (exitMode, when it
	 * names a level) or the first. 101 and 103 resume play after the pause menu, or carry on play.
	 */
	public static void handleCommand(int state) {
		if (state == 100) {
			clearCaches();
			isLoading = true;
			// Restoring needs both the continue path and a readable save; otherwise a new game
			// loads.
			restoring = GameEngine.exitMode == -1 && hasSaveData();
			phase = 0;
			screenId = 100;
			SoftKeys.setLabels(0);
			// A timed demo game's time runs from its start, pauses included (GameEngine.paint
			// keeps counting outside play).
			GameMain.pauseStart = System.currentTimeMillis();
			return;
		}
		// Play without a level becomes a load.
		if (level == null) {
			// Play without a level (a load the pause interrupted): load it first.
			handleCommand(100);
			return;
		}
		screenId = state;
		if (returnPending) {
			returnPending = false;
			GameMain.needsFullRepaint = true;
		}
		// A sound effect or the pause menu sets currentMusic to -1, so the music starts again
		// here.
		if (currentMusic == -1) {
			playMusic(MUSIC);
		}
		setLabels();
	}

	/** One frame of the current screen. */
	public static void updateScreen(int dt) {
		nextScreen = 0;
		// Checked before anything else, so an expired demo stops even a load.
		if (demoExpired()) {
			// The trial ends here: the expired prompt (35) offers the upgrade instead of play.
			GameEngine.infoText = GameMain.demoTimeExpPrompt;
			nextScreen = 35;
		} else if (screenId == 100) {
			loadStep();
		} else if (level != null && (screenId == 101 || screenId == 103)) {
			play(dt);
		}
	}

	/**
	 * True in demo mode once no game is left (state 29 counts below zero) or the demo game's time
	 * is used up.
	 */
	private static boolean demoExpired() {
		if (!GameMain.demoFlags[2]) {
			return false;
		}
		if (GameMain.gamesRemaining < -1) {
			// The count is stored in a byte: held at -1 so that it never wraps round to games.
			GameMain.gamesRemaining = -1;
			SaveStore.writeRecord(3, 1, new byte[] { -1 });
		}
		// pauseDuration is the time since the demo game started, which is what the time limit is
		// checked against.
		GameMain.pauseDuration = System.currentTimeMillis() - GameMain.pauseStart;
		return (GameMain.demoGameLimit > 0 && GameMain.gamesRemaining < 0)
				|| (GameMain.demoTimed && GameMain.pauseDuration >= GameMain.demoTimeLimitMs);
	}

	/**
	 * Pauses play: the frame is kept as the pause backdrop, the player stops, the game is saved
	 * (so quitting from the pause menu keeps it), and play returns to the given screen.
	 */
	public static void pause(int screen) {
		screenId = screen;
		if (player != null) {
			player.resetMotion();
			SoftKeys.markReleased(-1);
			try {
				// When the backdrop cannot be made, mainScreen is null; the game is still saved.
				mainScreen = Image.createImage(GameMain.canvasWidth, GameMain.bufferHeight);
				paintScreen(mainScreen.getGraphics());
				pauseBackdrop = new SpriteImage(mainScreen);
				GameEngine.backdrop = pauseBackdrop;
			} catch (Exception e) {
				mainScreen = null;
			}
			// Saved after the backdrop, so quitting from the pause menu keeps the game.
			saveGame();
		}
	}

	/** Abandons a level load that a state change interrupted. */
	public static void shutdown() {
		isLoading = false;
		clearCaches();
	}

	/** Drops the loaded level and every object; the saved game stays. */
	public static void clearCaches() {
		// The menus must not keep the last play frame as their backdrop.
		if (GameEngine.backdrop != null && GameEngine.backdrop == pauseBackdrop) {
			GameEngine.backdrop = null;
		}
		pauseBackdrop = null;
		mainScreen = null;
		objects.clear();
		objectsById.clear();
		zones.clear();
		triggers.removeAllElements();
		pendingMessages.removeAllElements();
		player = lead = fallback = talkPartner = target = bobber = activeActor = exitObject = gate = heldItem = null;
		currentDialog = null;
		messageImage = null;
		level = null;
		tileData = null;
		levelIndex = -1;
		phase = -1;
		busy = false;
		lineShown = false;
		focusShown = false;
		cutscene = false;
		// The player's state flags are reset with the level, so a new load never starts
		// mid-action.
		attackQueued = beingHit = hitting = searching = talking = hidden = holdingItem = false;
		talkState = -1;
		encounterStage = 0;
		escapeTimer = -1;
		spawnIndex = -1;
		birdsLeft = 0;
		timer = 0;
	}

	/** Starts the play music id; -1 (nothing was playing) starts nothing. */
	public static void playMusic(int id) {
		if (id >= 0) {
			Sound.play(id, true);
			currentMusic = Sound.soundEnabled ? id : -1;
		}
	}

	private static void setLabels() {
		// Right soft key: the pause menu; left: OK while a message is open.
		SoftKeys.setLabels(currentDialog != null ? 9 : 8);
	}

	/**
	 * Loads over four frames so that the screen can repaint in between: 0 the map, 1 the sprite
	 * sheets, 2 the objects (new or saved), 3 the view and the start of play.
	 */
	private static void loadStep() {
		if (phase == 0) {
			// An index outside levelHeaders falls back to level 0.
			int index = restoring ? savedLevel : GameEngine.exitMode;
			if (index < 0 || index >= GameData.levelHeaders.length) {
				index = 0;
			}
			loadLevel(index);
			phase = 1;
		} else if (phase == 1) {
			MapRenderer.init();
			MapRenderer.loadSpriteSet(level[4]);
			SpriteTable.activate(98, 0);
			focusEntity = new Sprite(98, 0);
			focusEntity.setAnimationLooping(2, true);
			focusAnimation = new Sprite(98, 0);
			focusAnimation.setAnimationLooping(1, false);
			phase = 2;
		} else if (phase == 2) {
			boolean restored = restoring && restoreGame();
			if (!restored) {
				newGame();
			}
			phase = 3;
		} else if (phase == 3) {
			// Runs after phase 2 made the player, since the view is placed on it.
			refreshCamera();
			isLoading = false;
			phase = 4;
			cheatEnabled = GameMain.cheatsEnabled;
			playMusic(MUSIC);
			// A new game opens with the walk up the beach; a saved one goes straight to play.
			nextScreen = cutscene ? 103 : 101;
		}
	}

	/**
	 * Reads level index from the GameData tables (LevelData writes the same layout):
	 * <ul>
	 * <li>levelHeaders[L] = {cols, rows, start row, start col, surface type, first object, object count}</li>
	 * <li>levelTiles[L]: tile id per cell, row major (the surface sheet's animation; 255 none)</li>
	 * <li>cellFlags[L]: cell bits per cell: 1 floor, 2 water, 4 drawn, 8 tall grass, 16 rock,
	 * 32 bush (hides), 64 slope (height blends towards the row above)</li>
	 * <li>groundHeights[L]: ground height per cell, in tiles</li>
	 * <li>levelObjects: 10 shorts per level object {level, sequence, row, col, layer, item that lures it,
	 * health or hits, damage, reward item or sign text entry, flags 1 wander 2 throw 4 chase}</li>
	 * <li>templates[seq] = {kind, type, width, height}: what a sequence id makes</li>
	 * <li>animationFrames[seq] = {seq, mode, animations...} as GameObject reads them</li>
	 * <li>turnRows[facing]: the directions that keep that facing's animation</li>
	 * <li>pickupItems[type]: item a pickup of that type gives, -1 none; effectKinds[type]: the
	 * kind of a one-shot effect of that type (3, 5 or 11)</li>
	 * <li>itemTable: 6 ints per item {name string id, type, ...}</li>
	 * <li>fishTable: 8 shorts per fish {item, min cm, max cm, bite %, 0, 0, 0, pull speed}</li>
	 * <li>levelSettings: 5 per level {music, dusk overlay 1, ms per part of the day, first fish, fish count}</li>
	 * <li>birdSpawns: bird spawn rectangles {map, col0, row0, col1, row1}</li>
	 * <li>hintTriggers: 6 ints per hint trigger {map, row0, col0, row1, col1, string entry}</li>
	 * <li>chasers[L]: object indices of the level's chasers (enemyTable keeps their defeats)</li>
	 * <li>scripts: one row per scripted object {object index, then 5 per command}</li>
	 * <li>objectGroups, effectGroups: the sprite groups activated when the game loads</li>
	 * </ul>
	 */
	private static void loadLevel(int index) {
		level = GameData.levelHeaders[index];
		levelIndex = index;
		currentMap = index;
		tableLevel = index;
		mapCols = level[0];
		mapRows = level[1];
		// Tiles are 24 pixels: 30 columns make a map 720 pixels wide.
		mapW = mapCols * 24;
		mapH = mapRows * 24;
		tileData = GameData.levelTiles[index];
		viewHeight = GameMain.bufferHeight;
		boundsSize = viewHeight;
		clampToBounds = true;
		kindCounts = new byte[133];
		icons = new Icon[GameData.animationFrames.length];
		spawnUsed = new boolean[GameData.birdSpawns.length];
		triggers.removeAllElements();
		// Hint triggers come 6 ints each. A trailing partial record is skipped: 18 ints make 3
		// triggers.
		for (int i = 0; i + 5 < GameData.hintTriggers.length; i += 6) {
			int[] t = new int[6];
			System.arraycopy(GameData.hintTriggers, i, t, 0, 6);
			triggers.addElement(t);
		}
		triggerShown = new boolean[triggers.size()];
		// The notice zone is a 120 by 120 box that play moves onto the player each frame.
		zone = GameObject.create(0, 0, 0);
		zone.setSize(120, 120);
		zones.clear();
		zones.add(zone);
		dayTime = 0;
		dayPart = 0;
		overlayAlpha = 0;
	}

	/** A new game: fresh items, the level's objects, and the walk up the beach. */
	private static void newGame() {
		for (int i = 0; i < itemCounts.length; i++) {
			itemCounts[i] = 0;
			usedItems[i] = 0;
		}
		rewards.clear();
		for (int i = 0; i < enemyTable.length; i++) {
			for (int j = 0; j < enemyTable[i].length; j++) {
				enemyTable[i][j] = 0;
			}
		}
		talkCount = 0;
		fishSize = 0;
		sailed = false;
		player = makePlayer(level[2], level[3]);
		buildObjects();
		// The intro: the player walks two tiles up from the shore.
		if (isClear(level[2] - 2, level[3])) {
			cutscene = true;
			player.componentPath[0] = new int[] { level[2] - 2, level[3] };
			player.states[5] = 0;
			player.states[1] = 0;
			player.sprite.setAnimationLooping(GameData.animationFrames[SEQ_PLAYER][6], true);
		}
	}

	private static GameObject makePlayer(int row, int col) {
		// The centre of the tile: column 14 is 14 * 24 + 12 = 348 px, or 356352 in fixed point.
		GameObject p = newObject(SEQ_PLAYER, 0, (col * 24 + 12) << 10, (row * 24 + 12) << 10);
		p.params[6] = PLAYER_HEALTH;
		p.params[4] = hintY;
		// -1: the player is not a level record, so record lookups skip it.
		p.index = -1;
		addObject(p, true);
		return p;
	}

	/** Makes the level's objects, leaving out what the rewards and enemyTable say is gone. */
	private static void buildObjects() {
		int first = level[5];
		int count = level[6];
		Vector taken = (Vector) rewards.get(new Integer(currentMap));
		for (int i = first; i < first + count; i++) {
			// Records are 10 shorts each.
			int r = i * 10;
			int seq = GameData.levelObjects[r + 1];
			int x = (GameData.levelObjects[r + 3] * 24 + 12) << 10;
			int y = (GameData.levelObjects[r + 2] * 24 + 12) << 10;
			int chaser = chaserSlot(i);
			// A defeated chaser is not made again.
			if (chaser >= 0 && enemyTable[tableLevel][chaser] != 0) {
				continue;
			}
			GameObject o = newObject(seq, GameData.levelObjects[r + 4], x, y);
			setupRecord(o, i);
			boolean used = false;
			for (int k = 0; taken != null && k < taken.size(); k++) {
				int[] rec = (int[]) taken.elementAt(k);
				// An object counts as taken when a reward record has its exact fixed-point
				// position and type.
				if (rec[0] == x && rec[1] == y && rec[2] == o.type) {
					used = true;
				}
			}
			if (used) {
				// Searched chests stay open and bare trees stay; everything else was taken.
				if (o.kind == 9) {
					o.states[1] = -1;
					o.flags[1] = true;
					o.sprite.setAnimation(1);
				} else if (o.type == TYPE_TREE) {
					o.states[1] = -1;
				} else {
					continue;
				}
			}
			addObject(o, true);
		}
	}

	/** The record's settings that newObject does not know: health, hits, flags and scripts. */
	private static void setupRecord(GameObject o, int index) {
		int r = index * 10;
		o.index = index;
		int health = GameData.levelObjects[r + 6];
		int recFlags = GameData.levelObjects[r + 9];
		if (o.kind == 1) {
			// A record health of 0 keeps newObject's 1.
			if (health > 0) {
				o.params[6] = health;
			}
			o.flags[7] = (recFlags & REC_CHASER) != 0;
			// params[5] is the first wander or throw delay, 0.5 to 2 s, so creatures do not all
			// move at once.
			o.params[5] = Util.random(500, 2000);
			int[][] script = scriptFor(index);
			if (script != null) {
				o.scripts[0] = script;
			}
		} else if (o.kind == 9) {
			o.states[1] = 0;
		} else if (o.kind == 10) {
			o.flags[2] = true;
			o.states[2] = -1;
		} else if (health > 0) {
			// Trees and crates count their hits down in states[1].
			o.states[1] = (byte) health;
		}
	}

	private static int chaserSlot(int index) {
		short[] chasers = GameData.chasers[tableLevel];
		for (int i = 0; i < chasers.length; i++) {
			if (chasers[i] == index) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A script is rows of commands after a header row {count, 0, 0, 0, 0, current}: {6, 0, 0, 0,
	 * shown} says something (the bubble shows unless shown is 1), {7, r0, c0, r1, c1} walks a
	 * straight span, {13, 1} ends a block and starts again.
	 */
	private static int[][] scriptFor(int index) {
		for (int i = 0; i < GameData.scripts.length; i++) {
			short[] row = GameData.scripts[i];
			if (row.length > 0 && row[0] == index) {
				// Column 0 is the object index, then 5 shorts per command: the villager's 26
				// shorts make 5 commands and a script of 6 rows.
				int commands = (row.length - 1) / 5;
				int[][] script = newFrames(commands + 1, false);
				for (int c = 0; c < commands; c++) {
					script[c + 1] = new int[5];
					for (int k = 0; k < 5; k++) {
						script[c + 1][k] = row[1 + c * 5 + k];
					}
				}
				return script;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- play

	private static void play(int dt) {
		if (SoftKeys.wasPressed(KEY_MENU)) {
			// The pause menu, as the host's pause does it; 103 keeps its own target.
			returnPending = true;
			// The pause menu returns to 103 during a scene; -1 is GameMain's target for plain
			// play.
			GameMain.nextScreen = screenId == 103 ? 103 : -1;
			pause(screenId);
			// 31 matches neither 100 nor 101/103, so updateScreen does nothing until the next
			// handleCommand.
			screenId = 31;
			nextScreen = 31;
			return;
		}
		// The notice zone follows the player.
		zone.posX = player.posX;
		zone.posY = player.posY;
		if (currentDialog != null) {
			updateDialog(dt);
		} else if (!cutscene) {
			handleInput();
		}
		updateTarget();
		// Objects may remove themselves or add others while updating, so a copy is walked.
		GameObject[] all = new GameObject[objects.count];
		System.arraycopy(objects.items, 0, all, 0, objects.count);
		for (int i = 0; i < all.length; i++) {
			// Objects other than creatures and the player always get world updates. Other
			// creatures are frozen while an item is held up or a gate opens, but still get their
			// own update.
			if (all[i].kind != 1 || all[i] == player || (heldItem == null && gate == null)) {
				updateCreature(all[i], dt);
			}
			all[i].update(dt);
		}
		// The held item is not in objects, so it is updated here.
		if (heldItem != null) {
			heldItem.update(dt);
		}
		collectPickups();
		updateTalk();
		updateGate();
		updateFishing(dt);
		updateEncounter();
		updateFlock(dt);
		updateDay(dt);
		checkTriggers();
		updateScene();
		if (player == null) {
			// The game has ended: the level is gone.
			return;
		}
		// Talks drop no treats once 9 are carried.
		noTreats = itemCounts[ITEM_TREAT] >= 9 ? 1 : 0;
		// Hiding needs both a bush cell and standing still.
		hidden = (getTileType(player.tileRow(), player.tileCol()) & CELL_BUSH) != 0
				&& !player.isMoving();
		// Fainting waits for the hit animation and for any open message to close.
		if (player.params[6] == 0 && !beingHit && currentDialog == null) {
			faint();
		}
		followCamera();
		MapRenderer.updateSprites(dt);
		focusAnimation.advance(dt);
		focusEntity.advance(dt);
	}

	/**
	 * The direction keys walk the player (diagonals as fast as straight lines) and the fire key
	 * acts; a hit player, or one on a path, takes no keys.
	 */
	private static void handleInput() {
		if (beingHit) {
			player.velX = 0;
			player.velY = 0;
			return;
		}
		// A player on a path, such as a plank crossing, takes no keys until it arrives.
		if (player.componentPath[0] != null) {
			return;
		}
		// While fishing, fire and the left soft key only reel.
		if (busy) {
			if (SoftKeys.wasPressed(KEY_FIRE) || SoftKeys.wasPressed(KEY_SOFT)) {
				reel();
			}
			return;
		}
		int dx = 0;
		int dy = 0;
		// While hitting, searching or talking, no direction is read, so the velocity below is 0.
		if (!hitting && !searching && !talking) {
			if (SoftKeys.isHeld(KEY_LEFT)) {
				dx = -1;
			} else if (SoftKeys.isHeld(KEY_RIGHT)) {
				dx = 1;
			}
			if (SoftKeys.isHeld(KEY_UP)) {
				dy = -1;
			} else if (SoftKeys.isHeld(KEY_DOWN)) {
				dy = 1;
			}
		}
		// 724 is 1024 / sqrt(2): a diagonal step is as fast as a straight one.
		int speed = dx != 0 && dy != 0 ? PLAYER_SPEED * 724 >> 10 : PLAYER_SPEED;
		// Example: a diagonal step moves at 80 * 724 >> 10 = 56 on each axis.
		player.velX = dx * speed;
		player.velY = dy * speed;
		if (dx != 0 || dy != 0) {
			// Walking away ends a waiting conversation.
			if (talkState == 0) {
				talkState = -1;
			}
			return;
		}
		// Fire acts only when the player is not walking.
		if (SoftKeys.wasPressed(KEY_FIRE)) {
			act();
		}
	}

	/**
	 * The action key: acts on the faced object (lead), or the searchable one beside the player
	 * (fallback): search, hit, talk, open, read, board; or, facing water, casts with bait; or
	 * swings the stick when armed.
	 */
	private static void act() {
		if (talking || hitting || searching || attackQueued) {
			return;
		}
		// probe gives the tile in front as {row, col, cell index}.
		int[] front = player.probe(false);
		lead = objectAt(front[0], front[1]);
		GameObject o = lead != null ? lead : fallback;
		if (o != null) {
			// The player turns to what it acts on.
			player.states[1] = chaseDir(player.tileRow(), player.tileCol(), o.tileRow(), o.tileCol());
		}
		if (o != null && (o.kind == 9 || o.kind == 10)) {
			searching = true;
			target = null;
			restartPlayer();
		} else if (lead == null) {
			int[] bridge = player.probe(true);
			if (isWater(front[2])) {
				// The tile beyond the water: from row 10 facing row 9, r is 8.
				int r = front[0] + front[0] - player.tileRow();
				int c = front[1] + front[1] - player.tileCol();
				// The plank bridges one tile of water: the player walks over it, onto ground that no
				// object stands on (a walk ends unpushed, and a push out of an object could end in water).
				if (bridge != null && bridge[2] != -1 && itemCounts[13] > 0 && isClear(r, c) && objectAt(r, c) == null) {
					player.componentPath[0] = new int[] { front[0], front[1], r, c };
					player.states[5] = 0;
					// The plank stays in itemCounts; only usedItems counts the crossing.
					usedItems[13]++;
				} else {
					cast();
				}
			} else if (armed()) {
				swing();
			}
		} else if (lead.type == TYPE_TREE || lead.type == TYPE_CRATE) {
			lead.flags[1] = false;
			lead.flags[3] = false;
			hitting = true;
			restartPlayer();
		} else if (lead.type == TYPE_GATE) {
			// A gate with no box is already open, so there is nothing to act on.
			if (lead.sizeW == 0) {
				lead = null;
			} else if (hasKey()) {
				gate = lead;
				// Cutting the gate counts a use of the blade but keeps it.
				usedItems[ITEM_KEY]++;
				gate.sprite.setAnimationLooping(1, false);
				showMessage(Localiser.loadString(STR_GATE_OPEN), hintY, true);
			} else {
				showMessage(Localiser.loadString(STR_LOCKED));
			}
		} else if (lead.type == TYPE_SIGN) {
			lead.sprite.setAnimationLooping(1, false);
			// The record's text entry plus LevelData.STR: the sign's 1307 gives 570361115.
			showMessage(Localiser.loadString(570359808 + GameData.levelObjects[lead.index * 10 + 8]), lead);
		} else if (lead.type == TYPE_RAFT) {
			board(lead);
		} else if (lead.kind == 1 && (lead.flags[7] || lead.states[7] == SEQ_ENCOUNTER)) {
			if (armed()) {
				swing();
			}
		} else if (lead.kind == 1 && lead.states[7] != SEQ_FOLLOWER) {
			talk(lead);
		}
	}

	private static void restartPlayer() {
		player.velX = 0;
		player.velY = 0;
		player.updateSprite(true);
	}

	private static boolean armed() {
		return itemCounts[0] > 0 && hasKey();
	}

	/** A swing of the armed stick hurts the creature in front: 10 a hit. */
	private static void swing() {
		attackQueued = true;
		restartPlayer();
		int[] front = player.probe(false);
		for (int i = 0; i < objects.count; i++) {
			GameObject o = objects.items[i];
			if (o.kind == 1 && o != player && (o.flags[7] || o.states[7] == SEQ_ENCOUNTER) && o.params[6] > 0
					&& (inTile(o, front[0], front[1]) || inTile(o, player.tileRow(), player.tileCol()))) {
				o.hit(10);
				playSound(0);
				// A chaser's defeat is recorded so buildObjects leaves it out. The boar's 30
				// health takes three swings.
				if (o.flags[7] && o.params[6] == 0) {
					int slot = chaserSlot(o.index);
					if (slot >= 0) {
						enemyTable[tableLevel][slot] = 1;
					}
				}
			}
		}
	}

	private static void talk(GameObject o) {
		if (talkPartner != o) {
			// Talking to someone new starts the count again.
			talkCount = 0;
		}
		talkPartner = o;
		o.resetMotion();
		o.componentPath[0] = null;
		o.states[5] = -1;
		o.sprite.setAnimationLooping(0, true);
		talking = true;
		talkState = 1;
		restartPlayer();
	}

	/**
	 * An exchange lasts the player's talk animation, so one press makes at most one (none when the
	 * creature is not in its idle pose); then the conversation waits and the creature goes back
	 * to its idle pose.
	 */
	private static void updateTalk() {
		if (talking && talkState == 1 && (talkPartner == null || player.sprite.isFinished())) {
			talkState = -1;
		}
		// 49152 is 48 px, two tiles apart by the sum of the two axes.
		if (talkState == 0 && (talkPartner == null || Math.abs(talkPartner.posX - player.posX) + Math.abs(talkPartner.posY - player.posY) > 49152)) {
			talkState = -1;
			player.stop();
		}
		if (talkPartner != null && talkPartner.sprite.isFinished()) {
			if (talkPartner.sprite.animation == 2) {
				// The third exchange: the creature leaves, happy.
				spawnEffect(talkPartner.posX, talkPartner.posY, TYPE_SPARKLE);
				remove(talkPartner, true);
				talkState = -1;
			} else if (talkPartner.sprite.animation == 1) {
				talkPartner.sprite.setAnimationLooping(0, true);
			}
		}
	}

	/** The object whose box or centre is in tile (row, col), ignoring the player and effects. */
	private static GameObject objectAt(int row, int col) {
		GameObject best = null;
		for (int i = 0; i < objects.count; i++) {
			GameObject o = objects.items[i];
			// Effects (kinds 3, 5, 11), projectiles (13), birds (14), the follower and objects
			// without a sprite are never acted on.
			if (o == player || o.kind == 3 || o.kind == 5 || o.kind == 11 || o.kind == 13 || o.kind == 14
					|| o.states[7] == SEQ_FOLLOWER || o.sprite == null) {
				continue;
			}
			// A kind-0 object without a box is skipped unless it is a sign. The last match in the
			// list wins.
			if (o.kind == 0 && o.sizeW == 0 && o.type != TYPE_SIGN) {
				continue;
			}
			if (inTile(o, row, col)) {
				best = o;
			}
		}
		return best;
	}

	private static boolean inTile(GameObject o, int row, int col) {
		int x = col * 24 << 10;
		int y = row * 24 << 10;
		if (o.tileRow() == row && o.tileCol() == col) {
			return true;
		}
		// 24576 is one 24-pixel tile in fixed point.
		return o.sizeW > 0 && overlapsRect(x, y, 24576, 24576, o.posX + o.offX, o.posY + o.offY, o.sizeW, o.sizeH);
	}

	/** The nearest interactable in reach becomes the target; an unsearched one is the fallback. */
	private static void updateTarget() {
		GameObject near = null;
		GameObject search = null;
		// 36864 is 36 px, one and a half tiles, counted as the sum of the two axes.
		int best = 36864;
		int bestSearch = 36864;
		for (int i = 0; i < objects.count; i++) {
			GameObject o = objects.items[i];
			if (o == player || o.sizeW == 0 || o.sprite == null || o.states[7] == SEQ_FOLLOWER
					|| (o.kind == 9 || o.kind == 10) && o.flags[1]) {
				// A searched chest or crab is nothing to act on: the player need not turn to it.
				continue;
			}
			int d = Math.abs(o.posX - player.posX) + Math.abs(o.posY - player.posY);
			if (d < best) {
				best = d;
				near = o;
			}
			if ((o.kind == 9 || o.kind == 10) && d < bestSearch) {
				bestSearch = d;
				search = o;
			}
		}
		// No target while searching, so the player does not turn away.
		target = searching ? null : near;
		fallback = search;
	}

	/** Per-creature work that GameObject leaves to the world: wandering, throwing, scripts. */
	private static void updateCreature(GameObject o, int dt) {
		// Not while this crab is the one being searched.
		if (o.kind == 10 && !o.flags[2] && o.states[2] == -1 && !(searching && (lead == o || fallback == o))) {
			// A crab that gave its bait scuttles away in two hops and is gone.
			int[] away = awayFromPlayer(o);
			o.params[3] = away[0] * 40;
			o.params[4] = away[1] * 40;
			o.states[2] = 0;
			// With no box it can no longer be acted on or block a walk.
			o.sizeW = o.sizeH = o.offX = o.offY = 0;
			o.sprite.setAnimationLooping(3, false);
			return;
		}
		// A creature in conversation stands still.
		if (o.kind != 1 || o == player || o.params[6] <= 0 || o == talkPartner && talkState >= 0) {
			return;
		}
		// An object from no record has no record flags.
		int recFlags = o.index >= 0 ? GameData.levelObjects[o.index * 10 + 9] : 0;
		if ((recFlags & REC_WANDER) != 0 && !o.flags[7] && o.componentPath[0] == null) {
			// params[5] is the timer for both wandering and throwing.
			o.params[5] -= dt;
			if (o.params[5] <= 0) {
				// A new goal up to 3 tiles away on each axis, taken only when it is clear.
				int row = o.tileRow() + Util.random(-3, 3);
				int col = o.tileCol() + Util.random(-3, 3);
				if (isClear(row, col)) {
					o.setPath(row, col);
				}
				o.params[5] = Util.random(1500, 4000);
			}
		}
		if ((recFlags & REC_THROWS) != 0) {
			o.params[5] -= dt;
			int d = Math.abs(o.posX - player.posX) + Math.abs(o.posY - player.posY);
			// 98304 is 96 px, four tiles. A throw needs play (101), a visible player and one who
			// has not fainted.
			if (o.params[5] <= 0 && d < 98304 && !hidden && screenId == 101 && player.params[6] > 0) {
				throwAt(o);
				o.params[5] = 2500;
			}
		}
		if (o.scripts[0] != null) {
			runScript(o, dt);
		}
	}

	/** A coconut arcs from o to where the player stands, landing in one second. */
	private static void throwAt(GameObject o) {
		GameObject p = newObject(SEQ_PROJECTILE, 0, o.posX, o.posY);
		// Per ms the object moves 120 * path / 1024: the whole distance over 1000 ms.
		p.componentPath[0] = new int[] { (int) ((long) (player.posX - o.posX) * 1024 / 120000),
				(int) ((long) (player.posY - o.posY) * 1024 / 120000), -210 };
		addObject(p, false);
		// 24576: it starts 24 px above the ground.
		p.elevation = 24576;
	}

	private static int[] awayFromPlayer(GameObject o) {
		int dx = o.posX - player.posX;
		int dy = o.posY - player.posY;
		// A creature directly above or below goes right: dx 0 gives 1. The result is the shared
		// scratch array, so it must be read before the next call.
		scratch[0] = dx == 0 ? 1 : dx > 0 ? 1 : -1;
		scratch[1] = dy == 0 ? 0 : dy > 0 ? 1 : -1;
		return scratch;
	}

	/**
	 * Runs o's script: a say command waits 3 s (its bubble shows through GameObject's overlay), a
	 * walk waits until its span is free and then walks it, an end block starts again.
	 */
	private static void runScript(GameObject o, int dt) {
		int[][] script = o.scripts[0];
		int[] head = script[0];
		// head[5] is the current command; head[4] counts ms for a say, or is 1 while a walk is
		// under way.
		int[] cmd = script[head[5] + 1];
		if (cmd[0] == 6) {
			head[4] += dt;
			if (head[4] >= 3000) {
				head[4] = 0;
				head[5]++;
			}
		} else if (cmd[0] == 7) {
			if (o.componentPath[0] == null) {
				// The path has ended after a walk started, so the next command follows.
				if (head[4] == 1) {
					head[4] = 0;
					head[5]++;
				} else if (isFreeSpan(cmd) && o.tileRow() == cmd[1] && o.tileCol() == cmd[2]) {
					o.componentPath[0] = new int[] { cmd[1], cmd[2], cmd[3], cmd[4] };
					o.states[5] = 0;
					head[4] = 1;
				} else if (isFreeSpan(cmd)) {
					o.setPath(cmd[1], cmd[2]);
				}
			}
		} else {
			// {13, 1} starts again at command 0; any other command is skipped.
			head[5] = cmd[0] == 13 && cmd[1] == 1 ? 0 : head[5] + 1;
		}
		// Running past the last command wraps to the first.
		if (head[5] + 1 >= script.length) {
			head[5] = 0;
		}
	}

	/** Walking over a pickup takes it; landed drops too. */
	private static void collectPickups() {
		int px = player.posX + player.offX;
		int py = player.posY + player.offY;
		// Walked backwards because take can remove the current object.
		for (int i = objects.count - 1; i >= 0; i--) {
			GameObject o = objects.items[i];
			// Trees are left out; their fruit is taken through collectItem.
			boolean pickup = o.kind == 0 && o.type < GameData.pickupItems.length && GameData.pickupItems[o.type] >= 0
					&& !o.flags[0] && o.type != TYPE_TREE;
			// A drop is taken only once it has landed: stage 3 or more, at no elevation.
			boolean drop = o.kind == 8 && o.states[1] >= 3 && o.elevation <= 0 && !o.flags[0];
			// A 16-pixel box around the pickup's centre, against the player's box.
			if ((pickup || drop) && overlapsRect(o.posX - 8192, o.posY - 8192, 16384, 16384, px, py,
					player.sizeW, player.sizeH)) {
				take(o);
			}
		}
	}

	private static void take(GameObject o) {
		int item = GameData.pickupItems[o.type];
		o.flags[0] = true;
		if (item == ITEM_HEART) {
			// A heart heals 25, capped at 100.
			player.params[6] = Math.min(PLAYER_HEALTH, player.params[6] + 25);
		}
		give(item, 1);
		playSound(184549820);
		if (o.type == 87 || o.type == 88) {
			// GameObject plays these out (frames 2 and 3) and records them.
			o.sprite.setAnimationLooping(2, false);
		} else {
			// Only level objects are recorded, so only they stay gone on a reload.
			if (o.index >= 0) {
				record(o.posX, o.posY, o.type, o.type);
			}
			spawnEffect(o.posX, o.posY, TYPE_SPARKLE);
			remove(o, true);
		}
		if (o.kind == 0 && o.index >= 0 && item < 20) {
			// Tools found in the level are held up with their name.
			holdUp(o.type, item);
		}
	}

	private static void holdUp(int type, int item) {
		// Shown 20 px above the player.
		heldItem = GameObject.create(0, player.posX, player.posY - (20 << 10));
		heldItem.setType(type);
		heldItem.sizeW = heldItem.sizeH = heldItem.offX = heldItem.offY = 0;
		holdingItem = true;
		flavor = item == ITEM_KEY ? 1 : 0;
		player.resetMotion();
		player.updateSprite(true);
		showMessage(PropertyUtil.format(Localiser.loadString(STR_FOUND), new String[] { itemName(item) }));
	}

	private static String itemName(int item) {
		// An item without a name shows as its number.
		if (item * 6 < GameData.itemTable.length && GameData.itemTable[item * 6] != 0) {
			return Localiser.loadString(GameData.itemTable[item * 6]);
		}
		return "" + item;
	}

	private static void give(int item, int count) {
		if (item >= 0 && item < itemCounts.length) {
			// Counts are capped at 99; an item id outside 0..79 is ignored.
			itemCounts[item] = Math.min(99, itemCounts[item] + count);
		}
	}

	private static void record(int x, int y, int type, int newType) {
		Integer key = new Integer(currentMap);
		Vector list = (Vector) rewards.get(key);
		if (list == null) {
			list = new Vector();
			rewards.put(key, list);
		}
		// Records are only added, one list per map.
		list.addElement(new int[] { x, y, type, newType });
	}

	/** An opening gate freezes the creatures; once open it lets everyone through. */
	private static void updateGate() {
		if (gate != null && gate.sprite.isFinished()) {
			// Without a box the gate no longer blocks walks or isFreeSpan.
			gate.sizeW = gate.sizeH = gate.offX = gate.offY = 0;
			record(gate.posX, gate.posY, gate.type, gate.type);
			gate = null;
		}
	}

	private static void board(GameObject raft) {
		// Boarding needs 3 fruit and 1 rope, the counts STR_RAFT_NEEDS names.
		if (itemCounts[ITEM_FRUIT] >= 3 && itemCounts[ITEM_ROPE] >= 1) {
			// The departure scene: the player walks onto the raft and sails.
			exitObject = raft;
			cutscene = true;
			// The supplies go on board.
			itemCounts[ITEM_FRUIT] -= 3;
			itemCounts[ITEM_ROPE]--;
			usedItems[ITEM_FRUIT] += 3;
			usedItems[ITEM_ROPE]++;
			screenId = 103;
			nextScreen = 103;
			player.componentPath[0] = new int[] { player.tileRow(), player.tileCol(), raft.tileRow(), raft.tileCol() };
			player.states[5] = 0;
			// The raft's box is cleared so the walk reaches its tile.
			raft.sizeW = raft.sizeH = raft.offX = raft.offY = 0;
		} else {
			showMessage(Localiser.loadString(STR_RAFT_NEEDS));
		}
	}

	/** Ends the scenes: the intro walk hands over to play, the departure ends the game. */
	private static void updateScene() {
		if (!cutscene || player.componentPath[0] != null) {
			return;
		}
		if (exitObject != null) {
			// The first frame after the walk shows the message; the game ends once it has closed.
			if (!sailed) {
				sailed = true;
				showMessage(Localiser.loadString(STR_SAILED));
			} else if (currentDialog == null) {
				// The save is dropped before the level, so continue cannot resume a finished game.
				// clearCaches leaves player null, which play checks.
				clearSave();
				clearCaches();
				nextScreen = 18;
			}
			return;
		}
		cutscene = false;
		player.stop();
		if (screenId == 103) {
			nextScreen = 101;
		}
	}

	private static void faint() {
		showMessage(Localiser.loadString(STR_FAINTED));
		player.params[6] = PLAYER_HEALTH;
		// The view is far away: the player is not held in it for this move.
		clampToBounds = false;
		// The player wakes two rows above the start tile, where the intro ends.
		player.setTile(level[2] - 2, level[3]);
		clampToBounds = true;
		refreshCamera();
		if (busy) {
			endFishing();
		}
	}

	// ---------------------------------------------------------------- fishing

	/**
	 * Casts the bobber two tiles ahead; a fish of the level's list may take the bait. The bobber is
	 * the kind-6 object, whose stages GameObject runs.
	 */
	private static void cast() {
		if (bobber != null) {
			return;
		}
		if (itemCounts[ITEM_BAIT] <= 0) {
			showMessage(Localiser.loadString(STR_NO_BAIT), hintY, true);
			return;
		}
		bobber = newObject(SEQ_BOBBER, 0, player.posX, player.posY);
		// Diagonals count as sideways here.
		int dx = dirX(player.states[1]) == 2 ? 1 : dirX(player.states[1]) == 6 ? -1 : 0;
		// Only straight up (0) and down (4) move the bobber vertically.
		int dy = player.states[1] == 0 ? -1 : player.states[1] == 4 ? 1 : 0;
		bobber.states[1] = 0;
		bobber.states[2] = 0;
		bobber.params[0] = bobber.posX;
		bobber.params[1] = bobber.posY;
		bobber.params[2] = 0;
		// Two tiles over the 778 ms of a hop at 70000 up and 180000 down.
		bobber.params[3] = dx * 63190;
		bobber.params[4] = dy * 63190;
		bobber.params[5] = 70000;
		bobber.params[6] = 0;
		bobber.elevation = 1;
		addObject(bobber, false);
		int first = GameData.levelSettings[tableLevel * 5 + 3];
		int count = GameData.levelSettings[tableLevel * 5 + 4];
		fishSpecies = -1;
		if (count > 0) {
			// One fish of the level's list is drawn; it bites with its bite % and a size between
			// its min and max cm.
			int fish = first + Util.random(0, count - 1);
			if (Util.random(0, 99) < GameData.fishTable[fish * 8 + 3]) {
				fishSpecies = fish;
				fishSize = Util.random(GameData.fishTable[fish * 8 + 1], GameData.fishTable[fish * 8 + 2]);
			}
		}
		setBusy(true);
		lineShown = true;
		endTimer = 0;
		player.updateSprite(true);
	}

	/**
	 * The fire key reels in 8 px: while the fish pulls it raises the tension, and past 5 the line
	 * breaks; before a bite it brings the bobber home.
	 */
	private static void reel() {
		if (bobber == null) {
			return;
		}
		if (bobber.states[1] == 2 || bobber.states[1] == 3) {
			int[] d = awayFromPlayer(bobber);
			// 8192 is 8 px towards the player.
			bobber.movePosX(-d[0] * 8192);
			bobber.movePosY(-d[1] * 8192);
			// The tension rises by one per pull while the fish pulls; the sixth pull breaks the
			// line.
			if (bobber.states[1] == 2 && ++bobber.states[2] > 5) {
				bobber.states[1] = 4;
				showMessage(Localiser.loadString(570360679));
				setBusy(false);
			}
		} else if (bobber.states[1] < 2) {
			bobber.states[1] = 4;
			setBusy(false);
		}
	}

	private static void updateFishing(int dt) {
		if (bobber == null) {
			return;
		}
		boolean fishOn = bobber.states[1] == 2 || bobber.states[1] == 3;
		if (fishOn && activeActor != bobber) {
			activeActor = bobber;
			focusShown = true;
			focusAnimation.setAnimationLooping(1, false);
		}
		// Nothing bit: the bobber stays landed (1) with the line slack (not busy); the cast ends too.
		if (bobber.states[1] == 4 || bobber.states[1] == 1 && !busy) {
			if (bobber.type == TYPE_CAUGHT && endTimer == 0) {
				// fishSpecies << 3 is the start of its 8-short record, whose first field is the
				// item. endTimer 0 gives the fish only once.
				give(GameData.fishTable[fishSpecies << 3], 1);
				playSound(184549820);
			}
			endTimer += dt;
			// A caught fish shows for 800 ms; any other cast ends at once when the line is slack.
			if (endTimer > 800 || !busy && bobber.type != TYPE_CAUGHT) {
				endFishing();
			}
		}
	}

	private static void endFishing() {
		if (bobber != null) {
			spawnEffect(bobber.posX, bobber.posY, TYPE_SPLASH);
			remove(bobber);
		}
		bobber = null;
		lineShown = false;
		setBusy(false);
		// The focus is cleared only when it was on the bobber.
		if (activeActor == null || activeActor.kind == 6) {
			activeActor = null;
			focusShown = false;
		}
		endTimer = 0;
	}

	// ---------------------------------------------------------------- encounter, flock, day

	/** The focus marker follows the encounter while it is engaged. */
	private static void updateEncounter() {
		// While fishing the bobber keeps the focus.
		if (bobber != null) {
			return;
		}
		GameObject actor = null;
		for (int i = 0; i < objects.count; i++) {
			// When several encounters exist, the last in the list is taken.
			if (objects.items[i].states[7] == SEQ_ENCOUNTER) {
				actor = objects.items[i];
			}
		}
		boolean engaged = actor != null && encounterStage >= 1 && encounterStage <= 4;
		if (engaged && !focusShown) {
			focusAnimation.setAnimationLooping(1, false);
		}
		focusShown = engaged;
		activeActor = engaged ? actor : null;
	}

	/**
	 * A bump into a wall picks a spawn rectangle (GameObject.findSpawn); a flock of three birds
	 * then rises from it and flies off the map. When the last is gone, 10 s pass before the next.
	 */
	private static void updateFlock(int dt) {
		if (timer > 0) {
			timer -= dt;
			// When the pause runs out, the next bump may pick a new rectangle.
			if (timer <= 0) {
				timer = 0;
				spawnIndex = -1;
			}
			return;
		}
		// Each rectangle sends up one flock per level, and only after the previous flock has gone.
		if (spawnIndex >= 0 && birdsLeft == 0 && !spawnUsed[spawnIndex]) {
			byte[] rect = GameData.birdSpawns[spawnIndex];
			spawnUsed[spawnIndex] = true;
			for (int i = 0; i < 3; i++) {
				int col = Util.random(rect[1], rect[3]);
				int row = Util.random(rect[2], rect[4]);
				GameObject bird = newObject(SEQ_BIRD, 0, (col * 24 + 12) << 10, (row * 24 + 12) << 10);
				// Birds fly up and to the left.
				bird.velX = -Util.random(100, 160);
				bird.velY = -Util.random(60, 100);
				addObject(bird, false);
				birdsLeft++;
			}
		}
	}

	/** The day turns in four parts; evening and night darken the view in a dusk level. */
	private static void updateDay(int dt) {
		int part = GameData.levelSettings[tableLevel * 5 + 2];
		dayTime += dt;
		// The follower bobs 0 to 4 pixels, a step every 150 ms.
		int bob = dayTime / 150 % 8;
		// Example: dayTime 900 gives step 6 and an offset of 8 - 6 = 2.
		followOffset = bob < 4 ? bob : 8 - bob;
		if (part > 0) {
			// With 30000 ms per part, the part changes every 30 s. A level with 0 keeps the part
			// it has.
			dayPart = dayTime / part % 4;
		}
		overlayAlpha = dayPart == 2 ? 0x30 : dayPart == 3 ? 0x60 : 0;
	}

	/** Entering a hint rectangle shows its hint once. */
	private static void checkTriggers() {
		int row = player.tileRow();
		int col = player.tileCol();
		for (int i = 0; i < triggers.size(); i++) {
			int[] t = (int[]) triggers.elementAt(i);
			// Both corners are inside. Each hint shows once per level load.
			if (!triggerShown[i] && t[0] == currentMap && row >= t[1] && row <= t[3] && col >= t[2] && col <= t[4]) {
				triggerShown[i] = true;
				showMessage(Localiser.loadString(570359808 + t[5]), hintY, true);
			}
		}
	}

	/** The view centres on the player, within the map; a jolt decays by half each frame. */
	private static void followCamera() {
		int x = (player.posX >> 10) - GameMain.canvasWidth / 2;
		int y = (player.posY >> 10) - viewHeight / 2;
		// Each frame covers half the remaining distance, rounded up: 10 px away moves 5.
		cameraPos[0] += (clampView(x, mapW, GameMain.canvasWidth) - cameraPos[0] + 1) / 2;
		cameraPos[1] += (clampView(y, mapH, viewHeight) - cameraPos[1] + 1) / 2;
		bounds[0] = cameraPos[0];
		bounds[1] = cameraPos[1];
		baseOffsets[0] /= 2;
		baseOffsets[1] /= 2;
	}

	private static int clampView(int v, int size, int view) {
		// A map smaller than the view puts the view at 0.
		return Math.max(0, Math.min(v, size - view));
	}

	// ---------------------------------------------------------------- messages

	/** A message box in the middle of the view, closed with the fire or left soft key. */
	public static void showMessage(String text) {
		openMessage(text, GameMain.halfBufferHeight, false, null);
	}

	/** A message at screen y; a hint closes by itself after about 3 s. */
	public static void showMessage(String text, int y, boolean hint) {
		openMessage(text, y, hint, null);
	}

	/** A message with the icon of the object it is about. */
	private static void showMessage(String text, GameObject about) {
		openMessage(text, GameMain.halfBufferHeight, false, about);
	}

	private static void openMessage(String text, int y, boolean hint, GameObject about) {
		if (text == null) {
			return;
		}
		// Only one box is open at a time; later messages wait in order.
		if (currentDialog != null) {
			pendingMessages.addElement(new Object[] { text, new Integer(y), new Boolean(hint), about });
			return;
		}
		GameObject box = GameObject.create(2, GameMain.halfCanvasWidth << 10, y << 10);
		box.fixed = true;
		box.states[4] = 0;
		box.states[3] = (byte) (hint ? 50 : -1);
		// ARGB: hints are dark at alpha 0x90, other messages dark blue at 0xE0.
		box.params[4] = hint ? 0x90000000 : 0xE0102040;
		if (about != null && about.sprite != null) {
			int id = idOf(about);
			// Icons are cached per sequence id, one per kind of object.
			if (icons[about.states[7]] == null) {
				icons[about.states[7]] = new Icon(about.type);
			}
			box.states[5] = 1;
			box.params[5] = id;
			messageImage = icons[about.states[7]].sprite;
		} else {
			box.states[5] = (byte) (hint ? 0 : 2);
		}
		box.setText(text, 0);
		currentDialog = box;
		setLabels();
	}

	private static int idOf(GameObject o) {
		Enumeration keys = objectsById.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			if (objectsById.get(key) == o) {
				return ((Integer) key).intValue();
			}
		}
		// An object without an id gets the next one, so the box can find it again.
		int id = nextId++;
		objectsById.put(new Integer(id), o);
		return id;
	}

	/**
	 * The box grows (GameObject.updateBox), is read, scrolls with up and down, and closes with
	 * the fire or left soft key; a hint closes when its count runs out. Closing shrinks it, then
	 * the next waiting message opens.
	 */
	private static void updateDialog(int dt) {
		GameObject box = currentDialog;
		// The player stands still while a box is open.
		player.velX = 0;
		player.velY = 0;
		box.update(dt);
		if (box.states[0] == 1 && box.atTarget()) {
			box.states[0] = 2;
		} else if (box.states[0] == 2) {
			if (!box.flags[1] || SoftKeys.wasPressed(KEY_FIRE) || SoftKeys.wasPressed(KEY_SOFT)) {
				box.states[0] = 3;
				box.flags[1] = true;
				box.params[2] = 0;
				box.params[3] = 0;
				SoftKeys.markReleased(-1);
			}
		} else if (box.states[0] == 3 && box.atTarget()) {
			closeMessage();
		}
	}

	private static void closeMessage() {
		currentDialog = null;
		messageImage = null;
		// A held-up item goes down with its message.
		if (heldItem != null) {
			heldItem = null;
			holdingItem = false;
			flavor = 0;
			player.updateSprite(true);
		}
		if (pendingMessages.size() > 0) {
			// The next waiting message opens as this one closes.
			Object[] m = (Object[]) pendingMessages.elementAt(0);
			pendingMessages.removeElementAt(0);
			openMessage((String) m[0], ((Integer) m[1]).intValue(), ((Boolean) m[2]).booleanValue(), (GameObject) m[3]);
		}
		setLabels();
	}

	/**
	 * Paints a message box of size w by h centred on (x, y) in colour argb, with lines lines of
	 * text from line scroll, the icon of sequence icon on the left, and arrows when it scrolls. The
	 * text shows once the box is open.
	 */
	public static void paintMessageBox(Graphics g, int x, int y, int w, int h, char[][] text, int lines,
			int scroll, int argb, boolean open, int icon) {
		if (w <= 0 || h <= 0) {
			return;
		}
		int left = x - w / 2;
		int top = y - h / 2;
		fillRgb(g, argb, left, top, w, h);
		g.setColor(0xE0C080);
		g.drawRect(left, top, w - 1, h - 1);
		if (!open || text == null || GameEngine.font == null) {
			return;
		}
		int textX = left + 5;
		if (icon != -1 && icons != null && icons[icon] != null) {
			Sprite s = icons[icon].sprite;
			int iconW = icons[icon].measure();
			s.offsetX = -Sprite.bounds[0];
			s.offsetY = -Sprite.bounds[1];
			s.paint(g, left + 5, top + 5);
			textX += iconW + 5;
		}
		int fh = GameEngine.font.getHeight();
		for (int i = 0; i < lines && scroll + i < text[1].length; i++) {
			int line = scroll + i;
			GameEngine.font.drawCharsClipped(g, text[0], text[1][line], text[2][line], textX, top + 5 + i * fh,
					left, top, w, h, Graphics.LEFT | Graphics.TOP);
		}
		if (TextMenu.scrollArrows[0] != null && scroll > 0) {
			TextMenu.scrollArrows[0].paint(g, left + w - 6, top);
		}
		if (TextMenu.scrollArrows[1] != null && scroll + lines < text[1].length) {
			TextMenu.scrollArrows[1].paint(g, left + w - 6, top + h);
		}
	}

	/** Fills a rectangle in a colour with alpha in bits 24-31, blended over what is there. */
	public static void fillRgb(Graphics g, int argb, int x, int y, int w, int h) {
		if (w <= 0 || h <= 0) {
			return;
		}
		// One row of the colour is made into an image and drawn h times.
		int[] row = new int[w];
		for (int i = 0; i < w; i++) {
			row[i] = argb;
		}
		// drawRGB of this host copies the pixels over what is there; an image is blended and clipped.
		Image line = Image.createRGBImage(row, w, 1, true);
		for (int j = 0; j < h; j++) {
			g.drawImage(line, x, y + j, Graphics.LEFT | Graphics.TOP);
		}
	}

	/** Plays the sound of an event; 0 is an event without a sound. */
	public static void playSound(int id) {
		if (id != 0) {
			Sound.play(id, false);
			// An effect replaces the music, so the next resume starts the music again.
			currentMusic = -1;
		}
	}

	// ---------------------------------------------------------------- painting

	/** The map and its objects, the held item, the bars, and the open message. */
	public static void paintScreen(Graphics g) {
		GraphicsState.resetClip(g);
		// Until the load reaches phase 4, only a waiting text is drawn.
		if (phase < 4 || player == null) {
			GraphicsState.fillBackground(g, 0);
			g.setColor(0xFFFFFF);
			g.drawString("...", GameMain.halfCanvasWidth, GameMain.halfBufferHeight, Graphics.HCENTER | Graphics.TOP);
			return;
		}
		MapRenderer.collectVisible(objects);
		MapRenderer.render(g);
		GraphicsState.resetClip(g);
		if (heldItem != null && heldItem.sprite != null) {
			heldItem.sprite.offsetX = player.sprite.offsetX;
			heldItem.sprite.offsetY = player.sprite.offsetY - 20;
			heldItem.sprite.paint(g, getOffsetX(), getOffsetY());
		}
		// Health bar and the counts of bait and fruit.
		g.setColor(0);
		g.fillRect(4, 4, 42, 6);
		g.setColor(0xD03030);
		// The bar is 40 px at full health: 50 health draws 20 px.
		g.fillRect(5, 5, 40 * player.params[6] / PLAYER_HEALTH, 4);
		if (GameEngine.font != null) {
			GameEngine.font.drawString(g, "" + itemCounts[ITEM_BAIT] + " / " + itemCounts[ITEM_FRUIT],
					GameMain.canvasWidth - 4, 2, Graphics.RIGHT | Graphics.TOP);
		}
		if (currentDialog != null) {
			currentDialog.paint(g, 0, 0);
		}
	}

	// ---------------------------------------------------------------- store

	/**
	 * Reads the saved game (store 1). The settings (stores 0 and 3) are GameMain's, read once the
	 * demo properties are known.
	 */
	public static void loadAllStores() {
		savedGame = SaveStore.readRecord(SAVE_STORE, 1);
	}

	/**
	 * Reads the header of saved game slot (the one slot 0 is store 1's record): the level it was
	 * in. An unreadable save counts as none.
	 */
	public static void loadSlot(int slot) {
		savedLevel = 0;
		if (savedGame == null || savedGame.length == 0) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(savedGame));
			if (in.readInt() != SAVE_VERSION) {
				savedGame = null;
				return;
			}
			savedLevel = in.readInt();
		} catch (IOException e) {
			savedGame = null;
		}
	}

	public static boolean hasSaveData() {
		return savedGame != null && savedGame.length > 0;
	}

	/** A new game drops the saved one. */
	public static void clearSave() {
		savedGame = null;
		// Store 1 keeps an empty record. hasSaveData treats length 0 as no save.
		SaveStore.writeRecord(SAVE_STORE, 1, new byte[0]);
	}

	/**
	 * Saves play: version, level, items, rewards, defeats, spawn flags, talk and fish counts, the
	 * world time, then per lasting object its kind, type, record index, whether it is the player,
	 * and GameObject.toBytes.
	 */
	private static void saveGame() {
		// After sailing there is nothing to save.
		if (player == null || level == null || sailed) {
			return;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(SAVE_VERSION);
			out.writeInt(levelIndex);
			write(itemCounts, out);
			write(usedItems, out);
			// Only the current map's rewards are saved.
			Vector list = (Vector) rewards.get(new Integer(currentMap));
			int records = list == null ? 0 : list.size();
			out.writeInt(records);
			for (int i = 0; i < records; i++) {
				write((int[]) list.elementAt(i), out);
			}
			int[] defeats = new int[enemyTable[tableLevel].length];
			for (int i = 0; i < defeats.length; i++) {
				defeats[i] = enemyTable[tableLevel][i];
			}
			write(defeats, out);
			write(spawnUsed, out);
			out.writeInt(talkCount);
			out.writeInt(dayTime);
			int count = 0;
			for (int i = 0; i < objects.count; i++) {
				if (lasting(objects.items[i])) {
					count++;
				}
			}
			out.writeInt(count);
			for (int i = 0; i < objects.count; i++) {
				GameObject o = objects.items[i];
				if (lasting(o)) {
					out.writeInt(o.kind);
					out.writeInt(o.type);
					out.writeInt(o.index);
					out.writeBoolean(o == player);
					byte[] data = o.toBytes();
					write(data == null ? new byte[0] : data, out);
					// The script's commands come from the level; only its place is kept.
					out.writeInt(o.scripts[0] != null ? o.scripts[0][0][5] : -1);
				}
			}
			// Kept in memory too, so continue works without reading the store again.
			savedGame = bytes.toByteArray();
			SaveStore.writeRecord(SAVE_STORE, 1, savedGame);
		} catch (IOException e) {
		}
	}

	/** Effects, boxes, projectiles, birds and the bobber are of the moment and are not saved. */
	private static boolean lasting(GameObject o) {
		// A defeated chaser is left out; enemyTable already records it.
		if (o.kind == 1 && o.flags[7] && o.params[6] == 0) {
			return false;
		}
		return o.kind == 0 || o.kind == 1 || o.kind == 4 || o.kind == 8 || o.kind == 9 || o.kind == 10;
	}

	/** Puts the saved game back; false when it cannot be read (a new game starts instead). */
	private static boolean restoreGame() {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(savedGame));
			// Version and level were read by loadSlot.
			in.readInt();
			in.readInt();
			int[] counts = readInts(in);
			int[] used = readInts(in);
			// A shorter or longer saved array fills only what fits.
			System.arraycopy(counts, 0, itemCounts, 0, Math.min(counts.length, itemCounts.length));
			System.arraycopy(used, 0, usedItems, 0, Math.min(used.length, usedItems.length));
			rewards.clear();
			int records = in.readInt();
			for (int i = 0; i < records; i++) {
				int[] rec = readInts(in);
				// record rebuilds the rewards of currentMap.
				record(rec[0], rec[1], rec[2], rec[3]);
			}
			int[] defeats = readInts(in);
			for (int i = 0; i < defeats.length && i < enemyTable[tableLevel].length; i++) {
				enemyTable[tableLevel][i] = (short) defeats[i];
			}
			boolean[] spawnFlags = readFlags(in);
			System.arraycopy(spawnFlags, 0, spawnUsed, 0, Math.min(spawnFlags.length, spawnUsed.length));
			talkCount = in.readInt();
			dayTime = in.readInt();
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				int kind = in.readInt();
				int type = in.readInt();
				int index = in.readInt();
				boolean isPlayer = in.readBoolean();
				byte[] data = readBytes(in);
				int place = in.readInt();
				GameObject o = GameObject.readFrom(new DataInputStream(new ByteArrayInputStream(data)), true);
				if (o == null) {
					continue;
				}
				o.kind = kind;
				if (o.type != type) {
					o.setType(type);
					o.applyScript();
				}
				o.index = index;
				if (o.kind == 9 && o.states[1] < 0) {
					o.sprite.setAnimation(1);
				}
				if (o.type == TYPE_GATE && o.sizeW == 0) {
					// An opened gate shows the end of its opening; one advance moves one frame.
					o.sprite.setAnimationLooping(1, false);
					for (int f = 0; f < o.sprite.getFrameCount(); f++) {
						o.sprite.advance(1000);
					}
				}
				// Chaser flags and scripts come from the level record, not from the saved bytes.
				if (o.kind == 1 && index >= 0) {
					o.flags[7] = (GameData.levelObjects[index * 10 + 9] & REC_CHASER) != 0;
					int[][] script = scriptFor(index);
					if (script != null) {
						// A saved place of -1 (no script) starts at command 0.
						script[0][5] = Math.max(0, place);
						o.scripts[0] = script;
					}
				}
				addObject(o, true);
				if (isPlayer) {
					player = o;
				}
			}
			// A save without the player is unusable.
			if (player == null) {
				return false;
			}
			player.stop();
			return true;
		} catch (Exception e) {
			objects.clear();
			objectsById.clear();
			player = null;
			return false;
		}
	}

	public static void write(byte[] a, DataOutputStream out) throws IOException {
		out.writeInt(a.length);
		out.write(a);
	}

	/** A null array is written as length 0 and read back as an empty one. */
	public static void write(int[] a, DataOutputStream out) throws IOException {
		if (a == null) {
			out.writeInt(0);
			return;
		}
		out.writeInt(a.length);
		for (int i = 0; i < a.length; i++) {
			out.writeInt(a[i]);
		}
	}

	public static void write(int[][] a, DataOutputStream out) throws IOException {
		out.writeInt(a.length);
		for (int i = 0; i < a.length; i++) {
			write(a[i], out);
		}
	}

	public static void write(boolean[] a, DataOutputStream out) throws IOException {
		out.writeInt(a.length);
		for (int i = 0; i < a.length; i++) {
			out.writeBoolean(a[i]);
		}
	}

	public static byte[] readBytes(DataInputStream in) throws IOException {
		return DataReader.readByteArray(in);
	}

	public static int[] readInts(DataInputStream in) throws IOException {
		return DataReader.readIntArray(in);
	}

	/** An empty sub array was a null one (no path there). */
	public static int[][] readPaths(DataInputStream in) throws IOException {
		int[][] a = new int[in.readInt()][];
		for (int i = 0; i < a.length; i++) {
			int[] p = readInts(in);
			// A saved empty path reads back as null.
			a[i] = p.length == 0 ? null : p;
		}
		return a;
	}

	public static boolean[] readFlags(DataInputStream in) throws IOException {
		boolean[] a = new boolean[in.readInt()];
		for (int i = 0; i < a.length; i++) {
			a[i] = in.readBoolean();
		}
		return a;
	}

	// ---------------------------------------------------------------- map queries

	/** Cell number of (row, col), or -1 outside the map. */
	public static int tileIndex(int row, int col) {
		// Every query is -1 while no level is loaded.
		if (tileData == null || row < 0 || col < 0 || row >= mapRows || col >= mapCols) {
			return -1;
		}
		return row * mapCols + col;
	}

	/** The cell bits; 0 outside the map. */
	public static int getTileType(int row, int col) {
		int i = tileIndex(row, col);
		// Masked with 255 because the cells are bytes and bit 7 would read negative.
		return i < 0 ? 0 : GameData.cellFlags[tableLevel][i] & 255;
	}

	private static int cellBits(int index) {
		return index < 0 ? 0 : GameData.cellFlags[tableLevel][index] & 255;
	}

	/** Ground height in tiles; 0 outside the map. */
	public static byte terrainAt(int row, int col) {
		int i = tileIndex(row, col);
		return i < 0 ? 0 : GameData.groundHeights[tableLevel][i];
	}

	/** Non-zero on a slope, whose height blends towards the row above. */
	public static int slopeAt(int row, int col) {
		return getTileType(row, col) & CELL_SLOPE;
	}

	public static boolean hasFloor(int row, int col) {
		return (getTileType(row, col) & CELL_FLOOR) != 0;
	}

	/** Floor that is neither water nor rock; outside the map is never clear. */
	public static boolean isClear(int row, int col) {
		// A plateau (FLOOR | DRAWN) is clear; sea, rock and cells outside the map are not.
		return (getTileType(row, col) & (CELL_FLOOR | CELL_WATER | CELL_ROCK)) == CELL_FLOOR;
	}

	/** A cell (by tileIndex) that can be stood on. */
	public static boolean isSafe(int index) {
		return (cellBits(index) & (CELL_FLOOR | CELL_WATER | CELL_ROCK)) == CELL_FLOOR;
	}

	/** Water: blocks walking, takes a bobber. */
	public static boolean isWater(int index) {
		return (cellBits(index) & CELL_WATER) != 0;
	}

	/** Anything that cannot be stood on, outside the map included. */
	public static boolean isSolid(int index) {
		return !isSafe(index);
	}

	public static boolean isGrass(int row, int col) {
		return (getTileType(row, col) & CELL_GRASS) != 0;
	}

	/**
	 * -1 for a cell that cannot be entered; otherwise the sides it connects through: 0x40 up, 0x20
	 * right, 0x10 down, 0x08 left. Neighbours connect at the same height, or up and down a slope.
	 */
	public static byte edgeAt(int row, int col) {
		if (!isClear(row, col)) {
			return -1;
		}
		int bits = 0;
		if (connects(row, col, row - 1, col)) {
			bits |= 0x40;
		}
		if (connects(row, col, row, col + 1)) {
			bits |= 0x20;
		}
		if (connects(row, col, row + 1, col)) {
			bits |= 0x10;
		}
		if (connects(row, col, row, col - 1)) {
			bits |= 0x08;
		}
		return (byte) bits;
	}

	private static boolean connects(int r0, int c0, int r1, int c1) {
		if (!isClear(r1, c1)) {
			return false;
		}
		if (terrainAt(r0, c0) == terrainAt(r1, c1)) {
			return true;
		}
		// A height change connects only vertically, through a slope: the '/' at row 6, column 4
		// (height 0) leads up to the '^' above it (height 1), but not sideways.
		return c0 == c1 && (slopeAt(r0, c0) != 0 || slopeAt(r1, c1) != 0);
	}

	/**
	 * For a water cell with ground beyond it in the facing direction (0 up, 2 right, 4 down, 6
	 * left), the facing: the plank can bridge it. -1 otherwise.
	 */
	public static int directionAt(int row, int col, int facing) {
		int dr = facing == 0 ? -1 : facing == 4 ? 1 : 0;
		int dc = facing == 2 ? 1 : facing == 6 ? -1 : 0;
		if ((dr != 0 || dc != 0) && isWater(tileIndex(row, col)) && isClear(row + dr, col + dc)) {
			return facing;
		}
		return -1;
	}

	/**
	 * A walk command {7, r0, c0, r1, c1} is free when every cell of its straight span is clear
	 * and no object with a box (a closed gate, a crate) stands on it.
	 */
	public static boolean isFreeSpan(int[] cmd) {
		int steps = Math.max(Math.abs(cmd[3] - cmd[1]), Math.abs(cmd[4] - cmd[2]));
		for (int i = 0; i <= steps; i++) {
			// Cells are stepped by integer interpolation. The villager's span from row 18 to row
			// 11 at column 15 crosses the gate at row 12, so it waits until the gate is open.
			int r = steps == 0 ? cmd[1] : cmd[1] + (cmd[3] - cmd[1]) * i / steps;
			int c = steps == 0 ? cmd[2] : cmd[2] + (cmd[4] - cmd[2]) * i / steps;
			if (!isClear(r, c)) {
				return false;
			}
			for (int k = 0; k < objects.count; k++) {
				GameObject o = objects.items[k];
				// Creatures do not block a span; only boxed objects that are not creatures do.
				if (o.kind != 1 && o.sizeW > 0 && o.tileRow() == r && o.tileCol() == c) {
					return false;
				}
			}
		}
		return true;
	}

	/** The place of direction dir in a turn row (GameData.turnRows), or -1 when it is not there. */
	public static int turnCost(byte[] row, int dir) {
		if (row == null) {
			return -1;
		}
		for (int i = 0; i < row.length; i++) {
			if (row[i] == dir) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A shortest walk over clear cells, up, down, left and right, as row and column pairs from the
	 * start to the goal, keeping only the cells where it turns. Null when the goal cannot be
	 * reached.
	 */
	public static int[] findPath(int r0, int c0, int r1, int c1) {
		int start = tileIndex(r0, c0);
		int goal = tileIndex(r1, c1);
		if (start < 0 || goal < 0 || !isClear(r1, c1)) {
			return null;
		}
		int cellCount = mapRows * mapCols;
		int[] from = new int[cellCount];
		for (int i = 0; i < cellCount; i++) {
			from[i] = -1;
		}
		int[] queue = new int[cellCount];
		int head = 0;
		int tail = 0;
		queue[tail++] = start;
		from[start] = start;
		// Breadth first, stopping once the goal is reached, so the path is a shortest one.
		while (head < tail && from[goal] == -1) {
			int cell = queue[head++];
			int r = cell / mapCols;
			int c = cell % mapCols;
			for (int d = 0; d < 8; d += 2) {
				int nr = r + (d == 0 ? -1 : d == 4 ? 1 : 0);
				int nc = c + (d == 2 ? 1 : d == 6 ? -1 : 0);
				int next = tileIndex(nr, nc);
				// The current cell's edge bits decide whether the neighbour can be entered.
				if (next >= 0 && from[next] == -1 && (edgeAt(r, c) & sideBit(d)) != 0) {
					from[next] = cell;
					queue[tail++] = next;
				}
			}
		}
		if (from[goal] == -1) {
			return null;
		}
		// Walk back from the goal, keeping the turning cells.
		int[] cells = new int[cellCount];
		int len = 0;
		for (int cell = goal; ; cell = from[cell]) {
			cells[len++] = cell;
			if (cell == start) {
				break;
			}
		}
		int[] keep = new int[len * 2];
		int k = 0;
		for (int i = len - 1; i >= 0; i--) {
			// The start and the goal are always kept; a middle cell is kept when the path changes
			// between row and column there.
			boolean turn = i == 0 || i == len - 1
					|| (cells[i + 1] / mapCols == cells[i] / mapCols) != (cells[i] / mapCols == cells[i - 1] / mapCols);
			if (turn) {
				keep[k++] = cells[i] / mapCols;
				keep[k++] = cells[i] % mapCols;
			}
		}
		int[] path = new int[k];
		System.arraycopy(keep, 0, path, 0, k);
		return path;
	}

	private static int sideBit(int facing) {
		return facing == 0 ? 0x40 : facing == 2 ? 0x20 : facing == 4 ? 0x10 : 0x08;
	}

	/** The facing (0 up, 2 right, 4 down, 6 left) from one cell towards another, along the longer axis. */
	public static byte chaseDir(int r0, int c0, int r1, int c1) {
		int dr = r1 - r0;
		int dc = c1 - c0;
		// When both axes differ by the same amount and dc is not 0, the facing is sideways: dr 2,
		// dc -2 gives 6.
		if (Math.abs(dr) > Math.abs(dc)) {
			return (byte) (dr < 0 ? 0 : 4);
		}
		if (dc == 0) {
			return (byte) (dr < 0 ? 0 : 4);
		}
		return (byte) (dc < 0 ? 6 : 2);
	}

	/** The facing of a direction 0-7, diagonals facing sideways; -1 for none. */
	public static int dirX(int dir) {
		if (dir < 0 || dir > 7) {
			return -1;
		}
		// Directions 1-3 face 2 and 5-7 face 6.
		return dir == 0 ? 0 : dir == 4 ? 4 : dir < 4 ? 2 : 6;
	}

	/** The facing of a direction 0-7, diagonals facing up or down; -1 for none. */
	public static int dirY(int dir) {
		if (dir < 0 || dir > 7) {
			return -1;
		}
		// Directions 7, 0 and 1 face 0; 3, 4 and 5 face 4.
		return dir == 2 ? 2 : dir == 6 ? 6 : dir == 7 || dir <= 1 ? 0 : 4;
	}

	/** True when the tile rectangle from (row0, col0) to (row1, col1) touches the view. */
	public static boolean rectInView(int row0, int col0, int row1, int col1) {
		int left = cameraPos[0] / 24;
		int top = cameraPos[1] / 24;
		int right = (cameraPos[0] + GameMain.canvasWidth) / 24;
		int bottom = (cameraPos[1] + viewHeight) / 24;
		return col0 <= right && col1 >= left && row0 <= bottom && row1 >= top;
	}

	// ---------------------------------------------------------------- view

	/** The screen x of world x 0, which isOnScreen adds to sprite bounds. */
	public static int originX() {
		return getOffsetX();
	}

	/** The screen y of world y 0. */
	public static int originY() {
		return getOffsetY();
	}

	public static int getOffsetX() {
		return -(cameraPos[0] + baseOffsets[0]);
	}

	public static int getOffsetY() {
		return -(cameraPos[1] + baseOffsets[1]);
	}

	/** The fishing line's sag point, between the rod tip and the bobber; less tension sags more. */
	public static int lineSagX() {
		return (rodTipX() + getOffsetX() + bobber.sprite.offsetX) / 2;
	}

	public static int lineSagY() {
		// Tension 0 sags 18 px; at 6 the line is straight.
		int sag = (6 - bobber.states[2]) * 3;
		return (rodTipY() + getOffsetY() + bobber.sprite.offsetY - (bobber.elevation >> 10)) / 2 + sag;
	}

	/** The rod tip: the top corner of the player's sprite on its facing side (after measureBounds). */
	public static int rodTipX() {
		return getOffsetX() + (player.states[1] == 6 ? Sprite.bounds[0] : Sprite.bounds[2]);
	}

	public static int rodTipY() {
		return getOffsetY() + Sprite.bounds[1] - (player.elevation >> 10);
	}

	/** Snaps the view to the player and looks again for what is in reach. */
	public static void refreshCamera() {
		if (player == null) {
			return;
		}
		cameraPos[0] = clampView((player.posX >> 10) - GameMain.canvasWidth / 2, mapW, GameMain.canvasWidth);
		cameraPos[1] = clampView((player.posY >> 10) - viewHeight / 2, mapH, viewHeight);
		bounds[0] = cameraPos[0];
		bounds[1] = cameraPos[1];
		updateTarget();
	}

	/** A pixel coordinate snapped down to its tile's edge, never below 0. */
	public static int clampTile(int px) {
		// Example: 50 gives 48.
		return px <= 0 ? 0 : px / 24 * 24;
	}

	/** Positions and heights are never drawn below 0. */
	public static int clampPixel(int v) {
		return v < 0 ? 0 : v;
	}

	/** Tile of a fixed-point coordinate; -1 left of or above the map. */
	public static int pixelToTile(int v) {
		// Example: 24576 (24 px) is tile 1.
		return v < 0 ? -1 : (v >> 10) / 24;
	}

	// ---------------------------------------------------------------- objects

	public static GameObject objectById(int id) {
		return (GameObject) objectsById.get(new Integer(id));
	}

	/**
	 * Makes the object of sequence seq (its states[7]; the kind, sprite group and box come from
	 * the sequence's template) on layer (states[0]) at fixed-point (x, y), with its starting
	 * animation. Kind-1 objects start facing down, alive, with their overlay.
	 */
	public static GameObject newObject(int seq, int layer, int x, int y) {
		int[] template = GameData.templates[seq];
		GameObject o = GameObject.create(template[0], x, y);
		o.states[7] = (byte) seq;
		o.states[0] = (byte) layer;
		o.index = -1;
		o.setType(template[1]);
		// The position was set before there was a sprite; this places the sprite too.
		o.reapply();
		o.setSize(template[2], template[3]);
		// A template width of 0 means no box at all, not even an offset.
		if (template[2] == 0) {
			o.sizeW = o.sizeH = o.offX = o.offY = 0;
		}
		if (o.kind == 1) {
			// Facing 4 is down.
			o.states[1] = 4;
			o.states[2] = -1;
			o.states[3] = -1;
			o.states[4] = -1;
			o.states[5] = -1;
			o.params[6] = 1;
			o.params[7] = -1;
			o.createOverlay();
		}
		o.applyScript();
		return o;
	}

	/** A drop of type that hops twice from (x, y) to a spot nearby; walking over it takes it. */
	public static GameObject spawnAt(int type, int x, int y) {
		GameObject o = newObject(SEQ_DROP, 0, x, y);
		o.setType(type);
		o.sizeW = o.sizeH = o.offX = o.offY = 0;
		o.params[0] = x;
		o.params[1] = y;
		o.params[2] = 0;
		// The drop lands at a random spot up to about 20 px to either side.
		o.params[3] = Util.random(-20000, 20000);
		o.params[4] = Util.random(-8000, 16000);
		o.params[5] = 70000;
		o.params[6] = 0;
		// The first hop is under way; the caller starts it by setting the timer.
		o.states[1] = 1;
		return o;
	}

	/** Adds o to the world; a lasting object also gets an id (and is saved with the game). */
	public static void addObject(GameObject o, boolean lasting) {
		// Objects made by GameObject.create get their sprite after their position, so the sprite
		// is put where the object is.
		if (o.sprite != null) {
			// Pixel positions are held at 0 or more.
			o.sprite.offsetX = clampPixel(o.posX >> 10);
			o.sprite.offsetY = clampPixel(o.posY >> 10);
		}
		objects.add(o);
		if (lasting) {
			// Only lasting objects get an id and go into the save.
			objectsById.put(new Integer(nextId++), o);
		}
	}

	/** Takes o out of the world and out of every role it had. */
	public static void remove(GameObject o) {
		objects.remove(o);
		// Every id that points at o is dropped.
		Enumeration keys = objectsById.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			if (objectsById.get(key) == o) {
				objectsById.remove(key);
			}
		}
		if (lead == o) {
			// A hit that breaks its target ends with it.
			lead = null;
			if (hitting && player != null) {
				hitting = false;
				player.stop();
			}
		}
		if (fallback == o) {
			fallback = null;
		}
		if (talkPartner == o) {
			talkPartner = null;
		}
		if (target == o) {
			target = null;
		}
		if (activeActor == o) {
			activeActor = null;
			focusShown = false;
		}
	}

	/** As remove(o); with retarget the player looks again for what is in reach. */
	public static void remove(GameObject o, boolean retarget) {
		remove(o);
		if (retarget && player != null) {
			updateTarget();
		}
	}

	/**
	 * Gives count of item straight to the player; the item pops up above it, and with announce
	 * its name is shown.
	 */
	public static void spawn(int item, int count, boolean announce) {
		give(item, count);
		// An item outside itemTable has no pop-up.
		int type = item * 6 + 1 < GameData.itemTable.length ? GameData.itemTable[item * 6 + 1] : 0;
		if (type > 0 && player != null) {
			spawnEffect(player.posX, player.posY - (16 << 10), type);
		}
		if (announce) {
			showMessage(PropertyUtil.format(Localiser.loadString(STR_FOUND), new String[] { itemName(item) }), hintY, true);
		}
	}

	/** A one-shot effect of type at (x, y): kind 3, 5 or 11 by the type, gone when it ends. */
	public static void spawnEffect(int x, int y, int type) {
		int kind = type < GameData.effectKinds.length && GameData.effectKinds[type] != 0
				? GameData.effectKinds[type] : 3;
		GameObject o = GameObject.create(kind, x, y);
		o.states[7] = SEQ_EFFECT;
		o.setType(type, false);
		o.sizeW = o.sizeH = o.offX = o.offY = 0;
		addObject(o, false);
	}

	/** The fruit of the tree at (x, y) is taken; the tree stays, bare. */
	public static void collectItem(int x, int y) {
		for (int i = 0; i < objects.count; i++) {
			GameObject o = objects.items[i];
			// The first kind-0 object at exactly this position is the tree.
			if (o.posX == x && o.posY == y && o.kind == 0) {
				int item = GameData.pickupItems[o.type];
				give(item, 1);
				spawnEffect(x, y - (12 << 10), TYPE_SPARKLE);
				playSound(184549820);
				record(x, y, o.type, o.type);
				o.states[1] = -1;
				showMessage(PropertyUtil.format(Localiser.loadString(STR_FOUND), new String[] { itemName(item) }), hintY, true);
				return;
			}
		}
	}

	/** The item a searched chest of record index holds. */
	public static int rewardFor(int index) {
		// An object that is not a level record gives bait.
		return index < 0 ? ITEM_BAIT : GameData.levelObjects[index * 10 + 8];
	}

	/** Jolts the view away from (x, y) (below it by depth) by 3 pixels. */
	public static void pushAway(int x, int y, int depth) {
		baseOffsets[0] = player == null || player.posX == x ? 0 : player.posX < x ? 3 : -3;
		baseOffsets[1] = depth > 0 ? -3 : depth < 0 ? 3 : 0;
	}

	/**
	 * Keeps the player out of the one-tile box at (x, y) it has just acted on: when they overlap,
	 * the player steps back a quarter tile, away on the side dy says, where that is clear.
	 */
	public static void pushBack(int x, int y, int dy) {
		// 12288 is half a tile, so this is the one-tile box centred on (x, y).
		if (player == null || !overlapsRect(x - 12288, y - 12288, 24576, 24576, player.posX + player.offX,
				player.posY + player.offY, player.sizeW, player.sizeH)) {
			return;
		}
		// 6144 is a quarter tile.
		int sy = dy > 0 ? -6144 : dy < 0 ? 6144 : 0;
		int sx = dy != 0 ? 0 : player.posX < x ? -6144 : 6144;
		if (isClear(pixelToTile(player.posY + sy), pixelToTile(player.posX + sx))) {
			player.setPosX(player.posX + sx);
			player.setPosY(player.posY + sy);
		}
	}

	/**
	 * A script of count rows (at least the header row 0 {count, 0, 0, 0, 0, current}); with fill
	 * the command rows are end-of-block commands until the level's commands are put in.
	 */
	public static int[][] newFrames(int count, boolean fill) {
		int[][] rows = new int[Math.max(1, count)][];
		// Row 0 holds the row count in field 0 and the current command in field 5.
		rows[0] = new int[] { rows.length, 0, 0, 0, 0, 0 };
		if (fill) {
			for (int i = 1; i < rows.length; i++) {
				rows[i] = new int[] { 13, 1, 0, 0, 0 };
			}
		}
		return rows;
	}

	/** The player holds the flint blade: it cuts the bramble gate and arms the stick. */
	public static boolean hasKey() {
		return itemCounts[ITEM_KEY] > 0;
	}

	/** The player is fishing: creatures leave it alone. */
	public static boolean isLocked() {
		return busy;
	}

	public static void setBusy(boolean b) {
		busy = b;
	}

	/** The encounter strikes: it hurts the player within reach. */
	public static void notifyEngaged(GameObject o) {
		playSound(184550087);
		pushAway(o.posX, o.posY, player.posY - o.posY);
		if (player.params[6] > 0 && Math.abs(o.posX - player.posX) + Math.abs(o.posY - player.posY) < 73728) {
			player.hit(o.index >= 0 ? GameData.levelObjects[o.index * 10 + 7] : 10);
		}
	}

	// ---------------------------------------------------------------- maths

	/** Product of two fixed-point numbers with 10 fractional bits. */
	public static int mulFixed(int a, int b) {
		// Example: 1.5 * 2 is 1536 * 2048 >> 10 = 3072, that is 3.0.
		return (int) ((long) a * b >> 10);
	}

	/** Quotient in fixed point; 0 for a zero divisor. */
	public static int fixedDiv(int a, int b) {
		// Example: 3072 / 2048 gives 1536, that is 1.5.
		return b == 0 ? 0 : (int) (((long) a << 10) / b);
	}

	/**
	 * The offset after t ms of an arc that starts at speed v (per second) under acceleration a
	 * (per second squared): v t + a t^2 / 2.
	 */
	public static int arcOffset(int v, int a, int t) {
		// Example: v 1000, a 2000 and t 500 give 500 + 250 = 750.
		return (int) ((long) v * t / 1000 + (long) a * t * t / 2000000);
	}

	/** The rectangle includes its top and left edges and excludes the others. */
	public static boolean pointInRect(int px, int py, int x, int y, int w, int h) {
		return px >= x && px < x + w && py >= y && py < y + h;
	}

	public static boolean overlapsRect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// Boxes that only touch at an edge do not overlap.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}
}
