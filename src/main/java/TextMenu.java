import javax.microedition.lcdui.Graphics;

public final class TextMenu {

    public static BitmapFont font;

    public static Sprite[] scrollArrows = new Sprite[2];

    private static SpriteImage sprite;
    private static Object[] selectionData;
    static int[] selectionIndices;
    public static int mode;
    public static int dialogProgress;
    private static int time;
    private static char[] titleChars;
    private static char[] subtitleChars;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int layoutFlags;
    public static boolean ready;

    private static int[] axisResult = new int[2];

    public static int selected;

    private static char[][] menuChars;
    private static int menuVisibleRows;
    private static int menuScrollable;
    private static int menuScroll;

    public static boolean paged = true;

    public static final byte MODE_LIST = 1;
    public static final byte MODE_MESSAGE = 2;
    public static final byte MODE_TEXT = 3;
    public static final byte MODE_SPRITE = 4;
    public static final byte MODE_INPUT = 5;
    public static final byte MODE_ANIMATING = 6;

    private static final int LAYOUT_CENTER_X = 0x10;
    private static final int LAYOUT_RIGHT = 0x2;
    private static final int LAYOUT_STRETCH_X = 0x100;
    private static final int LAYOUT_EXPAND_X = 0x40;
    private static final int LAYOUT_CENTER_Y = 0x20;
    private static final int LAYOUT_BOTTOM = 0x8;
    private static final int LAYOUT_STRETCH_Y = 0x200;
    private static final int LAYOUT_EXPAND_Y = 0x80;

    public static void setMode(int newMode) {
        mode = newMode;
        ready = false;
        dialogX = 0;
        dialogY = 0;
        dialogWidth = GameMain.canvasWidth;
        dialogHeight = GameMain.bufferHeight;
        layoutFlags = 0;
        sprite = null;
        selectionData = null;
        menuChars = null;
        dialogProgress = 0;
        setTexts(null, null);
    }

    public static void openList(String[] items, int mask, String title, String subtitle) {
        setMode(MODE_LIST);
        int count = Math.min(items.length, 32);

        int size = 0;
        for (int i = 0; i < count; i++) {
            int bit = MaskTable.masks[i];
            if ((mask & bit) == bit) {
                size++;
            }
        }

        Object[] filteredItems = new Object[size];
        int[] filteredIndices = new int[size];
        int idx = 0;
        for (int i = 0; i < count; i++) {
            int bit = MaskTable.masks[i];
            if ((mask & bit) == bit) {
                filteredItems[idx] = items[i];
                filteredIndices[idx++] = i;
            }
        }

        selectionData = filteredItems;
        selectionIndices = filteredIndices;
        selected = 0;
        setTexts(title, subtitle);
        rebuild();
    }

    private static void setTexts(String title, String subtitle) {
        titleChars = null;
        subtitleChars = null;
        if (title != null) {
            titleChars = title.toCharArray();
        }
        if (subtitle != null) {
            subtitleChars = subtitle.toCharArray();
        }
    }

    public static void openMessage(String text, String subtitle) {
        setMode(MODE_MESSAGE);
        selectionData = new String[]{text};
        setTexts(subtitle, null);
        rebuild();

        if (scrollArrows[0] == null) {
            Sprite arrow = null;
            SpriteTable.activate(96, 0);
            arrow = new Sprite(96, 0);
            arrow.setAnimationLooping(0, true);
            scrollArrows[0] = arrow;
            arrow = new Sprite(96, 0);
            arrow.setAnimationLooping(1, true);
            scrollArrows[1] = arrow;
        }
    }

    public static void openText(String text) {
        setMode(MODE_TEXT);
        setTexts(text, null);
        rebuild();
    }

    public static void openCustom(SpriteImage customSprite) {
        setMode(MODE_SPRITE);
        sprite = customSprite;
        rebuild();
        FrameTimer.schedule(0, 2000);
    }

    private static void rebuild() {
        String text = null;
        switch (mode) {
            case MODE_LIST: { // List box
                StringBuffer sb = new StringBuffer(500);
                for (int i = 0; i < selectionData.length; i++) {
                    sb.append('\u000b').append(selectionData[i]).append('\n');
                }
                text = sb.toString();
                break;
            }

            case MODE_MESSAGE: {
                text = (String) selectionData[0];
                break;
            }

            case MODE_TEXT: {
                layoutAt(dialogWidth, dialogHeight);
                break;
            }

            case MODE_SPRITE: { // Sprite display with text below
                layoutAt(sprite.getWidth(), sprite.getHeight());
                break;
            }

            default:
                break;
        }
        if (text != null) {
            layoutText(text);
        }
        ready = true;
    }

    private static void layoutText(String text) {
        int width;
        if (text != null) {
            width = 0;
            menuChars = font.wrapText(text, textWidth());
            int lineCount = menuChars[1].length;
            menuVisibleRows = Math.min(lineCount, textAreaHeight() / font.getHeight());
            menuScrollable = lineCount - menuVisibleRows + 1;
            menuScroll = 0;
            if ((layoutFlags & LAYOUT_EXPAND_X) != 0) {
                for (int i = 0; i < menuChars[3].length; i++) {
                    width = Math.max(menuChars[3][i], width);
                }
            } else {
                width = dialogWidth;
            }
            layoutAt(6 + 4 + width, 6 + font.getHeight() * menuVisibleRows);
        }
    }

    public static void moveSelection(int index) {
        if (mode == MODE_LIST) {
            selected = (index + selectionData.length) % selectionData.length;
            if (selected < menuScroll) {
                menuScroll = selected;
            } else if (selected >= menuScroll + menuVisibleRows) {
                menuScroll = selected - menuVisibleRows + 1;
            }
        }
    }

    public static void update(int elapsed) {
        if (!ready) {
            return;
        }

        boolean anyKeyPressed = SoftKeys.currentKeys != 0;
        boolean upPressed = SoftKeys.wasPressed(256);
        boolean downPressed = SoftKeys.wasPressed(128);

        time += elapsed;

        switch (mode) {
            case MODE_LIST: { // List box
                if (upPressed) {
                    moveSelection(selected - 1);
                } else if (downPressed) {
                    moveSelection(selected + 1);
                }
                break;
            }

            case MODE_MESSAGE:
            case MODE_INPUT: {
                if (upPressed) {
                    menuScroll = Math.max(0, menuScroll - 1);
                } else if (downPressed) {
                    menuScroll = Math.min(menuScroll + 1, menuScrollable - 1);
                }
                if (scrollArrows[0] != null) {
                    scrollArrows[0].advance(elapsed);
                    scrollArrows[1].advance(elapsed);
                }
                break;
            }
            case MODE_SPRITE: { // Sprite display
                if (FrameTimer.hasElapsed(0, 0) && anyKeyPressed) {
                    mode = MODE_ANIMATING;
                } else {
                    FrameTimer.hasElapsed(0, elapsed);
                }
                break;
            }
            default:
                break;
        }
    }

    public static void paint(Graphics g) {
        if (!ready) {
            return;
        }
        if (!paged) {
            Util.sleep(85L);
            return;
        }

        // Pull dialog bounds into locals
        int bx = dialogX;
        int by = dialogY;
        int bw = dialogWidth;
        int bh = dialogHeight;

        // Title and subtitle lines sit above the dialog origin
        int textX = bx;
        int titleY = by;
        int subtitleY = by;
        int extraH = font.getHeight() + 2;

        // Grow bounds to fit title and subtitle lines above the text
        int maxW = bw;
        int headerH = 0;
        if (subtitleChars != null) {
            subtitleY = by - extraH;
            maxW = Math.max(bw, font.measureChars(subtitleChars));
            headerH += extraH;
        }
        if (titleChars != null) {
            titleY = subtitleY - extraH;
            maxW = Math.max(maxW, font.measureChars(titleChars));
            headerH += extraH;
        }

        // Shift x so the window grows symmetrically around the dialog center
        int wGrow = maxW - bw;
        int px = Math.max(0, textX - wGrow / 2 - 3);
        int py = Math.max(0, titleY - 3);

        // Final clipped dialog size (clamped to screen), with margins for the text area
        int dw = Math.min(GameMain.canvasWidth, bw + wGrow + 6);
        int dh = Math.min(GameMain.bufferHeight, bh + headerH + 6);

        // Backdrop: a cleared area without an overlay (or while animating without a background),
        // otherwise a translucent panel
        if (mode != MODE_TEXT) {
            if ((mode == MODE_ANIMATING && GameEngine.backdrop == null) || GameEngine.cornerSpriteA == null) {
                g.setClip(px, py, dw, dh);
                GraphicsState.fillBackground(g, 0);
            } else if (mode != MODE_ANIMATING) {
                GameEngine.drawFramedBox(g, px, py, dw, dh, null, 0x77000000);
                // restrict text drawing to the plate
                g.setClip(px, py, dw, dh);
            }
        }

        // Title and subtitle line
        if (titleChars != null) {
            font.drawChars(g, titleChars, GameMain.halfCanvasWidth, titleY);
        }
        if (subtitleChars != null) {
            font.drawChars(g, subtitleChars, GameMain.halfCanvasWidth, subtitleY);
        }

        int drawX, drawY, drawW, drawH, lineX, lineY;

        switch (mode) {
            default:
                return;
            case MODE_LIST: { // List box
                drawX = bx;
                drawY = by;
                drawW = bw;
                drawH = bh;

                int state = GameEngine.state;
                int returnState = GameEngine.returnState;

                boolean soundDialog = (state == 32) && (returnState == 7);

                // Selection highlight color depends on the overlay style
                if ((GameEngine.cornerSpriteA  != null) && (((!soundDialog)) && (state != 4))) {
                    g.setColor(0x5C5244);
                } 
                else {
                    g.setColor(0x164193);
                }

                if (menuScrollable <= 1) {
                    drawX += 2;
                }
                g.fillRect(drawX + 3, drawY + 3 + ((selected - menuScroll) * font.getHeight()), textWidth(),
                        font.getHeight());
                break;
            }
            case MODE_MESSAGE:
            case MODE_INPUT:
                break;
            case MODE_TEXT: { // Progress bar
                drawX = bx;
                drawY = by;
                drawW = bw;
                drawH = bh;
                g.setColor(0);
                g.fillRect(drawX, drawY, drawW - 1, drawH - 1);
                g.setColor(0xF2B700);
                g.drawRect(drawX, drawY, drawW - 1, drawH - 1);
                g.fillRect(drawX + 2, drawY + 2, drawW * dialogProgress / 100 - 4, drawH - 4);
                paged = true;
                return;
            }
            case MODE_SPRITE: { // Sprite display with text below
                sprite.draw(g, bx, by);
                if (FrameTimer.hasElapsed(0, 0)) {
                    int cx = GameMain.halfCanvasWidth;
                    int y = (GameMain.bufferHeight << 1) / 3;
                    int h = GameEngine.font.getHeight() * (GameMain.demoFlags[2] ? 4 : 3);
                    GameEngine.drawFramedBox(g, 0, y - 10, GameMain.canvasWidth, h, null,
                            0x77000000);
                    if (GameMain.demoFlags[2]) {
                        GameEngine.font.drawString(g, Localiser.loadString(570360450), cx,
                                y, 17);
                        y += GameEngine.font.getHeight() * 3 / 2;
                    }
                    GameEngine.font.drawString(g, Localiser.loadString(570360477), cx, y, 17);
                    SoftKeys.markReleased(32);
                }
                return;
            }
        }
        // Text area
        drawX = bx;
        drawY = by;
        drawW = bw;
        drawH = bh;

        if (menuChars != null) {
            // Border
            if (GameEngine.cornerSpriteA == null || ((GameEngine.state == 32) && (GameEngine.returnState == 7)) || (GameEngine.state == 4)) {
                g.setColor(0xF2B700);
                g.drawRect(drawX, drawY, drawW - 1, drawH - 1);
                g.setColor(0xFFFFFF);
            }

            // Scroll bar
            if (menuScrollable > 1) {
                int thumbHeight = Math.max(10, textAreaHeight() / menuScrollable);
                g.fillRect(drawX + drawW - 3 - 4 + 1, drawY + 3 + ((((textAreaHeight() - thumbHeight) * 100 * menuScroll)
                        / (menuScrollable - 1)) / 100), 3, thumbHeight);
            } else {
                drawX += 2;
            }

            // Visible lines
            lineY = drawY + 3;
            for (int i = menuScroll; i < menuScroll + menuVisibleRows; i++) {
                // Tags
                int align = 20; // Left
                int j = 0;
                boolean visible = true;
                lineX = drawX + 3;
                char[] chars = menuChars[0];
                char[] lineStart = menuChars[1];
                char[] lineLength = menuChars[2];
                scanTags: while (true) {
                    switch (chars[lineStart[i] + j]) {
                        default:
                            break scanTags;
                        case 11: { // \v [Align center]
                            align = 17; // Center
                            lineX = drawX + drawW / 2 - 2 * (drawW % 2);
                            break;
                        }
                        case 12: { // \f [Align right]
                            align = 24; // Right
                            lineX += textWidth();
                            break;
                        }
                        case 3: { // \x03 [Blink]
                            visible = time % 500 < 250;
                            break;
                        }
                    }
                    j++;
                }
                // Text
                if (visible) {
                    font.drawCharsClipped(g, chars, lineStart[i] + j, lineLength[i] - j, lineX, lineY, drawX, drawY, drawW, drawH,
                            align);
                }
                lineY += font.getHeight();
            }

            // Scroll arrows, once a message box has made them
            if (menuScrollable > 1 && scrollArrows[0] != null) {
                if (menuScroll > 0) {
                    scrollArrows[0].paint(g, drawX + drawW - 4 - 10, drawY + 5);
                }
                if (menuScroll < menuScrollable - 1) {
                    scrollArrows[1].paint(g, drawX + drawW - 4 - 10, drawY + drawH - 5);
                }
            }
        }
    }

    private static int textWidth() {
        return dialogWidth - 6 - 4;
    }

    private static int textAreaHeight() {
        int h = dialogHeight - 6;
        int extraH = font.getHeight() + 2;
        if (titleChars != null) {
            h -= extraH;
        }
        if (subtitleChars != null) {
            h -= extraH;
        }
        return h;
    }

    public static void setBounds(int x, int y, int w, int h, int flags) {
        dialogX = x;
        dialogY = y;
        dialogWidth = w;
        dialogHeight = h;
        layoutFlags = flags;
        computeAxis(dialogX, dialogWidth, GameMain.canvasWidth,
                (layoutFlags & LAYOUT_CENTER_X) != 0,
                (layoutFlags & LAYOUT_RIGHT) != 0,
                (layoutFlags & LAYOUT_STRETCH_X) != 0,
                (layoutFlags & LAYOUT_EXPAND_X) != 0);
        dialogX = axisResult[0];
        dialogWidth = axisResult[1];
        computeAxis(dialogY, dialogHeight, GameMain.bufferHeight,
                (layoutFlags & LAYOUT_CENTER_Y) != 0,
                (layoutFlags & LAYOUT_BOTTOM) != 0,
                (layoutFlags & LAYOUT_STRETCH_Y) != 0,
                (layoutFlags & LAYOUT_EXPAND_Y) != 0);
        dialogY = axisResult[0];
        dialogHeight = axisResult[1];
        rebuild();
    }

    private static void layoutAt(int w, int h) {
        computeAxisSimple(dialogX, dialogWidth, w, (layoutFlags & LAYOUT_CENTER_X) != 0,
                (layoutFlags & LAYOUT_RIGHT) != 0, (layoutFlags & LAYOUT_EXPAND_X) != 0);
        dialogX = axisResult[0];
        dialogWidth = axisResult[1];
        computeAxisSimple(dialogY, dialogHeight, h, (layoutFlags & LAYOUT_CENTER_Y) != 0,
                (layoutFlags & LAYOUT_BOTTOM) != 0, (layoutFlags & LAYOUT_EXPAND_Y) != 0);
        dialogY = axisResult[0];
        dialogHeight = axisResult[1];
        layoutFlags = 0;
    }

    private static void computeAxis(int pos, int size, int screenSize, boolean center, boolean end, boolean stretch,
            boolean expand) {
        if (stretch || expand) {
            if (center) {
                size = screenSize;
            } else if (end) {
                size = pos;
            } else {
                size = screenSize - pos;
            }
        }
        if (center) {
            pos = pos - size / 2;
        } else if (end) {
            pos = pos - size;
        }
        axisResult[0] = pos;
        axisResult[1] = size;
    }

    private static void computeAxisSimple(int pos, int size, int contentSize, boolean center, boolean end, boolean expand) {
        if (expand) {
            if (center) {
                pos += (size - contentSize) / 2;
            } else if (end) {
                pos = size - contentSize;
            }
            size = contentSize;
        }
        axisResult[0] = pos;
        axisResult[1] = size;
    }

}
