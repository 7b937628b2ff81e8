import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A demo with one game of 3 seconds: the game ends when its time is up, and with no game left
 * play does not start again.
 */
public class DemoLimitTest {

	static void playDemo() {
		GameHarness.choose(570360774);
		GameHarness.waitState(33);
		GameHarness.press(GameHarness.FIRE);
	}

	@Test
	public void timeAndGameLimitsStayInForce() throws Exception {
		GameHarness.toMainMenu("Glu-Demo-Enabled: true", "Glu-Demo-Game-Limit: 1", "Glu-Demo-Time-Limit: 3");
		playDemo();
		GameHarness.waitFor(() -> GameEngine.state == 101, 30000);
		long start = System.currentTimeMillis();
		GameHarness.waitState(35);
		// 3500 ms is the 3 s limit plus 500 ms of slack for the loop and the polling.
		assertTrue(System.currentTimeMillis() - start < 3500);
		assertEquals(GameMain.demoTimeExpPrompt, GameEngine.infoText);
		// Back from the expired prompt goes to the main menu; the one game is used up.
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitState(18);
		playDemo();
		GameHarness.waitState(35);
		// The second attempt goes to the expired prompt without starting a game, and the count
		// falls to -1.
		assertEquals(-1, GameMain.gamesRemaining);
		assertNull(ScreenState.player);
	}
}
