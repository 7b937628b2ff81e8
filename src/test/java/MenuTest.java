import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus of a full build as a player uses them, in one run of the game: each test starts and
 * ends on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	/**
	 * Item ids as GameHarness.selectedItem reports them.
	 */
	static final int PLAY = 570360330, OPTIONS = 570360645, HELP = 570360571, ABOUT = 570360698, EXIT = 570360609;

	@BeforeClass
	public static void boot() throws Exception {
		// Boots once for the whole class. The tests share one running game and run in name order,
		// a_ to e_, so each must leave the main menu selected.
		GameHarness.toMainMenu();
	}

	@Test
	public void a_selectionMovesOverShownItemsOnly() {
		assertEquals(PLAY, GameHarness.selectedItem());
		GameHarness.press(GameHarness.DOWN);
		// Items 1 to 3 (demo, more games, a gap) are not shown in a full build.
		assertEquals(OPTIONS, GameHarness.selectedItem());
		// Two presses up from options pass play and land on exit, so the selection wraps at the
		// top.
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.UP);
		assertEquals(EXIT, GameHarness.selectedItem());
		GameHarness.press(GameHarness.DOWN);
		assertEquals(PLAY, GameHarness.selectedItem());
	}

	@Test
	public void b_optionsToggleAndAreSavedOnLeaving() throws Exception {
		GameHarness.choose(OPTIONS);
		GameHarness.waitState(25);
		// Fire toggles, so the check is against the value before the press, not a fixed one.
		boolean wasOne = GameMain.musicOptionOn;
		GameHarness.press(GameHarness.FIRE);
		assertEquals(!wasOne, GameMain.musicOptionOn);
		// The two music options exclude each other, and sound follows "one of them is on".
		assertFalse(GameMain.musicOptionOn && GameMain.soundOptionOn);
		assertEquals(GameMain.musicOptionOn || GameMain.soundOptionOn, Sound.soundEnabled);
		String[] labels = (String[]) GameHarness.menuData()[2];
		// The label ends with the on or the off text for the new music state.
		assertTrue(labels[0], labels[0].endsWith(Localiser.loadString(GameMain.musicOptionOn ? 570360704 : 570360492)));
		// Vibration (item 2) turns both music options and sound off.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.DOWN);
		assertEquals(570360558, GameHarness.selectedItem());
		GameHarness.press(GameHarness.FIRE);
		assertTrue(Sound.vibrationEnabled);
		assertFalse(Sound.soundEnabled || GameMain.musicOptionOn || GameMain.soundOptionOn);
		GameHarness.press(GameHarness.DOWN);
		boolean three = GameMain.effectsOptionOn;
		GameHarness.press(GameHarness.FIRE);
		assertEquals(!three, GameMain.effectsOptionOn);
		// Back leaves through state 1, which saves the settings, and reselects options.
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitState(18);
		assertEquals(OPTIONS, GameHarness.selectedItem());
		// These in-memory values are overwritten before the reload. The asserts can then pass only
		// if loadSaveData restores what leaving the options saved.
		Sound.vibrationEnabled = false;
		GameMain.effectsOptionOn = three;
		GameMain.loadSaveData();
		assertTrue(Sound.vibrationEnabled);
		assertEquals(!three, GameMain.effectsOptionOn);
	}

	@Test
	public void c_helpScrollsAndGoesBack() {
		GameHarness.choose(HELP);
		GameHarness.waitState(27);
		assertEquals(TextMenu.MODE_MESSAGE, TextMenu.mode);
		// Each wrapped line is as wide as its own characters, also where a word moved on.
		char[][] lines = (char[][]) GameHarness.field(TextMenu.class, "menuChars");
		for (int i = 0; i < lines[1].length; i++) {
			char[] line = java.util.Arrays.copyOfRange(lines[0], lines[1][i], lines[1][i] + lines[2][i]);
			assertEquals(new String(line), TextMenu.font.measureChars(line), lines[3][i]);
		}
		assertEquals(0, GameHarness.field(TextMenu.class, "menuScroll"));
		GameHarness.press(GameHarness.DOWN);
		assertEquals(1, GameHarness.field(TextMenu.class, "menuScroll"));
		GameHarness.press(GameHarness.UP);
		assertEquals(0, GameHarness.field(TextMenu.class, "menuScroll"));
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitState(18);
		assertEquals(HELP, GameHarness.selectedItem());
	}

	@Test
	public void d_aboutShowsTheVersionWithoutTheCheatLine() {
		GameHarness.choose(ABOUT);
		GameHarness.waitState(28);
		// The first entry of selectionData holds the whole about text.
		String text = ((Object[]) GameHarness.field(TextMenu.class, "selectionData"))[0].toString();
		assertTrue(text, text.contains("1.0.0"));
		assertFalse(text.contains(Localiser.loadString(570360712)));
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitState(18);
	}

	@Test
	public void e_exitDialogCancelsBackAndConfirmsToExit() {
		// On the main menu the right soft key opens the exit dialog (32).
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitState(32);
		assertEquals(Localiser.loadString(570360493).split("\\|")[0], GameEngine.labels[1]);
		// The first item cancels: back to the main menu (cancelState 1 pops the stack).
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(18);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitState(32);
		// The second item confirms, which ends in state 40.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(40);
		// The loop ends after notifying the host that the MIDlet is destroyed.
		GameHarness.waitFor(() -> GameHarness.field(GameMain.class, "runningThread") == null, 5000);
	}
}
