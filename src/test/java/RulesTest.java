import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The helper rules the jobs rest on: property flags, text formatting, the timer slots, and the
 * search and sort the font and the packed-file reads use.
 */
public class RulesTest {

	@Test
	public void propertyFlagsAreOffUnlessSwitchedOn() {
		// null, and any text other than "true" in any case, is off.
		assertFalse(PropertyUtil.parseFlag(null));
		assertFalse(PropertyUtil.parseFlag("false"));
		assertTrue(PropertyUtil.parseFlag("true"));
		assertTrue(PropertyUtil.parseFlag("TRUE"));
	}

	@Test
	public void formatFillsNumberedPlaceholders() {
		assertEquals("3 of 5 games", PropertyUtil.format("%0 of %1 games", new String[] { "3", "5" }));
		// A placeholder with no matching argument is left as written.
		assertEquals("left %1", PropertyUtil.format("left %1", new String[] { "x" }));
		assertEquals("a\nb\nc", PropertyUtil.replace("a|b|c", "|", "\n"));
		// The pattern is replaced as literal text and may be longer than one character.
		assertEquals("go to http://x now", PropertyUtil.replace("go to %0s now", "%0s", "http://x"));
	}

	@Test
	public void timerSlotsCountDownApart() {
		FrameTimer.reset();
		// After reset a slot counts as elapsed at once.
		assertTrue(FrameTimer.hasElapsed(1, 0));
		FrameTimer.schedule(1, 800);
		FrameTimer.schedule(0, 2000);
		// Each query advances the slot by the time given: 500 of 800 is not done, and 300 more
		// reaches 800.
		assertFalse(FrameTimer.hasElapsed(1, 500));
		assertTrue(FrameTimer.hasElapsed(1, 300));
		// Slot 0, the menu transition, has only been asked, never advanced.
		assertFalse(FrameTimer.hasElapsed(0, 0));
	}

	@Test
	public void searchFindsEveryIndexFromMinusOne() {
		int[] codes = { 32, 65, 66, 97, 252 };
		for (int i = 0; i < codes.length; i++) {
			// The low bound -1 is below the first index, so index 0 is found too. Values that are
			// absent give a negative result.
			assertEquals(i, Util.search(codes, codes[i], -1, codes.length - 1));
		}
		assertTrue(Util.search(codes, 67, -1, codes.length - 1) < 0);
		assertTrue(Util.search(codes, 1, -1, codes.length - 1) < 0);
	}

	@Test
	public void sortOrdersIdsByFileAndEntry() {
		// Kind bits and bit 15 are ignored, so entries of one packed file come out in file order.
		int[] ids = { 0x22090540, 0x02000137, 0x21FF8010, 0x22090533 };
		// Worked with the mask 0xFF7FFF: 0x02000137 becomes 0x000137, 0x22090533 becomes 0x090533,
		// 0x22090540 becomes 0x090540, and 0x21FF8010 becomes 0xFF0010. That is the expected
		// order.
		Util.sort(ids, 0, ids.length - 1, 0xFF7FFF);
		assertArrayEquals(new int[] { 0x02000137, 0x22090533, 0x22090540, 0x21FF8010 }, ids);
	}
}
