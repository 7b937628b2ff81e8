import javax.microedition.lcdui.Graphics;

public final class Sprite {

    int animSet, animation;
    private boolean looping;
    private int direction;
    private int totalTime;
    private int[] frameDurations;
    private int prevFrameEnd;
    private int frameEnd;
    private int frameIndex;
    private int frameCount;
    private int frameTime;
    int offsetX, offsetY;
    private int flipMode;
    private static short[][] frameFlags = new short[1][3];
    public static int[] bounds = new int[6];
    private static javax.microedition.lcdui.Graphics graphicsContext;

    public Sprite() {
        this(0, 0);
    }

    /**
     * Only the animation set is stored. The flip argument is not used, and flipMode starts at 0.
     */
    public Sprite(int animSet, int flip) {
        this.animSet = animSet;
    }

    /**
     * Ready means the sprite table is loaded, this sprite's set is active, and an animation has
     * been started with setAnimation.
     */
    public final boolean isReady() {
        if (SpriteTable.isLoaded() && SpriteTable.isActive(animSet, 0) &&
                frameDurations != null) {
            return true;
        } else {
            return false;
        }
    }

    public final void setAnimation(int animation) {
        startAnimation(animation, looping, flipMode);
    }

    public final void setAnimationLooping(int animation, boolean loop) {
        startAnimation(animation, loop, flipMode);
    }

    /**
     * Looks up the per-frame durations for the animation in its set and sums them into totalTime. For
     * example, durations 3, 5 and 2 give a totalTime of 10. Frame ends are cumulative: forward
     * travel ends frame 0 at 3 and frame 1 at 8. The animation always restarts forward from frame
     * 0.
     */
    private void startAnimation(int animationIndex, boolean loop, int flipMode) {
        this.animation = animationIndex;
        frameDurations = SpriteTable.frameDurations[animSet][animation];
        frameCount = frameDurations.length;

        totalTime = 0;
        for (int frameIdx = 0; frameIdx < frameCount; frameIdx++) {
            totalTime += frameDurations[frameIdx];
        }

        looping = loop;
        resetFrame(1);
        this.flipMode = flipMode;
    }

    /**
     * Returns true only at the moment a non-looping animation reaches its last frame in the
     * current direction. When that happens, frameTime is clamped to the end, or to 0 when running
     * backward. Once finished, later calls return false without changing anything.
     */
    public final boolean advance(int deltaTime) {
        // Advance frame animation by deltaTime and return whether a non-looping animation has completed

        if (this.isFinished() || deltaTime == 0) {
            return false;
        }

        // direction is +1 or -1, so backward playback counts the time down toward 0.
        frameTime += direction * deltaTime;

        if (((direction > 0) && (frameTime >= frameEnd)) || ((direction < 0) && (frameTime <= frameEnd))) {

            if (frameIndex == ((direction > 0) ? frameCount - 1 : 0)) {
                if (!looping) {
                    frameTime = ((direction > 0) ? totalTime : 0);
                    return true;
                } else {
                    // Wrap around, keeping the time that went past the end
                    frameTime -= (direction * totalTime);
                    // Looping wraps to the first frame for the current direction. Any time left
                    // over is kept in frameTime, but frameEnd is not checked again until the next
                    // call.
                    initFrame(direction);
                }
            } else {
                frameIndex += direction;
                prevFrameEnd = frameEnd;
                frameEnd += (direction * frameDurations[frameIndex]);
                // This test only holds going forward. Going backward, a large step can leave
                // frameTime beyond the new frame's end.
                if (frameTime > frameEnd) {
                    // If advancing by more than a frame, skip to end of the frame
                    frameTime = frameEnd - 1;
                }
            }
        }

        // Moving onto the last frame can land exactly on its end, which finishes the run too.
        return this.isFinished();
    }

    /**
     * The draw offset is applied only for the duration of this call and then undone. The Graphics
     * object is held in a static field meanwhile, so painting is not reentrant.
     */
    public final void paint(javax.microedition.lcdui.Graphics graphics, int x, int y) {
        // Paint Sprite with Graphics at offset (x, y)
        offsetX += x;
        offsetY += y;
        graphicsContext = graphics;
        drawFrames(0);
        graphicsContext = null;
        offsetX -= x;
        offsetY -= y;
    }

    /**
     * Results go into the shared static bounds array as minX, minY, maxX, maxY, width and height.
     * If the current frame has no parts, the width and height come from the MAX and MIN sentinels
     * and overflow.
     */
    public final void measureBounds() {
        // Calculate borders
        bounds[0] = bounds[1] = Integer.MAX_VALUE;
        bounds[2] = bounds[3] = Integer.MIN_VALUE;

        drawFrames(2);

        bounds[4] = bounds[2] - bounds[0];
        bounds[5] = bounds[3] - bounds[1];
    }

    public final void restartAnimation() {
        resetFrame(direction);
    }

    /**
     * resetFrame flips the direction and swapTiming flips it back. The net effect is the same
     * direction, with prevFrameEnd and frameEnd exchanged.
     */
    public final void reverse() {
        resetFrame(-1 * direction);
        swapTiming();
    }
    public final void swapTiming() {
        int tempTime = prevFrameEnd;
        prevFrameEnd = frameEnd;
        frameEnd = tempTime;
        direction = -direction;
    }

    /**
     * Restarts the animation and then advances by the summed durations of the frames before
     * targetFrame. A single advance call moves at most one frame, so a jump of more than one frame
     * lands short of the target.
     */
    public final void skipTime(int targetFrame) {
        resetFrame(direction);
        int skippedTime = 0;
        int startFrame = (direction > 0) ? 0 : frameCount - 1;
        // Add up times of skipped frames in direction of travel
        for (int frameIdx = 0; frameIdx < direction * (targetFrame - startFrame); frameIdx++) {
            skippedTime += frameDurations[direction * (frameIdx - startFrame)];
        }
        advance(skippedTime);
    }

    public final boolean isFinished() {
        // Finished means a non-looping animation sits on its last frame in the direction of travel
        // with its time exactly at that frame's end.
        return !looping && (frameIndex == ((direction > 0) ? frameCount - 1 : 0)) && (frameTime == frameEnd);
    }

    public final boolean isForward() {
        return (direction == 1) ? true : false;
    }

    public final int getFrameIndex() {
        return frameIndex;
    }

    public final int getFrameCount() {
        return frameCount;
    }

    public final int getFrameTime() {
        return frameTime;
    }

    private void drawFrames(int mode) {
        // Mode 0 draws the images, mode 2 collects their bounds, mode 1 does nothing
        short frame = SpriteTable.animationFrameIds[animSet][animation][frameIndex];

        // There is only one level (frameFlags has length 1), so each frame part is drawn once and
        // its extra offsets are always zero.
        for (int level = 0; level >= 0; level--) {
            // Parts are visited from last to first, so the first part listed is painted on top.
            for (int part = SpriteTable.framePartCounts[animSet][frame] - 1; part >= 0; part--) {

                short imageIndex = SpriteTable.partImageIds[animSet][frame][part];

                frameFlags[level][0] = imageIndex;
                frameFlags[level][1] = 0;
                frameFlags[level][2] = 0;

                for (int imgFlagIdx = 0; imgFlagIdx < frameFlags.length; imgFlagIdx++) {
                    // Offset x is in the upper 16 bits and offset y in the lower 16 bits
                    imageIndex = frameFlags[imgFlagIdx][0];
                    int packedOffset = SpriteTable.partOffsets[animSet][frame][part];
                    int offsetX = (packedOffset >> 16) + frameFlags[imgFlagIdx][1];
                    // The cast to short keeps the sign of the low 16 bits. For example, 0x0003FFFE
                    // gives x = 3 and y = -2.
                    int offsetY = (short) packedOffset + frameFlags[imgFlagIdx][2];

                    // Image size: width in the upper 16 bits, height in the lower 16 bits
                    int imageSize = SpriteTable.packedSize(imageIndex);
                    int tileWidth = imageSize >>> 16;
                    int tileHeight = imageSize & 0xFFFF;

                    // Bit 2 mirrors horizontally and bit 1 mirrors vertically, each about the
                    // origin. Bit 4 then swaps the axes.
                    if ((this.flipMode & 2) != 0) {
                        offsetX = -(offsetX + tileWidth);
                    }
                    if ((this.flipMode & 1) != 0) {
                        offsetY = -(offsetY + tileHeight);
                    }
                    if ((this.flipMode & 4) != 0) {
                        // Swap x and y for flipMode 4
                        int tempOffset = offsetX;
                        offsetX = offsetY;
                        offsetY = tempOffset;
                        int tempSize = tileWidth;
                        tileWidth = tileHeight;
                        tileHeight = tempSize;
                    }

                    int drawX = offsetX + this.offsetX;
                    int drawY = offsetY + this.offsetY;

                    switch (mode) {
                        case 0 -> {
                            // Paint image
                            SpriteImage image = SpriteTable.getEntry(imageIndex, false);
                            byte imageTransform = SpriteTable.getTransform(imageIndex);
                            // The flip bits are combined with the image's own transform. When the
                            // image's transform bits from 2 upward are set, the horizontal and
                            // vertical flip bits trade places.
                            image.drawAnchored(graphicsContext, drawX, drawY,
                                    imageTransform ^ ((this.flipMode & 4) |
                                            ((this.flipMode << (imageTransform >> 2)) & 2) |
                                            ((this.flipMode >> (imageTransform >> 2)) & 1)));
                        }
                        case 1 -> {
                        }
                        default -> {
                            // Updates the global variable bounds
                            bounds[0] = (drawX < bounds[0]) ? drawX : bounds[0];
                            bounds[2] = (drawX + tileWidth < bounds[2]) ? bounds[2] : drawX + tileWidth;
                            bounds[1] = (drawY < bounds[1]) ? drawY : bounds[1];
                            bounds[3] = (drawY + tileHeight < bounds[3]) ? bounds[3] : drawY + tileHeight;
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the time to the start of the first frame for that direction: 0 going forward and
     * totalTime going backward.
     */
    private void resetFrame(int direction) {
        initFrame(direction);
        frameTime = prevFrameEnd;
        this.direction = direction;
    }

    private void initFrame(int direction) {
        // Position at the first frame for the given direction of travel
        if (direction == 1) {
            frameIndex = 0;
            prevFrameEnd = 0;
            frameEnd = frameDurations[0];
        } else {
            frameIndex = frameCount - 1;
            prevFrameEnd = totalTime;
            frameEnd = totalTime - frameDurations[frameCount - 1];
        }
    }
}
