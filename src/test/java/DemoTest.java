/*
 * Drives one demo-configured run of the game through its menus, dialogs and a demo game, and every
 * test shares that run. The tests run in name order because each picks up where the last left off.
 * Tests a to c start and end on the main menu (state 18), d leaves a game running at state 101,
 * and e quits that game and lets the game exit. The shown items, game count and cheat flag come
 * from the jad properties set in boot.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A demo build with a game limit, the more-games item, vibration switched off and cheats on: its
 * menu items, the about text, the upgrade dialog, the stored count of games, and the way out to the upgrade address.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTest {
	static final int PLAY_DEMO = 570360774, OPTIONS = 570360645;

	@BeforeClass
	public static void boot() throws Exception {
		// Two games are allowed, so the one demo game played in d leaves one.
		GameHarness.toMainMenu("Glu-Demo-Enabled: true", "Glu-Demo-Game-Limit: 2", "Glu-Demo-Upgrade-URL-Text: http://localhost/upgrade",
				"Glu-Upsell-Enabled: true", "Glu-Upsell-URL: http://localhost/more", "Glu-No-Vibration: true",
				"Glu-Cheats-Enable: true");
	}

	@Test
	public void a_demoItemsAreShown() {
		assertArrayEquals(new int[] { 0, 1, 2, 4, 5, 6, 8 }, TextMenu.selectionIndices);
		assertEquals(GameEngine.labels[3], ((String[]) GameHarness.menuData()[2])[0]);
		assertEquals(2, GameMain.gamesRemaining);
	}

	@Test
	public void b_vibrationCannotBeSelectedWhenDisabled() {
		GameHarness.choose(OPTIONS);
		GameHarness.waitState(25);
		// Vibration is not enabled here, so the second DOWN moves past it to the next item, and UP
		// from there skips back over it to the item above.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.DOWN);
		assertEquals(570360407, GameHarness.selectedItem());
		GameHarness.press(GameHarness.UP);
		assertEquals(570360368, GameHarness.selectedItem());
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitState(18);
	}

	@Test
	public void b_aboutShowsTheCheatLine() {
		GameHarness.choose(570360698);
		GameHarness.waitState(28);
		String text = ((Object[]) GameHarness.field(TextMenu.class, "selectionData"))[0].toString();
		assertTrue(text, text.endsWith("\n\n" + Localiser.loadString(570360712)));
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitState(18);
	}

	@Test
	public void c_upgradeDialogCancelsBackToTheMenu() {
		GameHarness.choose(-3);
		GameHarness.waitState(32);
		assertEquals(GameMain.upgradePrompt.split("\\|")[0], GameEngine.labels[1]);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(18);
	}

	@Test
	public void d_playingADemoGameUsesOneUpAndStoresIt() {
		GameHarness.choose(PLAY_DEMO);
		GameHarness.waitState(33);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(() -> GameEngine.state >= 100, 5000);
		assertEquals(1, GameMain.gamesRemaining);
		// The lowered count is already in the store while the game is still on.
		assertEquals(1, SaveStore.readRecord(3, 1)[0]);
		GameHarness.waitFor(() -> GameEngine.state == 101, 30000);
		assertTrue(ScreenState.cheatEnabled);
	}

	@Test
	public void e_quittingADemoGameOffersTheUpgradeAndLeaves() {
		// Starts from the game that d left at state 101, so this test cannot run alone.
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitState(31);
		GameHarness.choose(570360415);
		GameHarness.waitState(32);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		// In demo mode quitting shows the expired prompt (35), whose select leads to the upgrade.
		GameHarness.waitState(35);
		assertEquals(GameMain.demoTimeExpPrompt, GameEngine.infoText);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(40);
		GameHarness.waitFor(() -> GameHarness.field(GameMain.class, "runningThread") == null, 5000);
	}
}
