/*
 * Checks that with upsell switched on, the menu's more-games item asks first and, once the second
 * option is confirmed, passes its address to GameMain.pendingUrl and stops the game thread. A
 * daemon thread polls pendingUrl because the test asserts it is null again once the game has
 * exited.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * With upsell on, More games asks first, then hands its address to the host and exits.
 */
public class MoreGamesTest {

	@Test
	public void confirmingOpensTheUpsellAddressAndExits() throws Exception {
		GameHarness.toMainMenu("Glu-Upsell-Enabled: true", "Glu-Upsell-URL: http://localhost/more");
		// A one-element array lets the polling lambda record the address, since captured locals
		// must be effectively final.
		String[] requested = new String[1];
		Thread watcher = new Thread(() -> {
			while (requested[0] == null) {
				requested[0] = GameMain.pendingUrl;
				Util.sleep(2);
			}
		});
		watcher.setDaemon(true);
		watcher.start();
		GameHarness.choose(570360816);
		GameHarness.waitState(32);
		assertEquals(Localiser.loadString(570360510).split("\\|")[0], GameEngine.labels[1]);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(40);
		// Up to 5000 ms for the game's private runningThread field to become null, meaning the
		// game has stopped.
		GameHarness.waitFor(() -> GameHarness.field(GameMain.class, "runningThread") == null, 5000);
		assertEquals("http://localhost/more", requested[0]);
		assertNull(GameMain.pendingUrl);
	}
}
