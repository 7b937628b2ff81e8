import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The MIDlet started in the Headless host boots by itself through its screens to the main menu.
 */
public class BootTest {

	@Test
	public void bootReachesTheMainMenu() throws Exception {
		Set<Integer> seen = new HashSet<Integer>();
		int[] loading = new int[1];
		// Polls every 2 ms while toMainMenu blocks, recording each state and the highest dialog
		// progress in states 12 and 13.
		Thread watcher = new Thread(() -> {
			while (true) {
				seen.add(GameEngine.state);
				if (GameEngine.state == 12 || GameEngine.state == 13) {
					loading[0] = Math.max(loading[0], TextMenu.dialogProgress);
				}
				Util.sleep(2);
			}
		});
		// A daemon thread, so its endless loop does not keep the JVM running.
		watcher.setDaemon(true);
		watcher.start();
		GameHarness.toMainMenu();
		for (int state : new int[] { 9, 12, 13, 14, 17, 18 }) {
			assertTrue("state " + state + " in " + seen, seen.contains(state));
		}
		assertEquals(100, loading[0]);
		// The main menu of a full build: play, options, help, about and exit are shown.
		assertEquals(570360330, GameHarness.selectedItem());
		assertEquals(5, TextMenu.selectionIndices.length);
	}
}
