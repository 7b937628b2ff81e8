/*
 * Fills and clips the area from the origin to canvasWidth by bufferHeight, and saves clip
 * rectangles on one static stack shared by all callers.
 */
import java.util.Stack;

import javax.microedition.lcdui.Graphics;

public final class GraphicsState {
	private static Stack clipStack = new Stack();

	public static void fillBackground(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, GameMain.canvasWidth, GameMain.bufferHeight);
	}

	public static void pushClip(Graphics g) {
		clipStack.push(new int[] {
			g.getClipX(),
			g.getClipY(),
			g.getClipWidth(),
			g.getClipHeight()
		});
	}

	public static void popClip(Graphics g) {
		// Restores the latest pushed clip; Stack throws when nothing was pushed.
		int[] saved = (int[]) clipStack.pop();
		g.setClip(saved[0], saved[1], saved[2], saved[3]);
	}

	public static void resetClip(Graphics g) {
		g.setClip(0, 0, GameMain.canvasWidth, GameMain.bufferHeight);
	}
}
