import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The world and the flow of play (states 100 up) on the shipped level, keys into the running
 * game loop; world changes are made under the MIDlet lock, as the loop updates under it.
 */
public class PlayTest {

	@BeforeClass
	public static void boot() throws Exception {
		GameHarness.toMainMenu();
	}

	/**
	 * A new game as state 29 starts it, waited for until play (after the intro walk). The wandering
	 * goat is taken off the map: its random steps could block a walk, or bring it in front of what
	 * the player acts on.
	 */
	static void newGame() {
		synchronized (GameMain.midlet) {
			// Set under the same lock as the state change, so the loop never sees one without the
			// other.
			GameEngine.exitMode = 1;
			GameEngine.processState(29);
		}
		// State 101 alone is not enough: the intro's messages must also be closed.
		GameHarness.waitFor(() -> GameEngine.state == 101 && ScreenState.currentDialog == null, 20000);
		synchronized (GameMain.midlet) {
			ScreenState.remove(find(4));
		}
	}

	/** Puts the player on a tile facing a direction (0 up, 2 right, 4 down, 6 left). */
	static void place(int row, int col, int facing) {
		synchronized (GameMain.midlet) {
			GameObject p = ScreenState.player;
			// Clamping is off only for setTile, so the tile is taken exactly as given. It is back
			// on before anything else moves.
			ScreenState.clampToBounds = false;
			p.setTile(row, col);
			ScreenState.clampToBounds = true;
			p.setDirection(facing);
			// Brings the view to the new place before the next frame.
			ScreenState.refreshCamera();
		}
	}

	/**
	 * Finds an object by its sequence number (states[7]). Returns null when no object on the map
	 * has it, for example once it has been removed.
	 */
	static GameObject find(int seq) {
		for (int i = 0; i < ScreenState.objects.count; i++) {
			if (ScreenState.objects.items[i].states[7] == seq) {
				return ScreenState.objects.items[i];
			}
		}
		return null;
	}

	/** Closes messages until none is open. */
	static void closeMessages() {
		// Capped at 10 boxes, so an endless chain of messages fails the later asserts instead of
		// hanging.
		for (int i = 0; i < 10 && ScreenState.currentDialog != null; i++) {
			GameObject box = ScreenState.currentDialog;
			// Presses only once the box is fully open (states[0] == 2), or skips the press if the
			// box closed by itself.
			GameHarness.waitFor(() -> box.states[0] == 2 || ScreenState.currentDialog != box, 5000);
			if (ScreenState.currentDialog == box) {
				GameHarness.press(GameHarness.FIRE);
			}
			GameHarness.waitFor(() -> ScreenState.currentDialog != box, 5000);
		}
	}

	/** Moves the menu selection down to the item and selects it. */
	static void select(int item) {
		// At most six presses down. The assert fails if the item is never reached.
		for (int i = 0; i < 6 && GameHarness.selectedItem() != item; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		assertEquals(item, GameHarness.selectedItem());
		GameHarness.press(GameHarness.FIRE);
	}

	@Test
	public void newGameOpensTheLevelWithItsObjects() {
		newGame();
		assertEquals(0, ScreenState.levelIndex);
		// mapW is in pixels: 30 columns of 24 px.
		assertEquals(30 * 24, ScreenState.mapW);
		// The intro walked the player two tiles up from the landing place.
		assertEquals(19, ScreenState.player.tileRow());
		assertEquals(14, ScreenState.player.tileCol());
		assertTrue(ScreenState.objects.count >= 23);
		assertFalse(ScreenState.cutscene);
	}

	@Test
	public void walkingStopsAtTheWallAndTheViewFollows() {
		newGame();
		place(13, 10, 0);
		int camX = ScreenState.cameraPos[0];
		GameHarness.hold(GameHarness.UP, 800);
		// The rock wall is row 12: the player's box stays below its bottom edge (288 px).
		assertEquals(13, ScreenState.player.tileRow());
		// Positions are fixed point with 10 fraction bits, so 288 << 10 is 288 px, which is 12 ×
		// 24.
		assertTrue(ScreenState.player.posY + ScreenState.player.offY >= 288 << 10);
		GameHarness.hold(GameHarness.RIGHT, 800);
		assertTrue(ScreenState.player.tileCol() >= 12);
		// The camera follows over several frames, so a few pass before it is checked.
		GameHarness.frames(8);
		assertTrue(ScreenState.cameraPos[0] > camX);
		int screenX = ScreenState.player.sprite.offsetX + ScreenState.getOffsetX();
		// The player must be within 12 px of the screen's centre.
		assertTrue(Math.abs(screenX - GameMain.canvasWidth / 2) < 12);
	}

	@Test
	public void diagonalWalkMovesBothWays() {
		newGame();
		place(16, 10, 4);
		int x = ScreenState.player.posX;
		int y = ScreenState.player.posY;
		synchronized (GameMain.midlet) {
			// Both keys go in under one lock, so the loop sees them held in the same frame.
			GameMain.gameCanvas.keyPressed(GameHarness.UP);
			GameMain.gameCanvas.keyPressed(GameHarness.RIGHT);
		}
		GameHarness.frames(8);
		synchronized (GameMain.midlet) {
			GameMain.gameCanvas.keyReleased(GameHarness.UP);
			GameMain.gameCanvas.keyReleased(GameHarness.RIGHT);
		}
		GameHarness.frames(2);
		assertTrue(ScreenState.player.posX > x);
		assertTrue(ScreenState.player.posY < y);
		// Facing right (the sideways facing of a diagonal).
		assertEquals(2, ScreenState.player.states[1]);
	}

	@Test
	public void pauseKeepsTheFrameAndResumeGoesOn() {
		newGame();
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitState(31);
		int x = ScreenState.player.posX;
		assertNotNull(GameEngine.backdrop);
		// Ten paused frames must not move the player.
		GameHarness.frames(10);
		assertEquals(x, ScreenState.player.posX);
		// The first item resumes.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(101);
		assertEquals(x, ScreenState.player.posX);
		GameHarness.hold(GameHarness.LEFT, 400);
		assertTrue(ScreenState.player.posX < x);
		// The host's pause takes the same way.
		synchronized (GameMain.midlet) {
			// Even with false this opens the pause menu at once and sets returnPending, which
			// resuming clears.
			GameMain.setPaused(false);
		}
		assertEquals(31, GameEngine.state);
		assertTrue(ScreenState.returnPending);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(101);
		assertFalse(ScreenState.returnPending);
	}

	@Test
	public void quitThenContinueRestoresThePlayerAndObjects() {
		newGame();
		place(15, 7, 6);
		// Facing left from (15, 7), the press searches the chest at (15, 6), which is checked
		// after the reload.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(() -> ScreenState.itemCounts[1] == 1, 5000);
		closeMessages();
		// The blade cuts the bramble gate open.
		GameHarness.waitFor(() -> !ScreenState.searching, 3000);
		place(13, 15, 0);
		GameHarness.press(GameHarness.FIRE);
		// Open means ScreenState.gate is cleared and the gate object's width is 0.
		GameHarness.waitFor(() -> ScreenState.gate == null && find(16).sizeW == 0, 5000);
		closeMessages();
		int x = ScreenState.player.posX;
		int y = ScreenState.player.posY;
		// Pause, quit, confirm: the main menu.
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitState(31);
		select(570360415);
		GameHarness.waitState(32);
		select(570360931);
		GameHarness.waitState(18);
		// Quitting drops the player but keeps the save, which continue needs.
		assertNull(ScreenState.player);
		assertTrue(ScreenState.hasSaveData());
		// Play again: the continue menu, continue.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(19);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(101);
		assertEquals(x, ScreenState.player.posX);
		assertEquals(y, ScreenState.player.posY);
		assertEquals(1, ScreenState.itemCounts[1]);
		GameObject chest = null;
		for (int i = 0; i < ScreenState.objects.count; i++) {
			GameObject o = ScreenState.objects.items[i];
			if (o.kind == 9 && o.tileRow() == 15 && o.tileCol() == 6) {
				chest = o;
			}
		}
		// The searched chest comes back already searched.
		assertEquals(-1, chest.states[1]);
		assertEquals(1, chest.sprite.animation);
		// The gate shows open, as it was left.
		assertEquals(1, find(16).sprite.animation);
		assertTrue(find(16).sprite.isFinished());
	}

	@Test
	public void tileQueriesAtTheMapEdges() {
		newGame();
		// Rows or columns outside the map give -1. Columns run 0 to 29.
		assertEquals(-1, ScreenState.tileIndex(-1, 0));
		assertEquals(-1, ScreenState.tileIndex(0, 30));
		assertEquals(0, ScreenState.getTileType(26, 0));
		// Off the map counts as not clear, solid and not safe.
		assertFalse(ScreenState.isClear(-1, 5));
		assertTrue(ScreenState.isSolid(-1));
		assertFalse(ScreenState.isSafe(-1));
		assertEquals(-1, ScreenState.edgeAt(12, 5));
		// pixelToTile takes fixed point: 24 << 10 is 24 px, the first pixel of tile 1.
		assertEquals(-1, ScreenState.pixelToTile(-1));
		assertEquals(1, ScreenState.pixelToTile(24 << 10));
		// The plateau is one tile up; a slope climbs to it, a cliff does not connect.
		assertEquals(1, ScreenState.terrainAt(4, 5));
		assertTrue(ScreenState.slopeAt(6, 5) != 0);
		assertTrue((ScreenState.edgeAt(6, 5) & 0x40) != 0);
		assertEquals(0, ScreenState.edgeAt(4, 9) & 0x08);
		assertTrue(ScreenState.isWater(ScreenState.tileIndex(22, 10)));
		// No direction leads into water, so the result is -1.
		assertEquals(-1, ScreenState.directionAt(22, 10, 4));
		assertEquals(6, ScreenState.directionAt(8, 9, 6));
	}

	@Test
	public void mathsAtTheirEdges() {
		// mulFixed uses 10 fraction bits, so 512 is 0.5. 6 << 10 times 0.5 gives 3 << 10, and
		// -2048 times 0.5 gives -1024.
		assertEquals(3 << 10, ScreenState.mulFixed(6 << 10, 512));
		assertEquals(-1024, ScreenState.mulFixed(-2048, 512));
		// Division by zero gives 0 instead of throwing. 1 / 2 gives 512, which is 0.5.
		assertEquals(0, ScreenState.fixedDiv(5, 0));
		assertEquals(512, ScreenState.fixedDiv(1, 2));
		// The hop of 70000 up under 180000 down is back on the ground after 778 ms.
		assertTrue(ScreenState.arcOffset(70000, -180000, 389) > 13000);
		assertTrue(ScreenState.arcOffset(70000, -180000, 778) <= 0);
		// With no pull the offset grows linearly: 6000 a second for 1000 ms.
		assertEquals(6000, ScreenState.arcOffset(6000, 0, 1000));
		// The rectangle includes its left edge and excludes its right one: x = 1 with width 1 is
		// outside.
		assertTrue(ScreenState.pointInRect(0, 0, 0, 0, 1, 1));
		assertFalse(ScreenState.pointInRect(1, 0, 0, 0, 1, 1));
		// Boxes that only touch at x = 10 do not overlap.
		assertFalse(ScreenState.overlapsRect(0, 0, 10, 10, 10, 0, 5, 5));
		assertTrue(ScreenState.overlapsRect(0, 0, 10, 10, 9, 9, 5, 5));
		assertEquals(2, ScreenState.dirX(1));
		assertEquals(0, ScreenState.dirY(1));
		assertEquals(-1, ScreenState.dirX(-1));
		// The codes are the facings used by place. A target in the same row to the left gives 6. A
		// target more rows down than columns across gives 4.
		assertEquals(6, ScreenState.chaseDir(5, 5, 5, 1));
		assertEquals(4, ScreenState.chaseDir(5, 5, 9, 6));
	}
}
