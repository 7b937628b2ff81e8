import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the game as a player does: the MIDlet in MicroEmulator's Headless host with the jad's
 * application properties, keys pressed on the game canvas, and the game loop left to run.
 */
public final class GameHarness {
	// MicroEmulator's default phone: the direction keys, select, and the two soft keys.
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/**
	 * Starts Program.jad with some of its properties replaced, e.g. "Glu-Locale: multi", and waits
	 * until the canvas is shown.
	 */
	public static void start(String... properties) throws Exception {
		StringBuilder jad = new StringBuilder();
		for (String line : Files.readAllLines(Paths.get("Program.jad"))) {
			boolean replaced = false;
			for (String p : properties) {
				// The key is matched with its colon, so longer names sharing the prefix stay; a
				// property without a colon matches every line and drops the whole file.
				replaced |= line.startsWith(p.substring(0, p.indexOf(':') + 1));
			}
			if (!replaced) {
				jad.append(line).append('\n');
			}
		}
		for (String p : properties) {
			jad.append(p).append('\n');
		}
		File file = File.createTempFile("program", ".jad");
		file.deleteOnExit();
		try (FileWriter out = new FileWriter(file)) {
			out.write(jad.toString());
		}
		// The system class loader makes the MIDlet's classes the same ones whose statics the tests
		// read.
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", file.getPath(), "GameMIDlet" });
		waitFor(() -> GameMain.gameCanvas != null, 10000);
	}

	public interface Condition {
		boolean holds();
	}

	/** Polls until the condition holds; fails the test after timeoutMs. */
	public static void waitFor(Condition condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; game state " + GameEngine.state);
			}
			Util.sleep(10);
		}
	}

	public static void waitState(int state) {
		waitFor(() -> GameEngine.state == state, 20000);
	}

	/**
	 * Boots the game, answers the sound prompt with its first item (sound off), skips the intro
	 * and the splash frames, and waits for the main menu.
	 */
	public static void toMainMenu(String... properties) throws Exception {
		start(properties);
		waitState(32);
		press(FIRE);
		long end = System.currentTimeMillis() + 60000;
		// The loop is bounded to 60 s, so a stuck boot falls through to waitState's timeout, which
		// names the state.
		while (GameEngine.state != 18 && System.currentTimeMillis() < end) {
			// The intro (9) skips on any key, and each splash frame (14) on a key once its 2 s
			// transition is over.
			if (GameEngine.state == 9) {
				press(FIRE);
			} else if (GameEngine.state == 14) {
				// 2100 ms is the 2 s transition plus 100 ms of slack.
				Util.sleep(2100);
				press(FIRE);
			}
			frames(1);
		}
		waitState(18);
	}

	/**
	 * Presses and releases a key. Keys go in under the MIDlet lock, as the game loop takes its keys
	 * under it, and the release waits until a frame has taken the press.
	 */
	public static void press(int keyCode) {
		synchronized (GameMain.midlet) {
			GameMain.gameCanvas.keyPressed(keyCode);
		}
		// The press is cleared once a frame has taken it; releasing earlier could lose the press.
		waitFor(() -> SoftKeys.pressedKeys == 0, 5000);
		synchronized (GameMain.midlet) {
			GameMain.gameCanvas.keyReleased(keyCode);
		}
		frames(2);
	}

	/** Holds a key down for ms milliseconds of game time. */
	public static void hold(int keyCode, long ms) {
		synchronized (GameMain.midlet) {
			GameMain.gameCanvas.keyPressed(keyCode);
		}
		Util.sleep(ms);
		synchronized (GameMain.midlet) {
			GameMain.gameCanvas.keyReleased(keyCode);
		}
		frames(2);
	}

	/** Lets the loop run about n frames (a frame is at least 60 ms). */
	public static void frames(int n) {
		// 70 ms per frame leaves 10 ms of slack over the 60 ms minimum.
		Util.sleep(70L * n);
	}

	/** Moves the selection down to the menu item with that id and selects it. */
	public static void choose(int item) {
		// Moves only down, at most 20 times; the assertion fails if the item was not reached.
		for (int i = 0; i < 20 && selectedItem() != item; i++) {
			press(DOWN);
		}
		assertEquals(item, selectedItem());
		press(FIRE);
	}

	/** The id of the menu item under the selection. */
	public static int selectedItem() {
		Object[] menu = menuData();
		// menu[1][3] is the selected item's index into the id array menu[0].
		return ((int[]) menu[0])[((int[]) menu[1])[3]];
	}

	public static Object[] menuData() {
		return (Object[]) field(GameEngine.class, "menuData");
	}

	/** A private static field, read as the game holds it. */
	public static Object field(Class<?> c, String name) {
		try {
			java.lang.reflect.Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
