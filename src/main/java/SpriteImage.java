/*
 * Wraps a MIDP Image with its width and height packed into one int, plus eight variant flags in
 * the top byte. Images come from encoded bytes, an existing Image, or a pixel copy of another
 * sprite's top-left region. Transformed or partial draws go through drawRegion, whose exceptions
 * are printed and the draw skipped.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteImage {
    public Image image;
    // Bits 0-11: width, bits 12-23: height, bits 24-31: loaded flags
    int flags;

    public final int getWidth()
    {
        return flags & 0xfff;
    }

    public final int getHeight()
    {
        return (flags & 0xfff000) >>> 12;
    }

    private void setDimensions(int width, int height)
    {
        // Overwrites flags, clearing any variant bits; sizes must stay below 4096, e.g. 176x208
        // packs to 852144.
        flags = width | height << 12;
    }

    private void setFlag(int flag)
    {
        // Addition binds first, so flag 0..7 sets bit 24..31.
        flags |= 1 << flag + 24;
    }

    public final boolean hasLoadedVariants()
    {
        // Flag 7 sets bit 31 and makes flags negative, which the != 0 test still counts.
        if ((flags & 0xff000000) != 0)
            return true;
        return false;
    }

    protected SpriteImage(byte[] data)
    {
        loadImage(data, 0);
    }

    protected SpriteImage(byte[] data, int flagMask)
    {
        // Always loads with flags 2 and 0
        for (int flag = 7; flag >= 0; flag--) {
            if ((5 & 1 << flag) != 0)
                loadImage(data, flag);
        }

    }

    protected SpriteImage(Image image)
    {
        this.image = image;
        setDimensions(image.getWidth(), image.getHeight());
        setFlag(0);
    }

    /**
     * Copies the top-left width by height pixels of source, with alpha; the region must fit inside
     * the source image.
     */
    protected SpriteImage(SpriteImage source, int frame, int width, int height)
    {
        setDimensions(width, height);
        setFlag(0);

        int[] pixels = new int[width * height];
        source.image.getRGB(pixels, 0, getWidth(), 0, 0, width, height);
        image = Image.createRGBImage(pixels, width, height, true);
    }

    protected SpriteImage() {}

    public final void loadImage(byte[] data, int flag)
    {
        // Only the first call decodes data; later calls just mark another flag on the same image.
        if (image == null) {
            image = Image.createImage(data, 0, data.length);
            setDimensions(image.getWidth(), image.getHeight());
        }
        setFlag(flag);
    }

    /**
     * Anchor 20 is TOP | LEFT.
     */
    public final void draw(Graphics g, int x, int y)
    {
        drawTransformed(g, x, y, 20, 0);
    }

    public final void drawAnchored(Graphics g, int x, int y, int transform)
    {
        drawTransformed(g, x, y, 20, transform);
    }

    public final void drawAligned(Graphics g, int x, int y, int align)
    {
        drawTransformed(g, x, y, align, 0);
    }

    public final void drawTransformed(Graphics g, int x, int y, int align, int transform)
    {
        if (transform != 0) {
            drawRegionSafe(g, image, 0, getWidth(), getHeight(), transform, x, y, align);
        } else {
            g.drawImage(image, x, y, align);
        }
    }

    public final void drawFrame(Graphics g, int sourceX, int frameWidth, int frameHeight, int x, int y)
    {
        drawRegionSafe(g, image, sourceX, frameWidth, frameHeight, 0, x, y, 20);
    }

    private static void drawRegionSafe(Graphics g, Image img, int x_src, int width, int height, int transform, int x_dest, int y_dest, int anchor)
    {
        try {
            // The region always starts at row 0 of the image.
            g.drawRegion(img, x_src, 0, width, height, transform, x_dest, y_dest, anchor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
