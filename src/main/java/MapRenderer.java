/*
 * Draws the map view from shared ScreenState data. loadSpriteSet builds the tile sprites and
 * collectVisible fills visibleObjects with on-screen objects sorted by compareDepth, so both must
 * run before render. render paints tiles row by row and, after each row, the sorted objects that
 * have reached it. It also draws a selection marker, a bobber shadow, a two-segment line from the
 * rod tip to the bobber, a tinted overlay and a focus sprite.
 */
import javax.microedition.lcdui.Graphics;

public final class MapRenderer {
	/** Sprite sheet index per surface type. */
	private static int[] spriteIds = { 126, -1, -1, 123, 124, 125, 127, 129, 130, 132 };

	/** Cached sprite arrays per sprite sheet. */
	private static Sprite[][] sprites;

	/** Current loaded sprite sheet. */
	private static Sprite currentSprite;

	/** Selection cursor sprite. */
	private static Sprite selectionMarker;

	/** Markers drawn in place of objects of type 3 and 13. */
	private static Sprite targetMarker;
	private static Sprite cursorMarker;
	/**
	 * Up to 100 on-screen objects sorted from index 0; the first null slot ends the list, and
	 * every reader stops there.
	 */
	private static GameObject[] visibleObjects;

	/**
	 * Each set is activated in SpriteTable before its Sprite is built; the selection marker loops
	 * animation 0 and the other two loop animation 2.
	 */
	final public static void init() {
		SpriteTable.activate(98, 0);
		selectionMarker = new Sprite(98, 0);
		selectionMarker.setAnimationLooping(0, true);

		SpriteTable.activate(3, 0);
		targetMarker = new Sprite(3, 0);
		targetMarker.setAnimationLooping(2, true);

		SpriteTable.activate(13, 0);
		cursorMarker = new Sprite(13, 0);
		cursorMarker.setAnimationLooping(2, true);

		visibleObjects = new GameObject[100];
	}

	/**
	 * Needs loadSpriteSet to have run first, since sprites stays null until then.
	 */
	final public static void updateSprites(int deltaTime) {
		for (int index = 0; index < sprites.length; index++) {
			if (sprites[index] != null) {
				for (int i = 0; i < sprites[index].length; i++) {
					sprites[index][i].advance(deltaTime);
				}
			}
		}
	}

	final public static void render(Graphics g) {
		int screenX = ScreenState.getOffsetX();
		int screenY = ScreenState.getOffsetY();
		int worldX = ScreenState.cameraPos[0] + ScreenState.baseOffsets[0];
		int worldY = ScreenState.cameraPos[1] + ScreenState.baseOffsets[1];
		int objIndex = 0;

		GraphicsState.fillBackground(g, 0);
		// levelSettings keeps five values per level; a second value of 1 turns on the marker and
		// overlay handling below.
		boolean duskOverlay = GameData.levelSettings[ScreenState.tableLevel * 5 + 1] == 1;

		// Tiles are 24 pixels square, so worldY 100 gives minRow 4; maxRow is exclusive and 6 rows
		// past the view, maxCol inclusive and capped at the last column.
		int minRow = Math.max(0, worldY / 24);
		int minCol = Math.max(0, worldX / 24);
		int maxRow = Math.min(ScreenState.mapRows, (worldY + ScreenState.viewHeight) / 24 + 6);
		int maxCol = Math.min(ScreenState.mapCols - 1, (worldX + GameMain.canvasWidth) / 24 + 1);

		// Painters' algorithm: render row by row, interleaving objects by y-sort
		// order.
		int baseX = screenX + 12;
		for (int row = minRow; row != maxRow; row++) {
			int tileOffset = row * ScreenState.mapCols;
			// drawX lies 12 pixels into the column and baseY on the row's lower edge: col 3, row 2
			// with zero offsets gives (84, 72).
			int baseY = screenY + row * 24 + 24;
			for (int col = minCol; col <= maxCol; col++) {
				int drawX = baseX + col * 24;
				// Tile byte 255 is an empty cell; a tile is drawn only if its type has the 4 bit
				// set and its id exists in the loaded sheet.
				int tileId = ScreenState.tileData[tileOffset + col] & 255;
				if (tileId != 255) {
					if ((ScreenState.getTileType(row, col) & 4) != 0 && tileId < sprites[0].length) {
						sprites[0][tileId].paint(g, drawX, baseY);
					}
				}
			}

			// Draw the sorted objects that belong to this row
			while (objIndex < visibleObjects.length) {
				// Objects come in depth order, so drawing stops at the first whose tile row is
				// past the current row and resumes from it on the next row.
				GameObject obj = visibleObjects[objIndex];
				if (obj == null || obj.tileRowAt(6144) > row) {
					break;
				}

				// Painted before the object so the object covers it, 2 pixels above the object's
				// sprite.
				if (obj.kind == 1 && obj.flags[6]) {
					selectionMarker.offsetX = obj.sprite.offsetX;
					selectionMarker.offsetY = obj.sprite.offsetY - 2;
					selectionMarker.paint(g, screenX, screenY);
				}

				if (ScreenState.levelIndex != -1 && obj == ScreenState.bobber) {
					if (ScreenState.bobber.states[1] == 1 && ScreenState.bobber.params[6] == 0) {
						g.setColor(0);
						// The disc shrinks as the bobber's offset in params[0] and params[1]
						// grows, is shifted down 10 bits to pixels and centred on that offset.
						int shadowSize = 1024 - ScreenState
								.fixedDiv(FixedMath.length2(new int[] { ScreenState.bobber.params[0],
										ScreenState.bobber.params[1] }), 24576);
						shadowSize = ScreenState.mulFixed(10240, shadowSize);
						shadowSize >>= 10;
						int x = ScreenState.getOffsetX() + ScreenState.bobber.sprite.offsetX + (ScreenState.bobber.params[0] >> 10) - (shadowSize >> 1);
						int y = ScreenState.getOffsetY() + ScreenState.bobber.sprite.offsetY + (ScreenState.bobber.params[1] >> 10) - (shadowSize >> 1);
						g.fillArc(x, y, shadowSize, shadowSize, 0, 360);
					}
				}

				// With the dusk handling on and the cheat flag or a positive overlay alpha, type 3
				// and 13 objects become their marker, raised by elevation shifted down 10 bits.
				if (duskOverlay && (ScreenState.cheatEnabled || ScreenState.overlayAlpha > 0)
						&& (obj.type == 3 || obj.type == 13)) {
					Sprite marker = obj.type == 3 ? targetMarker : cursorMarker;
					marker.offsetX = obj.sprite.offsetX;
					marker.offsetY = obj.sprite.offsetY;
					marker.paint(g, screenX, screenY - (obj.elevation >> 10));
				} else {
					obj.paint(g, screenX, screenY);
				}

				// The line follows whichever of player and bobber has the greater posY; with equal
				// posY both tests pass and it is drawn twice.
				if (ScreenState.lineShown && (obj == ScreenState.player
						&& ScreenState.player.posY >= ScreenState.bobber.posY
						|| obj == ScreenState.bobber
								&& ScreenState.bobber.posY >= ScreenState.player.posY)) {
					ScreenState.player.sprite.measureBounds();
					int tipX = ScreenState.rodTipX();
					int tipY = ScreenState.rodTipY();
					int sagX = ScreenState.lineSagX();
					int sagY = ScreenState.lineSagY();
					g.setColor(11184810);
					g.drawLine(tipX, tipY, sagX, sagY);
					int bobberX = ScreenState.getOffsetX() + ScreenState.bobber.sprite.offsetX;
					int bobberY = ScreenState.getOffsetY() + ScreenState.bobber.sprite.offsetY
							- 3 - (ScreenState.bobber.elevation >> 10);
					// 13107 is 0x3333 per step: states[2] of 1 gives 0xFFCCCC, and 5 gives
					// 0xFF0000.
					g.setColor(16777215 - ScreenState.bobber.states[2] * 13107);
					g.drawLine(sagX, sagY, bobberX, bobberY);
				}

				objIndex++;
			}
		}

		// Objects past the last drawn row are painted plainly, without markers, shadow or line.
		while (objIndex < visibleObjects.length) {
			GameObject obj = visibleObjects[objIndex];
			if (obj == null) {
				break;
			}

			obj.paint(g, screenX, screenY);
			objIndex++;
		}

		if (duskOverlay && GameMain.effectsOptionOn
				&& (ScreenState.cheatEnabled || ScreenState.overlayAlpha > 0)) {
			// overlayAlpha fills the top byte above the colour 0x0425CD, so an alpha of 128 gives
			// 0x800425CD.
			ScreenState.fillRgb(g, ScreenState.overlayAlpha << 24 | 0x425cd, 0, 0, GameMain.canvasWidth,
					GameMain.bufferHeight);
			// When dayPart is 3, objects of type 3 and 13 are drawn again in their own form over
			// the overlay.
			if (ScreenState.dayPart == 3) {
				for (int i = 0; i < visibleObjects.length; i++) {
					GameObject obj = visibleObjects[i];
					if (obj == null) {
						break;
					}

					if (obj.type == 3 || obj.type == 13) {
						obj.paint(g, screenX, screenY);
					}
				}
			}
		}

		if (ScreenState.focusShown) {
			Sprite sprite = ScreenState.focusEntity;
			// focusAnimation shows until it finishes, then focusEntity; with no active actor the
			// sprite keeps its last offsets.
			if (!ScreenState.focusAnimation.isFinished()) {
				sprite = ScreenState.focusAnimation;
			}

			if (ScreenState.activeActor != null) {
				sprite.offsetX = ScreenState.activeActor.sprite.offsetX;
				sprite.offsetY = ScreenState.activeActor.sprite.offsetY - (ScreenState.activeActor.elevation >> 10);
				if (ScreenState.activeActor.states[7] == 34) {
					sprite.offsetX -= 5;
					sprite.offsetY -= 15;
				} else if (ScreenState.activeActor.states[7] == 36) {
					sprite.offsetY -= 15;
				}
			}
			sprite.paint(g, screenX, screenY);
		}
	}

	/**
	 * The sheet changes only when the id differs, and the old sheet is deactivated first. It
	 * builds animationCounts[id] sprites, with sprite i looping animation i; only sprites[0] is
	 * filled.
	 */
	final public static void loadSpriteSet(int surfaceType) {
		int id = spriteIds[surfaceType];
		if (sprites == null) {
			sprites = new Sprite[2][];
		}
		if (currentSprite == null || currentSprite.animSet != id) {
			if (currentSprite != null) {
				sprites[0] = null;
				SpriteTable.deactivate(currentSprite.animSet, 0);
				currentSprite = null;
			}

			SpriteTable.activate(id, 0);
			currentSprite = new Sprite(id, 0);
			GameMain.onPauseGame();
			// One looping sprite per animation, so tile id n in render draws animation n.
			short count = SpriteTable.animationCounts[id];
			sprites[0] = new Sprite[count];
			for (int i = 0; i < count; i++) {
				sprites[0][i] = new Sprite(id, 0);
				sprites[0][i].setAnimationLooping(i, true);
			}

			GameMain.onPauseGame();
		}
	}

	final public static void collectVisible(ObjectList list) {
		int count = 0;
		for (int i = 0; i < list.count; i++) {
			GameObject obj = list.items[i];
			if (obj != null && obj.isOnScreen()) {
				visibleObjects[count++] = obj;
			}
		}

		// Clearing the tail keeps the first-null end marker valid when fewer objects are visible
		// than before.
		for (int i = count; i < visibleObjects.length; i++) {
			visibleObjects[i] = null;
		}

		if (count > 0) {
			sortByDepth(visibleObjects, 0, count - 1, count);
		}
	}

	/**
	 * Quicksort by compareDepth over arr[lo..hi]. The left part recurses and the right part loops.
	 * count bounds the forward scan.
	 */
	final private static void sortByDepth(GameObject[] arr, int lo, int hi, int count) {
		while (true) {
			int i = lo;
			int j = hi + 1;
			GameObject pivot = arr[lo];

			while (true) {
				// The forward scan is bounded by count so it never meets a null slot; the backward
				// scan stops at the latest at the pivot in arr[lo], if compareDepth of an object
				// with itself is not positive.
				while (++i < count && arr[i].compareDepth(pivot) < 0) {
				}

				while (true) {
					--j;
					if (arr[j].compareDepth(pivot) <= 0) {
						break;
					}
				}

				if (i < j) {
					GameObject temp = arr[i];
					arr[i] = arr[j];
					arr[j] = temp;
				}

				// When the scans cross, the pivot moves to j, [lo..j] is sorted by recursion and
				// the loop continues on [i..hi]; i at or past hi leaves nothing.
				if (i > j) {
					GameObject temp = arr[lo];
					arr[lo] = arr[j];
					arr[j] = temp;
					if (lo < j) {
						sortByDepth(arr, lo, j, count);
					}

					if (i >= hi) {
						return;
					}

					lo = i;
					break;
				}
			}
		}
	}

	/**
	 * Reflects the last collectVisible call; the scan returns false at the first null slot.
	 */
	public static boolean isVisible(GameObject obj) {
		for (int i = 0; i < visibleObjects.length; i++) {
			GameObject element = visibleObjects[i];
			if (element == null) {
				return false;
			}
			if (element == obj) {
				return true;
			}
		}
		return false;
	}
}
