import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shipped data, read by id through the game's own readers. The game is started in the host
 * (images need its device) and waits at the sound prompt, where the index, the strings, the font
 * and the sprite tables are loaded and nothing else is read; the reads here take the MIDlet lock,
 * as the game loop does, so that the two never share Localiser's open file.
 */
public class DataFilesTest {

	@BeforeClass
	public static void startGame() throws Exception {
		GameHarness.start();
		GameHarness.waitState(32);
	}

	@Test
	public void stringLoadsById() {
		synchronized (GameMain.midlet) {
			assertEquals("en", Localiser.localeNames[Localiser.languageIndex]);
			// The main menu's title, and the prompt the game is showing.
			assertEquals("Main Menu", Localiser.loadString(570360415));
			assertEquals("Enable sound?", Localiser.loadString(570360632));
		}
	}

	@Test
	public void intArrayLoadsById() {
		synchronized (GameMain.midlet) {
			// The intro frames of state 14: images, or 0 for a black frame.
			int[] frames = Localiser.loadIntArray(0x25210100);
			assertNotEquals("read, not wrapped", 0x25210100, frames[0]);
			assertTrue(frames.length > 0);
			for (int id : frames) {
				if (id != 0) {
					byte[] png = Localiser.loadBytes(id);
					// Bytes 1-3 of a PNG signature are the letters PNG; byte 0 is not ASCII.
					assertEquals("PNG", new String(png, 1, 3));
				}
			}
		}
	}

	@Test
	public void spriteGroupLoadsById() {
		synchronized (GameMain.midlet) {
			// The loading overlay, active since state 5 and painted only while the game is paused:
			// dropped and read again from its file.
			SpriteTable.deactivate(115, 0);
			assertFalse(SpriteTable.isActive(115, 0));
			SpriteTable.activate(115, 0);
			Sprite overlay = new Sprite(115, 0);
			overlay.setAnimationLooping(0, false);
			assertTrue(overlay.isReady());
			assertEquals(4, overlay.getFrameCount());
			// Four 5 px dots, 8 px apart, centred under the message.
			overlay.measureBounds();
			assertEquals(-15, Sprite.bounds[0]);
			// 29 px is three 8 px steps plus the last 5 px dot.
			assertEquals(29, Sprite.bounds[4]);
			assertEquals(5, Sprite.bounds[5]);
			// 150 ms a frame: a one-shot run ends with the fourth step of 150 ms.
			for (int frame = 1; frame < 4; frame++) {
				// Each 150 ms step moves on one frame without finishing the run.
				assertFalse(overlay.advance(150));
				assertEquals(frame, overlay.getFrameIndex());
			}
			assertTrue(overlay.advance(150));
			assertTrue(overlay.isFinished());
			// A step onto the last frame that lands on its end finishes the run as well.
			overlay.setAnimationLooping(0, false);
			overlay.advance(150);
			overlay.advance(150);
			// 150 + 150 + 300 ms makes 600 ms, the length of the four frames.
			assertTrue(overlay.advance(300));
		}
	}

	@Test
	public void languageSwitchReadsTheOtherFile() {
		synchronized (GameMain.midlet) {
			try {
				Localiser.setLocale("fr");
				assertEquals("Menu principal", Localiser.loadString(570360415));
				Localiser.setLocale("en");
				assertEquals("Main Menu", Localiser.loadString(570360415));
			} finally {
				// The whole class shares one game, so English is put back even when an assertion
				// fails.
				Localiser.setLocale("en");
			}
		}
	}
}
