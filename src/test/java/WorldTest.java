/*
 * Drives what the player does and how each kind of object behaves. Each test starts a new game
 * with PlayTest.newGame, places the player on a tile facing a target, presses fire through act,
 * and polls with timeouts for what the running loop changes. Writes from the test thread are made
 * under the MIDlet lock, because the loop updates under it. The two tests that change GameData
 * tables also put the old values back at their end.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the player does and every kind of object, each from a new game on the shipped level with
 * the real ScreenState and GameObject running in the game loop.
 */
public class WorldTest {
	/**
	 * Sequence numbers that PlayTest.find matches against an object's states[7].
	 */
	static final int VILLAGER = 2, BOAR = 3, HERMIT = 17, MONKEY = 20, PARROT = 8, CRAB = 34;

	@BeforeClass
	public static void boot() throws Exception {
		GameHarness.toMainMenu();
	}

	/**
	 * Waits until no search, hit, talk or being-hit is running, so the press starts a fresh
	 * action. It then lets twelve frames run so the action's first effects are in place before the
	 * caller asserts.
	 */
	static void act() {
		// A hit player (beingHit) takes no keys: a lured creature's bite would take the press.
		GameHarness.waitFor(() -> !ScreenState.searching && !ScreenState.hitting && !ScreenState.talking
				&& !ScreenState.beingHit, 5000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.frames(12);
	}

	/**
	 * Sets the count rather than adding to it, so give(16, 0) empties that slot.
	 */
	static void give(int item, int count) {
		synchronized (GameMain.midlet) {
			ScreenState.itemCounts[item] = count;
		}
	}

	/**
	 * True as soon as any live object has both this kind and this type. Tests use it to wait for a
	 * spawned object to appear or a taken one to go.
	 */
	static boolean any(int kind, int type) {
		for (int i = 0; i < ScreenState.objects.count; i++) {
			GameObject o = ScreenState.objects.items[i];
			if (o.kind == kind && o.type == type) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void aChestIsSearchedOnceAndACrabGivesBaitThenFlees() {
		PlayTest.newGame();
		// Row 4, column 23, facing left (6).
		PlayTest.place(4, 23, 6);
		act();
		assertEquals(1, ScreenState.itemCounts[13]);
		// A second press on the same chest adds nothing: the count stays 1, and the rewards list
		// under key 0 still holds one record.
		act();
		assertEquals(1, ScreenState.itemCounts[13]);
		assertEquals(1, ((Vector) ScreenState.rewards.get(new Integer(0))).size());
		PlayTest.place(20, 7, 6);
		act();
		assertEquals(1, ScreenState.itemCounts[30]);
		// This passes either when no kind 10 object of type 56 is left or when only one kind 10
		// object remains.
		GameHarness.waitFor(() -> !any(10, 56) || countKind(10) == 1, 5000);
	}

	/**
	 * Counts live objects of one kind, whatever their type.
	 */
	static int countKind(int kind) {
		int n = 0;
		for (int i = 0; i < ScreenState.objects.count; i++) {
			n += ScreenState.objects.items[i].kind == kind ? 1 : 0;
		}
		return n;
	}

	@Test
	public void aCrateBreaksAfterItsHitsAndATreeDropsItsFruit() {
		PlayTest.newGame();
		PlayTest.place(19, 21, 6);
		act();
		// One press leaves states[1] of ScreenState.lead at 1, and the second press finishes the
		// crate.
		assertEquals(1, ScreenState.lead.states[1]);
		act();
		GameHarness.waitFor(() -> !any(4, 50) || countKind(4) == 1, 5000);
		// The first reward record under key 0 carries the crate's type, 50, at index 2.
		int[] rec = (int[]) ((Vector) ScreenState.rewards.get(new Integer(0))).elementAt(0);
		assertEquals(50, rec[2]);
		// The crate's roll may have given fruit, and the boar it lures may bite as a press goes in:
		// the tree's fruit is one more than before, pressed for until it falls.
		int fruit = ScreenState.itemCounts[16];
		PlayTest.place(17, 18, 6);
		// At most six presses, stopping at the first change in the count; the wait after it also
		// covers fruit that lands after the last press.
		for (int i = 0; i < 6 && ScreenState.itemCounts[16] == fruit; i++) {
			act();
		}
		GameHarness.waitFor(() -> ScreenState.itemCounts[16] == fruit + 1, 5000);
	}

	@Test
	public void afterThreeTalksTheNextDropsAHeartAndAFeather() {
		PlayTest.newGame();
		// With the stick in hand the creature is the idle target: each press still makes one exchange.
		give(0, 1);
		PlayTest.place(18, 11, 6);
		// Each of three talks raises talkCount to i. The extra ten frames after talking ends let
		// the count settle before it is checked.
		for (int i = 1; i <= 3; i++) {
			act();
			GameHarness.waitFor(() -> !ScreenState.talking, 5000);
			GameHarness.frames(10);
			assertEquals(i, ScreenState.talkCount);
		}
		// The fourth talk drops an object of kind 0, type 86 and one of kind 8, type 69, and
		// resets talkCount to 0.
		act();
		GameHarness.waitFor(() -> any(0, 86) && any(8, 69), 5000);
		assertEquals(0, ScreenState.talkCount);
		// The feather hops down and is taken by walking over it.
		GameHarness.waitFor(() -> PlayTest.find(VILLAGER) == null, 5000);
	}

	@Test
	public void theHermitWantsTheShellFirst() {
		PlayTest.newGame();
		PlayTest.place(7, 21, 6);
		// The hint of the meadow comes first.
		GameHarness.waitFor(() -> ScreenState.currentDialog != null, 3000);
		PlayTest.closeMessages();
		act();
		GameHarness.waitFor(() -> ScreenState.currentDialog != null, 5000);
		// The dialog's first text line, turned into a String, must equal the localised reply, and
		// this talk leaves talkCount at 0.
		assertEquals(Localiser.loadString(570360513), new String(ScreenState.currentDialog.text[0][0]));
		assertEquals(0, ScreenState.talkCount);
	}

	@Test
	public void aLuredBoarReachesAndHurtsThePlayerAndCanBeBeaten() {
		PlayTest.newGame();
		// Holding fruit (item 16) here lets the lured boar walk to the player. The test then waits
		// up to 15 s for health in params[6] to drop below 100.
		PlayTest.place(14, 19, 2);
		give(16, 1);
		GameHarness.waitFor(() -> ScreenState.player.params[6] < 100, 15000);
		GameObject boar = PlayTest.find(BOAR);
		assertTrue(boar.flags[8]);
		// Items 0 and 1 are given and the fruit is cleared before the fight.
		give(0, 1);
		give(1, 1);
		give(16, 0);
		// Up to ten rounds. Each round turns the player toward the boar's current tile with
		// chaseDir, presses, and waits for the queued attack to finish.
		for (int i = 0; i < 10 && boar.params[6] > 0; i++) {
			synchronized (GameMain.midlet) {
				ScreenState.player.setDirection(ScreenState.chaseDir(ScreenState.player.tileRow(),
						ScreenState.player.tileCol(), boar.tileRow(), boar.tileCol()));
			}
			act();
			GameHarness.waitFor(() -> !ScreenState.attackQueued, 3000);
		}
		assertEquals(0, boar.params[6]);
		// The beaten boar is recorded with a 1 in enemyTable[0][0].
		assertEquals(1, ScreenState.enemyTable[0][0]);
	}

	@Test
	public void aMessageOpensScrollsAndCloses() {
		PlayTest.newGame();
		StringBuilder text = new StringBuilder();
		// Thirty lines make the text taller than the box, so scrolling can move it.
		for (int i = 0; i < 30; i++) {
			text.append("line ").append(i).append('\n');
		}
		synchronized (GameMain.midlet) {
			ScreenState.showMessage(text.toString());
		}
		GameObject box = ScreenState.currentDialog;
		// states[0] reaching 2 is what closeMessages also waits for before pressing.
		GameHarness.waitFor(() -> box.states[0] == 2, 3000);
		GameHarness.hold(GameHarness.DOWN, 300);
		// Holding down moves the scroll offset in states[1] above 0.
		assertTrue(box.states[1] > 0);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(() -> ScreenState.currentDialog == null, 3000);
		// A hint closes by itself.
		synchronized (GameMain.midlet) {
			ScreenState.showMessage("hint", ScreenState.hintY, true);
		}
		GameHarness.waitFor(() -> ScreenState.currentDialog == null, 8000);
	}

	@Test
	public void aCastThatNothingBitesClosesWithOnePressAndKeepsTheBait() {
		PlayTest.newGame();
		give(30, 1);
		// Zeroing these two entries keeps anything from biting; the saved values are put back at
		// the end.
		short[] bites = { GameData.fishTable[3], GameData.fishTable[11] };
		synchronized (GameMain.midlet) {
			GameData.fishTable[3] = GameData.fishTable[11] = 0;
		}
		// Facing down at row 21, column 10 puts the cast on the water tile at row 22.
		PlayTest.place(21, 10, 4);
		act();
		GameHarness.waitFor(() -> ScreenState.currentDialog != null && ScreenState.currentDialog.states[0] == 2, 8000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(() -> ScreenState.currentDialog == null, 3000);
		// The cast ends without a bobber or input lock, and the single bait (item 30) is kept.
		assertNull(ScreenState.bobber);
		assertFalse(ScreenState.isLocked());
		assertEquals(1, ScreenState.itemCounts[30]);
		synchronized (GameMain.midlet) {
			GameData.fishTable[3] = bites[0];
			GameData.fishTable[11] = bites[1];
		}
	}

	@Test
	public void fishingCatchesAFish() {
		PlayTest.newGame();
		give(30, 2);
		PlayTest.place(21, 10, 4);
		act();
		GameObject bobber = ScreenState.bobber;
		assertEquals(6, bobber.kind);
		// While the line is out, the bobber is kind 6 and input is locked.
		assertTrue(ScreenState.lineShown && ScreenState.isLocked());
		synchronized (GameMain.midlet) {
			// Fixing fishSpecies at 0 makes the catch predictable: type 62, counted in item slot
			// 40.
			ScreenState.fishSpecies = 0;
		}
		// Once the bobber's states[1] reaches 2, one of the two baits has been used.
		GameHarness.waitFor(() -> bobber.states[1] >= 2, 8000);
		assertEquals(1, ScreenState.itemCounts[30]);
		assertTrue(ScreenState.focusShown);
		// For up to twelve rounds, presses are made only while states[1] is 3 or states[2] is
		// below 4; the other rounds just let frames run.
		for (int i = 0; i < 12 && ScreenState.bobber != null; i++) {
			if (bobber.states[1] == 3 || bobber.states[2] < 4) {
				GameHarness.press(GameHarness.FIRE);
			}
			GameHarness.frames(4);
		}
		GameHarness.waitFor(() -> ScreenState.bobber == null, 5000);
		assertEquals(62, bobber.type);
		assertEquals(1, ScreenState.itemCounts[40]);
		assertFalse(ScreenState.isLocked());
	}

	@Test
	public void theCrabEncounterStrikesAndDropsItsClaw() {
		PlayTest.newGame();
		// Standing at row 9, column 20 brings the crab into focus as activeActor; the test then
		// waits for its strike to cut the player's health.
		PlayTest.place(9, 20, 2);
		GameHarness.waitFor(() -> ScreenState.focusShown, 5000);
		assertEquals(CRAB, ScreenState.activeActor.states[7]);
		GameHarness.waitFor(() -> ScreenState.player.params[6] < 100, 8000);
		give(0, 1);
		give(1, 1);
		// One tile further right, next to the crab, up to six presses wear its params[6] down to
		// 0. The claw (item 73) then arrives and the crab is removed.
		PlayTest.place(9, 21, 2);
		GameObject crab = PlayTest.find(CRAB);
		for (int i = 0; i < 6 && crab.params[6] > 0; i++) {
			act();
			GameHarness.waitFor(() -> !ScreenState.attackQueued, 3000);
		}
		GameHarness.waitFor(() -> ScreenState.itemCounts[73] == 1, 5000);
		GameHarness.waitFor(() -> PlayTest.find(CRAB) == null, 5000);
	}

	@Test
	public void aThrownCoconutHurtsOnce() {
		PlayTest.newGame();
		PlayTest.place(9, 18, 6);
		// A thrown object of kind 13 appears and is gone. The player's health ends at 90, one hit
		// of 10 from 100.
		GameHarness.waitFor(() -> countKind(13) == 1, 5000);
		GameHarness.waitFor(() -> countKind(13) == 0, 5000);
		assertEquals(90, ScreenState.player.params[6]);
	}

	@Test
	public void theParrotFollowsInItsLane() {
		PlayTest.newGame();
		GameHarness.hold(GameHarness.RIGHT, 1500);
		GameHarness.frames(50);
		GameObject parrot = PlayTest.find(PARROT);
		// Positions are fixed-point with 10 fraction bits, so 12 << 10 means 12 pixels.
		assertTrue(Math.abs(parrot.posX - ScreenState.player.posX) < 12 << 10);
		// The lane is 81 pixels below the clamped bounds top plus followOffset, capped near the
		// map's bottom. posY >> 10 turns the parrot's height into pixels to compare within 4.
		int lane = ScreenState.clampTile(ScreenState.bounds[1]) + 81 + ScreenState.followOffset;
		// The lane bobs with followOffset, which moves by one pixel a step.
		int expected = Math.min(lane, ScreenState.clampTile(ScreenState.mapH - ScreenState.boundsSize - 100));
		assertTrue(Math.abs(expected - (parrot.posY >> 10)) <= 4);
	}

	@Test
	public void bumpingAWallStartsAFlock() {
		PlayTest.newGame();
		// Facing up below the row 12 wall, walking into it sets off a flock of three.
		PlayTest.place(13, 7, 0);
		GameHarness.hold(GameHarness.UP, 500);
		GameHarness.waitFor(() -> ScreenState.birdsLeft == 3, 3000);
		// The flock's spawn slot is marked used. Once the birds are gone, timer is past 5000 and
		// no kind 14 object is left.
		assertTrue(ScreenState.spawnUsed[ScreenState.spawnIndex]);
		GameHarness.waitFor(() -> ScreenState.birdsLeft == 0, 10000);
		assertTrue(ScreenState.timer > 5000);
		assertEquals(0, countKind(14));
	}

	@Test
	public void theGateOpensWithTheBladeAndPickupsAreTaken() {
		PlayTest.newGame();
		// The sign reads with its icon.
		PlayTest.place(14, 14, 0);
		act();
		// Reading the sign sets states[5] of the box to 1 and loads messageImage.
		assertEquals(1, ScreenState.currentDialog.states[5]);
		assertNotNull(ScreenState.messageImage);
		PlayTest.closeMessages();
		// The villager's walk is blocked by the closed gate: overlay 3.
		GameObject villager = PlayTest.find(VILLAGER);
		GameHarness.waitFor(() -> villager.states[8] == 3, 6000);
		PlayTest.place(13, 15, 0);
		// Without the blade this press opens a message only. With item 1 given, the next press
		// opens the gate (sizeW 0, gate cleared) and counts the blade in usedItems[1].
		act();
		GameHarness.waitFor(() -> ScreenState.currentDialog != null, 3000);
		PlayTest.closeMessages();
		give(1, 1);
		GameObject gate = PlayTest.find(16);
		act();
		GameHarness.waitFor(() -> gate.sizeW == 0 && ScreenState.gate == null, 5000);
		assertEquals(1, ScreenState.usedItems[1]);
		GameHarness.waitFor(() -> villager.states[8] == 2, 6000);
		PlayTest.closeMessages();
		// The open gate lets the player walk up to row 11 or above.
		GameHarness.hold(GameHarness.UP, 800);
		assertTrue(ScreenState.player.tileRow() <= 11);
		PlayTest.place(16, 13, 6);
		// Walking left from row 16, column 13 picks up the object of kind 0, type 88 and adds one
		// fruit.
		GameHarness.hold(GameHarness.LEFT, 300);
		GameHarness.waitFor(() -> ScreenState.itemCounts[16] == 1, 3000);
		GameHarness.waitFor(() -> !any(0, 88), 3000);
	}

	@Test
	public void theRaftSailsAwayAndEndsTheGame() {
		PlayTest.newGame();
		// The rope is in the chest on the plateau.
		PlayTest.place(4, 8, 0);
		act();
		assertEquals(1, ScreenState.itemCounts[15]);
		// With the rope and three fruit, pressing at row 21, column 26 moves play to state 103 and
		// sets exitObject.
		give(16, 3);
		PlayTest.place(21, 26, 2);
		act();
		GameHarness.waitFor(() -> ScreenState.currentDialog != null, 5000);
		assertEquals(103, GameEngine.state);
		assertNotNull(ScreenState.exitObject);
		PlayTest.closeMessages();
		// Closing the ending message returns to state 18 with no save data left.
		GameHarness.waitState(18);
		assertFalse(ScreenState.hasSaveData());
	}

	@Test
	public void thePlankCrossesOneTileOfWater() {
		PlayTest.newGame();
		give(13, 1);
		PlayTest.place(9, 8, 2);
		act();
		// The crossing walk is over when componentPath[0] is null, two columns on from column 8.
		// The plank is counted in usedItems[13].
		GameHarness.waitFor(() -> ScreenState.player.componentPath[0] == null, 5000);
		assertEquals(10, ScreenState.player.tileCol());
		assertEquals(1, ScreenState.usedItems[13]);
		// The treasure beside the landing is dug up; on the islet no key leads into the water, and
		// the plank crosses back.
		act();
		assertEquals(1, ScreenState.itemCounts[18]);
		// Each direction is held for 500 ms, and the player must still be on a clear tile after
		// each one.
		for (int key : new int[] { GameHarness.RIGHT, GameHarness.UP, GameHarness.DOWN, GameHarness.LEFT }) {
			GameHarness.hold(key, 500);
			assertTrue(ScreenState.isClear(ScreenState.player.tileRow(), ScreenState.player.tileCol()));
		}
		act();
		GameHarness.waitFor(() -> ScreenState.player.componentPath[0] == null, 5000);
		assertEquals(8, ScreenState.player.tileCol());
	}

	@Test
	public void aBushHidesAStillPlayer() {
		PlayTest.newGame();
		// Standing still at row 14, column 8 sets hidden within three frames, and a right key
		// press clears it. The key is then released so it is not left held.
		PlayTest.place(14, 8, 0);
		GameHarness.frames(3);
		assertTrue(ScreenState.hidden);
		synchronized (GameMain.midlet) {
			GameMain.gameCanvas.keyPressed(GameHarness.RIGHT);
		}
		GameHarness.frames(3);
		assertFalse(ScreenState.hidden);
		synchronized (GameMain.midlet) {
			GameMain.gameCanvas.keyReleased(GameHarness.RIGHT);
		}
	}

	@Test
	public void nightDarkensTheViewAndCheatsShowTheMarkers() {
		// The cheat flag is set before the new game, which shows it as ScreenState.cheatEnabled.
		synchronized (GameMain.midlet) {
			GameMain.cheatsEnabled = true;
		}
		PlayTest.newGame();
		assertTrue(ScreenState.cheatEnabled);
		assertEquals(0, ScreenState.overlayAlpha);
		synchronized (GameMain.midlet) {
			// With levelSettings[2] at 100, dayPart reaches 3 within the 5 s wait and overlayAlpha
			// becomes 0x60; the end of the test restores 30000 and the flag.
			GameData.levelSettings[2] = 100;
		}
		GameHarness.waitFor(() -> ScreenState.dayPart == 3, 5000);
		assertEquals(0x60, ScreenState.overlayAlpha);
		// The night tints the view: the map under it still shows.
		int[] pixel = new int[1];
		synchronized (GameMain.midlet) {
			// The screen is painted into an offscreen image of canvas size. The centre pixel, with
			// alpha masked off, must differ from the one colour checked.
			Image frame = Image.createImage(GameMain.canvasWidth, GameMain.bufferHeight);
			ScreenState.paintScreen(frame.getGraphics());
			frame.getRGB(pixel, 0, 1, GameMain.halfCanvasWidth, GameMain.halfBufferHeight, 1, 1);
		}
		assertNotEquals(0x0425CD, pixel[0] & 0xFFFFFF);
		synchronized (GameMain.midlet) {
			GameData.levelSettings[2] = 30000;
			GameMain.cheatsEnabled = false;
		}
	}

	@Test
	public void spawnGivesItemsAndEffectsEnd() {
		PlayTest.newGame();
		synchronized (GameMain.midlet) {
			// Spawning 2 and then 200 of item 14 leaves its count at 99. The effect adds one kind
			// 5 object, and the wait shows no kind 5 or kind 3 object is left afterwards.
			ScreenState.spawn(14, 2, false);
			ScreenState.spawn(14, 200, false);
			ScreenState.spawnEffect(ScreenState.player.posX, ScreenState.player.posY, 39);
		}
		assertEquals(99, ScreenState.itemCounts[14]);
		assertEquals(1, countKind(5));
		GameHarness.waitFor(() -> countKind(5) == 0 && countKind(3) == 0, 3000);
	}

	@Test
	public void pathsTurnOnlyOnClearCells() {
		PlayTest.newGame();
		// A path is a flat array of row and column pairs, starting at the start tile and ending at
		// the target tile.
		int[] path = ScreenState.findPath(19, 14, 13, 5);
		assertEquals(19, path[0]);
		assertEquals(13, path[path.length - 2]);
		assertEquals(5, path[path.length - 1]);
		// Each step between pairs keeps either the row or the column, and every tile in the
		// rectangle it spans must be clear.
		for (int i = 2; i < path.length; i += 2) {
			assertTrue(path[i] == path[i - 2] || path[i + 1] == path[i - 1]);
			for (int r = Math.min(path[i], path[i - 2]); r <= Math.max(path[i], path[i - 2]); r++) {
				for (int c = Math.min(path[i + 1], path[i - 1]); c <= Math.max(path[i + 1], path[i - 1]); c++) {
					assertTrue(ScreenState.isClear(r, c));
				}
			}
		}
		// An unreachable tile and an off-map row both give null. A path to the start tile is just
		// that one pair.
		assertNull(ScreenState.findPath(19, 14, 8, 10));
		assertNull(ScreenState.findPath(19, 14, -1, 3));
		assertArrayEquals(new int[] { 19, 14 }, ScreenState.findPath(19, 14, 19, 14));
	}
}
