/*
 * Models one game object of a numbered kind: its position, velocity, elevation and collision box
 * in fixed point, its sprites, and per-kind arrays of state sized from GameData. update(dt) drives
 * it each frame. It advances the sprite and settles player actions against shared ScreenState
 * fields, then moves by velocity with tile and object collision through resolveMove, then runs the
 * routine for the object's kind, such as walking and chasing, a message box, a fishing bobber, a
 * hop or a projectile. The position setters recompute elevation from terrain and keep sprite
 * screen offsets in step. toBytes and readFrom write and read the same field order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameObject {
	/**
	 * Indexes the GameData count tables in the constructor and selects the kind-specific branches
	 * of update, paint and the other routines.
	 */
	public int kind;
	/**
	 * Used as a row index into GameData.levelObjects with a stride of 10 and passed to
	 * ScreenState.rewardFor.
	 */
	public int index;
	/**
	 * Sprite table id set by setType; for kind 1 it also indexes the 133-entry
	 * ScreenState.kindCounts table.
	 */
	public int type;
	public Sprite sprite;
	/**
	 * Second sprite, made by createOverlay, that paint draws over kind 1 objects whose states[8]
	 * is non-zero.
	 */
	private Sprite overlay;
	/**
	 * Small per-object codes: states[7] picks the row of GameData.animationFrames and states[0] is
	 * the layer saved by toBytes; the other slots change meaning by kind, as the update routines
	 * show.
	 */
	public byte[] states;
	/**
	 * Integer slots whose meaning depends on kind; for kind 1, params[6] is the health that hit
	 * reduces, params[7] the knockback timer, params[8] the grass effect timer and params[9] a
	 * waypoint pause.
	 */
	public int[] params;
	/**
	 * For kind 1, slot 0 holds the path as flat row/column pairs, slot 1 a pause per waypoint and
	 * slot 4 a knockback unit vector; projectiles read three rates from slot 0.
	 */
	public int[][] componentPath;
	/**
	 * Only scripts[0] is read in this class; its entry 0 is the frame list that toBytes saves.
	 */
	public int[][][] scripts;
	/**
	 * Per-kind switches; for kind 1, flags[6] marks grass, flags[7] enables chasing and collision,
	 * and flags[8] marks a chase running this frame.
	 */
	public boolean[] flags;
	/**
	 * text[0] holds the result of GameEngine.font.wrapText; text[0][1].length is read as the line
	 * count and text[0][3][i] as the width of line i.
	 */
	public char[][][] text;
	// Positions are fixed point with 10 fractional bits; tiles are 24 pixels wide.
	public int posX;
	public int posY;
	/**
	 * Scaled by dt through ScreenState.mulFixed before being added to the position; updateMover
	 * also reads the signs alone as a direction.
	 */
	public int velX;
	public int velY;
	/**
	 * Height above ground in fixed point; position setters reset it from terrain unless fixed is
	 * set or moveOnArc is moving the object.
	 */
	public int elevation;
	/**
	 * Offset from the position to the top-left corner of the collision box; setSize makes it minus
	 * half the box size.
	 */
	public int offX;
	public int offY;
	public int sizeW;
	public int sizeH;
	/**
	 * When set, position changes leave elevation as it is.
	 */
	public boolean fixed;
	/**
	 * Milliseconds of contact with the player during a chase; damage lands each time it passes
	 * 800.
	 */
	private int hitTimer;
	/**
	 * Scratch vectors shared by all instances for FixedMath.normalize2, so their values do not
	 * carry over between calls.
	 */
	private static int[] vecIn = new int[2];
	private static int[] vecOut = new int[2];

	/**
	 * Takes fixed-point coordinates as they are.
	 */
	public static GameObject create(int kind, int posX, int posY) {
		return new GameObject(kind, posX, posY);
	}

	/**
	 * Whole pixels are shifted into fixed point: pixel 84 becomes 84 << 10 = 86016.
	 */
	public static GameObject createPixels(int kind, int pixelX, int pixelY) {
		return new GameObject(kind, pixelX << 10, pixelY << 10);
	}

	/**
	 * Row comes before column. Row 2, column 3 gives pixel (3*24+12, 2*24+12) = (84, 60), the
	 * centre of that tile.
	 */
	public static GameObject createTile(int kind, int tileY, int tileX) {
		return createPixels(kind, (tileX * 24 + 12), (tileY * 24 + 12));
	}

	/**
	 * Each per-kind array stays null when GameData gives a zero count for the kind. Most methods
	 * index states, params, flags and componentPath without null checks, so they rely on a kind
	 * that allocates the slots they use.
	 */
	private GameObject(int kind) {
		this.kind = kind;
		setSize(12, 12);
		if (GameData.stateCounts[this.kind] > 0) {
			this.states = new byte[GameData.stateCounts[this.kind]];
		}
		if (GameData.paramCounts[this.kind] > 0) {
			this.params = new int[GameData.paramCounts[this.kind]];
		}
		if (GameData.pathCounts[this.kind] > 0) {
			this.componentPath = new int[GameData.pathCounts[this.kind]][];
		}
		if (GameData.scriptCounts[this.kind] > 0) {
			this.scripts = new int[GameData.scriptCounts[this.kind]][][];
		}
		if (GameData.flagCounts[this.kind] > 0) {
			this.flags = new boolean[GameData.flagCounts[this.kind]];
		}
		if (GameData.textCounts[this.kind] > 0) {
			this.text = new char[GameData.textCounts[this.kind]][][];
		}
	}

	/**
	 * Setting the position through the terrain-following setters gives the object its starting
	 * elevation; sprite is still null, so no screen offsets are set yet.
	 */
	private GameObject(int kind, int posX, int posY) {
		this(kind);
		applyPosX(posX, true);
		applyPosY(posY, true);
	}

	/**
	 * Starts the first animation from the row GameData.animationFrames[states[7]], whose byte 1 is
	 * a mode. A one-byte row plays animation 0 once. Modes 0 and 1 loop the entry at index 2,
	 * modes 5 and 6 loop index 5, mode 3 plays index 2 once, and mode 4 plays a random entry from
	 * index 2 onward once; other modes leave the sprite alone. sprite must already be set.
	 */
	public final void applyScript() {
		byte seq = this.states[7];
		if (GameData.animationFrames[seq].length == 1) {
			this.sprite.setAnimationLooping(0, false);
			return;
		}
		byte mode = GameData.animationFrames[seq][1];
		if (mode == 0) {
			this.sprite.setAnimationLooping(GameData.animationFrames[seq][2],
					true);
		} else if (mode == 5 || mode == 6) {
			this.sprite.setAnimationLooping(GameData.animationFrames[seq][5],
					true);
		} else if (mode == 1) {
			this.sprite.setAnimationLooping(GameData.animationFrames[seq][2],
					true);
		} else if (mode == 3) {
			// Copies the entries from index 2 on, so remaining[0] is the byte at index 2.
			byte[] remaining = new byte[GameData.animationFrames[seq].length - 2];
			for (int i = 2; i < GameData.animationFrames[seq].length; i++) {
				remaining[i - 2] = GameData.animationFrames[seq][i];
			}
			this.sprite.setAnimationLooping(remaining[0], false);
		} else if (mode == 4) {
			// The random offset is added to 2; for a row of length 5 the offset bound passed to
			// Util.random is 2.
			int range = GameData.animationFrames[seq].length - 2;
			byte choice = GameData.animationFrames[seq][2 + Util
					.random(0, range - 1)];
			this.sprite.setAnimationLooping(choice, false);
		}
	}

	/**
	 * Reads fields in the order toBytes writes them: sequence, position, layer, size in pixels,
	 * optional states, params and paths, the frame list, then optional flags. The object comes
	 * from ScreenState.newObject. The stream is closed on success and on failure, and any
	 * exception gives null.
	 */
	public static GameObject readFrom(DataInputStream dis, boolean fullState) {
		try {
			byte seq = dis.readByte();
			int posX = dis.readInt();
			int posY = dis.readInt();
			byte layer = dis.readByte();
			GameObject obj = ScreenState.newObject(seq, layer, 0, 0);
			obj.applyPosX(posX, true);
			obj.applyPosY(posY, true);
			// Size is stored in whole pixels and setSize shifts it back into fixed point.
			obj.setSize(dis.readInt(), dis.readInt());
			if (dis.readBoolean()) {
				// A stored states array replaces the one built for the kind, so applyScript below
				// sees the saved sequence.
				obj.states = ScreenState.readBytes(dis);
			}
			if (dis.readBoolean()) {
				obj.params = ScreenState.readInts(dis);
			}
			if (dis.readBoolean()) {
				obj.componentPath = ScreenState.readPaths(dis);
			}
			// An empty frame list keeps the scripts array the kind built. Otherwise a new one-slot
			// array is made, sized by ScreenState.newFrames from the first frame value, and its
			// entry 0 becomes the list just read.
			int[] frames = ScreenState.readInts(dis);
			if (frames.length > 0) {
				obj.scripts = new int[1][][];
				obj.scripts[0] = ScreenState.newFrames(frames[0], true);
				obj.scripts[0][0] = frames;
			}
			if (dis.readBoolean()) {
				obj.flags = ScreenState.readFlags(dis);
			}
			// Closing here leaves the caller's stream unusable for further reads.
			dis.close();
			// Must follow the states read, because applyScript uses states[7].
			obj.applyScript();
			return obj;
		} catch (Exception ex) {
			try {
				dis.close();
			} catch (Exception closeError) {
			}
			return null;
		}
	}

	/**
	 * Mirrors readFrom. Seq comes from states[7] and layer from states[0], so states must be
	 * non-null even though a presence flag is written for it further down. Returns null on any
	 * failure.
	 */
	public final byte[] toBytes() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(out);
			dos.writeByte(this.states[7]);
			dos.writeInt(this.posX);
			dos.writeInt(this.posY);
			dos.writeByte(this.states[0]);
			// Size goes out in whole pixels, so any fractional bits of sizeW and sizeH are
			// dropped.
			dos.writeInt(this.sizeW >> 10);
			dos.writeInt(this.sizeH >> 10);
			if (this.states != null) {
				dos.writeBoolean(true);
				ScreenState.write(this.states, dos);
			} else {
				dos.writeBoolean(false);
			}
			if (this.params != null) {
				dos.writeBoolean(true);
				ScreenState.write(this.params, dos);
			} else {
				dos.writeBoolean(false);
			}
			if (this.componentPath != null) {
				dos.writeBoolean(true);
				ScreenState.write(this.componentPath, dos);
			} else {
				dos.writeBoolean(false);
			}
			// scripts must be allocated for this kind; only its first slot may be null.
			ScreenState.write(this.scripts[0] == null ? null : this.scripts[0][0], dos);
			if (this.flags != null) {
				dos.writeBoolean(true);
				ScreenState.write(this.flags, dos);
			} else {
				dos.writeBoolean(false);
			}
			byte[] result = out.toByteArray();
			out.close();
			return result;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Looping is on by default.
	 */
	public final void setType(int type) {
		setType(type, true);
	}

	/**
	 * Activates the sprite table for the type if needed and builds a new Sprite, replacing the old
	 * one with its screen offsets. This is why the bobber saves and restores its offsets around
	 * this call.
	 */
	public final void setType(int type, boolean allowLoop) {
		this.type = type;
		if (!SpriteTable.isActive(type, 0)) {
			SpriteTable.activate(type, 0);
		}
		this.sprite = new Sprite(type, 0);
		this.sprite.setAnimationLooping(0, allowLoop);
		// Kind 1 objects are counted per type in a byte table created on first use with 133
		// entries; nothing here lowers the counts.
		if (this.kind == 1) {
			if (ScreenState.kindCounts == null) {
				ScreenState.kindCounts = new byte[133];
			}
			ScreenState.kindCounts[type]++;
		}
	}

	/**
	 * The public setters follow terrain; moveOnArc is the only caller in this class that passes
	 * false.
	 */
	public final void setPosX(int posX) {
		applyPosX(posX, true);
	}

	/**
	 * When followTerrain is true and the object is not fixed, the elevation is reset to the terrain
	 * height under the object. The moveOnArc path passes false so it can keep its own elevation.
	 */
	private void applyPosX(int posX, boolean followTerrain) {
		// Only the player is clamped, and only while clampToBounds is set. Its pixel x is kept
		// between clampTile of bounds[0] and clampTile of bounds[0] plus the canvas width, and a
		// value at or past the upper limit is set to that limit.
		if (this == ScreenState.player && ScreenState.clampToBounds) {
			if (posX >> 10 < ScreenState.clampTile(ScreenState.bounds[0])) {
				posX = ScreenState.clampTile(ScreenState.bounds[0]) << 10;
			} else if (posX >> 10 >= ScreenState
					.clampTile(ScreenState.bounds[0] + GameMain.canvasWidth)) {
				posX = ScreenState
						.clampTile(ScreenState.bounds[0] + GameMain.canvasWidth) << 10;
			}
		}
		this.posX = posX;
		if (!this.fixed && followTerrain && ScreenState.level != null) {
			// Terrain height counts tile-sized steps: height 2 gives 2 * 24 = 48 px, stored as
			// 49152, and applyTerrain then adds the slope part.
			this.elevation = ScreenState.terrainAt(tileRow(), tileCol()) * 24 << 10;
			applyTerrain();
		}
		// The sprite offset holds whole, clamped pixels, so it drops the fractional part of the
		// position.
		if (this.sprite != null) {
			this.sprite.offsetX = posX >> 10;
			this.sprite.offsetX = ScreenState.clampPixel(this.sprite.offsetX);
		}
	}

	public final void setPosY(int posY) {
		applyPosY(posY, true);
	}

	/**
	 * Mirror of applyPosX for y; the player is clamped between bounds[1] and bounds[1] plus
	 * boundsSize.
	 */
	private void applyPosY(int posY, boolean followTerrain) {
		if (this == ScreenState.player && ScreenState.clampToBounds) {
			if (posY >> 10 < ScreenState.clampTile(ScreenState.bounds[1])) {
				posY = ScreenState.clampTile(ScreenState.bounds[1]) << 10;
			} else if (posY >> 10 >= ScreenState
					.clampTile(ScreenState.bounds[1] + ScreenState.boundsSize)) {
				posY = ScreenState
						.clampTile(ScreenState.bounds[1] + ScreenState.boundsSize) << 10;
			}
		}
		this.posY = posY;
		if (!this.fixed && followTerrain && ScreenState.level != null) {
			this.elevation = ScreenState.terrainAt(tileRow(), tileCol()) * 24 << 10;
			applyTerrain();
		}
		if (this.sprite != null) {
			this.sprite.offsetY = posY >> 10;
			this.sprite.offsetY = ScreenState.clampPixel(this.sprite.offsetY);
		}
	}

	/**
	 * Centres the object in the row: row 3 gives (3*24+12) << 10 = 86016.
	 */
	public final void setRow(int row) {
		applyPosY((row * 24 + 12) << 10, true);
	}

	public final void setColumn(int col) {
		applyPosX((col * 24 + 12) << 10, true);
	}

	/**
	 * On a slope tile that has a floor, blends in the height of row - 1. toNext is the fixed-point
	 * distance from posY to the end of its tile row. At 12 px into a tile, posY % 24576 is 12288
	 * and so is toNext, so when row - 1 is one level higher, elevation gains 12288, which is 12
	 * px.
	 */
	private void applyTerrain() {
		int row = tileRow();
		int col = tileCol();
		if (ScreenState.slopeAt(row, col) != 0
				&& ScreenState.hasFloor(row, col)) {
			byte floorHere = ScreenState.terrainAt(row, col);
			byte floorBelow = ScreenState.terrainAt(row - 1, col);
			int toNext = 24576 - this.posY % 24576;
			this.elevation += (floorBelow - floorHere) * toNext;
		}
	}

	/**
	 * Sets y before x, and each call recomputes elevation.
	 */
	public final void setTile(int row, int col) {
		setRow(row);
		setColumn(col);
	}

	/**
	 * Runs both setters on the current position so elevation, player clamping and sprite offsets
	 * are recomputed from the present terrain and bounds.
	 */
	public final void reapply() {
		applyPosX(this.posX, true);
		applyPosY(this.posY, true);
	}

	public final void movePosX(int delta) {
		applyPosX(this.posX + delta, true);
	}

	public final void movePosY(int delta) {
		applyPosY(this.posY + delta, true);
	}

	public final int tileRow() {
		return tileRowAt(0);
	}

	/**
	 * offset is added before the shift, so it is in fixed-point units rather than whole
	 * pixels.
	 */
	public final int tileRowAt(int offset) {
		// posY 86016 (84 px) gives row 3. The division rounds toward zero, so pixels -1 to -23
		// also give row 0.
		return ((this.posY + offset) >> 10) / 24;
	}

	public final int tileCol() {
		return (this.posX >> 10) / 24;
	}

	/**
	 * setSize makes offX minus half the width, so this sum is the left edge of the collision box
	 * rather than its centre.
	 */
	public final int centerX() {
		return this.posX + this.offX;
	}

	public final int centerY() {
		return this.posY + this.offY;
	}

	public final void update(int dt) {
		// The sprite part comes first, then velocity movement, then the routine for the kind.
		if (this.sprite != null && this.sprite.isReady()) {
			// Decides whether the sprite advances. A kind 1 object in sequence 8 freezes while
			// gate is set, and other kind 1 objects except the player freeze while heldItem or
			// gate is set. The player animates while moving, with no target, while talkState is
			// not -1, without item 0, or during an attack, hit or hitting action, so a still
			// player with a target and item 0 holds its frame.
			boolean animate = (this.kind != 1 || (this.states[7] != 8 || ScreenState.gate == null))
					&& (this.kind != 1 || this == ScreenState.player || (ScreenState.heldItem == null && ScreenState.gate == null))
					&& (this != ScreenState.player
							|| isMoving()
							|| (ScreenState.target == null
									|| (ScreenState.talkState != -1
											|| (ScreenState.itemCounts[0] == 0 || ScreenState.attackQueued))
									|| ScreenState.beingHit || ScreenState.hitting));
			if (animate) {
				// Kind 1 objects that updateMover marked as on grass (flags[6]) animate at half
				// rate while moving: dt 40 advances 20.
				this.sprite
						.advance(this.kind != 1 || !this.flags[6] || !isMoving() ? dt
								: dt >> 1);
			}
			// At most one player action is handled per frame, checked in the order attack, hit,
			// hitting, searching, talking. The attack, hit, hitting and searching actions end when
			// their animation finishes, and stop then chooses the resting animation.
			if (this == ScreenState.player && ScreenState.attackQueued
					&& this.sprite.isFinished()) {
				ScreenState.attackQueued = false;
				stop();
			} else if (this == ScreenState.player && ScreenState.beingHit
					&& this.sprite.isFinished()) {
				ScreenState.beingHit = false;
				stop();
			} else if (this == ScreenState.player && ScreenState.hitting) {
				if (this.sprite.isFinished()) {
					ScreenState.hitting = false;
					stop();
				} else if (this.sprite.getFrameIndex() >= 2
						&& ScreenState.lead.sprite.animation != 1) {
					// From frame 2 of the swing, the blow lands on lead unless lead shows
					// animation 1. flags[3] for type 73 and flags[1] for type 50 are set so that
					// lead is not struck again while the flag stays set. lead.states[1] counts the
					// blows still needed.
					if (ScreenState.lead.type == 73
							&& !ScreenState.lead.flags[3]) {
						ScreenState.lead.flags[3] = true;
						// The last blow on a type 73 lead collects an item at its position;
						// earlier blows play its animation 2.
						if (--ScreenState.lead.states[1] == 0) {
							ScreenState.collectItem(ScreenState.lead.posX,
									ScreenState.lead.posY);
							ScreenState.refreshCamera();
						} else {
							ScreenState.lead.sprite.setAnimationLooping(2, false);
						}
					} else if (ScreenState.lead.type == 50
							&& !ScreenState.lead.flags[1]) {
						ScreenState.lead.flags[1] = true;
						// The last blow on a type 50 lead plays its animation 1 and zeroes its
						// box, which makes overlaps ignore it, then rolls for a drop.
						if (--ScreenState.lead.states[1] == 0) {
							Sound.vibrate(150);
							ScreenState.playSound(0);
							ScreenState.lead.sprite.setAnimationLooping(1, false);
							ScreenState.lead.sizeH = 0;
							ScreenState.lead.sizeW = 0;
							ScreenState.lead.offX = 0;
							ScreenState.lead.offY = 0;
							int dropType = -1;
							int dropCount = 1;
							// Drop by pick from Util.random(0, 100): below 70 nothing; 70 to 71
							// gives type 18, 72 to 77 type 17 and 78 to 87 type 16, one or two of
							// them; 88 to 91 gives type 15, and 92 or more type 14. For pick 75,
							// 75 - 70 = 5 lies between 2 and 7, giving type 17.
							int pick = Util.random(0, 100);
							if (pick >= 70) {
								pick -= 70;
								if (pick < 18) {
									if (pick < 2) {
										dropType = 18;
									} else if (pick < 8) {
										dropType = 17;
									} else {
										dropType = 16;
									}
									dropCount = Util.random(0, 1) + 1;
								} else {
									pick -= 18;
									if (pick < 4) {
										dropType = 15;
									} else {
										dropType = 14;
									}
								}
							}
							if (dropType != -1) {
								ScreenState.spawn(dropType, dropCount, false);
							}
							// Logs the object in ScreenState.rewards under the current map. The
							// map's Vector is made and stored on first use, and each entry is {x,
							// y, type, type}. The same pattern recurs below.
							Integer mapKey = new Integer(ScreenState.currentMap);
							Vector<int[]> drops = ScreenState.rewards
									.containsKey(mapKey) ? (Vector<int[]>) ScreenState.rewards
									.get(mapKey) : new Vector<int[]>();
							if (!ScreenState.rewards.containsKey(mapKey)) {
								ScreenState.rewards.put(mapKey, drops);
							}
							drops.addElement(new int[] { ScreenState.lead.posX,
									ScreenState.lead.posY, ScreenState.lead.type,
									ScreenState.lead.type });
						} else {
							ScreenState.lead.sprite.setAnimationLooping(2, false);
							ScreenState.playSound(0);
						}
					}
				}
			} else if (this == ScreenState.player && ScreenState.searching) {
				// The search acts on lead, or on fallback when there is no lead.
				GameObject spawner = (ScreenState.lead == null) ? ScreenState.fallback : ScreenState.lead;
				if (this.sprite.isFinished()) {
					ScreenState.searching = false;
					stop();
				} else if (this.sprite.getFrameIndex() >= 2 && spawner != null
						&& !spawner.flags[1]) {
					// From frame 2 the search acts once per spawner, guarded by spawner.flags[1].
					Sound.vibrate(100);
					ScreenState.playSound(184549820);
					// pushAway gets the spawner's position with y one fixed-point unit larger, and
					// the spawner's y minus the player's y.
					int depthDelta = spawner.posY - this.posY;
					ScreenState.pushAway(spawner.posX, spawner.posY + 1,
							depthDelta);
					spawner.flags[1] = true;
					// A kind 9 spawner with states[1] at zero or more gives its reward, then
					// states[1] = -1 stops it from giving again. A kind 10 spawner gives item 30
					// while flags[2] is set, then clears the flag.
					if (spawner.kind == 9 && spawner.states[1] >= 0) {
						ScreenState.spawn(ScreenState.rewardFor(spawner.index),
								1, false);
						spawner.states[1] = -1;
						spawner.sprite.setAnimation(1);
						Integer mapKey = new Integer(ScreenState.currentMap);
						Vector<int[]> drops = ScreenState.rewards
								.containsKey(mapKey) ? (Vector<int[]>) ScreenState.rewards
								.get(mapKey) : new Vector<int[]>();
						if (!ScreenState.rewards.containsKey(mapKey)) {
							ScreenState.rewards.put(mapKey, drops);
						}
						drops.addElement(new int[] { spawner.posX, spawner.posY, spawner.type, spawner.type });
					} else if (spawner.kind == 10 && spawner.flags[2]) {
						ScreenState.spawn(30, 1, false);
						spawner.flags[2] = false;
					}
				}
			} else if (this == ScreenState.player && ScreenState.talking) {
				// The talk ends when the animation has finished and talkState is back at -1;
				// talkState is then set to 0.
				if (this.sprite.isFinished() && ScreenState.talkState == -1) {
					ScreenState.talking = false;
					ScreenState.talkState = 0;
				} else if (this.sprite.getFrameIndex() == 3
						&& ScreenState.talkPartner != null
						&& ScreenState.talkPartner.sprite.animation == 0) {
					// At frame 3, while the partner shows animation 0, one exchange is settled.
					// The partner is switched to animation 1 or 2 below, so the test fails on the
					// following frames.
					ScreenState.playSound(184549815);
					int frameChange;
					// After three counted exchanges, the next one creates a kind 0 object over the
					// partner (type 117 for a partner of type 10, else 86), resets talkCount and
					// clears the partner's box.
					if (ScreenState.talkCount >= 3) {
						Sound.vibrate(350);
						// One fixed-point unit above the partner, so compareDepth never reports a
						// tie between the two.
						GameObject heart = GameObject.create(0, ScreenState.talkPartner.posX, ScreenState.talkPartner.posY - 1);
						// Zero size makes overlaps return false for this object.
						heart.sizeW = 0;
						heart.sizeH = 0;
						heart.offX = 0;
						heart.offY = 0;
						if (ScreenState.talkPartner.type == 10) {
							heart.setType(117);
						} else {
							heart.setType(86);
						}
						ScreenState.addObject(heart, true);
						ScreenState.talkCount = 0;
						frameChange = 2;
						ScreenState.talkPartner.sizeW = 0;
						ScreenState.talkPartner.sizeH = 0;
						ScreenState.talkPartner.offX = 0;
						ScreenState.talkPartner.offY = 0;
						int posX = ScreenState.talkPartner.posX;
						int posY = ScreenState.talkPartner.posY;
						// Object 69 from ScreenState.spawnAt appears at the partner. When noTreats
						// is 0 and Util.random(0, 100) is below 30, object 68 appears as well.
						// Each gets elevation 1.
						GameObject collectible = ScreenState.spawnAt(69, posX, posY);
						ScreenState.addObject(collectible, true);
						collectible.elevation = 1;
						boolean spawnExtra = false;
						if (ScreenState.noTreats == 0) {
							spawnExtra = Util.random(0, 100) < 30;
						}
						if (spawnExtra) {
							GameObject extra = ScreenState.spawnAt(68, posX, posY);
							ScreenState.addObject(extra, true);
							extra.elevation = 1;
						}
					} else {
						Sound.vibrate(100);
						frameChange = 1;
						// For talkPartner type 10, a hint message is shown while item 76 is missing, and
						// the exchange does not count toward the three.
						if (ScreenState.talkPartner.type == 10
								&& ScreenState.itemCounts[76] == 0) {
							ScreenState.showMessage(
									Localiser.loadString(570360513),
									ScreenState.hintY, true);
						} else {
							ScreenState.talkCount++;
						}
					}
					// Animation 2 follows a completed set and 1 a single exchange; both play once.
					ScreenState.talkPartner.sprite.setAnimationLooping(frameChange, false);
					ScreenState.refreshCamera();
					// The partner is pushed using its y minus the player's y.
					int dy = ScreenState.talkPartner.posY - this.posY;
					ScreenState.pushBack(ScreenState.talkPartner.posX,
							ScreenState.talkPartner.posY + 1, dy);
				}
			}
			// Finished kind 0 animations: types 87, 88 and 10 step from animation 2 to 3, and
			// after 3 they are removed and logged with 86 as the fourth value. Any other animation
			// loops again from 0, and types 15 and 82 stay on their last frame.
			if (this.kind == 0 && this.sprite.isFinished()
					&& this.type != 15 && this.type != 82) {
				if (this.type == 87 || this.type == 88) {
					if (this.sprite.animation == 2) {
						this.sprite.setAnimationLooping(3, false);
					} else if (this.sprite.animation == 3) {
						ScreenState.remove(this, true);
						Integer mapKey = new Integer(ScreenState.currentMap);
						Vector<int[]> drops = ScreenState.rewards
								.containsKey(mapKey) ? (Vector<int[]>) ScreenState.rewards
								.get(mapKey) : new Vector<int[]>();
						if (!ScreenState.rewards.containsKey(mapKey)) {
							ScreenState.rewards.put(mapKey, drops);
						}
						drops.addElement(new int[] { this.posX, this.posY, this.type, 86 });
					} else {
						this.sprite.setAnimationLooping(0, true);
					}
				} else if (this.type == 10) {
					if (this.sprite.animation == 2) {
						this.sprite.setAnimationLooping(3, false);
					} else if (this.sprite.animation == 3) {
						ScreenState.remove(this, true);
						Integer mapKey = new Integer(ScreenState.currentMap);
						Vector<int[]> drops = ScreenState.rewards
								.containsKey(mapKey) ? (Vector<int[]>) ScreenState.rewards
								.get(mapKey) : new Vector<int[]>();
						if (!ScreenState.rewards.containsKey(mapKey)) {
							ScreenState.rewards.put(mapKey, drops);
						}
						drops.addElement(new int[] { this.posX, this.posY, this.type, 86 });
					} else {
						this.sprite.setAnimationLooping(0, true);
					}
				} else {
					this.sprite.setAnimationLooping(0, true);
				}
			} else if ((this.kind == 5 || this.kind == 11) && this.sprite.isFinished()) {
				// Kinds 5 and 11 are removed when their animation ends. Kind 10 loops animation 0
				// again unless it ended in animation 3, and type 50 is removed unless it ended in
				// animation 2.
				ScreenState.remove(this);
			} else if (this.kind == 10 && this.sprite.isFinished()
					&& this.sprite.animation != 3) {
				this.sprite.setAnimationLooping(0, true);
			} else if (this.type == 50 && this.sprite.isFinished()
					&& this.sprite.animation != 2) {
				ScreenState.remove(this, true);
			}
		}
		// The overlay advances even when the main sprite is not ready.
		if (this.overlay != null) {
			this.overlay.advance(dt);
		}
		// Kind 1 objects copy their position into params[2] and params[3] on each update.
		if (this.kind == 1) {
			this.params[2] = this.posX;
			this.params[3] = this.posY;
		}
		// Velocity is applied under the same freeze rule used above for kind 1 animation.
		if (this.kind != 1
				|| (this == ScreenState.player
						|| (ScreenState.heldItem == null && ScreenState.gate == null))) {
			if (this.velX != 0) {
				movePosX(ScreenState.mulFixed(dt << 10, this.velX));
				// Collision is settled for the player while it has no path, and for kind 1 objects
				// with flags[7]. Tiles (mode 0) come first, then objects (mode 1), with x settled
				// before y.
				if ((this == ScreenState.player && this.componentPath[0] == null)
						|| (this.kind == 1 && this.flags[7])) {
					resolveMove(0, 0);
					resolveMove(0, 1);
				}
			}
			if (this.velY != 0) {
				movePosY(ScreenState.mulFixed(dt << 10, this.velY));
				if ((this == ScreenState.player && this.componentPath[0] == null)
						|| (this.kind == 1 && this.flags[7])) {
					resolveMove(1, 0);
					resolveMove(1, 1);
				}
			}
		}
		// At most one kind routine runs per update.
		if (this.kind == 1) {
			// Any player velocity cancels a queued attack.
			if (this == ScreenState.player && (this.velX != 0 || this.velY != 0)) {
				ScreenState.attackQueued = false;
			}
			updateMover(dt);
		} else if (this.kind == 2) {
			updateBox();
		} else if (this.kind == 3 && this.sprite.isFinished()) {
			// Kind 3 objects are removed when their animation finishes.
			ScreenState.remove(this, false);
		} else if (this.kind == 6) {
			updateBobber(dt);
		} else if (this.kind == 8) {
			updateDrop(dt);
		} else if (this.kind == 10 && this.states[2] >= 0) {
			// A kind 10 object hops away only after states[2] has been set to zero or more.
			updateHopAway(dt);
		} else if (this.kind == 13) {
			updateProjectile(dt);
		} else if (this.kind == 14
				&& (this.posX < 0 || this.posY < 0)) {
			ScreenState.remove(this, false);
			// When the last bird leaves the map, the next flock waits 10000 ms.
			if (--ScreenState.birdsLeft == 0) {
				ScreenState.timer = 10000;
			}
		}
	}

	/**
	 * Runs kind 1 behaviour in order: follower placement for sequence 8, the grass effect timer,
	 * the encounter routine for sequence 34, chasing, wandering, knockback, direction codes and
	 * facing, path following, and the overlay mode in states[8].
	 */
	private void updateMover(int dt) {
		// Sequence 8 outside a cutscene is pinned to a lane clampTile(bounds[1]) + 81 +
		// followOffset pixels down, capped at laneEnd. Its x eases toward the player's by a
		// dt-scaled share of the gap, and the rest of the method is skipped.
		if (this.states[7] == 8 && !ScreenState.cutscene) {
			int laneEnd = ScreenState.clampTile(ScreenState.mapH - ScreenState.boundsSize - 100);
			int lane = Math.min(
					ScreenState.clampTile(ScreenState.bounds[1]) + 81 + ScreenState.followOffset,
					laneEnd);
			setPosY(lane << 10);
			int gapX = ScreenState.player.posX - this.posX;
			movePosX(ScreenState.mulFixed(gapX, ScreenState.mulFixed(1, dt << 10)));
			return;
		}
		// update and paint read flags[6] for half-rate animation and the lowered, clipped drawing.
		this.flags[6] = ScreenState.isGrass(tileRow(), tileCol());
		boolean inZone = this.flags[6];
		boolean idle = !isMoving() && this.states[7] != 34;
		// params[8] is the grass effect timer in ms. It is cleared on leaving grass, set to 250 to
		// 350 on entering, and otherwise reduced by dt inside the third test, so the fourth branch
		// sees the reduced value.
		if (this.params[8] != 0 && !inZone) {
			this.params[8] = 0;
		} else if (this.params[8] == 0 && inZone) {
			this.params[8] = Util.random(250, 350);
		} else if (inZone && (this.params[8] -= dt) <= 0) {
			// Spread in fixed point: a quarter tile (6 px) by default, half a tile with flags[7],
			// three quarters for sequence 34, and none when idle.
			int spread = 6144;
			if (idle) {
				spread = 0;
			} else if (this.flags[7]) {
				spread = 12288;
			} else if (this.states[7] == 34) {
				spread = 18432;
			}
			ScreenState.spawnEffect(this.posX + Util.random(-spread, spread),
					this.posY + Util.random(-spread, spread), 63);
			this.params[8] = Util.random(250, 350);
			// Idle objects wait four times as long: 300 becomes 1200 ms.
			if (idle) {
				this.params[8] = this.params[8] << 2;
			}
		} else if (inZone && !idle && this.params[8] >= 350) {
			// A long idle delay still pending when the object starts moving is cut to 125 ms.
			this.params[8] = 125;
		}
		// Sequence 34 hands over to the encounter routine and skips the rest.
		if (this.states[7] == 34) {
			updateEncounter(dt);
			return;
		}
		// attackable needs the player in the same layer (states[0]), a game state other than 103
		// and 107, no lock and no hiding.
		boolean attackable = GameEngine.state != 103
				&& GameEngine.state != 107
				&& ScreenState.player.states[0] == this.states[0]
				&& !ScreenState.isLocked() && !ScreenState.hidden;
		// inPair also needs this object inside ScreenState.zones, a player without a path and no
		// exitObject. canChase instead needs the item named at levelObjects[index * 10 + 5] among
		// the player's items.
		boolean inPair = this.flags[7]
				&& attackable
				&& ScreenState.zones.inside(this)
				&& ScreenState.player.componentPath[0] == null
				&& ScreenState.exitObject == null;
		boolean canChase = this.flags[7]
				&& attackable
				&& ScreenState.itemCounts[GameData.levelObjects[this.index * 10 + 5]] > 0;
		// flags[8] is rebuilt each frame to mean chasing now, and wasChasing keeps last frame's
		// value to find the start and end of a chase.
		boolean wasChasing = this.flags[8];
		this.flags[8] = false;
		// A chase needs health, plus either inPair with no knockback running (params[7] == -1) or
		// canChase.
		if (this.flags[7] && this.params[6] > 0
				&& ((inPair && this.params[7] == -1) || canChase)) {
			this.flags[8] = true;
			// A chase that has just begun cancels any knockback.
			if (!wasChasing) {
				this.params[7] = -1;
			}
			// Contact is a 24 by 24 px square centred on this object tested against the player's
			// box.
			if (ScreenState.overlapsRect(this.posX - 12288, this.posY - 12288, 24576, 24576,
					ScreenState.player.posX + ScreenState.player.offX,
					ScreenState.player.posY + ScreenState.player.offY,
					ScreenState.player.sizeW, ScreenState.player.sizeH)) {
				this.hitTimer += dt;
				// Damage from levelObjects[index * 10 + 7] lands each time contact passes 800 ms,
				// and the timer starts again from 0. The chaser stands still while touching.
				if (this.hitTimer > 800) {
					short damage = GameData.levelObjects[this.index * 10 + 7];
					ScreenState.player.hit(damage);
					this.hitTimer = 0;
					ScreenState.playSound(184550087);
				}
				this.velX = 0;
				this.velY = 0;
			} else {
				// Aims at the player's position plus one more step of the player's velocity, then
				// normalises that offset.
				this.velX = ScreenState.player.posX - this.posX
						+ ScreenState.mulFixed(dt << 10, ScreenState.player.velX);
				this.velY = ScreenState.player.posY - this.posY
						+ ScreenState.mulFixed(dt << 10, ScreenState.player.velY);
				vecIn[0] = this.velX;
				vecIn[1] = this.velY;
				vecOut[0] = 0;
				vecOut[1] = 0;
				FixedMath.normalize2(vecOut, vecIn);
				// Mode 6 rows chase at 35 and others at 55. The long product keeps the
				// multiplication from overflowing before the shift by 10.
				int chaseSpeed = GameData.animationFrames[this.states[7]][1] == 6 ? 35 : 55;
				this.velX = (int) ((long) chaseSpeed * vecOut[0] >> 10);
				this.velY = (int) ((long) chaseSpeed * vecOut[1] >> 10);
			}
			// states[5] = -1 drops any path being followed.
			this.states[5] = -1;
			if (!wasChasing) {
				stop();
			}
		} else if (this.flags[7] && this.params[6] > 0
				&& this.params[7] == -1
				&& (this.componentPath[0] == null || this.states[5] == -1)) {
			// Wandering starts when flags[7] is set, health remains, no knockback runs, and there
			// is no path or the path has ended.
			int startRow = tileRow();
			int startCol = tileCol();
			int newRow = startRow;
			int newCol = startCol;
			int firstSpot = Util.random(0, 5);
			int spot = firstSpot;
			// Try each of the six nearby spots, starting from a random one, until a clear tile is found.
			while (true) {
				// Even spots go two columns left and odd spots two right. Spots 0 and 1 go two
				// rows up and 4 and 5 two rows down, while 2 and 3 keep newRow from the previous
				// attempt. Each value is clamped to the map.
				if (spot == 0 || spot == 2 || spot == 4) {
					newCol = Math.max(0, startCol - 2);
				} else if (spot == 1 || spot == 3 || spot == 5) {
					newCol = Math.min(ScreenState.mapCols - 1, startCol + 2);
				}
				if (spot == 0 || spot == 1) {
					newRow = Math.max(0, startRow - 2);
				} else if (spot == 4 || spot == 5) {
					newRow = Math.min(ScreenState.mapRows - 1, startRow + 2);
				}
				if (ScreenState.isClear(newRow, newCol)) {
					break;
				}
				spot++;
				if (spot >= 6) {
					spot = 0;
				}
				// When all six spots fail, the target is the current tile.
				if (spot == firstSpot) {
					newRow = startRow;
					newCol = startCol;
					break;
				}
			}
			setPath(newRow, newCol);
			// One chance in four (Util.random(0, 3) == 0) that this path runs at double speed.
			this.flags[5] = Util.random(0, 3) == 0;
			boolean levelMove = false;
			// Pairs are row then column, so length - 2 is the last row and length - 4 the row
			// before it. levelMove holds when those two rows match, or when the last row equals
			// the current row.
			if (this.componentPath[0] != null) {
				if (this.componentPath[0].length > 2
						&& this.componentPath[0][this.componentPath[0].length - 2] == this.componentPath[0][this.componentPath[0].length - 4]) {
					levelMove = true;
				} else if (this.componentPath[0][this.componentPath[0].length - 2] == tileRow()) {
					levelMove = true;
				}
			}
			// For a level path on a mode 6 row, a coin flip sets a 4000 ms pause at every waypoint
			// in componentPath[1] and turns looping (flags[1]) off; otherwise pauses are cleared.
			if (this.componentPath[0] != null
					&& levelMove
					&& Util.random(0, 1) == 0
					&& GameData.animationFrames[this.states[7]][1] == 6) {
				this.componentPath[1] = new int[this.componentPath[0].length / 2];
				for (int i = 0; i < this.componentPath[1].length; i++) {
					this.componentPath[1][i] = 4000;
				}
				this.flags[1] = false;
			} else {
				this.componentPath[1] = null;
				this.params[9] = 0;
			}
		}
		// params[7] counts ms from 0 while inPair. For 800 ms the object moves along the unit
		// vector in componentPath[4] set by resolveMove, then the timer returns to -1.
		if (inPair && this.params[7] >= 0) {
			this.params[7] += dt;
			if (this.params[7] >= 800) {
				this.params[7] = -1;
				this.componentPath[4] = null;
			} else {
				int chaseSpeed = GameData.animationFrames[this.states[7]][1] == 6 ? 35 : 55;
				this.velX = (int) ((long) chaseSpeed * this.componentPath[4][0] >> 10);
				this.velY = (int) ((long) chaseSpeed * this.componentPath[4][1] >> 10);
			}
		}
		if (wasChasing && !this.flags[8]) {
			stop();
		}
		// states[3] keeps last frame's code and states[2] gets the new one. 0 is straight up
		// (negative velY), then 1 to 7 run clockwise through up-right, right, down-right, down,
		// down-left, left and up-left, and -1 means still.
		this.states[3] = this.states[2];
		if (this.velX < 0) {
			if (this.velY < 0) {
				this.states[2] = 7;
			} else if (this.velY > 0) {
				this.states[2] = 5;
			} else {
				this.states[2] = 6;
			}
		} else if (this.velX > 0) {
			if (this.velY < 0) {
				this.states[2] = 1;
			} else if (this.velY > 0) {
				this.states[2] = 3;
			} else {
				this.states[2] = 2;
			}
		} else if (this.velY < 0) {
			this.states[2] = 0;
		} else if (this.velY > 0) {
			this.states[2] = 4;
		} else {
			this.states[2] = -1;
		}
		// A flags[7] object without health stops here and keeps its current animation.
		if (this.flags[7] && this.params[6] == 0) {
			return;
		}
		boolean chaseActive = this.flags[7] && this.flags[8];
		boolean knockedBack = this.params[7] >= 0;
		// Facing (states[1]) and its vertical part (states[4]) are reworked while chasing, during
		// knockback, or when the direction code changed.
		if (chaseActive || knockedBack || this.states[3] != this.states[2]) {
			boolean restartAnim = true;
			// On stopping, the player turns toward the target along the larger axis: dx 10 and dy
			// -30 give facing 0, and dx -30 and dy 10 give facing 6.
			if (this.states[2] == -1) {
				this.states[4] = -1;
				if (this == ScreenState.player && ScreenState.target != null) {
					int dx = ScreenState.target.posX - this.posX;
					int dy = ScreenState.target.posY - this.posY;
					if (Math.abs(dy) > Math.abs(dx)) {
						if (dy < 0) {
							this.states[1] = 0;
						} else {
							this.states[1] = 4;
						}
					} else if (dx < 0) {
						this.states[1] = 6;
					} else {
						this.states[1] = 2;
					}
				}
			} else if (this.states[3] == -1) {
				this.states[1] = (byte) ScreenState.dirX(this.states[2]);
				this.states[4] = (byte) ScreenState.dirY(this.states[2]);
			} else if (chaseActive) {
				this.states[4] = (byte) ScreenState.dirY(this.states[2]);
				this.states[1] = ScreenState.chaseDir(tileRow(), tileCol(),
						ScreenState.player.tileRow(), ScreenState.player.tileCol());
			} else if (!knockedBack
					&& ScreenState.turnCost(GameData.turnRows[this.states[4]], this.states[3]) != -1
					&& ScreenState.turnCost(GameData.turnRows[this.states[4]], this.states[2]) != -1) {
				// Both the old and new codes have a valid turn cost in the row for states[4], so
				// the current animation is kept.
				restartAnim = false;
			} else {
				this.states[4] = (byte) ScreenState.dirY(this.states[2]);
				this.states[1] = (byte) ScreenState.dirX(this.states[2]);
			}
			if (restartAnim) {
				stop();
			}
		}
		// params[9] counts down a waypoint pause. With no pause, the waypoint centre goes into
		// params[0] and params[1], an overshoot snaps back onto it, and arriving moves states[5]
		// to the next pair.
		if (this.componentPath[0] != null && this.states[5] != -1) {
			if (this.params[9] > 0) {
				this.params[9] -= dt;
				if (this.params[9] < 0) {
					this.params[9] = 0;
				}
			} else {
				syncPath();
				if ((this.velX > 0 && this.posX >= this.params[0])
						|| (this.velX < 0 && this.posX <= this.params[0])) {
					this.posX = this.params[0];
				}
				if ((this.velY > 0 && this.posY >= this.params[1])
						|| (this.velY < 0 && this.posY <= this.params[1])) {
					this.posY = this.params[1];
				}
				if (this.posX == this.params[0] && this.posY == this.params[1]) {
					this.states[5]++;
					// Past the last pair, a looping path (flags[1]) restarts at 0; otherwise it
					// ends with -1 and the double-speed flag cleared. A set componentPath[2] gets
					// -1 in slot 6 and is dropped.
					if (this.states[5] >= this.componentPath[0].length / 2) {
						if (this.flags[1]) {
							this.states[5] = 0;
						} else {
							this.states[5] = -1;
							this.flags[5] = false;
						}
						if (this.componentPath[2] != null) {
							this.componentPath[2][6] = -1;
							this.componentPath[2] = null;
						}
					}
					// An ended path stops the object and clears the path. Otherwise the next
					// waypoint's pause, if any, stops the object for that long.
					if (this.states[5] == -1) {
						resetMotion();
						this.componentPath[0] = null;
					} else {
						if (this.componentPath[1] != null) {
							this.params[9] = this.componentPath[1][this.states[5]];
						}
						if (this.params[9] > 0) {
							resetMotion();
						} else {
							syncPath();
						}
					}
				}
				if (this.states[5] != -1) {
					// Speed is 25 with flags[7] and 77 without, halved without flags[4] and
					// doubled with flags[5]: 77 becomes 38, then 76.
					int baseSpeed = this.flags[7] ? 25 : 77;
					if (!this.flags[4]) {
						baseSpeed = baseSpeed / 2;
					}
					if (this.flags[5]) {
						baseSpeed = baseSpeed << 1;
					}
					int dx = this.params[0] - this.posX;
					int dy = this.params[1] - this.posY;
					// Axis-aligned moves use the speed as it is; diagonal ones scale the
					// normalised direction by it.
					if (dx != 0 && dy == 0) {
						this.velX = (dx > 0) ? baseSpeed : -baseSpeed;
						this.velY = 0;
					} else if (dx == 0 && dy != 0) {
						this.velX = 0;
						this.velY = (dy > 0) ? baseSpeed : -baseSpeed;
					} else {
						vecIn[0] = dx;
						vecIn[1] = dy;
						vecOut[0] = 0;
						vecOut[1] = 0;
						FixedMath.normalize2(vecOut, vecIn);
						this.velX = ScreenState.mulFixed(vecOut[0], baseSpeed);
						this.velY = ScreenState.mulFixed(vecOut[1], baseSpeed);
					}
				}
			}
		}
		// states[8] picks the overlay animation: 4 for sequence 17; 1 when the script's last
		// command has code 6 and slot 4 other than 1; for code 7, 3 if any code 7 span up to a
		// code 13 command with slot 1 equal to 1 is not free, else 2; 0 otherwise.
		if (this.states[7] == 17) {
			this.states[8] = 4;
		} else if (this.scripts[0] != null) {
			int[] first = this.scripts[0][0];
			// first[5] + 1 indexes the command treated as the last one.
			int[] last = this.scripts[0][first[5] + 1];
			this.states[8] = 0;
			if (last[0] == 6 && last[4] != 1) {
				this.states[8] = 1;
			} else if (last[0] == 7) {
				boolean solidHere = !ScreenState.isFreeSpan(last);
				for (int i = first[5] + 1; i < this.scripts[0].length; i++) {
					int[] cmd = this.scripts[0][i];
					if (!solidHere && cmd[0] == 7 && !ScreenState.isFreeSpan(cmd)) {
						solidHere = true;
					}
					if (cmd[0] == 13 && cmd[1] == 1) {
						break;
					}
				}
				if (solidHere) {
					this.states[8] = 3;
				} else {
					this.states[8] = 2;
				}
			}
		} else if (this.states[8] != 0) {
			this.states[8] = 0;
		}
		// syncOverlay reads overlay whenever states[8] is 1 to 4, so createOverlay must have run
		// for objects that reach those values.
		syncOverlay();
	}

	/**
	 * Stage 0 waits for a living object inside the zone, then moves to 1 with animation 3, which
	 * ends in 2. In stage 2, 500 ms inside the zone moves to 3 (animation 1). 400 ms later it
	 * moves to 4 (animation 2 and notifyEngaged), and back to 2 when that animation ends. 5000 ms
	 * outside the zone in stage 2 moves to 5. Stage 5 plays animation 3 with swapped timing,
	 * returns to 0 with animation 4, and removes the object if its health is gone.
	 */
	private void updateEncounter(int dt) {
		if (ScreenState.encounterStage == 0) {
			if (this.params[6] > 0 && ScreenState.zones.inside(this)) {
				ScreenState.encounterStage = 1;
				this.sprite.setAnimationLooping(3, false);
			}
		} else {
			boolean inside = ScreenState.zones.inside(this);
			if (!inside && ScreenState.encounterStage == 2) {
				ScreenState.escapeTimer += dt;
				if (ScreenState.escapeTimer >= 5000) {
					ScreenState.encounterStage = 5;
					this.sprite.setAnimationLooping(3, false);
					this.sprite.swapTiming();
					return;
				}
			} else if (inside && ScreenState.escapeTimer >= 0) {
				// Coming back into the zone resets escapeTimer to -1, so leaving again starts the
				// 5000 ms count over.
				ScreenState.escapeTimer = -1;
			}
			if (ScreenState.encounterStage == 1) {
				if (this.sprite.isFinished()) {
					ScreenState.encounterStage = 2;
					ScreenState.escapeCounter = 0;
					this.sprite.setAnimationLooping(0, true);
				}
			} else if (ScreenState.encounterStage == 5) {
				if (this.sprite.isFinished()) {
					ScreenState.encounterStage = 0;
					this.sprite.setAnimationLooping(4, true);
					if (this.params[6] <= 0) {
						ScreenState.remove(this);
					}
				}
			} else if (ScreenState.encounterStage == 2) {
				if (inside) {
					ScreenState.escapeCounter += dt;
					if (ScreenState.escapeCounter >= 500) {
						ScreenState.encounterStage = 3;
						ScreenState.escapeCounter = 0;
						this.sprite.setAnimationLooping(1, true);
					}
				}
			} else if (ScreenState.encounterStage == 3) {
				// In stage 3 the counter runs whether or not the object is inside the zone.
				ScreenState.escapeCounter += dt;
				if (ScreenState.escapeCounter >= 400) {
					Sound.vibrate(150);
					ScreenState.encounterStage = 4;
					this.sprite.setAnimationLooping(2, false);
					ScreenState.notifyEngaged(this);
				}
			} else if (ScreenState.encounterStage == 4 && this.sprite.isFinished()) {
				ScreenState.encounterStage = 2;
				ScreenState.escapeCounter = 0;
				this.sprite.setAnimationLooping(0, true);
			}
		}
	}

	/**
	 * Runs up to two hops. The pre-increment moves states[1] only while it is below 3. The first
	 * hop uses vertical speed 70000 and the second 30000, and the hop ends when the elevation returns
	 * to zero or below.
	 */
	private void updateDrop(int dt) {
		if (this.elevation > 0) {
			// params hold the hop: [0] and [1] the start position, [2] the start elevation, [3]
			// and [4] horizontal speeds, [5] vertical speed, and [6] elapsed ms, raised by dt
			// before moveOnArc reads it.
			moveOnArc(this.params[0], this.params[1], this.params[2],
					this.params[3], this.params[4], this.params[5],
					this.params[6] += dt);
		} else if (this.states[1] < 3 && ++this.states[1] < 3) {
			// states[1] goes from 0 to 1 for the first hop and 1 to 2 for the second. 2 becomes 3,
			// which fails the test and leaves elevation at 0, and at 3 the first test stops
			// further increments.
			this.params[0] = this.posX;
			this.params[1] = this.posY;
			this.params[2] = 0;
			this.params[6] = 0;
			if (this.states[1] == 1) {
				this.params[5] = 70000;
			} else {
				this.params[5] = 30000;
			}
			// Elevation 1 sends the next frame into the arc branch.
			this.elevation = 1;
		} else {
			this.elevation = 0;
		}
	}

	/**
	 * Same as updateDrop but uses states[2], and the object is removed after its last hop.
	 */
	private void updateHopAway(int dt) {
		if (this.elevation > 0) {
			moveOnArc(this.params[0], this.params[1], this.params[2],
					this.params[3], this.params[4], this.params[5],
					this.params[6] += dt);
		} else if (this.states[2] < 3 && ++this.states[2] < 3) {
			this.params[0] = this.posX;
			this.params[1] = this.posY;
			this.params[2] = 0;
			this.params[6] = 0;
			if (this.states[2] == 1) {
				this.params[5] = 70000;
			} else {
				this.params[5] = 30000;
			}
			this.elevation = 1;
		} else {
			this.elevation = 0;
			// Removed on landing after the second hop.
			ScreenState.remove(this);
		}
	}

	/**
	 * states[1] is the bobber stage: 0 flies on an arc, 1 waits and then shrinks a probe offset, 2
	 * is pulled away, 3 rests between pulls, and 4 is finished and does nothing. params[6] is the
	 * timer in each stage.
	 */
	private void updateBobber(int dt) {
		if (this.states[1] == 0) {
			moveOnArc(this.params[0], this.params[1], this.params[2],
					this.params[3], this.params[4], this.params[5],
					this.params[6] += dt);
			if (this.elevation > 0) {
				return;
			}
			// On landing it shows effect 39 and waits 1000 ms. params[3] and params[4] become the
			// unit direction from the player to the bobber, and params[0] and params[1] that
			// direction times one tile (24576).
			this.elevation = 0;
			this.states[1] = 1;
			this.params[6] = 1000;
			ScreenState.spawnEffect(this.posX, this.posY, 39);
			int dx = this.posX - ScreenState.player.posX;
			int dy = this.posY - ScreenState.player.posY;
			vecIn[0] = dx;
			vecIn[1] = dy;
			vecOut[0] = 0;
			vecOut[1] = 0;
			FixedMath.normalize2(vecOut, vecIn);
			this.params[3] = vecOut[0];
			this.params[4] = vecOut[1];
			this.params[0] = ScreenState.mulFixed(vecOut[0], 24576);
			this.params[1] = ScreenState.mulFixed(vecOut[1], 24576);
			this.params[2] = 0;
			this.params[5] = 0;
			return;
		}
		if (this.states[1] == 1) {
			// The wait ends on the frame it reaches zero, and shrinking starts on the next one.
			if (this.params[6] > 0) {
				this.params[6] -= dt;
				if (this.params[6] <= 0) {
					this.params[6] = 0;
					return;
				}
			} else if (this.params[6] == 0) {
				// The offset shrinks by mulFixed(dt, 9216) along the direction and stops at zero
				// instead of crossing it.
				int step = ScreenState.mulFixed(dt, 9216);
				this.params[0] -= ScreenState.mulFixed(step, this.params[3]);
				this.params[1] -= ScreenState.mulFixed(step, this.params[4]);
				if ((this.params[3] < 0) && (this.params[0] > 0)) {
					this.params[0] = 0;
				} else if ((this.params[3] > 0) && (this.params[0] < 0)) {
					this.params[0] = 0;
				}
				if ((this.params[4] < 0) && (this.params[1] > 0)) {
					this.params[1] = 0;
				} else if ((this.params[4] > 0) && (this.params[1] < 0)) {
					this.params[1] = 0;
				}
				int nextX = this.posX + this.params[0];
				int nextY = this.posY + this.params[1];
				int row = (nextY >> 10) / 24;
				int col = (nextX >> 10) / 24;
				int tile = ScreenState.tileIndex(row, col);
				// The point at the bobber plus the offset must be on a water or solid tile inside
				// the map; otherwise the cast ends with a message and setBusy(false).
				if ((!ScreenState.isWater(tile) && !ScreenState
						.isSolid(tile)) || nextX < 0 || nextY < 0
						|| (nextX >> 10) >= ScreenState.clampTile(ScreenState.mapW)
						|| (nextY >> 10) >= ScreenState.clampTile(ScreenState.mapH)) {
					this.states[1] = 4;
					this.params[6] = 0;
					ScreenState.showMessage(Localiser.loadString(570360880));
					ScreenState.setBusy(false);
				} else if (this.params[0] == 0 && this.params[1] == 0) {
					// With no species set, reaching zero ends in a message. Otherwise a bite uses
					// up one of item 30 and enters stage 2 for 1000 to 2000 ms with animation 1.
					if (ScreenState.fishSpecies == -1) {
						ScreenState
								.showMessage(Localiser.loadString(570360282));
						ScreenState.setBusy(false);
					} else {
						ScreenState.spawnEffect(this.posX, this.posY, 39);
						ScreenState.itemCounts[30]--;
						this.states[1] = 2;
						this.params[6] = Util.random(1000, 2000);
						this.flags[1] = true;
						playFrame();
						if (this.states[2] > 0) {
							this.states[2]--;
						}
					}
				}
			}
			return;
		}
		if (this.states[1] == 2) {
			this.params[6] -= dt;
			if (this.params[6] <= 0) {
				this.states[1] = 3;
				this.params[6] = Util.random(1000, 2000);
				this.flags[1] = false;
				playFrame();
				return;
			}
			// Pull speed comes from fishTable at 8 * species + 7, or 1 with no species. The bobber
			// moves along params[3] and params[4], away from the player.
			int speed = ScreenState.fishSpecies == -1 ? 1 : ScreenState
					.mulFixed(dt, GameData.fishTable[8
							* ScreenState.fishSpecies + 7]);
			movePosX(ScreenState.mulFixed(speed, this.params[3]));
			movePosY(ScreenState.mulFixed(speed, this.params[4]));
			int distance;
			// Manhattan distance to the player decides the outcome: 122880 (120 px, five tiles) or
			// more loses it, and 36864 (36 px, a tile and a half) or less lands it.
			if ((distance = (Math.abs(this.posX - ScreenState.player.posX) + Math
					.abs(this.posY - ScreenState.player.posY))) >= 122880) {
				this.states[1] = 4;
				this.params[6] = 0;
				ScreenState.showMessage(Localiser
						.loadString(570360679));
				ScreenState.setBusy(false);
			} else if (distance <= 36864) {
				Sound.vibrate(250);
				this.states[1] = 4;
				this.params[6] = 0;
				String banter = Localiser.loadString(570360591);
				// The message is filled with fishSize and the name of the item at
				// fishTable[species * 8], looked up through itemTable at a stride of 6.
				short fishItem = GameData.fishTable[ScreenState.fishSpecies << 3];
				String itemName = Localiser
						.loadString(GameData.itemTable[fishItem * 6]);
				ScreenState.showMessage(PropertyUtil.format(banter,
						new String[] { "" + ScreenState.fishSize, itemName }));
				// setType builds a new sprite, so the screen offsets are carried over by hand.
				int savedX = this.sprite.offsetX;
				int savedY = this.sprite.offsetY;
				setType(62, true);
				this.sprite.offsetX = savedX;
				this.sprite.offsetY = savedY;
			}
			int tile;
			// Play goes on while the tile under the bobber is water or not solid and the position
			// is inside the map.
			if (((!ScreenState
					.isSolid(tile = ScreenState.tileIndex(tileRow(), tileCol())) || ScreenState
					.isWater(tile))
					&& this.posX >= 0 && this.posY >= 0)
					&& (this.posX >> 10) < ScreenState.clampTile(ScreenState.mapW)
					&& (this.posY >> 10) < ScreenState.clampTile(ScreenState.mapH)) {
				return;
			}
			this.states[1] = 4;
			this.params[6] = 0;
			ScreenState.showMessage(Localiser
					.loadString(570360880));
			ScreenState.setBusy(false);
			return;
		}
		if (this.states[1] == 3) {
			// After the rest, a new pull starts with effect 39 and a fresh 1000 to 2000 ms timer.
			if ((this.params[6] -= dt) <= 0) {
				ScreenState.spawnEffect(this.posX, this.posY, 39);
				this.states[1] = 2;
				this.params[6] = Util.random(1000, 2000);
				this.flags[1] = true;
				playFrame();
			}
			// states[2] drops by one on each stage 3 frame until it reaches 0.
			if (this.states[2] > 0) {
				this.states[2]--;
			}
		}
	}

	private void updateProjectile(int dt) {
		// The move calls reset the elevation to terrain height, so the value is saved and then
		// advanced by its own rate from componentPath[0][2]. The object expires when that reaches
		// zero.
		int startElevation = this.elevation;
		// componentPath[0] holds the x, y and elevation rates, each scaled by 120 and by dt.
		movePosX(ScreenState.mulFixed(120 * this.componentPath[0][0], dt));
		movePosY(ScreenState.mulFixed(120 * this.componentPath[0][1], dt));
		this.elevation = startElevation + ScreenState.mulFixed(120 * this.componentPath[0][2], dt);
		if (this.elevation <= 0) {
			ScreenState.remove(this, true);
			ScreenState.spawnEffect(this.posX, this.posY, 39);
			return;
		}
		// flags[1] limits the projectile to one hit of 10 on the player.
		if (overlaps(ScreenState.player) && !this.flags[1]) {
			ScreenState.player.hit(10);
			this.flags[1] = true;
		}
	}

	/**
	 * Changes the overlay animation only when it differs, so a looping animation is not restarted
	 * each frame. states[8] of 0 leaves it alone, and paint then skips it.
	 */
	private void syncOverlay() {
		if (this.states[8] == 1 && this.overlay.animation != 1) {
			this.overlay.setAnimationLooping(1, true);
		} else if (this.states[8] == 2 && this.overlay.animation != 0) {
			this.overlay.setAnimationLooping(0, true);
		} else if (this.states[8] == 3 && this.overlay.animation != 2) {
			this.overlay.setAnimationLooping(2, true);
		} else if (this.states[8] == 4 && this.overlay.animation != 3) {
			this.overlay.setAnimationLooping(3, true);
		}
	}

	/**
	 * findPath gives flat row and column pairs, and states[5] = 0 makes the first pair the next
	 * waypoint.
	 */
	public final void setPath(int row, int col) {
		this.componentPath[0] = ScreenState.findPath(tileRow(), tileCol(),
				row, col);
		this.states[5] = 0;
	}

	/**
	 * The waypoint at row 3, column 5 gives x (5*24+12) << 10 = 135168 and y (3*24+12) << 10 =
	 * 86016, the tile centre.
	 */
	private void syncPath() {
		int row = this.componentPath[0][2 * this.states[5]];
		int col = this.componentPath[0][2 * this.states[5] + 1];
		this.params[0] = col * 24 + 12 << 10;
		this.params[1] = row * 24 + 12 << 10;
	}

	/**
	 * Animates a kind 2 message box. states[4] is a frame delay before growth, params[0] and
	 * params[1] are the current size, and params[2] and params[3] are the target that setText
	 * sets.
	 */
	private void updateBox() {
		// The delay ends at -1 rather than 0, so this branch is not taken again.
		if (this.states[4] > 0) {
			this.states[4]--;
			if (this.states[4] == 0) {
				this.states[4] = -1;
			}
			return;
		}
		boolean wasAtTarget = atTarget();
		// Ease the box size halfway towards its target each step.
		if (this.params[0] != this.params[2]) {
			if (Math.abs(this.params[0] - this.params[2]) <= 6) {
				this.params[0] = this.params[2];
			} else {
				// A width going from 0 to 100 passes 50, 75, 87, 93 and 96, then snaps to 100 once
				// the gap is 6 or less.
				this.params[0] += (this.params[2] - this.params[0]) / 2;
			}
		}
		if (this.params[1] != this.params[3]) {
			if (Math.abs(this.params[1] - this.params[3]) <= 6) {
				this.params[1] = this.params[3];
			} else {
				this.params[1] += (this.params[3] - this.params[1]) / 2;
			}
		}
		if (atTarget()) {
			// Clears held keys on the frame a box opened by setText (states[0] == 1) first reaches
			// full size.
			if (this.states[0] == 1 && !wasAtTarget) {
				SoftKeys.heldKeys = 0;
			}
			// states[3] counts frames at full size before the box hides by clearing flags[1]; -1
			// stops the count.
			if (this.states[3] > 0) {
				this.states[3]--;
				if (this.states[3] == 0) {
					this.flags[1] = false;
					this.states[3] = -1;
				}
			}
			// Style 2 boxes scroll: key 256 moves the first shown line up, and key 128 moves it
			// down while lines remain below the states[2] visible ones.
			if (this.states[5] == 2) {
				if (SoftKeys.isHeld(256)) {
					if (this.states[1] > 0) {
						this.states[1]--;
					}
				} else if (SoftKeys.isHeld(128)
						&& this.states[1] < this.text[0][1].length
								- this.states[2]) {
					this.states[1]++;
				}
			}
		}
	}

	public final boolean atTarget() {
		if (this.params[0] != this.params[2] || this.params[1] != this.params[3]) {
			return false;
		}
		return true;
	}

	/**
	 * Sets a message box's target size from its style in states[5] and wraps the message to fit.
	 * Without flags[2], the width starts at the full canvas for style 1, the canvas minus 10 for
	 * style 2, and three quarters of it otherwise. A null message keeps the earlier wrapping.
	 */
	public final void setText(String message, int tag) {
		if (!this.flags[2]) {
			if (this.states[5] == 1) {
				this.params[2] = GameMain.canvasWidth;
			} else if (this.states[5] == 2) {
				this.params[2] = GameMain.canvasWidth - 10;
			} else {
				this.params[2] = 3 * GameMain.canvasWidth / 4;
			}
		}
		if (message != null) {
			int wrapWidth = this.params[2] - 10;
			// Style 1 with a linked object that has a sequence leaves room for that object's icon
			// plus 5 px.
			if (this.states[5] == 1 && seqOfObject(this.params[5]) != -1) {
				int iconWidth = 0;
				byte seq = ScreenState.objectById(this.params[5]).states[7];
				if (ScreenState.icons != null && seq != -1
						&& ScreenState.icons[seq] != null) {
					iconWidth = ScreenState.icons[seq].measure();
				}
				wrapWidth -= iconWidth + 5;
			} else if (!this.flags[2]) {
				wrapWidth -= 5;
			}
			this.text[0] = GameEngine.font.wrapText(message, wrapWidth);
		}
		// Apart from style 1, the box narrows to its widest line plus 10 px.
		if (!this.flags[2]) {
			if (this.states[5] != 1) {
				int maxWidth = 0;
				for (int i = 0; i < this.text[0][1].length; i++) {
					int len = this.text[0][3][i];
					if (len > maxWidth) {
						maxWidth = len;
					}
				}
				maxWidth += 10;
				this.params[2] = maxWidth;
			}
			// Style 1 shows 4 lines. Styles 2 and 3 show as many as fit in bufferHeight less two,
			// such as 320 / 16 - 2 = 18, capped by the line count. Other styles show at most 4.
			int maxLines;
			if (this.states[5] == 1) {
				maxLines = 4;
			} else if (this.states[5] != 2 && this.states[5] != 3) {
				maxLines = Math.min(4, this.text[0][1].length);
			} else {
				maxLines = Math.min((GameMain.bufferHeight / GameEngine.font.getHeight()) - 2,
						this.text[0][1].length);
			}
			this.states[2] = (byte) maxLines;
			// Height is lines times font height plus 10. The current size returns to 0 so
			// updateBox grows the box again, and states[0] = 1 marks it as just opened.
			this.params[3] = (maxLines * GameEngine.font.getHeight()) + 10;
			this.params[0] = 0;
			this.params[1] = 0;
			this.states[0] = 1;
		}
		// flags[1] makes paint draw the box.
		this.flags[1] = true;
	}

	/**
	 * For kind 1, states[3] is cleared before updateSprite and states[2] after it, so the next
	 * updateMover starts from still.
	 */
	public final void resetMotion() {
		this.velX = 0;
		this.velY = 0;
		if (this.kind == 1) {
			this.states[3] = -1;
			updateSprite(false);
			this.states[2] = -1;
		}
	}

	/**
	 * Looks at the tile ahead for facing states[1]: 0 up, 2 right, 4 down, 6 left, and its own
	 * tile otherwise. It normally returns {row, col, tile index}. With solidOnly and a tile that
	 * is not safe, it returns {row, col, direction} when item 13 is held and directionAt gives
	 * one, else null.
	 */
	public final int[] probe(boolean solidOnly) {
		int r = tileRow();
		int c = tileCol();
		switch (this.states[1]) {
		case 0:
			r--;
			break;
		case 2:
			c++;
			break;
		case 4:
			r++;
			break;
		case 6:
			c--;
			break;
		default:
			break;
		}
		int tile = ScreenState.tileIndex(r, c);
		int direction = ScreenState.directionAt(r, c, this.states[1]);
		if (solidOnly && !ScreenState.isSafe(tile)) {
			if (ScreenState.itemCounts[13] > 0 && direction != -1) {
				return new int[] { r, c, direction };
			}
			return null;
		}
		return new int[] { r, c, tile };
	}

	/**
	 * Width 12 gives sizeW 12288 and offX -6144, centring the box on the position.
	 */
	public final void setSize(int w, int h) {
		this.sizeW = w << 10;
		this.sizeH = h << 10;
		this.offX = (-this.sizeW) / 2;
		this.offY = (-this.sizeH) / 2;
	}

	/**
	 * Returns 20 ints: four groups of {hit, x, y, w, h} for the top-left, top-right, bottom-left
	 * and bottom-right corners of this box. With another object, hit tells whether that corner
	 * lies in its box, and every group carries that box. With null, hit tells whether the tile
	 * under the corner is not clear, and the group carries that tile's 24576-wide square.
	 */
	private int[] boxesAgainst(GameObject other) {
		if (other != null) {
			boolean topLeft = ScreenState.pointInRect(this.posX + this.offX, this.posY + this.offY,
					other.posX + other.offX, other.posY + other.offY,
					other.sizeW, other.sizeH);
			boolean topRight = ScreenState.pointInRect(this.posX + this.offX + this.sizeW, this.posY + this.offY,
					other.posX + other.offX, other.posY + other.offY,
					other.sizeW, other.sizeH);
			boolean bottomLeft = ScreenState.pointInRect(this.posX + this.offX, this.posY + this.offY + this.sizeH,
					other.posX + other.offX, other.posY + other.offY,
					other.sizeW, other.sizeH);
			boolean bottomRight = ScreenState.pointInRect(this.posX + this.offX + this.sizeW, this.posY + this.offY + this.sizeH,
					other.posX + other.offX, other.posY + other.offY,
					other.sizeW, other.sizeH);
			return new int[] { topLeft ? 1 : 0, other.posX + other.offX,
					other.posY + other.offY, other.sizeW, other.sizeH,
					topRight ? 1 : 0, other.posX + other.offX, other.posY + other.offY,
					other.sizeW, other.sizeH, bottomLeft ? 1 : 0, other.posX + other.offX,
					other.posY + other.offY, other.sizeW, other.sizeH,
					bottomRight ? 1 : 0, other.posX + other.offX, other.posY + other.offY,
					other.sizeW, other.sizeH };
		}
		int r0 = ScreenState.pixelToTile(this.posY + this.offY);
		int c0 = ScreenState.pixelToTile(this.posX + this.offX);
		int c1 = ScreenState.pixelToTile(this.posX + this.offX + this.sizeW);
		int r1 = ScreenState.pixelToTile(this.posY + this.offY + this.sizeH);
		boolean topLeftSolid = !ScreenState.isClear(r0, c0);
		boolean topRightSolid = !ScreenState.isClear(r0, c1);
		boolean bottomLeftSolid = !ScreenState.isClear(r1, c0);
		boolean bottomRightSolid = !ScreenState.isClear(r1, c1);
		return new int[] { topLeftSolid ? 1 : 0, c0 * 24 << 10, r0 * 24 << 10,
				24576, 24576, topRightSolid ? 1 : 0, c1 * 24 << 10, r0 * 24 << 10,
				24576, 24576, bottomLeftSolid ? 1 : 0, c0 * 24 << 10, r1 * 24 << 10,
				24576, 24576, bottomRightSolid ? 1 : 0, c1 * 24 << 10, r1 * 24 << 10,
				24576, 24576 };
	}

	/**
	 * Returns 12 ints: four groups of {blocked, coordinate, 24576} for the up, right, down and
	 * left sides as blockedSide reports them; resolveMove reads the blocked entries.
	 */
	private int[] footprint() {
		boolean up = blockedSide(0);
		boolean right = blockedSide(2);
		boolean down = blockedSide(4);
		boolean left = blockedSide(6);
		return new int[] { up ? 1 : 0,
				ScreenState.pixelToTile(this.posX + this.offX) * 24 << 10,
				24576, right ? 1 : 0,
				ScreenState.pixelToTile(this.posY + this.offY + this.sizeW) * 24 << 10,
				24576, down ? 1 : 0,
				ScreenState.pixelToTile(this.posX + this.offX + this.sizeH) * 24 << 10,
				24576, left ? 1 : 0,
				ScreenState.pixelToTile(this.posY + this.offY) * 24 << 10, 24576 };
	}

	/**
	 * A side is blocked when edgeAt gives -1 at either end. When the side spans two tiles, the up
	 * and down sides also need bit 0x20 on the left tile and 0x8 on the right, and the right and
	 * left sides bit 0x10 on the top tile and 0x40 on the bottom; a missing bit blocks. Any other
	 * dir is never blocked.
	 */
	private boolean blockedSide(int dir) {
		if (dir == 0) {
			int c0 = ScreenState.pixelToTile(this.posX + this.offX);
			int c1 = ScreenState.pixelToTile(this.posX + this.offX + this.sizeW);
			int r = ScreenState.pixelToTile(this.posY + this.offY);
			byte left = ScreenState.edgeAt(r, c0);
			byte right = ScreenState.edgeAt(r, c1);
			if (left == -1 || right == -1) {
				return true;
			}
			return c0 != c1 && ((left & 0x20) == 0 || (right & 0x8) == 0);
		}
		if (dir == 2) {
			int r0 = ScreenState.pixelToTile(this.posY + this.offY);
			int r1 = ScreenState.pixelToTile(this.posY + this.offY + this.sizeH);
			int c = ScreenState.pixelToTile(this.posX + this.offX + this.sizeW);
			byte top = ScreenState.edgeAt(r0, c);
			byte bottom = ScreenState.edgeAt(r1, c);
			if (top == -1 || bottom == -1) {
				return true;
			}
			return r0 != r1 && ((top & 0x10) == 0 || (bottom & 0x40) == 0);
		}
		if (dir == 4) {
			int c0 = ScreenState.pixelToTile(this.posX + this.offX);
			int c1 = ScreenState.pixelToTile(this.posX + this.offX + this.sizeW);
			int r = ScreenState.pixelToTile(this.posY + this.offY + this.sizeH);
			byte left = ScreenState.edgeAt(r, c0);
			byte right = ScreenState.edgeAt(r, c1);
			if (left == -1 || right == -1) {
				return true;
			}
			return c0 != c1 && ((left & 0x20) == 0 || (right & 0x8) == 0);
		}
		if (dir == 6) {
			int r0 = ScreenState.pixelToTile(this.posY + this.offY);
			int r1 = ScreenState.pixelToTile(this.posY + this.offY + this.sizeH);
			byte top = ScreenState.edgeAt(
					ScreenState.pixelToTile(this.posY + this.offY),
					ScreenState.pixelToTile(this.posX + this.offX));
			byte bottom = ScreenState.edgeAt(
					ScreenState.pixelToTile(this.posY + this.offY + this.sizeH),
					ScreenState.pixelToTile(this.posX + this.offX));
			if (top == -1 || bottom == -1) {
				return true;
			}
			return r0 != r1 && ((top & 0x10) == 0 || (bottom & 0x40) == 0);
		}
		return false;
	}

	/**
	 * True when a corner sits on a tile that is not clear or the box overlaps another object with
	 * a non-zero box; the corner slides use it to decide whether to undo a nudge.
	 */
	private boolean overlapsAny() {
		int[] box = boxesAgainst(null);
		boolean hit = box[0] == 1 || box[5] == 1 || box[10] == 1 || box[15] == 1;
		if (hit) {
			return true;
		}
		for (int i = 0; i < ScreenState.objects.count; i++) {
			GameObject other = ScreenState.objects.items[i];
			if (other != this && overlaps(other)) {
				hit = true;
				break;
			}
		}
		return hit;
	}

	/**
	 * Picks the first birdSpawns entry, read as {map, col0, row0, col1, row1}, that is unused, on
	 * the current map, in view and clear of every trigger on that map. Triggers are read as {map,
	 * row0, col0, row1, col1}. spawnIndex stays as it was when no entry qualifies.
	 */
	private static void findSpawn() {
		for (int i = 0; i < GameData.birdSpawns.length; i++) {
			if (ScreenState.spawnUsed[i]) {
				continue;
			}
			byte map = GameData.birdSpawns[i][0];
			if (map != ScreenState.currentMap) {
				continue;
			}
			byte col0 = GameData.birdSpawns[i][1];
			byte row0 = GameData.birdSpawns[i][2];
			byte col1 = GameData.birdSpawns[i][3];
			byte row1 = GameData.birdSpawns[i][4];
			if (!ScreenState.rectInView(row0, col0, row1, col1)) {
				continue;
			}
			boolean free = true;
			Enumeration<?> it = ScreenState.triggers.elements();
			while (it.hasMoreElements()) {
				int[] trigger = (int[]) it.nextElement();
				if (trigger[0] == map
						&& ScreenState.overlapsRect(trigger[2], trigger[1], trigger[4] - trigger[2],
								trigger[3] - trigger[1], col0, row0, col1 - col0,
								row1 - row0)) {
					free = false;
					break;
				}
			}
			if (free) {
				ScreenState.spawnIndex = i;
				return;
			}
		}
	}

	/**
	 * Pushes this object out of what it has entered on one axis: 0 for x, 1 for y, 2 for both.
	 * Mode 0 tests tiles. Any other mode tests the first object in ScreenState.objects whose box
	 * overlaps, and returns at once if there is none.
	 */
	private void resolveMove(int axis, int mode) {
		int[] box = null;
		GameObject other = null;
		if (mode != 0) {
			boolean hit = false;
			for (int i = 0; i < ScreenState.objects.count; i++) {
				other = ScreenState.objects.items[i];
				if (other != this && overlaps(other)) {
					hit = true;
					break;
				}
			}
			if (!hit) {
				return;
			}
			box = boxesAgainst(other);
		} else {
			box = boxesAgainst(null);
		}
		boolean collided = box[0] == 1 || box[5] == 1 || box[10] == 1 || box[15] == 1;
		// Against tiles, corner hits count only when footprint reports a blocked side. Each
		// blocked side then marks its two corners with their tiles: up marks the top pair, right
		// the right pair, down the bottom pair and left the left pair.
		if (mode == 0) {
			int[] fp = footprint();
			boolean wallHit = fp[0] == 1 || fp[3] == 1 || fp[6] == 1 || fp[9] == 1;
			if (collided && !wallHit) {
				collided = false;
			} else if (wallHit) {
				collided = true;
				if (fp[0] == 1) {
					box[0] = 1;
					box[1] = ScreenState.pixelToTile(this.posX + this.offX) * 24 << 10;
					box[2] = ScreenState.pixelToTile(this.posY + this.offY) * 24 << 10;
					box[3] = 24576;
					box[4] = 24576;
					box[5] = 1;
					box[6] = ScreenState.pixelToTile(this.posX + this.offX + this.sizeW) * 24 << 10;
					box[7] = ScreenState.pixelToTile(this.posY + this.offY) * 24 << 10;
					box[8] = 24576;
					box[9] = 24576;
				}
				if (fp[3] == 1) {
					box[5] = 1;
					box[6] = ScreenState.pixelToTile(this.posX + this.offX + this.sizeW) * 24 << 10;
					box[7] = ScreenState.pixelToTile(this.posY + this.offY) * 24 << 10;
					box[8] = 24576;
					box[9] = 24576;
					box[15] = 1;
					box[16] = ScreenState.pixelToTile(this.posX + this.offX + this.sizeW) * 24 << 10;
					box[17] = ScreenState.pixelToTile(this.posY + this.offY + this.sizeH) * 24 << 10;
					box[18] = 24576;
					box[19] = 24576;
				}
				if (fp[6] == 1) {
					box[10] = 1;
					box[11] = ScreenState.pixelToTile(this.posX + this.offX) * 24 << 10;
					box[12] = ScreenState.pixelToTile(this.posY + this.offY + this.sizeH) * 24 << 10;
					box[13] = 24576;
					box[14] = 24576;
					box[15] = 1;
					box[16] = ScreenState.pixelToTile(this.posX + this.offX + this.sizeW) * 24 << 10;
					box[17] = ScreenState.pixelToTile(this.posY + this.offY + this.sizeH) * 24 << 10;
					box[18] = 24576;
					box[19] = 24576;
				}
				if (fp[9] == 1) {
					box[0] = 1;
					box[1] = ScreenState.pixelToTile(this.posX + this.offX) * 24 << 10;
					box[2] = ScreenState.pixelToTile(this.posY + this.offY) * 24 << 10;
					box[3] = 24576;
					box[4] = 24576;
					box[10] = 1;
					box[11] = ScreenState.pixelToTile(this.posX + this.offX) * 24 << 10;
					box[12] = ScreenState.pixelToTile(this.posY + this.offY + this.sizeH) * 24 << 10;
					box[13] = 24576;
					box[14] = 24576;
				}
			}
		}
		if (collided) {
			// A tile collision also picks a bird spawn point when none is chosen.
			if (mode == 0 && ScreenState.spawnIndex == -1) {
				findSpawn();
			}
			boolean[] hits = new boolean[] { box[0] == 1, box[5] == 1,
					box[10] == 1, box[15] == 1 };
			if (axis == 2 || axis == 0) {
				// Moving left into a left corner places the left edge 1 px (1024) past the right
				// side of the blocking rectangle.
				boolean leftSide = this.velX < 0 && (hits[0] || hits[2]);
				if (leftSide) {
					applyPosX(box[1] + box[3] - this.offX + 1024, true);
					// Slide around a corner that only blocks one half of the side.
					if (this.velY == 0) {
						if (hits[0] && !hits[2]) {
							int py = this.posY;
							// The nudge is half of mulFixed(playerRadius << 10, 77) toward the
							// open corner; if the moved box overlaps anything, the old y is
							// restored.
							movePosY(ScreenState.mulFixed(ScreenState.playerRadius << 10, 77) >> 1);
							if (overlapsAny()) {
								applyPosY(py, true);
							}
						} else if (hits[2] && !hits[0]) {
							int py = this.posY;
							movePosY(-(ScreenState.mulFixed(ScreenState.playerRadius << 10, 77) >> 1));
							if (overlapsAny()) {
								applyPosY(py, true);
							}
						}
					}
				} else if (this.velX > 0 && (hits[1] || hits[3])) {
					// Moving right, offX is negative, so the right edge lands 1 px short of the
					// blocking rectangle's left side.
					applyPosX(box[6] + this.offX - 1024, true);
					if (this.velY == 0) {
						if (hits[1] && !hits[3]) {
							int py = this.posY;
							movePosY(ScreenState.mulFixed(ScreenState.playerRadius << 10, 77) >> 1);
							if (overlapsAny()) {
								applyPosY(py, true);
							}
						} else if (hits[3] && !hits[1]) {
							int py = this.posY;
							movePosY(-(ScreenState.mulFixed(ScreenState.playerRadius << 10, 77) >> 1));
							if (overlapsAny()) {
								applyPosY(py, true);
							}
						}
					}
				}
			}
			if (axis == 2 || axis == 1) {
				boolean upSide = this.velY < 0 && (hits[0] || hits[1]);
				if (upSide) {
					// Up and down mirror the x case: the top edge goes 1 px below the rectangle,
					// and the bottom edge 1 px above the y in box[12].
					applyPosY(box[2] + box[4] - this.offY + 1024, true);
					if (this.velX == 0) {
						if (hits[0] && !hits[1]) {
							int px = this.posX;
							movePosX(ScreenState.mulFixed(ScreenState.playerRadius << 10, 77) >> 1);
							if (overlapsAny()) {
								applyPosX(px, true);
							}
						} else if (hits[1] && !hits[0]) {
							int px = this.posX;
							movePosX(-(ScreenState.mulFixed(ScreenState.playerRadius << 10, 77) >> 1));
							if (overlapsAny()) {
								applyPosX(px, true);
							}
						}
					}
				} else if (this.velY > 0 && (hits[2] || hits[3])) {
					applyPosY(box[12] + this.offY - 1024, true);
					if (this.velX == 0) {
						if (hits[2] && !hits[3]) {
							int px = this.posX;
							movePosX(ScreenState.mulFixed(ScreenState.playerRadius << 10, 77) >> 1);
							if (overlapsAny()) {
								applyPosX(px, true);
							}
						} else if (hits[3] && !hits[2]) {
							int px = this.posX;
							movePosX(-(ScreenState.mulFixed(ScreenState.playerRadius << 10, 77) >> 1));
							if (overlapsAny()) {
								applyPosX(px, true);
							}
						}
					}
				}
			}
		} else if (other != null) {
			// Reached when the boxes overlap but no corner of this box lies in the other, as with
			// a smaller object. The centre is placed half of both widths plus 1 px from the
			// other's centre, on the side the object came from.
			if (axis == 2 || axis == 0) {
				if (this.velX < 0) {
					applyPosX(other.posX - other.offX - this.offX + 1024, true);
				} else if (this.velX > 0) {
					applyPosX(other.posX + other.offX + this.offX - 1024, true);
				}
			}
			if (axis == 2 || axis == 1) {
				if (this.velY < 0) {
					applyPosY(other.posY - other.offY - this.offY + 1024, true);
				} else if (this.velY > 0) {
					applyPosY(other.posY + other.offY + this.offY - 1024, true);
				}
			}
		}
		// A flags[7] object that touched another object drops its path. Inside the zone it starts
		// an 800 ms knockback of one unit on one axis: vertically toward the player's y when
		// chaseDir gives neither 0 nor 4, otherwise horizontally toward the player's x.
		if (this.flags[7] && other != null) {
			this.states[5] = -1;
			if (ScreenState.zones.inside(this)) {
				this.params[7] = 0;
				byte dir = ScreenState.chaseDir(tileRow(), tileCol(),
						ScreenState.player.tileRow(), ScreenState.player.tileCol());
				if (dir != 0 && dir != 4) {
					this.componentPath[4] = new int[] { 0, 1024 };
					if (ScreenState.player.posY < this.posY) {
						this.componentPath[4][1] = -this.componentPath[4][1];
					}
				} else {
					this.componentPath[4] = new int[] { 1024, 0 };
					if (ScreenState.player.posX < this.posX) {
						this.componentPath[4][0] = -this.componentPath[4][0];
					}
				}
			}
		}
	}

	/**
	 * Only the other object's size is tested for zero, so a zero-size object is never reported as
	 * hit.
	 */
	private boolean overlaps(GameObject other) {
		if (other.sizeW == 0 || other.sizeH == 0) {
			return false;
		}
		return ScreenState.overlapsRect(
				this.posX + this.offX,
				this.posY + this.offY,
				this.sizeW,
				this.sizeH,
				other.posX + other.offX,
				other.posY + other.offY,
				other.sizeW,
				other.sizeH);
	}

	/**
	 * A kind 1 object with no health counts as still even with velocity.
	 */
	public final boolean isMoving() {
		if (this.velX == 0 && this.velY == 0) {
			return false;
		}
		if (this.kind == 1 && this.params[6] == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Clearing the direction codes makes the next updateMover treat the object as starting from
	 * rest.
	 */
	public final void setDirection(int facing) {
		this.states[1] = (byte) facing;
		this.states[3] = -1;
		this.states[4] = -1;
		this.states[2] = -1;
		updateSprite(false);
	}

	public final void stop() {
		updateSprite(false);
	}

	/**
	 * Chooses the animation from the row GameData.animationFrames[states[7]] using its mode
	 * seq[1], the facing states[1] and player state. It sets the animation only when it differs or
	 * restart is true, so a running loop is not restarted, and modes other than 0, 5 and 6 are
	 * left alone.
	 */
	public final void updateSprite(boolean restart) {
		if (this.sprite == null) {
			return;
		}
		// A hit or a cutscene keeps the player's current animation.
		if (this == ScreenState.player
				&& (ScreenState.beingHit || ScreenState.cutscene)) {
			return;
		}
		int frame = this.sprite.animation;
		byte[] seq = GameData.animationFrames[this.states[7]];
		boolean loops = false;
		// Mode 0 walking uses seq[6] to seq[9] and standing uses seq[2] to seq[5] for facings 0,
		// 2, 4 and 6; a player with item 0 and a key adds 8 while walking.
		if (seq[1] == 0) {
			if (isMoving()) {
				switch (this.states[1]) {
				case 0:
					frame = seq[6];
					break;
				case 2:
					frame = seq[7];
					break;
				case 4:
					frame = seq[8];
					break;
				case 6:
					frame = seq[9];
					break;
				default:
					break;
				}
				if (this == ScreenState.player
						&& ScreenState.itemCounts[0] > 0
						&& ScreenState.hasKey()) {
					frame += 8;
				}
				loops = true;
			} else {
				switch (this.states[1]) {
				case 0:
					frame = seq[2];
					break;
				case 2:
					frame = seq[3];
					break;
				case 4:
					frame = seq[4];
					break;
				case 6:
					frame = seq[5];
					break;
				default:
					break;
				}
				loops = true;
				// Overrides for a standing player, first match wins: the attack pose adds 8 and
				// plays once, talking uses 23 or 24, hitting 20 or 22 (the second value when
				// facing 6), searching 33, holding 25 + 2 * facing index + 1 with flavor, or item
				// 0 adds 16. Holding while facing 4 with flavor gives 25 + 4 + 1 = 30.
				if (this == ScreenState.player && ScreenState.itemCounts != null) {
					if (ScreenState.itemCounts[0] > 0
							&& ScreenState.hasKey()
							&& (ScreenState.attackQueued || (ScreenState.target != null))) {
						frame += 8;
						loops = false;
					} else if (ScreenState.talking || ScreenState.talkState >= 0) {
						frame = this.states[1] == 6 ? 24 : 23;
						loops = false;
					} else if (ScreenState.hitting) {
						frame = this.states[1] == 6 ? 22 : 20;
						loops = false;
					} else if (ScreenState.searching) {
						frame = 33;
						loops = false;
					} else if (ScreenState.holdingItem) {
						int dir = 0;
						if (this.states[1] == 2) {
							dir = 1;
						} else if (this.states[1] == 4) {
							dir = 2;
						} else if (this.states[1] == 6) {
							dir = 3;
						}
						frame = 25 + (dir << 1) + (ScreenState.flavor != 0 ? 1 : 0);
					} else if (ScreenState.itemCounts[0] > 0) {
						frame += 16;
					}
				}
			}
		} else if (seq[1] != 5 && seq[1] != 6) {
			return;
		} else {
			// Modes 5 and 6 without health show seq[10] or seq[12] once. Moving uses seq[2] to
			// seq[5], or seq[6] to seq[9] while chasing, and a mode 6 object pausing at a waypoint
			// shows seq[11] when facing 2 or 4 and seq[10] when facing 0 or 6.
			if (this.params[6] == 0) {
				if (seq[1] == 5) {
					frame = seq[10];
				} else if (seq[1] == 6) {
					frame = seq[12];
				}
			} else {
				if (isMoving()) {
					int adjust = this.flags[8] ? 4 : 0;
					switch (this.states[1]) {
					case 0:
						frame = seq[2 + adjust];
						break;
					case 2:
						frame = seq[3 + adjust];
						break;
					case 4:
						frame = seq[4 + adjust];
						break;
					case 6:
						frame = seq[5 + adjust];
						break;
					default:
						break;
					}
				} else if (seq[1] == 6 && this.params[9] > 0) {
					if (this.states[1] == 2 || this.states[1] == 4) {
						frame = seq[11];
					} else if (this.states[1] == 6 || this.states[1] == 0) {
						frame = seq[10];
					}
				}
				loops = true;
			}
		}
		if (frame != this.sprite.animation || restart) {
			this.sprite.setAnimationLooping(frame, loops);
		}
	}

	/**
	 * Orders by y, then by x: an object at y 100 gives 1 against one at y 90 and -1 against one at
	 * y 110, and equal positions give 0.
	 */
	public final int compareDepth(GameObject other) {
		if (this.posY == other.posY) {
			if (other.posX < this.posX) {
				return 1;
			}
			if (other.posX > this.posX) {
				return -1;
			}
			return 0;
		}
		if (other.posY < this.posY) {
			return 1;
		}
		return -1;
	}

	/**
	 * measureBounds fills the static Sprite.bounds, read at once as left, top, right and bottom
	 * offsets; the test fails when the sprite lies wholly past any canvas edge.
	 */
	public final boolean isOnScreen() {
		if (this.sprite == null || !this.sprite.isReady()) {
			return false;
		}
		int baseX = ScreenState.originX();
		// Terrain height lifts the origin, so height 2 moves it up 48 px. Kind 1 adds states[6],
		// and kind 14 is tested 144 px higher.
		int baseY = ScreenState.originY() - ScreenState.terrainAt(tileRow(), tileCol()) * 24;
		if (this.kind == 1) {
			baseY += this.states[6];
		} else if (this.kind == 14) {
			baseY -= 144;
		}
		this.sprite.measureBounds();
		if (Sprite.bounds[0] + baseX > GameMain.canvasWidth
				|| Sprite.bounds[2] + baseX < 0
				|| Sprite.bounds[1] + baseY > GameMain.bufferHeight
				|| Sprite.bounds[3] + baseY < 0) {
			return false;
		}
		return true;
	}

	/**
	 * Draws the sprite raised by elevation, then the message box for a shown kind 2 object or the
	 * overlay for a kind 1 object with states[8] set.
	 */
	public final void paint(Graphics g, int x, int y) {
		boolean clipped = false;
		if (this.kind == 1) {
			// Hidden kind 1 objects whose params[4] equals hintY are skipped.
			if (ScreenState.hidden && this.params[4] == ScreenState.hintY) {
				return;
			}
			// On grass, outside sequence 34, the sprite is drawn 3 px lower and clipped at
			// sprite.offsetY plus the original y. The clip pushed here is popped after drawing.
			if (this.flags[6] && this.states[7] != 34) {
				y += 3;
				GraphicsState.pushClip(g);
				clipped = true;
				g.setClip(0, 0, GameMain.canvasWidth, this.sprite.offsetY + y - 3);
			}
		}
		// elevation holds height in fixed point and raises the sprite by that many pixels.
		int baseY = y - (ScreenState.clampPixel(this.elevation) >> 10);
		if (this.sprite != null) {
			this.sprite.paint(g, x, baseY);
		}
		if (clipped) {
			GraphicsState.popClip(g);
		}
		if (this.kind == 2 && this.flags[1]) {
			// The box counts as fully open when states[0] is 2 or the current size equals the
			// target; style 1 passes the linked object's sequence for its icon.
			ScreenState.paintMessageBox(g, this.posX >> 10, this.posY >> 10,
					this.params[0], this.params[1], this.text[0],
					this.states[2], this.states[1], this.params[4],
					this.states[0] == 2 || (this.params[0] == this.params[2] && this.params[1] == this.params[3]),
					this.states[5] == 1 ? seqOfObject(this.params[5]) : -1);
		} else if (this.kind == 1 && this.states[8] != 0) {
			this.overlay.paint(g, this.sprite.offsetX + x,
					this.sprite.offsetY + baseY);
		}
	}

	/**
	 * Looks the id up in ScreenState.objectsById and returns that object's sequence byte.
	 */
	private static int seqOfObject(int id) {
		return ((GameObject) ScreenState.objectsById.get(new Integer(id)))
				.states[7];
	}

	/**
	 * Places the overlay above the main sprite using bounds[5] from measureBounds, so sprite must
	 * be set first.
	 */
	public final void createOverlay() {
		this.overlay = new Sprite(1, 0);
		this.overlay.setAnimationLooping(1, true);
		this.sprite.measureBounds();
		this.overlay.offsetY = -Sprite.bounds[5];
	}

	/**
	 * Negative health makes the object ignore hits. The player enters the hit state with animation
	 * 21, and update clears that state when the animation ends.
	 */
	public final void hit(int damage) {
		if (this.params[6] < 0) {
			return;
		}
		if (this == ScreenState.player) {
			ScreenState.beingHit = true;
			ScreenState.attackQueued = false;
			this.sprite.setAnimationLooping(21, false);
		}
		// Health stops at 0. A flags[7] object then plays animation 8 and loses its path,
		// knockback and box, so overlaps ignores it. Sequence 34 goes to encounter stage 5 and
		// gives item 73 if it was never held or used.
		this.params[6] -= damage;
		if (this.params[6] <= 0) {
			this.params[6] = 0;
			if (this.flags[7]) {
				this.sprite.setAnimationLooping(8, false);
				resetMotion();
				this.states[5] = -1;
				this.params[7] = -1;
				this.componentPath[4] = null;
				this.sizeW = 0;
				this.sizeH = 0;
				this.offX = 0;
				this.offY = 0;
				return;
			}
			if (this.states[7] == 34) {
				ScreenState.encounterStage = 5;
				this.sprite.setAnimationLooping(3, false);
				this.sprite.swapTiming();
				if (ScreenState.itemCounts[73] == 0
						&& ScreenState.usedItems[73] == 0) {
					ScreenState.spawn(73, 1, false);
				}
			}
		}
	}

	/**
	 * Shows animation 1 while flags[1] is set and 0 otherwise; the bobber calls it when a pull
	 * starts or ends.
	 */
	public final void playFrame() {
		if (this.flags[1]) {
			this.sprite.setAnimation(1);
		} else {
			this.sprite.setAnimation(0);
		}
	}

	/**
	 * Sets position and elevation from a start plus the arc offsets of ScreenState.arcOffset. The false
	 * flag keeps terrain from overwriting the elevation. The elevation term falls with gravity 180000.
	 */
	private void moveOnArc(int x, int y, int t, int vx, int vy, int vt, int elapsed) {
		int gravity = 180000;
		// The horizontal offsets use zero acceleration; only elevation takes the -180000 term.
		x += ScreenState.arcOffset(vx, 0, elapsed);
		y += ScreenState.arcOffset(vy, 0, elapsed);
		t += ScreenState.arcOffset(vt, -gravity, elapsed);
		applyPosX(x, false);
		applyPosY(y, false);
		this.elevation = t;
	}
}
