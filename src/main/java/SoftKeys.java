/*
 * Turns key events into bit masks and manages two soft-key labels drawn from a four-frame sheet.
 * handleKey maps codes through mapKeyCode; soft keys fire a Command that handleCommand resolves by
 * priority, and other keys mark their mask in pressedKeys and mostly heldKeys. setLabels picks
 * each side's label and frame from mode bits, and paintLabels draws them, swapping sides when
 * mirrored; init must run before setLabels.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * isHeld tests heldKeys, which gains a key's bits on press and loses them on release.
 */
public final class SoftKeys {
	/** Key state bit masks. */
	public static int currentKeys;
	public static int pressedKeys;
	public static int heldKeys;

	/** Key codes of the soft keys and the back key. */
	public static int leftSoftKeyCode;
	public static int rightSoftKeyCode;
	public static int backKeyCode;

	/**
	 * handleCommand tells the two commands apart only by priority, 1 or 2, swapped when mirrored.
	 */
	private static Command leftCommand;
	private static char[] activeLabel;
	private static char[] alternateLabel;
	private static SpriteImage labelSheet;
	private static int leftPriority;
	private static int rightPriority;
	private static int activeFrame;
	private static int alternateFrame;
	private static boolean mirrored;
	private static Command rightCommand;
	public static char[] selectLabel;
	public static char[] backLabel;
	public static char[] menuLabel;
	public static char[] pauseLabel;
	public static char[] okLabel;
	/**
	 * Compared by reference: a side whose label is this exact array ignores its soft key.
	 */
	private static final char[] emptyLabel = new char[0];
	private static int labelHeight = 0;

	public static void init(boolean mirroredLayout) {
		mirrored = mirroredLayout;
		if (mirrored) {
			leftPriority = 2;
			rightPriority = 1;
		} else {
			leftPriority = 1;
			rightPriority = 2;
		}

		labelSheet = new SpriteImage(Localiser.loadBytes(0x020003E9));
		okLabel = "OK".toCharArray();
		leftCommand = new Command("+", Command.SCREEN, leftPriority);
		rightCommand = new Command("-", Command.SCREEN, rightPriority);
	}

	public static void handleKey(int keyCode, boolean pressed) {
		int mask = mapKeyCode(keyCode);

		if (pressed) {
			int leftSign = 1;
			int rightSign = -1;
			if (mirrored) {
				leftSign = -1;
				rightSign = 1;
			}

			boolean handled = true;
			// Negated codes match too; the left key fires the command whose label is drawn on the
			// left, activeLabel normally or alternateLabel when mirrored, and the right key the
			// other one.
			if (keyCode == leftSoftKeyCode || keyCode == -leftSoftKeyCode) {
				Command command = leftCommand;
				char[] label = activeLabel;
				if (leftSign == -1) {
					command = rightCommand;
					label = alternateLabel;
				}
				if (label != emptyLabel) {
					handleCommand(command);
				}
			} else if (keyCode == rightSoftKeyCode || keyCode == -rightSoftKeyCode) {
				Command command = leftCommand;
				char[] label = activeLabel;
				if (rightSign == -1) {
					command = rightCommand;
					label = alternateLabel;
				}
				if (label != emptyLabel) {
					handleCommand(command);
				}
			} else if (keyCode == Integer.MIN_VALUE) {
				Sound.adjustVolume(true);
			} else if (keyCode == Integer.MIN_VALUE) {
				Sound.adjustVolume(false);
			} else {
				handled = false;
			}

			if (!handled) {
				// The back key marks the same mask as the right-priority command and is never
				// held; masks 4194304 and 2097152 are never added to heldKeys either.
				if (keyCode == backKeyCode) {
					markPressed(10485760);
				} else {
					if (mask != 4194304 && mask != 2097152) {
						heldKeys |= mask;
					}
					markPressed(mask);
				}
			}
		} else {
			markReleased(mask);
		}
	}

	/**
	 * Digit keys share a bit with a game action: '2' gives 262400, holding UP's 256, and '5' gives
	 * 16810000, holding FIRE's 16777232; unmapped codes give 33554432.
	 */
	private static int mapKeyCode(int keyCode) {
		switch (keyCode) {
			case 35:
				return 1024;
			case 42:
				return 512;
			case 48:
				return 1048576;
			case 49:
				return 524288;
			case 50:
				return 262400;
			case 51:
				return 131072;
			case 52:
				return 65600;
			case 53:
				return 16810000;
			case 54:
				return 16416;
			case 55:
				return 8192;
			case 56:
				return 4224;
			case 57:
				return 2048;
			default:
				int action = 0;
				try {
					action = GameMain.gameCanvas.getGameAction(keyCode);
				} catch (Exception e) {
				}

				switch (action) {
					case 1:
						return 256;
					case 2:
						return 64;
					case 5:
						return 32;
					case 6:
						return 128;
					case 8:
						return 16777232;
					case 9:
						return 8;
					case 10:
						return 4;
					case 11:
						return 2;
					case 12:
						return 1;
					default:
						return 33554432;
				}
		}
	}

	/**
	 * All bits of mask must be held, so isHeld(256) is true after '2' or UP; wasPressed tests
	 * currentKeys the same way.
	 */
	public static boolean isHeld(int mask) {
		if ((heldKeys & mask) == mask) {
			return true;
		}
		return false;
	}

	public static boolean wasPressed(int mask) {
		if ((currentKeys & mask) == mask) {
			return true;
		}
		return false;
	}

	private static void markPressed(int mask) {
		pressedKeys |= mask;
	}

	public static void markReleased(int mask) {
		heldKeys &= ~mask;
	}

	/**
	 * Left priority marks 20971520, bits 24 and 22; right marks 10485760, bits 23 and 21; null or
	 * any other priority marks nothing.
	 */
	public static void handleCommand(Command command) {
		if (command != null) {
			int priority = command.getPriority();
			if (priority == leftPriority) {
				markPressed(20971520);
			} else if (priority == rightPriority) {
				markPressed(10485760);
			}
		}
	}

	public static void setLabels(int mode) {
		// Only single bits select: mode & 21 of 1, 4 or 16 sets the active side, mode & 10 of 2 or
		// 8 the alternate, so mode 5 leaves the active side empty.
		switch (mode & 21) {
			case 1:
				activeLabel = okLabel;
				activeFrame = 0;
				break;
			case 4:
				activeLabel = selectLabel;
				activeFrame = 0;
				break;
			case 16:
				activeLabel = menuLabel;
				activeFrame = 3;
				break;
			default:
				activeLabel = emptyLabel;
				activeFrame = -1;
		}

		switch (mode & 10) {
			case 2:
				alternateLabel = backLabel;
				alternateFrame = 1;
				break;
			case 8:
				alternateLabel = pauseLabel;
				alternateFrame = 2;
				break;
			default:
				alternateLabel = emptyLabel;
				alternateFrame = -1;
		}

		// Bit 32 puts a fresh blank array on both sides with no frames; not being emptyLabel, it
		// leaves both soft keys live.
		if ((mode & 32) == 32) {
			alternateLabel = " ".toCharArray();
			activeLabel = alternateLabel;
			activeFrame = -1;
			alternateFrame = -1;
		}

		labelHeight = labelSheet.getHeight();
	}

	public static void paintLabels(Graphics g) {
		if (labelHeight > 0) {
			GraphicsState.resetClip(g);
			// Four equal frames lie side by side: a 160-pixel sheet gives 40-pixel frames, frame 3
			// starting at x 120, drawn at the bottom corners.
			int frameWidth = labelSheet.getWidth() / 4;

			int leftFrame = mirrored ? alternateFrame : activeFrame;
			if (leftFrame != -1) {
				labelSheet.drawFrame(g, leftFrame * frameWidth, frameWidth, labelHeight, 0,
					GameMain.bufferHeight - labelHeight);
			}

			int rightFrame = mirrored ? activeFrame : alternateFrame;
			if (rightFrame != -1) {
				labelSheet.drawFrame(g, rightFrame * frameWidth, frameWidth, labelHeight,
					GameMain.canvasWidth - frameWidth, GameMain.bufferHeight - labelHeight);
			}
		}
	}
}
