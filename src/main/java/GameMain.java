/*
 * Static controller for a MIDP game. It reads application properties and demo limits, keeps the
 * option flags in store record 0, sizes the canvas and an optional back buffer, and runs the frame
 * loop that feeds keys and elapsed time to GameEngine and repaints. gameThread names the thread
 * that should run the loop and runningThread the one that does; a loop exits once the two differ.
 * midlet must be set before any other call, and readDemoProperties must run before loadSaveData,
 * which reads the demo flag and game limit it sets.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameMain {
    /**
     * Index 2 is set when demo mode is enabled, index 0 when upsell is enabled.
     */
    public static final boolean[] demoFlags = new boolean[3];
    public static boolean musicOptionOn;
    public static boolean soundOptionOn;
    public static boolean effectsOptionOn = true;
    /**
     * True only during onPauseGame's synchronous repaint, making paint draw the message screen
     * instead of the game.
     */
    private static boolean showingMessage = false;
    public static Sprite currentOverlay = null;
    public static GameCanvas gameCanvas;
    public static GameMIDlet midlet;
    /**
     * Frame gap in milliseconds that triggers a soft pause; 0 turns the check off.
     */
    private static int idleThreshold = 0;
    public static Thread[] threads = new Thread[4];
    /**
     * Set by requestRepaint and cleared by paint, so repaints the platform issues on its own draw
     * nothing.
     */
    private static boolean drawPending = true;
    /**
     * Starts true, so the loop only sleeps until resume clears it.
     */
    private static boolean paused = true;
    /**
     * Set by setPaused and cleared at the start of each loop pass; a frame painted while it is set
     * is wiped instead of shown.
     */
    private static boolean bufferDirty = false;
    public static Display display;
    public static int bufferHeight;
    public static int canvasWidth;
    public static int halfBufferHeight;
    public static int halfCanvasWidth;
    public static boolean useDoubleBuffer;
    private static Image backBuffer = null;
    public static String pendingUrl = null;
    private static long lastFrameTime;
    private static long totalElapsed;
    public static int unlimitedFrames = 0;
    private static Thread gameThread;
    /**
     * Cleared when a loop exits so a thread waiting in the handshake can take over.
     */
    private static Thread runningThread;
    public static String demoUrl;
    public static String upgradeUrl;
    public static String upgradePrompt;
    public static String demoInfoText;
    public static String demoTimeExpPrompt;
    public static int demoGameLimit;
    public static int gamesRemaining;
    public static int demoTimeLimit;
    private static String upsellEnabledText;
    public static String upsellUrl;
    public static boolean cheatsEnabled;
    public static boolean noVibration = false;

    public static boolean ignoreNotify = true;
    private static int canvasVariance;
    public static String midletVersion;
    public static boolean needsFullRepaint = true;
    public static long pauseDuration = 0L;
    public static long demoTimeLimitMs = 60000L;
    public static long pauseStart = 0L;
    public static boolean demoTimed = false;
    public static int nextScreen = -1;
    /**
     * Set by onPauseGame so the next frame's long gap is not treated as idle.
     */
    private static boolean suppressIdle = false;
    public static int pauseCount = 0;

    /**
     * The back buffer is only allocated here if readAppProperties has already set useDoubleBuffer;
     * a non-numeric variance property throws NumberFormatException.
     */
    public static GameCanvas createCanvas()
    {
        gameCanvas = new GameCanvas();
        display = Display.getDisplay(midlet);
        canvasVariance = Integer.parseInt(midlet.getProperty("Glu-Canvas-Variance", "0"));
        setCanvasSize(gameCanvas.getWidth(), gameCanvas.getHeight());
        return gameCanvas;
    }

    public static void runGc()
    {
        System.gc();
    }

    /**
     * Soft key codes default to -6, -7 and -8 when absent; every numeric property must parse as an
     * int or parseInt throws.
     */
    public static void readAppProperties()
    {
        midletVersion = midlet.getProperty("MIDlet-Version", "0.0.0");
        SoftKeys.leftSoftKeyCode = Integer.parseInt(midlet.getProperty("Glu-Left-Key-Code", String.valueOf(-6)));
        SoftKeys.rightSoftKeyCode = Integer.parseInt(midlet.getProperty("Glu-Right-Key-Code", String.valueOf(-7)));
        SoftKeys.backKeyCode = Integer.parseInt(midlet.getProperty("Glu-Back-Key-Code", String.valueOf(-8)));
        SoftKeys.init(PropertyUtil.parseFlag(midlet.getProperty("Glu-Softkey-Reverse", null)));
        ignoreNotify = PropertyUtil.parseFlag(midlet.getProperty("Glu-Ignore-Notify", null));
        noVibration = PropertyUtil.parseFlag(midlet.getProperty("Glu-No-Vibration", null));
        useDoubleBuffer = PropertyUtil.parseFlag(midlet.getProperty("Glu-Use-Double-Buffer", null));
        cheatsEnabled = PropertyUtil.parseFlag(midlet.getProperty("Glu-Cheats-Enable", null));
        Localiser.testLocalisation = PropertyUtil.parseFlag(midlet.getProperty("Glu-Test-Localisation", null));
        idleThreshold = Integer.parseInt(midlet.getProperty("Glu-Idle-Threshold", "0"));
        Localiser.setLocale(midlet.getProperty("Glu-Locale", null));
    }

    public static void readDemoProperties()
    {
        demoFlags[2] = PropertyUtil.parseFlag(midlet.getProperty("Glu-Demo-Enabled", null));
        if (demoFlags[2]) {
            demoUrl = midlet.getProperty("Glu-Demo-URL", Localiser.loadString(570360270));
            midlet.getProperty("Glu-Demo-Text", null);
            GameEngine.labels[3] = midlet.getProperty("Glu-Demo-Menu", Localiser.loadString(570360793));

            demoGameLimit = Integer.parseInt(midlet.getProperty("Glu-Demo-Game-Limit", "0"));
            demoTimeLimit = Integer.parseInt(midlet.getProperty("Glu-Demo-Time-Limit", "0"));

            // With neither limit configured the demo still allows one game.
            if (demoGameLimit == 0 && demoTimeLimit == 0) {
                demoGameLimit = 1;
            }

            if (demoTimeLimit != 0) {
                // Seconds to milliseconds, e.g. a limit of 120 gives 120000.
                demoTimeLimitMs = demoTimeLimit * 1000;
                demoTimed = true;
            }

            Integer.parseInt(midlet.getProperty("Glu-Demo-Game-Limit", "0"));
            // This local shadows the static field; the finished text goes to GameMain.demoInfoText
            // below.
            String demoInfoText = midlet.getProperty("Glu-Demo-Info-Text", Localiser.loadString(570360815));

            if (demoGameLimit != 0) {
                demoInfoText = demoInfoText + " " + PropertyUtil.format(Localiser.loadString(570360159), new String[] { String.valueOf(demoGameLimit) }) + ".";
            }

            if (demoTimeLimit != 0) {
                demoInfoText = demoInfoText + " " + PropertyUtil.format(Localiser.loadString(570360235), new String[] { String.valueOf(demoTimeLimit) }) + ".";
            }

            // Text between the first two '~' applies to game limits, between the last two to time limits
            int firstTilde = demoInfoText.indexOf('~') + 1;
            if (firstTilde == 0) {
                GameMain.demoInfoText = demoInfoText;
            } else {
                // Expects three '~' marks: "X~A~B~Y" gives firstTilde 2, secondTilde 3 and
                // lastTilde 5, so a game limit yields "XAY" and a time-only demo "XBY".
                int secondTilde = demoInfoText.indexOf('~', firstTilde);
                int lastTilde = demoInfoText.lastIndexOf('~');
                GameMain.demoInfoText = demoInfoText.substring(0, firstTilde - 1);
                if (demoGameLimit != 0) {
                    GameMain.demoInfoText = GameMain.demoInfoText + demoInfoText.substring(firstTilde, secondTilde);
                } else {
                    GameMain.demoInfoText = GameMain.demoInfoText + demoInfoText.substring(secondTilde + 1, lastTilde);
                }

                GameMain.demoInfoText = GameMain.demoInfoText + demoInfoText.substring(lastTilde + 1);
            }

            midlet.getProperty("Glu-Demo-Play-Exp", null);
            demoTimeExpPrompt = midlet.getProperty("Glu-Demo-Time-Exp-Prompt", Localiser.loadString(570360554));
            midlet.getProperty("Glu-Demo-Time-Expired-URL-Text", null);
            upgradePrompt = midlet.getProperty("Glu-Demo-Upgrade-Prompt", Localiser.loadString(570360976));
            upgradeUrl = midlet.getProperty("Glu-Demo-Upgrade-URL-Text", null);
            midlet.getProperty("Glu-Demo-Unavailable-Text", null);
        }

        upsellEnabledText = midlet.getProperty("Glu-Upsell-Enabled", "false");
        upsellUrl = midlet.getProperty("Glu-Upsell-URL", null);
        // Any value other than the exact string "false" enables upsell; a missing property keeps
        // it off.
        demoFlags[0] = !"false".equals(upsellEnabledText);
    }

    /**
     * Reads the flags in the order saveData writes them. A failed read resets the store and, like
     * a missing record, turns vibration off while the other options keep their current values.
     */
    public static void loadSaveData()
    {
        boolean loaded = false;

        if (SaveStore.hasRecord(0)) {
            try {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(SaveStore.readRecord(0, 1)));
                Sound.vibrationEnabled = stream.readBoolean();
                musicOptionOn = stream.readBoolean();
                soundOptionOn = stream.readBoolean();
                effectsOptionOn = stream.readBoolean();
                loaded = true;
            } catch (IOException e) {
                SaveStore.reset();
            }
        }

        if (!loaded) {
            Sound.vibrationEnabled = false;
        }

        if (demoFlags[2]) {
            if (SaveStore.hasRecord(3)) {
                // The count is one signed byte, so values above 127 read back negative; without
                // the record the full game limit applies.
                gamesRemaining = SaveStore.readRecord(3, 1)[0];
            } else {
                gamesRemaining = demoGameLimit;
            }
        }
    }

    /**
     * Writes the flags in the order loadSaveData reads them; an IOException is swallowed and
     * nothing is stored.
     */
    public static void saveData()
    {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(512);
            DataOutputStream stream = new DataOutputStream(buffer);
            stream.writeBoolean(Sound.vibrationEnabled);
            stream.writeBoolean(musicOptionOn);
            stream.writeBoolean(soundOptionOn);
            stream.writeBoolean(effectsOptionOn);

            // Pad the record to a fixed 512 bytes
            for (int remaining = 512 - buffer.size(); remaining-- > 0; buffer.write(0)) {
            }

            buffer.close();
            SaveStore.writeRecord(0, 1, buffer.toByteArray());
        } catch (IOException e) {
        }
    }

    /**
     * Adds canvasVariance to the height: 176x208 with variance 12 gives bufferHeight 220 and
     * halfBufferHeight 110. The buffer is replaced only when it must grow, so after a shrink it
     * stays larger than the canvas.
     */
    public static void setCanvasSize(int width, int height)
    {
        int totalHeight = height + canvasVariance;
        if (useDoubleBuffer) {
            if (backBuffer == null || totalHeight > bufferHeight || width > canvasWidth) {
                // Drops the old image first so both images are not referenced at once.
                backBuffer = null;
                backBuffer = Image.createImage(width, totalHeight);
            }
        }
        canvasWidth = width;
        halfCanvasWidth = width >>> 1;
        bufferHeight = totalHeight;
        halfBufferHeight = totalHeight >>> 1;
    }

    /**
     * Only one thread runs the loop: a caller finding another loop active waits in 50 ms steps if
     * it is gameThread and returns at once otherwise.
     */
    public static void gameLoop()
    {
        Thread current = Thread.currentThread();

        synchronized (gameCanvas) {
            while (runningThread != null) {
                if (gameThread != current) {
                    return;
                }
                Util.sleep(50L);
            }
            runningThread = current;
        }

        while (true) {
            bufferDirty = false;
            long now;
            long elapsed;

            // Wait until at least 10 ms have passed since the last frame
            while ((elapsed = (now = System.currentTimeMillis()) - lastFrameTime) < 10L) {
            }

            lastFrameTime = now;

            // A gap longer than idleThreshold calls setPaused(false), which switches game screens
            // to the pause screen without stopping the loop.
            if (idleThreshold > 0 && elapsed > idleThreshold && !suppressIdle) {
                setPaused(false);
            }

            suppressIdle = false;
            // One update never advances more than 150 ms, e.g. a 900 ms stall updates as 150.
            if (elapsed > 150L) {
                elapsed = 150L;
            }

            if (paused) {
                Util.sleep(50L);
            } else {
                // Keys pressed since the last frame become this frame's input and the pending set
                // is cleared, so a press reaches one update.
                synchronized (midlet) {
                    SoftKeys.currentKeys = SoftKeys.pressedKeys;
                    SoftKeys.pressedKeys = 0;
                    GameEngine.updateState((int) elapsed);
                }

                // At state 40, clearing gameThread makes this loop exit at the end of the pass; a
                // pending URL goes to platformRequest, and notifyDestroyed runs even if that
                // throws.
                if (GameEngine.state == 40) {
                    gameThread = null;
                    String url;
                    if ((url = pendingUrl) != null) {
                        MIDlet app = midlet;

                        try {
                            try {
                                app.platformRequest(url);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            app.notifyDestroyed();
                        } catch (Exception e) {
                            app.notifyDestroyed();
                        }

                        pendingUrl = null;
                    } else {
                        midlet.notifyDestroyed();
                    }
                }
            }

            if (!paused) {
                requestRepaint();
            }

            long delay = 100L;

            // Since elapsed is at least 10, this max is always 60 ms; with unlimitedFrames set the
            // sleep stays 100 ms.
            if (unlimitedFrames == 0) {
                delay = Math.max(0L - elapsed, 60L);
            }

            totalElapsed += elapsed;

            if (delay > 0L) {
                Util.sleep(delay);
            }

            // Exits when gameThread was cleared or replaced, releasing the handshake for a new
            // thread.
            if (gameThread != runningThread) {
                runningThread = null;
                return;
            }
        }

    }

    /**
     * With double buffering on, drawing goes to the back buffer, which is copied to the screen at
     * the end. Any exception clears gameThread, so the loop stops after its current pass.
     */
    public static void paint(Graphics g)
    {
        if (!drawPending) {
            return;
        }
        try {
            Graphics target;
            if (useDoubleBuffer && backBuffer != null) {
                target = backBuffer.getGraphics();
            } else {
                target = g;
            }

            if (needsFullRepaint) {
                GraphicsState.resetClip(target);
                GraphicsState.fillBackground(target, 0);
                needsFullRepaint = false;
            }

            if (showingMessage) {
                GraphicsState.fillBackground(target, 0);
                String message;
                if ((message = Localiser.loadString(570360933)) != null && GameEngine.font != null) {
                    GameEngine.font.drawString(target, message, canvasWidth >> 1,
                            bufferHeight >> 1, 33);
                }

                if (currentOverlay != null) {
                    currentOverlay.paint(target, canvasWidth >> 1, (bufferHeight >> 1) + 10);
                }
            } else {
                GameEngine.paint(target);
                SoftKeys.paintLabels(target);
            }

            // If setPaused ran during this frame, the target is cleared and the back buffer is not
            // copied to the screen.
            if (bufferDirty) {
                GraphicsState.resetClip(target);
                GraphicsState.fillBackground(target, 0);
            } else if (useDoubleBuffer && backBuffer != null) {
                g.drawImage(backBuffer, 0, 0, 0);
            }

            drawPending = false;
        } catch (Exception e) {
            gameThread = null;
        }
    }

    /**
     * Acts only while running. hardPause stops sound and sets paused so the loop idles; either
     * way, a state of 100 or above other than 109 switches to screen 31, with 103 remembered in
     * nextScreen. bufferDirty is set even when already paused.
     */
    protected static void setPaused(boolean hardPause)
    {
        if (!paused) {
            if (hardPause) {
                Sound.stop();

                paused = true;
                Localiser.paused = true;
            }

            if (GameEngine.state >= 100 && GameEngine.state != 109) {
                ScreenState.returnPending = true;
                if (GameEngine.state == 103) {
                    nextScreen = 103;
                    ScreenState.pause(103);
                } else {
                    nextScreen = -1;
                    ScreenState.pause(101);
                }

                ScreenState.screenId = 31;
                GameEngine.processState(31);
            }

            SoftKeys.markReleased(-1);
            needsFullRepaint = true;
            TextMenu.paged = true;
        }

        bufferDirty = true;
    }

    /**
     * Resetting lastFrameTime keeps the paused interval out of the next frame's elapsed time and
     * the idle check. A new thread starts only when gameThread was cleared, e.g. by exit or a
     * paint failure.
     */
    protected static void resume()
    {
        TextMenu.paged = true;

        if (paused) {
            paused = false;
            Localiser.paused = false;
            lastFrameTime = System.currentTimeMillis();

            if (gameThread == null) {
                gameThread = new Thread(gameCanvas);
                gameThread.start();
            }
        }
    }

    /**
     * requestRepaint paints synchronously because serviceRepaints waits for paint, so
     * showingMessage is true only for that one frame.
     */
    public static void onPauseGame() {
        // pauseDuration is the time since pauseStart when it is set; otherwise both are zeroed.
        if (pauseStart != 0L)
            pauseDuration = System.currentTimeMillis() - pauseStart;
        else {
            pauseStart = 0L;
            pauseDuration = 0L;
        }

        suppressIdle = true;
        // Clears current and held keys so nothing pressed before the pause carries over.
        SoftKeys.currentKeys = 0;
        SoftKeys.heldKeys = 0;

        if (currentOverlay != null) {
            // 150 ms matches the cap the loop puts on one frame.
            currentOverlay.advance(150);
        }

        pauseCount += 1;
        showingMessage = true;

        requestRepaint();
        showingMessage = false;
    }

    /**
     * Blocks in serviceRepaints until the canvas has painted the pending frame.
     */
    public static void requestRepaint()
    {
        drawPending = true;
        gameCanvas.repaint();
        gameCanvas.serviceRepaints();
    }
}
