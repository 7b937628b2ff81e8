/*
 * Full-screen MIDP canvas that passes each platform callback to static game code. Painting and the
 * game loop go to GameMain, key presses, key releases and soft-key commands go to SoftKeys, and
 * size changes update GameMain's canvas size. Hiding the canvas pauses the game and showing it
 * resumes play, unless GameMain.ignoreNotify is set. Pointer events are ignored.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    public GameCanvas() {
        setFullScreenMode(true);
    }

    public final void hideNotify() {
        if (!GameMain.ignoreNotify) {
            GameMain.setPaused(true);
        }
    }

    public final void showNotify() {
        if (!GameMain.ignoreNotify) {
            GameMain.resume();
        }
    }

    public final void keyPressed(int code) {
        SoftKeys.handleKey(code, true);
    }

    public final void keyReleased(int code) {
        SoftKeys.handleKey(code, false);
    }

    /**
     * A thread running this canvas spends its whole life inside GameMain.gameLoop.
     */
    public final void run() {
        GameMain.gameLoop();
    }

    public final void paint(Graphics g) {
        GameMain.paint(g);
    }

    public final void commandAction(Command command, Displayable displayable) {
        SoftKeys.handleCommand(command);
    }

    public final void pointerDragged(int x, int y) {
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void sizeChanged(int width, int height) {
        GameMain.setCanvasSize(width, height);
    }

}
