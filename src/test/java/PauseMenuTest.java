import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The pause menu in play: opened by the pause key or by the host hiding the canvas, with resume,
 * options, help and quit.
 */
public class PauseMenuTest {
	static final int RESUME = 570360769, OPTIONS = 570360645, HELP = 570360571, QUIT = 570360415;

	@Test
	public void pauseMenuResumesVisitsAndQuits() throws Exception {
		GameHarness.toMainMenu();
		GameHarness.choose(570360330);
		// Play goes through loading and the intro walk first, hence the long wait.
		GameHarness.waitFor(() -> GameEngine.state == 101, 30000);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitState(31);
		assertEquals(RESUME, GameHarness.selectedItem());
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(101);
		// The host hiding the canvas pauses the game and opens the same menu.
		synchronized (GameMain.midlet) {
			GameMain.gameCanvas.hideNotify();
		}
		assertEquals(31, GameEngine.state);
		// The canvas is shown again before the menu is driven by keys.
		GameMain.gameCanvas.showNotify();
		GameHarness.choose(OPTIONS);
		GameHarness.waitState(25);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitState(31);
		GameHarness.choose(HELP);
		GameHarness.waitState(27);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitState(31);
		GameHarness.choose(QUIT);
		GameHarness.waitState(32);
		// The second item of the quit dialog confirms and goes back to the main menu (18).
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(18);
		// The game left from the pause menu is kept: play now asks continue or new game (19).
		GameHarness.choose(570360330);
		GameHarness.waitState(19);
		GameHarness.choose(570360404);
		GameHarness.waitState(32);
		String[] prompt = Localiser.loadString(570360369).split("\\|");
		assertEquals(prompt[0], GameEngine.labels[1]);
		// labels[2] holds the part after "|", or null when the text has none.
		assertEquals(prompt.length > 1 ? prompt[1] : null, GameEngine.labels[2]);
		// Back on the dialog returns to the continue menu with new game still selected.
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitState(19);
		assertEquals(570360404, GameHarness.selectedItem());
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(() -> GameEngine.state == 101, 30000);
		assertEquals(-1, GameEngine.exitMode);
	}
}
