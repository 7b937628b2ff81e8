import static org.junit.Assert.*;

import org.junit.Test;

/**
 * With the locale property "multi" the game asks for a language first, then asks about sound.
 */
public class LanguageTest {

	@Test
	public void chosenLanguageAndSoundAnswerAreUsed() throws Exception {
		GameHarness.start("Glu-Locale: multi");
		GameHarness.waitState(4);
		// The language menu has one item per locale name.
		assertEquals(Localiser.localeNames.length, TextMenu.selectionIndices.length);
		assertEquals(Localiser.languageNames[0], ((String[]) GameHarness.menuData()[2])[0]);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		// The sound prompt (6, shown as dialog 32) comes in the chosen language.
		GameHarness.waitState(32);
		assertEquals(1, Localiser.languageIndex);
		String prompt = Localiser.loadString(570360632);
		assertEquals(prompt.split("\\|")[0], GameEngine.labels[1]);
		// Switching to locale 0 must change the prompt, so the text really follows the chosen
		// language. Locale 1 is then set back so the rest of the run keeps the player's choice.
		Localiser.setLocale(Localiser.localeNames[0]);
		assertFalse(prompt.equals(Localiser.loadString(570360632)));
		Localiser.setLocale(Localiser.localeNames[1]);
		// Yes (the second item) turns sound on with the second music option, vibration off.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		// Waits past the sound prompt rather than for one exact state.
		GameHarness.waitFor(() -> GameEngine.state >= 9, 5000);
		assertTrue(Sound.soundEnabled);
		assertTrue(GameMain.soundOptionOn);
		assertFalse(GameMain.musicOptionOn || Sound.vibrationEnabled);
	}
}
