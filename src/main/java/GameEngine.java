/*
 * Drives the front-end screens as a state machine keyed by GameEngine.state. updateState reads
 * keys and timers each tick and picks a next state. processState runs exit work for the state
 * being left and builds the new screen. paint draws whatever the current state needs, and states
 * 100 and above are handed to ScreenState for update, paint and commands. The screens share static
 * fields: a ten-entry back stack, the dialog labels and return targets, and menuData, the handle
 * UiScript returns for the active menu. Boot runs 2, 3, the optional language list 4, then 5, the
 * sound dialog 6 via 32, the splash and loading states 9 to 13, the image frames of 14, and the
 * main menu 18.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds only static state and methods; every screen shares the fields below.
 */
public final class GameEngine {
    /**
     * Full-screen image drawn over the state content in paint whenever it is non-null. Menus 18,
     * 19, 20 and 31 compose it once from a background and a title image, and setting it to null
     * makes the next such menu compose it again.
     */
    public static SpriteImage backdrop;
    /**
     * Header tile drawn repeatedly across the top of titled boxes in drawFramedBox; loaded on
     * leaving state 13.
     */
    private static SpriteImage tileSprite;
    /**
     * Corner sprites for drawFramedBox, loaded together with tileSprite on leaving state 13, so
     * boxes can only be drawn after that point.
     */
    public static SpriteImage cornerSpriteA;
    private static SpriteImage cornerSpriteB;
    public static BitmapFont font;
    /**
     * Current screen id. Values below 100 are handled in this class and 100 and above go to
     * ScreenState; processState writes it only after the new screen is built.
     */
    public static int state;
    /**
     * Target that dialog 32 moves to when its confirming item is chosen; reset to 0 on leaving 32.
     */
    public static int returnState;
    /**
     * Whether the last answer to dialog 32 was the confirming item; states 7 and 8 read it.
     */
    private static boolean confirmed;
    /**
     * Target for any other answer to dialog 32. It defaults to 1, which pops the back stack, and
     * leaving 32 resets it to 1.
     */
    private static int cancelState;
    /**
     * Text shown by state 35, with each '|' turned into a newline.
     */
    public static String infoText;
    // each entry: state in the low 16 bits, selected menu item in the high 16 bits
    private static int[] stateStack;
    /**
     * Count of entries in stateStack. At 0, back has nowhere to go and the back soft-key bit is
     * not added.
     */
    private static int stackTop;
    /**
     * Position where paint draws currentSprite in states 9 to 11 and the wipe in 13; updateState
     * resets it to originX and originY at the start of every tick.
     */
    private static int drawX;
    private static int drawY;
    /**
     * centerX is the horizontal slide distance and centerY the bounce height for state 9, both set
     * when state 9 is built.
     */
    private static int centerX;
    private static int centerY;
    /**
     * Shared counter: milliseconds in states 9 and 13, and a frame index in state 10.
     */
    private static int progress;
    /**
     * Top-left corner where the loading image rests once centred on the buffer.
     */
    private static int originX;
    private static int originY;
    /**
     * Splash and loading image; released on leaving state 13.
     */
    private static SpriteImage loadingSprite;
    /**
     * Image that paint shows in states 9 to 11 and that TextMenu shows in state 14.
     */
    private static SpriteImage currentSprite;
    /**
     * Holds the three splash frames built for state 9; loadAssets then replaces it with the image
     * frames shown one per entry into state 14, where a null entry gives a black frame.
     */
    private static SpriteImage[] frames;
    /**
     * Last value passed to pumpFrame, which is also used directly as the loading percentage.
     */
    private static int loadedSteps;
    /**
     * Step count computed by loadAssets and used as the divisor in state 12's fallback progress
     * formula.
     */
    private static int totalSteps;
    /**
     * Next entry of frames to show in state 14.
     */
    private static int frameIndex;
    /**
     * Set true at the end of loadAssets, even when loading stops on an exception, so state 12 can
     * finish.
     */
    private static boolean initDone;
    /**
     * Set when state 12 is built so that its first update runs loadAssets once.
     */
    private static boolean reloadPending;
    /**
     * Choice carried into state 29: 1 clears the save there, state 19 can set -1, and state 20
     * stores the chosen row index.
     */
    public static byte exitMode;
    /**
     * labels[0] is the dialog text, which state 32 splits into labels[1] as title and labels[2] as
     * subtitle; a negative menu id -n reads labels[n].
     */
    public static final String[] labels;
    /**
     * Handle for the active menu returned by UiScript.dispatch. Index 0 holds the item ids and
     * index 1 the two flag words, the label type and the selected row; while it is null no menu is
     * ticked or painted.
     */
    private static Object[] menuData;
    /**
     * Text substituted into state 37's message and copied to GameMain.pendingUrl by state 38.
     */
    private static String dialogText;
    /**
     * Target that cancelling the dialog built for state 34 goes to.
     */
    private static int upsellReturn;

    static {
        // Boot begins at state 2 with an empty back stack of ten entries, and cancelState 1 makes
        // a cancelled dialog go back.
        GameEngine.stackTop = 0;
        GameEngine.stateStack = new int[10];
        GameEngine.state = 2;
        GameEngine.cancelState = 1;
        labels = new String[4];
        GameEngine.initDone = false;
        GameEngine.reloadPending = false;
    }

    /**
     * Switches to state target and builds that screen. A value of 1 means "go back": the top stack
     * entry gives the real target and the item to reselect. The loop repeats only if the popped
     * state is itself 1. GameEngine.state keeps the old value until the end, so the first switch
     * does the exit work for the screen being left.
     */
    public static void processState(int target) {
        do {
            // Any ScreenState loading is shut down before a switch, whichever target is chosen.
            if (ScreenState.isLoading) {
                ScreenState.shutdown();
            }
            int selected = 0;
            // Exit work keys on the state being left: leaving 25 saves the settings, and leaving
            // 32 clears its text and return targets so the next dialog starts from the defaults.
            switch (GameEngine.state) {
                case 25: {
                    GameMain.saveData();
                    break;
                }
                case 32: {
                    GameEngine.labels[0] = null;
                    GameEngine.returnState = 0;
                    GameEngine.cancelState = 1;
                    break;
                }
            }
            int softKeys = 0;
            // First pass remaps the target: 1 pops the stack; 6, 34 and 36 set up dialog 32 and
            // become 32; 14 either composes the next image frame or moves on to 17.
            switch (target) {
                case 1: {
                    final int entry;
                    // Example: entry 0x00020019 gives target 25 (0x19) and selected row 2, which
                    // the rebuilt menu reselects.
                    target = ((entry = GameEngine.stateStack[--GameEngine.stackTop]) & 0xFFFF);
                    selected = entry >>> 16;
                    // Going back into a ScreenState screen drops the menu backdrop so it no longer
                    // covers that screen.
                    if (target >= 100) {
                        GameEngine.backdrop = null;
                    }
                    break;
                }
                case 6: {
                    // Start-up sound dialog: confirming leads to 7 and anything else to 8, with
                    // confirmed recording the answer.
                    GameEngine.returnState = 7;
                    GameEngine.cancelState = 8;
                    GameEngine.labels[0] = Localiser.loadString(570360632);
                    target = 32;
                    break;
                }
                case 14: {
                    // Frames come from loadAssets. When they run out or were never loaded, the
                    // frame fields are cleared and 17 is built instead.
                    if (GameEngine.frames == null || GameEngine.frameIndex >= GameEngine.frames.length) {
                        GameEngine.frames = null;
                        GameEngine.frameIndex = 0;
                        GameEngine.currentSprite = null;
                        target = 17;
                        break;
                    }
                    // Each frame is composed into a new full-buffer image: the frame, or a black
                    // fill when it is null, then the title centred horizontally 12 px from the top
                    // (anchor 17 is HCENTER | TOP).
                    final SpriteImage title = new SpriteImage(Localiser.loadBytes(587137704));
                    final Image image;
                    final Graphics graphics = (image = Image.createImage(GameMain.canvasWidth, GameMain.bufferHeight)).getGraphics();
                    if (GameEngine.frames[GameEngine.frameIndex] != null) {
                        GameEngine.frames[GameEngine.frameIndex].draw(graphics, 0, 0);
                    }
                    else {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, GameMain.canvasWidth, GameMain.bufferHeight);
                    }
                    title.drawAligned(graphics, GameMain.canvasWidth >> 1, 12, 17);
                    // The composed image serves both as the backdrop and as the sprite the second
                    // switch hands to TextMenu.
                    GameEngine.currentSprite = (GameEngine.backdrop = new SpriteImage(image));
                    ++GameEngine.frameIndex;
                    break;
                }
                case 34: {
                    // Sets the URL text and the prompt, then shows 32; confirming leads to 38,
                    // which hands dialogText on to GameMain.
                    GameEngine.dialogText = GameMain.upgradeUrl;
                    GameEngine.labels[0] = GameMain.upgradePrompt;
                    GameEngine.returnState = 38;
                    // Cancelling goes to upsellReturn, which state 18 sets to 1 before asking for
                    // 34.
                    GameEngine.cancelState = GameEngine.upsellReturn;
                    target = 32;
                    break;
                }
                case 36: {
                    // Same as 34 but with a localised prompt; cancelState is left at its current
                    // value.
                    GameEngine.dialogText = GameMain.upsellUrl;
                    GameEngine.labels[0] = Localiser.loadString(570360510);
                    GameEngine.returnState = 38;
                    target = 32;
                    break;
                }
            }
            // Targets of 100 and up belong to ScreenState and empty the back stack.
            if (target >= 100) {
                GameEngine.stackTop = 0;
                ScreenState.handleCommand(target);
            }
            else {
                // Layout flags chosen by height: 408 has bit 0x8 set and 432 does not, so on
                // buffers shorter than 250 px the menus below sit one font line above the bottom,
                // and otherwise at half height. Example: bufferHeight 220 gives 408 and y = 220
                // minus the font height.
                final int layout = (GameMain.bufferHeight < 250) ? 408 : 432;
                switch (target) {
                    case 4: {
                        // Language list: the items are Localiser.stringFiles, all enabled, with
                        // label type -1 so buildMenuLabels shows languageNames in the same order.
                        GameEngine.menuData = UiScript.dispatch(0, 0, new Object[] { Localiser.stringFiles, new int[] { FlagPacker.packAll(Localiser.stringFiles.length), FlagPacker.packAll(Localiser.stringFiles.length), -1, selected }, null }, null);
                        createMenu(GameMain.halfCanvasWidth, GameMain.halfBufferHeight, 0, 240);
                        softKeys = 1;
                        break;
                    }
                    case 9: {
                        TextMenu.ready = false;
                        // Three splash frames: two images derived from loadingSprite, then
                        // loadingSprite itself; state 10 steps through them in that order.
                        final int height = GameEngine.loadingSprite.getHeight();
                        (GameEngine.frames = new SpriteImage[3])[0] = new SpriteImage(GameEngine.loadingSprite, 0, 60, height);
                        GameEngine.frames[1] = new SpriteImage(GameEngine.loadingSprite, 0, 79, height);
                        GameEngine.frames[2] = GameEngine.loadingSprite;
                        GameEngine.progress = 0;
                        // Example with canvasWidth 240 and an image 120 wide: centerX = (240 +
                        // 120) >> 1 = 180, because + binds before >>, and originX = 60. State 9
                        // slides drawX from 240 down to 240 - 180 = 60, which is originX.
                        GameEngine.centerX = GameMain.canvasWidth + GameEngine.loadingSprite.getWidth() >> 1;
                        GameEngine.centerY = (GameMain.bufferHeight - height) / 2;
                        GameEngine.originX = (GameMain.canvasWidth - GameEngine.loadingSprite.getWidth()) / 2;
                        GameEngine.originY = GameEngine.centerY;
                        Sound.play(184549828, false);
                        break;
                    }
                    case 10: {
                        // State 10 counts frames from 0 using timer 1, which is reset here.
                        GameEngine.progress = 0;
                        GameEngine.drawX = GameEngine.originX;
                        GameEngine.drawY = GameEngine.originY;
                        FrameTimer.reset();
                        break;
                    }
                    case 11: {
                        // Shows the whole image and arms timer 1 for 800 ms; a key or the timer
                        // moves on to 12.
                        GameEngine.currentSprite = GameEngine.loadingSprite;
                        FrameTimer.schedule(1, 800);
                        break;
                    }
                    case 12: {
                        TextMenu.openText(Localiser.loadString(570360933));
                        // The text sits under the image, one font line plus 10 px below its bottom
                        // edge, and takes the image's width.
                        TextMenu.setBounds(GameMain.halfCanvasWidth, GameEngine.originY + GameEngine.loadingSprite.getHeight() + GameEngine.font.getHeight() + 10, GameEngine.loadingSprite.getWidth(), 10, 16);
                        // Makes the first update of 12 run loadAssets.
                        GameEngine.reloadPending = true;
                        break;
                    }
                    case 13: {
                        // progress restarts as the wipe clock for paint state 13, and timer 1 now
                        // runs for 1000 ms.
                        GameEngine.progress = 0;
                        TextMenu.ready = false;
                        FrameTimer.schedule(1, 1000);
                        Sound.stop();
                        Sound.play(184549967, false);
                        break;
                    }
                    case 14: {
                        // currentSprite is the frame composed by the first switch; when it is null
                        // nothing is opened.
                        if (GameEngine.currentSprite != null) {
                            TextMenu.openCustom(GameEngine.currentSprite);
                            TextMenu.setBounds(GameMain.halfCanvasWidth, GameMain.halfBufferHeight, 0, 0, 240);
                        }
                        break;
                    }
                    case 18: {
                        // One flag per item in order, with demo flags enabling or disabling rows
                        // 1, 2 and 7. demoFlags[2] swaps the first two ids, so in the demo row 0
                        // is labels[3].
                        final int pack = FlagPacker.pack(new boolean[] { true, GameMain.demoFlags[2], GameMain.demoFlags[0], false, true, true, true, GameMain.demoFlags[1], true });
                        if (GameMain.demoFlags[2]) {
                            GameEngine.menuData = UiScript.dispatch(0, 0, new Object[] { new int[] { -3, 570360774, 570360816, 0, 570360645, 570360571, 570360698, 0, 570360609 }, new int[] { pack, pack, -2, selected }, new int[] { 570360415, 32767 } }, null);
                        }
                        else {
                            GameEngine.menuData = UiScript.dispatch(0, 0, new Object[] { new int[] { 570360330, -3, 570360816, 0, 570360645, 570360571, 570360698, 0, 570360609 }, new int[] { pack, pack, -2, selected }, new int[] { 570360415, 32767 } }, null);
                        }
                        createMenu(GameMain.halfCanvasWidth, ((layout & 0x8) != 0x0) ? (GameMain.bufferHeight - GameEngine.font.getHeight()) : GameMain.halfBufferHeight, 0, layout);
                        // The backdrop is composed once, from a background image plus the title,
                        // and reused while it stays non-null.
                        if (GameEngine.backdrop == null) {
                            final Image image;
                            final Graphics graphics = (image = Image.createImage(GameMain.canvasWidth, GameMain.bufferHeight)).getGraphics();
                            new SpriteImage(Localiser.loadBytes(570884886)).draw(graphics, 0, 0);
                            new SpriteImage(Localiser.loadBytes(587137704)).drawAligned(graphics, GameMain.canvasWidth >> 1, 12, 17);
                            GameEngine.backdrop = new SpriteImage(image);
                        }
                        // Scroll arrow sprites are created once from sprite group 96, with
                        // animations 0 and 1 looping.
                        if (TextMenu.scrollArrows[0] == null) {
                            SpriteTable.activate(96, 0);
                            TextMenu.scrollArrows[0] = new Sprite(96, 0);
                            TextMenu.scrollArrows[0].setAnimationLooping(0, true);
                            TextMenu.scrollArrows[1] = new Sprite(96, 0);
                            TextMenu.scrollArrows[1].setAnimationLooping(1, true);
                        }
                        // The main menu is the root: it clears dialogText and the back stack, so
                        // back pressed here opens the quit dialog in updateState.
                        GameEngine.dialogText = null;
                        softKeys = 3;
                        GameEngine.stackTop = 0;
                        break;
                    }
                    case 19: {
                        final int pack = FlagPacker.pack(new boolean[] { true, true });
                        // Two items; state 19's update acts on 570360404 and 570360854.
                        GameEngine.menuData = UiScript.dispatch(0, 0, new Object[] { new int[] { 570360854, 570360404 }, new int[] { pack, pack, -2, selected }, new int[] { 570360585, 32767 } }, null);
                        createMenu(GameMain.halfCanvasWidth, ((layout & 0x8) != 0x0) ? (GameMain.bufferHeight - GameEngine.font.getHeight()) : GameMain.halfBufferHeight, 0, layout);
                        if (GameEngine.backdrop == null) {
                            final Image image;
                            final Graphics graphics = (image = Image.createImage(GameMain.canvasWidth, GameMain.bufferHeight)).getGraphics();
                            new SpriteImage(Localiser.loadBytes(570884886)).draw(graphics, 0, 0);
                            new SpriteImage(Localiser.loadBytes(587137704)).drawAligned(graphics, GameMain.canvasWidth >> 1, 12, 17);
                            GameEngine.backdrop = new SpriteImage(image);
                        }
                        softKeys = 1;
                        break;
                    }
                    case 20: {
                        // Nine enabled rows, the first with id 0; the update for state 20 uses
                        // only the selected row index.
                        final int pack = FlagPacker.pack(new boolean[] { true, true, true, true, true, true, true, true, true });
                        GameEngine.menuData = UiScript.dispatch(0, 0, new Object[] { new int[] { 0, 570360935, 570360543, 570360642, 570360901, 570360656, 570360928, 570360129, 570360425 }, new int[] { pack, pack, -2, selected }, new int[] { 0, 32767 } }, null);
                        createMenu(GameMain.halfCanvasWidth, ((layout & 0x8) != 0x0) ? (GameMain.bufferHeight - GameEngine.font.getHeight()) : GameMain.halfBufferHeight, 0, layout);
                        if (GameEngine.backdrop == null) {
                            final Image image;
                            final Graphics graphics = (image = Image.createImage(GameMain.canvasWidth, GameMain.bufferHeight)).getGraphics();
                            new SpriteImage(Localiser.loadBytes(570884886)).draw(graphics, 0, 0);
                            new SpriteImage(Localiser.loadBytes(587137704)).drawAligned(graphics, GameMain.canvasWidth >> 1, 12, 17);
                            GameEngine.backdrop = new SpriteImage(image);
                        }
                        softKeys = 1;
                        break;
                    }
                    case 25: {
                        // Settings menu; the update rebuilds it with the same call after each
                        // change so the on/off suffixes refresh.
                        showMenu(-5, selected);
                        softKeys = 4;
                        break;
                    }
                    case 27: {
                        String help = Localiser.loadString(570360777);
                        // Seven strings fill the placeholders of the help text plus the string
                        // appended to it.
                        final String[] args = { null, null, null, null, null, null, null };
                        args[0] = Localiser.loadString(570360827);
                        args[1] = Localiser.loadString(570360754);
                        args[2] = Localiser.loadString(570360723);
                        args[3] = Localiser.loadString(570360848);
                        args[4] = Localiser.loadString(570360315);
                        args[5] = Localiser.loadString(570360392);
                        args[6] = Localiser.loadString(570360381);
                        TextMenu.openMessage(PropertyUtil.format(help + Localiser.loadString(570360118), args), null);
                        int messageY = GameMain.halfBufferHeight;
                        int anchor = 32;
                        // On buffers under 200 px the message sits one font line above the bottom
                        // with flag 8 instead of 32; 0x100 is set either way.
                        if (GameMain.bufferHeight < 200) {
                            messageY = GameMain.bufferHeight - GameEngine.font.getHeight();
                            anchor = 8;
                        }
                        TextMenu.setBounds(0, messageY, 0, GameMain.halfBufferHeight, 0x100 | anchor);
                        break;
                    }
                    case 28: {
                        // About text built from localised strings, GameMain.midletVersion and a
                        // fixed build tag.
                        String about = PropertyUtil.format(Localiser.loadString(570360986), new String[] { Localiser.loadString(570360646), GameMain.midletVersion, Localiser.loadString(570360472), Localiser.loadString(570360270), Localiser.loadString(570360162), "$Name: STRANDED2_20090517-0218_J $" });
                        // The extra line is appended only while cheats are enabled.
                        if (GameMain.cheatsEnabled) {
                            about = about + "\n\n" + Localiser.loadString(570360712);
                        }
                        TextMenu.openMessage(about, null);
                        int messageY = GameMain.halfBufferHeight;
                        int anchor = 32;
                        if (GameMain.bufferHeight < 200) {
                            messageY = GameMain.bufferHeight - GameEngine.font.getHeight();
                            anchor = 8;
                        }
                        TextMenu.setBounds(0, messageY, 0, GameMain.halfBufferHeight, 0x100 | anchor);
                        break;
                    }
                    case 29: {
                        // Starting a demo game uses up one of its games when a limit is set. The
                        // count is saved as a single byte in record 3, so only its low eight bits
                        // persist.
                        if (GameMain.demoFlags[2] && GameMain.demoGameLimit > 0) {
                            --GameMain.gamesRemaining;
                            SaveStore.writeRecord(3, 1, new byte[] { (byte)GameMain.gamesRemaining });
                        }
                        // Entering a game empties the back stack and clears held keys so no press
                        // carries over into it.
                        GameEngine.stackTop = 0;
                        SoftKeys.heldKeys = 0;
                        break;
                    }
                    case 31: {
                        // Four items with flag word 31, its five low bits set, and label type -3.
                        GameEngine.menuData = UiScript.dispatch(0, 0, new Object[] { new int[] { 570360769, 570360645, 570360571, 570360415 }, new int[] { 31, 31, -3, selected }, new int[] { 570360873, 32767 } }, null);
                        createMenu(GameMain.halfCanvasWidth, GameMain.bufferHeight - GameEngine.font.getHeight(), 0, 408);
                        if (GameEngine.backdrop == null) {
                            final Image image;
                            final Graphics graphics = (image = Image.createImage(GameMain.canvasWidth, GameMain.bufferHeight)).getGraphics();
                            new SpriteImage(Localiser.loadBytes(570884886)).draw(graphics, 0, 0);
                            new SpriteImage(Localiser.loadBytes(587137704)).drawAligned(graphics, GameMain.canvasWidth >> 1, 12, 17);
                            GameEngine.backdrop = new SpriteImage(image);
                        }
                        // Stops sound and marks no music as current before the menu shows.
                        Sound.stop();
                        ScreenState.currentMusic = -1;
                        softKeys = 1;
                        break;
                    }
                    case 32: {
                        // Example: labels[0] "Quit?|Unsaved" gives title "Quit?" and subtitle
                        // "Unsaved"; with no '|' the whole text is the title and the subtitle is
                        // null. The title ids -1 and -2 below make the menu read labels[1] and
                        // labels[2].
                        final String label = GameEngine.labels[0];
                        String title = label;
                        String subtitle = null;
                        final int index;
                        if (label != null && (index = label.indexOf('|')) != -1) {
                            title = label.substring(0, index);
                            subtitle = label.substring(index + 1);
                        }
                        GameEngine.labels[1] = title;
                        GameEngine.labels[2] = subtitle;
                        GameEngine.menuData = UiScript.dispatch(0, 0, new Object[] { new int[] { 570360715, 570360931 }, new int[] { 3, 3, -6, selected }, new int[] { -1, -2 } }, null);
                        // The start-up sound dialog (returnState 7) uses a centred box one third
                        // of the canvas wide with layout 176; other dialogs use the height-based
                        // layout.
                        if (GameEngine.returnState != 7) {
                            createMenu(GameMain.halfCanvasWidth, ((layout & 0x8) != 0x0) ? (GameMain.bufferHeight - GameEngine.font.getHeight()) : GameMain.halfBufferHeight, 0, layout);
                        }
                        else {
                            createMenu(GameMain.halfCanvasWidth, GameMain.halfBufferHeight, GameMain.canvasWidth / 3, 176);
                        }
                        softKeys = 1;
                        break;
                    }
                    case 33: {
                        // The time limit is divided by 1000 for display, so 300000 shows as 300.
                        final String[] args = { String.valueOf(GameMain.gamesRemaining), String.valueOf(GameMain.demoTimeLimit / 1000) };
                        TextMenu.openMessage(PropertyUtil.format(PropertyUtil.replace(GameMain.demoInfoText, "|", "\n"), args), Localiser.loadString(570360450));
                        TextMenu.setBounds(GameMain.halfCanvasWidth, GameMain.halfBufferHeight, 0, 0, 240);
                        softKeys = 1;
                        break;
                    }
                    case 34: {
                        // Each '|' in the prompt becomes a newline, and the upgrade URL fills its
                        // placeholder.
                        TextMenu.openMessage(PropertyUtil.format(PropertyUtil.replace(GameMain.upgradePrompt, "|", "\n"), new String[] { GameMain.upgradeUrl }), null);
                        TextMenu.setBounds(GameMain.halfCanvasWidth, GameMain.halfBufferHeight, 0, 0, 240);
                        GameEngine.stackTop = 0;
                        softKeys = 1;
                        break;
                    }
                    case 35: {
                        // Back from 35 returns to 18 through updateState rather than through the
                        // stack, which is emptied here.
                        TextMenu.openMessage(PropertyUtil.replace(GameEngine.infoText, "|", "\n"), Localiser.loadString(570360507));
                        TextMenu.setBounds(GameMain.halfCanvasWidth, GameMain.halfBufferHeight, 0, 0, 240);
                        GameEngine.stackTop = 0;
                        softKeys = 3;
                        break;
                    }
                    case 37: {
                        // Each '|' becomes a newline and "%0s" is replaced by dialogText.
                        TextMenu.openMessage(PropertyUtil.replace(PropertyUtil.replace(Localiser.loadString(570360561), "|", "\n"), "%0s", GameEngine.dialogText), null);
                        TextMenu.setBounds(GameMain.halfCanvasWidth, GameMain.halfBufferHeight, 0, 0, 240);
                        break;
                    }
                    // End states: TextMenu is marked not ready and the stack is cleared; the
                    // update for 38 then moves on to 40.
                    case 38:
                    case 40: {
                        TextMenu.ready = false;
                        GameEngine.stackTop = 0;
                        break;
                    }
                }
                // Bit 0x2 is added only when there is something to go back to.
                if (GameEngine.stackTop > 0) {
                    softKeys |= 0x2;
                }
                SoftKeys.setLabels(softKeys);
                // paged and needsFullRepaint make the new screen draw in full on the next paint.
                TextMenu.paged = true;
                GameMain.needsFullRepaint = true;
            }
        } while (target == 1);
        GameEngine.state = target;
    }
    
    /**
     * Runs one tick with the elapsed time: it handles back and select for menu states, then
     * per-state timing, then applies any chosen next state through processState, and finally ticks
     * the menu and TextMenu.
     */
    public static void updateState(final int deltaTime) {
        // True while any key is held; the splash and loading states use it to skip ahead.
        final boolean keyPressed = SoftKeys.currentKeys != 0;
        final int mode = TextMenu.mode;
        final boolean backPressed = SoftKeys.wasPressed(8388608);
        final boolean selectPressed = SoftKeys.wasPressed(16777216);
        int next = 0;
        // Resets the drawing position each tick, so only state 9, which sets it below, moves the
        // image.
        GameEngine.drawX = GameEngine.originX;
        GameEngine.drawY = GameEngine.originY;
        if (GameEngine.state >= 100) {
            ScreenState.updateScreen(deltaTime);
            next = ScreenState.nextScreen;
        }
        else {
            if (backPressed) {
                if (GameEngine.stackTop > 0) {
                    next = 1;
                }
                else if (GameEngine.state == 18) {
                    GameEngine.labels[0] = Localiser.loadString(570360493);
                    GameEngine.returnState = 40;
                    next = 32;
                    pushState();
                }
                else if (GameEngine.state == 35) {
                    next = 18;
                    ScreenState.nextScreen = 18;
                    ScreenState.mainScreen = null;
                    ScreenState.currentDialog = null;
                    ScreenState.messageImage = null;
                    ScreenState.phase = -1;
                    ScreenState.clearCaches();
                    Sound.stop();
                    GameMain.pauseStart = 0L;
                    GameMain.pauseDuration = 0L;
                }
            }
            // menuData[0] holds the item ids and menuData[1][3] the selected index, so item is the
            // id of the chosen item.
            if (selectPressed && GameEngine.menuData != null) {
                final int selected = ((int[])GameEngine.menuData[1])[3];
                final int item = ((int[])GameEngine.menuData[0])[selected];
                switch (GameEngine.state) {
                    // Main menu: 570360330 and 570360774 both start play, rows with id 0 do
                    // nothing, and any other id not matched below, including -3 outside the demo,
                    // opens the quit dialog.
                    case 18: {
                        if (item != 570360330 && item != 570360774) {
                            if (item != 0) {
                                if (item == 570360645) {
                                    next = 25;
                                    break;
                                }
                                if (item == 570360571) {
                                    next = 27;
                                    break;
                                }
                                if (item == 570360698) {
                                    next = 28;
                                    break;
                                }
                                if (item == 570360816) {
                                    next = 36;
                                    break;
                                }
                                if (GameMain.demoFlags[2] && item == -3) {
                                    GameEngine.upsellReturn = 1;
                                    next = 34;
                                    break;
                                }
                                GameEngine.labels[0] = Localiser.loadString(570360493);
                                GameEngine.returnState = 40;
                                next = 32;
                            }
                            break;
                        }
                        // Starting play: a full game with save data asks in 19 first, the demo
                        // shows its info screen 33, and otherwise 29 starts with exitMode 1, which
                        // clears the save.
                        if (!GameMain.demoFlags[2] && ScreenState.hasSaveData()) {
                            next = 19;
                            break;
                        }
                        if (GameMain.demoFlags[2]) {
                            next = 33;
                            break;
                        }
                        next = 29;
                        GameEngine.exitMode = 1;
                        break;
                    }
                    case 19: {
                        // 570360404 asks for confirmation before a fresh start (exitMode 1 clears
                        // the save in 29); 570360854 starts at once with exitMode -1.
                        if (item == 570360595) {
                            next = 20;
                        }
                        else if (item == 570360404) {
                            GameEngine.exitMode = 1;
                            GameEngine.returnState = 29;
                            GameEngine.cancelState = 1;
                            GameEngine.labels[0] = Localiser.loadString(570360369);
                            next = 32;
                        }
                        else if (item == 570360854) {
                            next = 29;
                            GameEngine.exitMode = -1;
                        }
                        break;
                    }
                    case 20: {
                        next = 29;
                        // The row index is stored as a byte, so row 3 gives exitMode 3.
                        GameEngine.exitMode = (byte)selected;
                        break;
                    }
                    case 25: {
                        // Music and sound are exclusive options: switching one on switches the
                        // other and vibration off. switchedOn records that the chosen option went
                        // from off to on.
                        if (item == 570360667 || item == 570360368) {
                            boolean switchedOn = false;
                            if (item == 570360667) {
                                if (!GameMain.musicOptionOn) {
                                    switchedOn = true;
                                }
                                if (GameMain.musicOptionOn = !GameMain.musicOptionOn) {
                                    GameMain.soundOptionOn = false;
                                    Sound.vibrationEnabled = false;
                                }
                            }
                            else if (item == 570360368) {
                                if (!GameMain.soundOptionOn) {
                                    switchedOn = true;
                                }
                                if (GameMain.soundOptionOn = !GameMain.soundOptionOn) {
                                    GameMain.musicOptionOn = false;
                                    Sound.vibrationEnabled = false;
                                }
                            }
                            // If the options and soundEnabled disagree (both off while playing, or
                            // one on while silent), the toggle flips sound once. Otherwise, when
                            // playback must change track, sound is cleared first so the toggle
                            // turns it back on with the track for the new option. Example: music
                            // on and playing, then sound picked: soundOptionOn true, musicOptionOn
                            // false, switchedOn true, so the second branch runs and the
                            // sound-option track plays.
                            if ((!GameMain.musicOptionOn && !GameMain.soundOptionOn && Sound.soundEnabled) || ((GameMain.musicOptionOn || GameMain.soundOptionOn) && !Sound.soundEnabled)) {
                                applyAudioToggle(false);
                            }
                            else if ((Sound.soundEnabled && GameMain.musicOptionOn && GameMain.soundOptionOn) || switchedOn) {
                                Sound.soundEnabled = false;
                                applyAudioToggle(false);
                            }
                        }
                        // Vibration row: flips vibration, then forces sound and both options off
                        // whichever way vibration went.
                        if (item == 570360558) {
                            applyAudioToggle(true);
                            Sound.soundEnabled = false;
                            GameMain.musicOptionOn = false;
                            GameMain.soundOptionOn = false;
                        }
                        if (item == 570360407) {
                            GameMain.effectsOptionOn = !GameMain.effectsOptionOn;
                        }
                        // Rebuilds the menu on the same row so its labels show the new settings;
                        // next stays 0, so the screen does not change.
                        showMenu(-5, selected);
                        break;
                    }
                    case 31: {
                        if (item == 570360571) {
                            next = 27;
                        }
                        else if (item == 570360645) {
                            next = 25;
                        }
                        else if (item == 570360415) {
                            GameEngine.labels[0] = Localiser.loadString(570360808);
                            if (GameMain.demoFlags[2]) {
                                GameEngine.infoText = GameMain.demoTimeExpPrompt;
                                GameEngine.returnState = 35;
                            }
                            else {
                                GameEngine.returnState = 18;
                            }
                            next = 32;
                        }
                        else {
                            // Any other row resumes play: the backdrop is dropped, and a pending
                            // GameMain.nextScreen is used and reset to -1, otherwise 101.
                            GameEngine.backdrop = null;
                            if (GameMain.nextScreen != -1) {
                                next = GameMain.nextScreen;
                                GameMain.nextScreen = -1;
                            }
                            else {
                                next = 101;
                            }
                        }
                        SoftKeys.markReleased(-1);
                        break;
                    }
                }
                // Only the transitions chosen in the switch above are pushed. The second switch
                // below sets next after this check, so leaving 4, 32, 33, 34 or 35 adds no stack
                // entry, and back skips over those screens.
                if (next != 0) {
                    pushState();
                }
                switch (GameEngine.state) {
                    case 4: {
                        // The selected row indexes localeNames in the same order as the language
                        // list; 5 continues the boot.
                        Localiser.setLocale(Localiser.localeNames[((int[])GameEngine.menuData[1])[3]]);
                        next = 5;
                        break;
                    }
                    case 32: {
                        // returnState and cancelState are read here, before the exit work in
                        // processState resets them. A confirmed return to 18 also clears
                        // ScreenState's caches.
                        next = ((item == 570360931) ? GameEngine.returnState : GameEngine.cancelState);
                        GameEngine.confirmed = (item == 570360931);
                        if (GameEngine.returnState == 18 && GameEngine.confirmed) {
                            ScreenState.clearCaches();
                        }
                        break;
                    }
                    case 33: {
                        // Demo info acknowledged: the demo game starts with exitMode 1.
                        GameEngine.exitMode = 1;
                        next = 29;
                        break;
                    }
                    case 34: {
                        next = 40;
                        break;
                    }
                    case 35: {
                        // Select on 35 jumps to 38 with dialogText set to the upgrade URL, which
                        // 38 passes to GameMain.pendingUrl.
                        GameEngine.dialogText = GameMain.upgradeUrl;
                        GameEngine.labels[0] = GameMain.upgradePrompt;
                        next = 38;
                        break;
                    }
                }
            }
            switch (GameEngine.state) {
                case 2: {
                    // State 2 moves to 3 without processState, so one frame of the "..." screen is
                    // shown before the loading in 3 runs.
                    GameEngine.state = 3;
                    break;
                }
                case 3: {
                    // Boot setup in order: string index, app properties, canvas size, stores and
                    // slot 0, then a first font for the language list.
                    Localiser.loadIndex();
                    GameMain.readAppProperties();
                    GameMain.setCanvasSize(GameMain.gameCanvas.getWidth(), GameMain.gameCanvas.getHeight());
                    ScreenState.loadAllStores();
                    ScreenState.loadSlot(0);
                    TextMenu.setMode(0);
                    TextMenu.font = (GameEngine.font = new BitmapFont(-65536L));
                    // languageIndex -1 means no language is chosen yet, so the language list 4
                    // comes first.
                    if (Localiser.languageIndex == -1) {
                        next = 4;
                        break;
                    }
                    next = 5;
                    break;
                }
                case 5: {
                    GameMain.readDemoProperties();
                    // The saved settings hold the demo's games left, so they are read once the
                    // demo properties are known.
                    GameMain.loadSaveData();
                    // Loads the resources listed by an int array, then the splash image, the
                    // soft-key labels and the main font.
                    Localiser.loadAll(Localiser.loadIntArray(622919939));
                    // The image is built from the loaded bytes, after which the resource is
                    // evicted from Localiser.
                    GameEngine.loadingSprite = new SpriteImage(ResourceLoader.loadResource(33555543));
                    Localiser.evict(33555543);
                    SoftKeys.okLabel = Localiser.loadString(570360501).toCharArray();
                    SoftKeys.backLabel = Localiser.loadString(570360243).toCharArray();
                    SoftKeys.selectLabel = Localiser.loadString(570360987).toCharArray();
                    SoftKeys.menuLabel = Localiser.loadString(570360643).toCharArray();
                    SoftKeys.pauseLabel = Localiser.loadString(570361002).toCharArray();
                    TextMenu.font = (GameEngine.font = new BitmapFont(144119311294792783L));
                    // Sprite tables load only once; the overlay sprite uses group 115 with
                    // animation 0 looping.
                    if (!SpriteTable.isLoaded()) {
                        SpriteTable.loadTables();
                        SpriteTable.activate(115, 0);
                        (GameMain.currentOverlay = new Sprite(115, 0)).setAnimationLooping(0, true);
                    }
                    // processState turns 6 into the start-up sound dialog.
                    next = 6;
                    break;
                }
                // Both answers of the dialog from state 6 land here, with confirmed carrying the
                // choice. Confirming turns sound on with soundOptionOn set and vibration off.
                case 7:
                case 8: {
                    Sound.soundEnabled = GameEngine.confirmed;
                    if (GameEngine.confirmed) {
                        Sound.vibrationEnabled = false;
                    }
                    if (GameEngine.confirmed) {
                        GameMain.soundOptionOn = true;
                        GameMain.musicOptionOn = false;
                    }
                    else {
                        GameMain.musicOptionOn = false;
                        GameMain.soundOptionOn = false;
                    }
                    next = 9;
                    break;
                }
                case 9: {
                    // Each tick adds at most 200 ms, so a long stall cannot skip the slide.
                    GameEngine.progress += Math.min(deltaTime, 200);
                    if (keyPressed) {
                        next = 12;
                        break;
                    }
                    if (GameEngine.progress > 1500) {
                        next = 10;
                        break;
                    }
                    // bounce runs from -250 to 249 every 500 ms and 62500 is 250 squared, so drawY
                    // falls from centerY to 0 and back three times in 1500 ms; drawX moves
                    // linearly from canvasWidth at progress 0 to canvasWidth - centerX at 1500.
                    // Example: progress 250 gives bounce 0 and drawY 0.
                    final int bounce = GameEngine.progress % 500 - 250;
                    GameEngine.drawY = GameEngine.centerY * (bounce * bounce) / 62500;
                    GameEngine.drawX = GameMain.canvasWidth - GameEngine.centerX + GameEngine.centerX * (1500 - GameEngine.progress) / 1500;
                    GameEngine.currentSprite = GameEngine.frames[0];
                    break;
                }
                case 10: {
                    if (keyPressed) {
                        next = 12;
                        break;
                    }
                    // progress counts expiries of timer 1 and indexes frames; once the three
                    // frames are shown, the state moves on to 11.
                    if (FrameTimer.hasElapsed(1, deltaTime)) {
                        ++GameEngine.progress;
                    }
                    if (GameEngine.frames != null && GameEngine.progress < GameEngine.frames.length) {
                        GameEngine.currentSprite = GameEngine.frames[GameEngine.progress];
                        break;
                    }
                    next = 11;
                    break;
                }
                case 11: {
                    // Waits for a key or for timer 1 (800 ms).
                    if (!keyPressed && !FrameTimer.hasElapsed(1, deltaTime)) {
                        break;
                    }
                    next = 12;
                    break;
                }
                case 12: {
                    // Checked before the steps below, so 13 starts one tick after dialogProgress
                    // reaches 100.
                    if (TextMenu.dialogProgress >= 100) {
                        next = 13;
                    }
                    // loadAssets blocks this tick and requests its own repaints through pumpFrame.
                    if (GameEngine.reloadPending) {
                        loadAssets();
                        GameEngine.reloadPending = false;
                        break;
                    }
                    if (GameEngine.initDone) {
                        TextMenu.dialogProgress = 100;
                        break;
                    }
                    // Fallback estimate, capped at 100. Example: loadedSteps 45, loadingIndex 10
                    // and totalSteps 60 give 55 * 100 / 61 = 90.
                    TextMenu.dialogProgress = Math.min(100, (GameEngine.loadedSteps + Localiser.loadingIndex) * 100 / (GameEngine.totalSteps + 1));
                    break;
                }
                case 13: {
                    // Until a key or timer 1 (1000 ms), progress grows and paint widens the wipe.
                    if (!keyPressed && !FrameTimer.hasElapsed(1, deltaTime)) {
                        GameEngine.progress += deltaTime;
                        break;
                    }
                    // The loading image is released and the box sprites for drawFramedBox are
                    // loaded.
                    GameEngine.loadingSprite = null;
                    next = 14;
                    GameEngine.tileSprite = new SpriteImage(Localiser.loadBytes(33555261));
                    GameEngine.cornerSpriteA = new SpriteImage(Localiser.loadBytes(33554743), 5);
                    GameEngine.cornerSpriteB = new SpriteImage(Localiser.loadBytes(33555079), 5);
                    break;
                }
                case 14: {
                    // Re-entering 14 whenever TextMenu.mode is MODE_ANIMATING advances to the next frame.
                    if (mode == TextMenu.MODE_ANIMATING) {
                        next = 14;
                    }
                    break;
                }
                case 17: {
                    next = 18;
                    break;
                }
                case 29: {
                    // exitMode 1 means a fresh start, so the save is cleared before entering
                    // ScreenState at 100 with the current music.
                    if (GameEngine.exitMode == 1) {
                        ScreenState.clearSave();
                    }
                    GameEngine.backdrop = null;
                    Sound.stop();
                    ScreenState.playMusic(ScreenState.currentMusic);
                    next = 100;
                    break;
                }
                case 38: {
                    // Hands the URL text on to GameMain, then ends at 40.
                    GameMain.pendingUrl = GameEngine.dialogText;
                    next = 40;
                    break;
                }
            }
        }
        // The next state is applied after all the handling above, so the next tick sees the new
        // screen.
        if (next != 0) {
            processState(next);
        }
        if (GameEngine.menuData != null) {
            // UiScript mode 3 advances the active menu by deltaTime.
            UiScript.dispatch(0, 3, new Object[] { new int[] { deltaTime } }, GameEngine.menuData);
        }
        TextMenu.update(deltaTime);
    }
    
    public static void paint(final Graphics graphics) {
        // While a timed demo is paused outside state 101, pauseDuration is kept as now minus
        // pauseStart; a zero value means no pause and is left alone.
        if (GameMain.demoTimed && GameEngine.state != 101 && GameMain.pauseDuration != 0L) {
            GameMain.pauseDuration = System.currentTimeMillis() - GameMain.pauseStart;
        }
        if (GameEngine.state >= 100) {
            ScreenState.paintScreen(graphics);
            return;
        }
        switch (GameEngine.state) {
            // Boot states draw "..." centred horizontally on black (anchor 17 is HCENTER | TOP).
            case 2:
            case 3:
            case 5: {
                GraphicsState.resetClip(graphics);
                GraphicsState.fillBackground(graphics, 0);
                graphics.setColor(16777215);
                graphics.drawString("...", GameMain.halfCanvasWidth, GameMain.bufferHeight / 2, 17);
                break;
            }
            case 9:
            case 10:
            case 11: {
                // The animated states request a full repaint on every frame.
                GameMain.needsFullRepaint = true;
                if (GameEngine.currentSprite != null) {
                    GameEngine.currentSprite.draw(graphics, GameEngine.drawX, GameEngine.drawY);
                }
                break;
            }
            case 12: {
                GameMain.needsFullRepaint = true;
                GameEngine.loadingSprite.draw(graphics, GameEngine.originX, GameEngine.originY);
                break;
            }
            case 13: {
                GameMain.needsFullRepaint = true;
                graphics.setColor(0);
                GameEngine.loadingSprite.draw(graphics, GameEngine.originX, GameEngine.originY);
                // Example: image 100 px high and progress 750 give (100 * 750 << 2) = 300000, then
                // / 1000 / 10 / 3 = 10, + 1 = 11 lines per band, since * binds before <<. Each of
                // the ten bands is 10 px high, so the image is covered by about 700 ms, drawn in
                // the colour 0 set above.
                final int lines = (GameEngine.loadingSprite.getHeight() * GameEngine.progress << 2) / 1000 / 10 / 3 + 1;
                for (int i = 0; i < 10; ++i) {
                    final int width = GameEngine.loadingSprite.getWidth();
                    // drawX and drawY equal originX and originY here because updateState resets
                    // them each tick, so the bands line up with the image.
                    final int bandY = GameEngine.drawY + GameEngine.loadingSprite.getHeight() * i / 10;
                    for (int j = 0; j < lines; ++j) {
                        graphics.drawLine(GameEngine.drawX, bandY + j, GameEngine.drawX + width, bandY + j);
                    }
                }
                break;
            }
        }
        // The backdrop draws after the state content, so when set it covers it; TextMenu and the
        // menu then draw on top.
        if (GameEngine.backdrop != null) {
            GameEngine.backdrop.draw(graphics, 0, 0);
        }
        // TextMenu is skipped in state 29.
        if (GameEngine.state < 100 && GameEngine.state != 29) {
            TextMenu.paint(graphics);
        }
        if (GameEngine.menuData != null) {
            UiScript.dispatch(0, 2, new Object[] { graphics }, GameEngine.menuData);
        }
    }
    
    /**
     * Records the state and the active menu's selected row as one stack entry, the state in the
     * low 16 bits and the row above. menuData must be non-null. Example: state 25 on row 2 gives
     * 0x00020019.
     */
    public static void pushState() {
        GameEngine.stateStack[GameEngine.stackTop++] = (GameEngine.state | ((int[])GameEngine.menuData[1])[3] << 16);
    }
    
    /**
     * With true, only vibration flips and sound keeps its value; switching vibration on stops any
     * sound and vibrates for 800 ms. With false, only sound flips: switching off stops playback,
     * switching on starts one of two tracks chosen by soundOptionOn. Example: sound on, vibration
     * off, argument false gives sound off, vibration off and Sound.stop().
     */
    private static void applyAudioToggle(final boolean toggleVibration) {
        final boolean soundWasOn = Sound.soundEnabled;
        final boolean vibrationWasOn = Sound.vibrationEnabled;
        // Branch-free flips: with toggleVibration false, soundEnabled becomes !soundWasOn; with
        // true, it keeps soundWasOn.
        Sound.soundEnabled = ((!toggleVibration && !soundWasOn) | (toggleVibration & soundWasOn));
        Sound.vibrationEnabled = ((toggleVibration && !vibrationWasOn) | (!toggleVibration & vibrationWasOn));
        // Only switching vibration on has a side effect; switching it off does nothing more.
        if (toggleVibration && !vibrationWasOn) {
            Sound.stop();
            Sound.vibrate(800);
        }
        else if (!toggleVibration) {
            if (soundWasOn) {
                Sound.stop();
            }
            else if (GameMain.soundOptionOn) {
                Sound.play(184549967, false);
            }
            else {
                Sound.play(184549828, false);
            }
        }
    }
    
    /**
     * Reports loading progress while loadAssets blocks the update thread. A negative n keeps
     * loadedSteps, the value becomes TextMenu.dialogProgress directly as a percentage, a repaint
     * is requested, and the thread then sleeps 5 ms.
     */
    private static void pumpFrame(final int n) {
        if (n >= 0) {
            GameEngine.loadedSteps = n;
        }
        TextMenu.dialogProgress = GameEngine.loadedSteps;
        GameMain.requestRepaint();
        try {
            Thread.sleep(5L);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Loads game data and images for the loading screen, reporting 0, 15, 45, 60, 75 and 100
     * through pumpFrame. initDone is false while it runs and true afterwards, even when an
     * exception, which is printed, ends it early.
     */
    public static void loadAssets() {
        GameEngine.initDone = false;
        try {
            pumpFrame(0);
            // Two int arrays: the resources to load and the image frames shown in state 14.
            final int[] resourceIds = Localiser.loadIntArray(622919940);
            final int[] frameIds = Localiser.loadIntArray(622919936);
            // A failure here is swallowed. enemyTable gets one row per chasers row, each row
            // sized to match.
            try {
                GameData.load(562);
                GameData.load(1078);
                GameData.load(822);
                GameData.load(766);
                GameData.load(901);
                ScreenState.enemyTable = new short[GameData.chasers.length][];
                for (int i = 0; i < GameData.chasers.length; ++i) {
                    ScreenState.enemyTable[i] = new short[GameData.chasers[i].length];
                }
            }
            catch (Exception ex) {}
            // totalSteps = 48 + object groups + effect groups + 4 sound ids; example: 10 and 6
            // groups give 68.
            GameEngine.totalSteps = 48 + GameData.objectGroups.length + GameData.effectGroups.length;
            final int[] soundIds = { 184549815, 184550087, 184549820, 0 };
            GameEngine.totalSteps += soundIds.length;
            pumpFrame(15);
            Localiser.loadAll(resourceIds);
            // discardAfterUse is set around the frame loop and cleared again before the next
            // string is loaded.
            Localiser.discardAfterUse = true;
            GameEngine.frames = new SpriteImage[frameIds.length];
            for (int j = 0; j < frameIds.length; ++j) {
                // An id of 0 leaves a null frame, which state 14 shows as black.
                if (frameIds[j] != 0) {
                    GameEngine.frames[j] = new SpriteImage(ResourceLoader.loadResource(frameIds[j]));
                }
                pumpFrame(45);
            }
            Localiser.discardAfterUse = false;
            Localiser.loadString(570360446);
            for (int k = 0; k < GameData.objectGroups.length; ++k) {
                // Each sprite group used by objects and then effects is activated, with a repaint
                // after each.
                SpriteTable.activate(GameData.objectGroups[k], 0);
                pumpFrame(60);
            }
            for (int l = 0; l < GameData.effectGroups.length; ++l) {
                SpriteTable.activate(GameData.effectGroups[l], 0);
                pumpFrame(75);
            }
            pumpFrame(100);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        GameEngine.initDone = true;
    }
    
    /**
     * Supplies menu text. Mode 0 returns one string per item id. Mode 1 returns the title and
     * subtitle from menuData[5], or null when that slot is null. Any other mode returns null.
     */
    public static Object[] buildMenuLabels(final int script, final int mode, final Object[] menuData) {
        if (mode == 0) {
            // labelType is the third word of menuData[1], passed when the menu was built.
            final int labelType = ((int[])menuData[1])[2];
            final int length;
            final int[] ids;
            final String[] texts = new String[length = (ids = (int[])menuData[0]).length];
            for (int i = 0; i < length; ++i) {
                String label = null;
                // Type -1 lists Localiser.languageNames in order, and type -5 adds an on/off suffix from
                // the current settings to its four rows. Rows still null fall back to the id:
                // non-negative ids are localised strings, negative ids index labels, so -3 gives
                // labels[3].
                if (labelType == -1) {
                    label = Localiser.languageNames[i];
                }
                else if (labelType == -5) {
                    if (i == 0) {
                        label = Localiser.loadString(570360667) + " " + (GameMain.musicOptionOn ? Localiser.loadString(570360704) : Localiser.loadString(570360492));
                    }
                    else if (i == 1) {
                        label = Localiser.loadString(570360368) + " " + (GameMain.soundOptionOn ? Localiser.loadString(570360704) : Localiser.loadString(570360492));
                    }
                    else if (i == 2) {
                        label = Localiser.loadString(570360558) + " " + (Sound.vibrationEnabled ? Localiser.loadString(570360704) : Localiser.loadString(570360492));
                    }
                    else if (i == 3) {
                        label = Localiser.loadString(570360407) + " " + (GameMain.effectsOptionOn ? Localiser.loadString(570360704) : Localiser.loadString(570360492));
                    }
                }
                if (label == null) {
                    final int id;
                    label = ((id = ids[i]) >= 0) ? Localiser.loadString(id) : GameEngine.labels[-id];
                }
                texts[i] = label;
            }
            return texts;
        }
        if (mode == 1) {
            final Object o;
            // Title ids follow the same sign rule as items: state 32 passes -1 and -2 to show
            // labels[1] and labels[2].
            if ((o = menuData[5]) == null) {
                return null;
            }
            final int[] ids = (int[])o;
            final int titleId = ids[0];
            final int subtitleId = ids[1];
            return new String[] { (titleId >= 0) ? Localiser.loadString(titleId) : GameEngine.labels[-titleId], (subtitleId >= 0) ? Localiser.loadString(subtitleId) : GameEngine.labels[-subtitleId] };
        }
        return null;
    }
    
    private static Object[] createMenu(final int x, final int y, final int width, final int layout) {
        // The menu box is passed as {x, y, width, 0, flags}.
        return UiScript.dispatch(0, 1, new Object[] { new int[] { x, y, width, 0, layout } }, GameEngine.menuData);
    }
    
    /**
     * Builds the four-item -5 menu, reselecting item selected. The third item is enabled only when
     * noVibration is false.
     */
    private static void showMenu(final int labelType, final int selected) {
        // Row 0 reports musicOptionOn, row 1 soundOptionOn, row 2 vibrationEnabled and row 3
        // effectsOptionOn through the -5 labels in buildMenuLabels.
        final int pack = FlagPacker.pack(new boolean[] { true, true, !GameMain.noVibration, true });
        final int[] ids = { 570360667, 570360368, 570360558, 570360407 };
        GameEngine.menuData = UiScript.dispatch(0, 0, new Object[] { ids, new int[] { pack, pack, -5, selected }, null }, null);
        // Same height-based layout as the menus built in processState.
        final int layout = (GameMain.bufferHeight < 250) ? 408 : 432;
        createMenu(GameMain.halfCanvasWidth, ((layout & 0x8) != 0x0) ? (GameMain.bufferHeight - GameEngine.font.getHeight()) : GameMain.halfBufferHeight, 0, layout);
    }
    
    /**
     * Draws a frame around an inner box at (x, y) of size width by height: five one-pixel bands
     * per edge plus corner sprites. A colour outside 0 to 0xFFFFFF goes to ScreenState.fillRgb;
     * others get a plain fill. With a title, it also draws a tiled header clipped to the inner
     * width, a five-line rule 22 px below the top, and the title centred 12 px below the top.
     * Needs the sprites loaded in state 13.
     */
    public static void drawFramedBox(final Graphics graphics, final int x, final int y, final int width, final int height, final String title, final int color) {
        // Example: 0x80000000 is negative as an int, so it goes to fillRgb, while 0x00FF00 takes
        // the plain fill.
        if (color > 16777215 || color < 0) {
            ScreenState.fillRgb(graphics, color, x + 2, y + 1, width - 4, height - 2);
        }
        else {
            graphics.setColor(color);
            graphics.fillRect(x + 2, y + 1, width - 3, height - 2);
        }
        if (title != null) {
            GraphicsState.pushClip(graphics);
            // Clips the tiles to width - 5 pixels starting at x + 3, so a last tile that overruns
            // is cut off.
            graphics.setClip(x + 3, 0, width - 6 + 1, GameMain.bufferHeight);
            for (int tileX = x + 3; tileX < x + width - 6; tileX += GameEngine.tileSprite.getWidth()) {
                GameEngine.tileSprite.draw(graphics, tileX, y + 3);
            }
            GraphicsState.popClip(graphics);
        }
        // Top edge: five one-pixel rows from y - 4 down to y, outermost first.
        graphics.setColor(4471348);
        graphics.fillRect(x, y - 4, width, 1);
        graphics.setColor(10253884);
        graphics.fillRect(x, y - 3, width, 1);
        graphics.setColor(16580252);
        graphics.fillRect(x, y - 2, width, 1);
        graphics.setColor(7622172);
        graphics.fillRect(x, y - 1, width, 1);
        graphics.setColor(9734740);
        graphics.fillRect(x, y, width, 1);
        // Left edge columns x - 3 to x + 1 and right edge mirrored from x + width + 3 to x + width
        // - 1; example: x 20 and width 100 give 17 to 21 and 119 to 123.
        graphics.setColor(0);
        graphics.fillRect(x - 3, y, 1, height);
        graphics.setColor(3451564);
        graphics.fillRect(x - 2, y, 1, height);
        graphics.setColor(10253884);
        graphics.fillRect(x - 1, y, 1, height);
        graphics.setColor(16580252);
        graphics.fillRect(x, y, 1, height);
        graphics.setColor(16569940);
        graphics.fillRect(x + 1, y, 1, height);
        graphics.setColor(0);
        graphics.fillRect(x + width + 3, y, 1, height);
        graphics.setColor(3451564);
        graphics.fillRect(x + width + 2, y, 1, height);
        graphics.setColor(10253884);
        graphics.fillRect(x + width + 1, y, 1, height);
        graphics.setColor(16580252);
        graphics.fillRect(x + width, y, 1, height);
        graphics.setColor(16569940);
        graphics.fillRect(x + width - 1, y, 1, height);
        // Bottom edge rows from y + height + 3 up to y + height - 1, mirroring the top.
        graphics.setColor(4471348);
        graphics.fillRect(x, y + height + 3, width, 1);
        graphics.setColor(10253884);
        graphics.fillRect(x, y + height + 2, width, 1);
        graphics.setColor(16580252);
        graphics.fillRect(x, y + height + 1, width, 1);
        graphics.setColor(7622172);
        graphics.fillRect(x, y + height, width, 1);
        graphics.setColor(9734740);
        graphics.fillRect(x, y + height - 1, width, 1);
        // Corner sprites are placed 5 px outside each corner; the other three corners reuse the
        // two images through drawTransformed.
        GameEngine.cornerSpriteA.draw(graphics, x - 5, y - 5);
        GameEngine.cornerSpriteA.drawTransformed(graphics, x + width + 5, y - 5, 24, 2);
        GameEngine.cornerSpriteB.drawTransformed(graphics, x - 5, y + height + 5, 36, 0);
        GameEngine.cornerSpriteB.drawTransformed(graphics, x + width + 5, y + height + 5, 40, 2);
        if (title != null) {
            // Rule under the header from y + 22 to y + 26, then the title centred at x + width /
            // 2, y + 12.
            graphics.setColor(4471348);
            graphics.fillRect(x + 3, y + 3 + 19, width - 6 + 1, 1);
            graphics.setColor(10253884);
            graphics.fillRect(x + 3, y + 3 + 19 + 1, width - 6 + 1, 1);
            graphics.setColor(16580252);
            graphics.fillRect(x + 3, y + 3 + 19 + 2, width - 6 + 1, 1);
            graphics.setColor(7622172);
            graphics.fillRect(x + 3, y + 3 + 19 + 3, width - 6 + 1, 1);
            graphics.setColor(9734740);
            graphics.fillRect(x + 3, y + 3 + 19 + 4, width - 6 + 1, 1);
            GameEngine.font.drawString(graphics, title, x + width / 2, y + 3 + 9, 3);
        }
    }
}
