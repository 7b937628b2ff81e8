import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont {

    private int spacing;
    private SpriteImage sprite;
    private Font font;
    private int color;
    private int baseline;
    private boolean outlined;
    private int leading;
    private int height;
    private int charCount;
    private int[] charCodes, charIndices;
    private short[] glyphX, glyphY;
    private byte[] glyphWidths, glyphHeights;
    private byte[] glyphOffsetX, glyphOffsetY, glyphAdvances;
    private byte[] extraCodes, extraWidths;
    static {
        "\u010d\u010c\u017e\u017d\u016f\u016e\u0159\u0158\u00e9\u00c9\u00e0\u00c0\u00f3\u00d3\u00e7\u00c7\u00e3\u00c3\u00e1\u00c1\u00fa\u00da\u00ed\u00cd\u00f1\u00d1\u00e2\u00c2\u00ea\u00ca\u00ee\u00ce\u00f4\u00d4\u00fb\u00db\u00f6\u00d6\u00e8\u00c8\u00f2\u00d2\u00fc\u00dc\u00e4\u00c4\u00f5\u00d5\u00f9\u00d9\u00ec\u00cc"
                .toCharArray();
    }

    public BitmapFont(long descriptor) {

        int source;

        source = (int) (descriptor >>> 32);

        if (source == -1) {
            int fontFace = (int) (descriptor & 96);
            int fontStyle = (int) (descriptor & 7);
            int fontSize = (int) (descriptor & 24);

            int color = (int) ((descriptor & 0xFFFFFF0000L) >> 16);
            int leading = (int) ((descriptor & 0xF000L) >> 12);
            int extraHeight = (int) ((descriptor & 0xF00L) >> 8);
            boolean outlined = (descriptor & 0x80L) != 0;

            Font font = Font.getFont(fontFace, fontStyle, fontSize);

            this.font = font;
            this.color = color;
            this.leading = leading;
            this.outlined = outlined;
            height = font.getHeight() + extraHeight + leading;
            baseline = font.getBaselinePosition() + leading;
            font.charWidth('W');
        } else {
            loadFont(source, (int) descriptor);
        }
    }

    private void loadFont(int imageFileId, int encodingFileId) {

        try {
            sprite = new SpriteImage(ResourceLoader.loadResource(imageFileId));

            DataInputStream encoding = new DataInputStream(Localiser.openStream(encodingFileId));

            encoding.readUnsignedByte();
            encoding.readUnsignedByte();
            encoding.readUnsignedByte();
            encoding.readUnsignedByte();
            baseline = encoding.readUnsignedByte();
            height = encoding.readUnsignedByte();
            spacing = encoding.readByte(); // this can be negative
            encoding.readByte();

            int glyphCount = encoding.readUnsignedShort();
            int extraCount = encoding.readUnsignedShort();

            charCount = glyphCount + extraCount;
            charCodes = new int[charCount];
            charIndices = new int[charCount];
            glyphX = new short[glyphCount];
            glyphY = new short[glyphCount];
            glyphWidths = new byte[glyphCount];
            glyphHeights = new byte[glyphCount];
            glyphOffsetX = new byte[glyphCount];
            glyphOffsetY = new byte[glyphCount];
            glyphAdvances = new byte[glyphCount];
            extraCodes = new byte[extraCount];
            extraWidths = new byte[extraCount];

            char[] glyphChars = encoding.readUTF().toCharArray();
            for (int index = 0; index < glyphCount; index++) {
                glyphX[index] = encoding.readShort();
                glyphY[index] = encoding.readShort();
                glyphWidths[index] = encoding.readByte();
                glyphHeights[index] = encoding.readByte();
                glyphOffsetX[index] = encoding.readByte();
                glyphOffsetY[index] = encoding.readByte();
                glyphAdvances[index] = encoding.readByte();
                encoding.readByte();
            }

            char[] extraChars = encoding.readUTF().toCharArray();
            for (int index = 0; index < extraCount; index++) {
                extraCodes[index] = encoding.readByte();
                extraWidths[index] = encoding.readByte();
            }
            encoding.close();

            // Join sorted glyph and extra character sets;
            // glyphs are stored as index + 1, extra characters as -(index + 1)
            for (int index = 0, glyphIndex = 0, extraIndex = 0; index < charCount; ) {
                if (extraIndex == extraCount || glyphIndex < glyphCount && glyphChars[glyphIndex] < extraChars[extraIndex]) {
                    charIndices[index] = glyphIndex + 1;
                    charCodes[index++] = glyphChars[glyphIndex++];
                } else {
                    charIndices[index] = -extraIndex - 1;
                    charCodes[index++] = extraChars[extraIndex++];
                }
            }

        } catch (Exception e) {
        }
    }

    private int findGlyph(char c) {
        int index;

        if ((index = Util.search(charCodes, c, -1, charCount - 1)) >= 0) {
            return charIndices[index];
        }
        return 0;
    }

    public final int getHeight() {
        return height;
    }

    public final int getStringWidth(String s) {

        int stringLength = s.length();
        int stringWidth = 0;

        if (font != null) {
            stringWidth = font.substringWidth(s, 0, stringLength);
        } else if (s != null) {
            for (int i = 0; i < stringLength; i++) {
                stringWidth += getCharWidth(s.charAt(i));
            }
        }

        return stringWidth;
    }

    private int getCharWidth(char c) {

        if (font != null) {
            return font.charWidth(c);
        }

        // Zero-width marker
        if (c == '\u0001') {
            return 0;
        }
        // One-pixel space marker
        if (c == '\u0002') {
            return 1;
        }

        int glyphIndex;
        int glyphWidth = 0;

        // Find index of char
        if ((glyphIndex = findGlyph(c)) > 0) {
            glyphWidth = spacing + glyphAdvances[glyphIndex - 1];
        } else if (glyphIndex < 0) {
            glyphWidth = extraWidths[-1 - glyphIndex];
        }
        return glyphWidth;
    }

    private int measureChars(char[] data, int offset, int count) {

        int endIndex;
        int totalWidth = 0;

        endIndex = offset + count;

        for (; offset < endIndex; offset++) {
            totalWidth += getCharWidth(data[offset]);
        }

        return totalWidth;
    }

    public final int measureChars(char data[]) {
        return measureChars(data, 0, data.length);
    }

    public final void drawString(Graphics graphics, String str, int x, int y, int flags) {
        drawCharsClipped(graphics, str.toCharArray(), 0, str.length(), x, y, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight(), flags);
    }

    public final void drawChars(Graphics graphics, char[] data, int x, int y) {
        drawCharsClipped(graphics, data, 0, data.length, x, y, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight(), Graphics.HCENTER | Graphics.TOP);
    }

    public final void drawString(Graphics graphics, String str, int x, int y, int clipWidth, int clipHeight) {
        drawCharsClipped(graphics, str.toCharArray(), 0, str.length(), x, y, 0, 0, clipWidth, clipHeight, Graphics.HCENTER | Graphics.TOP);
    }

    public final void drawCharsClipped(Graphics graphics, char[] data, int charOffset, int count, int offsetX, int offsetY, int clipX, int clipY, int clipWidth, int clipHeight, int flags) {

        int drawOffsetX, drawOffsetY;
        int index, endIndex;

        int drawX, drawY;

        GraphicsState.pushClip(graphics);

        try {

            drawX = offsetX;
            drawY = offsetY + leading;
            index = charOffset;

            if (font != null) {

                int width = measureChars(data, index, count);

                if ((flags & Graphics.HCENTER) > 0) {
                    drawX -= (width >> 1);
                } else if ((flags & Graphics.RIGHT) > 0) {
                    drawX -= width;
                }

                if ((flags & Graphics.BOTTOM) > 0) {
                    drawY -= height;
                }
                if ((flags & Graphics.BASELINE) > 0) {
                    drawY -= baseline;
                } else if ((flags & Graphics.VCENTER) > 0) {
                    drawY -= (height >> 1);
                }
                graphics.setFont(font);
                if (outlined) {
                    int previousColor = graphics.getColor();
                    graphics.setColor(0);
                    graphics.drawChars(data, index, count, drawX + 1, drawY + 1, Graphics.LEFT | Graphics.TOP);
                    graphics.setColor(previousColor);
                } else if (this.color != 0xfffffe) {
                    graphics.setColor(this.color);
                }
                graphics.drawChars(data, index, count, drawX, drawY, Graphics.LEFT | Graphics.TOP);
            } else {
                int width = measureChars(data, index, count);

                if ((flags & Graphics.HCENTER) != 0) {
                    drawX -= (width >> 1);
                } else if ((flags & Graphics.RIGHT) != 0) {
                    drawX -= width;
                }

                if ((flags & Graphics.BOTTOM) != 0) {
                    drawY -= height;
                } else if ((flags & Graphics.BASELINE) != 0) {
                    drawY -= baseline;
                } else if ((flags & Graphics.VCENTER) > 0) {
                    drawY -= (height >> 1);
                }

                endIndex = index + count;

                for (; index < endIndex; index++) {
                    if (data[index] == '\u0001') {
                        // Zero-width marker, nothing to draw
                    } else if (data[index] == '\u0002') {
                        drawX += 1;
                    } else {
                        int glyphIndex;
                        if ((glyphIndex = findGlyph(data[index])) > 0) {

                            int charX = drawX;
                            int charY = drawY;

                            glyphIndex--;

                            int sourceX = glyphX[glyphIndex];
                            int sourceY = glyphY[glyphIndex];
                            int imageWidth = glyphWidths[glyphIndex];
                            int imageHeight = glyphHeights[glyphIndex];
                            drawOffsetX = glyphOffsetX[glyphIndex]; // Offset of the image draw
                            drawOffsetY = glyphOffsetY[glyphIndex];
                            int advanceWidth = glyphAdvances[glyphIndex];

                            charX += drawOffsetX;
                            charY += drawOffsetY;

                            // Intersect the glyph with the clip area; a negative clip size means no limit
                            int clipLeft = Math.max(charX, clipX);
                            int clipTop = Math.max(charY, clipY);
                            int visibleWidth = ((clipWidth < 0) ? charX + imageWidth :
                                    Math.min(charX + imageWidth, clipX + clipWidth)) - clipLeft;
                            int visibleHeight = ((clipHeight < 0) ? charY + imageHeight :
                                    Math.min(charY + imageHeight, clipY + clipHeight)) - clipTop;
                            if (visibleWidth > 0 && visibleHeight > 0) {
                                graphics.setClip(clipLeft, clipTop, visibleWidth, visibleHeight);
                                sprite.draw(graphics, drawX + drawOffsetX - sourceX, drawY + drawOffsetY - sourceY);
                            }
                            drawX += (advanceWidth + spacing);
                        } else if (glyphIndex < 0) {
                            drawX += extraWidths[-1 - glyphIndex];
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        GraphicsState.popClip(graphics);
    }

    /** Wraps text to the given width. Returns the characters and, per line,
     the start indices, lengths and widths. */
    public final char[][] wrapText(String str, int maxWidth) {
        int index = 0;
        int lineWidth = 0;
        int lineStart = 0;
        int breakIndex = 0;
        int stringLength = str.length();
        StringBuffer wrapStart = new StringBuffer(200);
        StringBuffer wrapLength = new StringBuffer(200);
        StringBuffer wrapWidth = new StringBuffer(200);
        char[] text = str.toCharArray();

        while (index < stringLength) {
            char c = text[index];
            switch (c) {
                case 0x03, 0x0b, 0x0c:
                    // Skipped at the start of a line, otherwise a break point
                    if (lineWidth == 0) {
                        index++;
                        continue; // next character
                    }
                case 0x20:
                    breakIndex = index;
                    break;

                case 0x0a:
                    wrapStart.append((char) lineStart);
                    wrapLength.append((char) (index - lineStart));
                    wrapWidth.append((char) lineWidth);
                    lineWidth = 0;
                    index++;
                    breakIndex = index;
                    lineStart = index;
                    continue; // Read next char

                default:
                    break;
            }

            int previousWidth = lineWidth;
            lineWidth += getCharWidth(c);

            if (lineWidth >= maxWidth) {
                wrapStart.append((char) lineStart);
                if (lineStart == breakIndex) {
                    // No break point on this line: break before the current character
                    wrapWidth.append((char) previousWidth);
                    wrapLength.append((char) (index - lineStart));
                    breakIndex = index;
                    lineWidth = getCharWidth(c);
                } else {
                    // Break at the last break point; the line's width ends there too, before
                    // the word that overflowed.
                    wrapWidth.append((char) measureChars(text, lineStart, breakIndex - lineStart));
                    wrapLength.append((char) (breakIndex - lineStart));

                    if (text[breakIndex] == 0x20) {
                        breakIndex++; // Skip the space between words
                    }
                    lineWidth = measureChars(text, breakIndex, index + 1 - breakIndex);
                }
                lineStart = breakIndex;
            }
            index++;
        }

        if (stringLength - lineStart > 0) { // Include remaining line
            wrapStart.append((char) lineStart);
            wrapLength.append((char) (stringLength - lineStart));
            wrapWidth.append((char) measureChars(text, lineStart, stringLength - lineStart));
        }

        return new char[][] {
                text,
                wrapStart.toString().toCharArray(),
                wrapLength.toString().toCharArray(),
                wrapWidth.toString().toCharArray()
        };
    }

}
