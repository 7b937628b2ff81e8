import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The program's start: the host creates this MIDlet, which shows the game canvas and runs the
 * game loop through GameMain.
 */
public final class GameMIDlet extends MIDlet {

	public GameMIDlet() {
		// Set in the constructor, so GameMain can reach the MIDlet before startApp runs.
		GameMain.midlet = this;
	}

	protected void startApp() {
		// The canvas is made once; a later startApp after a pause only resumes the loop.
		if (GameMain.gameCanvas == null) {
			Display.getDisplay(this).setCurrent(GameMain.createCanvas());
		}
		GameMain.resume();
	}

	protected void pauseApp() {
		// Pausing only flags the loop; the canvas stays current.
		GameMain.setPaused(true);
	}

	/** The host closing the game stops its sound; the loop ends with the MIDlet. */
	protected void destroyApp(boolean unconditional) {
		Sound.stop();
	}

	/**
	 * The application property of that name, or the default when the jad does not set it.
	 */
	public String getProperty(String key, String defaultValue) {
		String value = getAppProperty(key);
		// getAppProperty returns null for a property the jad and manifest do not set.
		return value == null ? defaultValue : value;
	}
}
