import java.io.DataInputStream;
import java.io.IOException;

public final class GameData implements SpriteSource {

    public static byte[] mapData;
    public static byte[] palette;
    public static byte[][] spriteFrames;
    public static byte[] layerFlags;
    public static int[] frameOffsets;
    public static byte[][] tileImages;
    public static byte[] tileWidths;
    public static byte[][] animationFrames;
    public static byte[] tileHeights;
    public static int[] tileIds;
    public static byte[][] collisionMasks;
    public static byte[] tileFlags;
    public static short[][] mapLayerA;
    public static short[][] mapLayerB;
    public static byte[][] tileShapes;
    public static int[][] mapIndices;
    public static short[][] mapLayerC;
    public static int[] mapCounts;
    public static byte[] tileTypes;
    public static byte[][] tileNames;
    public static short[] spriteX;
    public static short[][] spriteFlipData;
    public static short[] spriteIds;
    public static int[][] spriteFrameTable;
    public static int[] spriteDurations;
    public static int[] soundLengths;
    public static int[] spriteSizes;

    public static byte[] soundData;
    public static byte[] soundIndex;

    public static int[] spriteOrigins;
    public static byte[] spriteAttributes;
    public static byte[] spriteData;
    public static int[] spriteFrameIndex;
    public static byte[][] soundNames;

    /**
     * Reads the resource with the given index and fills the static arrays that belong to it. Any
     * index other than 562, 766, 822, 901 or 1078 only reads the header byte and leaves every
     * field unchanged.
     */
    public static void load(int resourceIndex) throws IOException {
        DataInputStream stream;

        stream = Localiser.openStream(resourceIndex);
        // Header byte, not used
        stream.readByte();

        // Each case reads its arrays in the exact order the resource stores them, so the order of
        // the reads must match the file. Moving a line shifts every later field onto the wrong
        // data.
        switch (resourceIndex) {
            case 562 -> {
                spriteX = DataReader.readShortArray(stream);
                spriteOrigins = DataReader.readIntArray(stream);
                tileWidths = DataReader.readByteArray(stream);
                spriteAttributes = DataReader.readByteArray(stream);
                soundData = DataReader.readByteArray(stream);
                spriteData = DataReader.readByteArray(stream);
                tileFlags = DataReader.readByteArray(stream);
                layerFlags = DataReader.readByteArray(stream);
                tileHeights = DataReader.readByteArray(stream);
                tileNames = DataReader.readByteArrays(stream);
            }
            case 766 -> spriteFrames = DataReader.readByteArrays(stream);
            case 822 -> animationFrames = DataReader.readByteArrays(stream);
            case 901 -> {
                mapIndices = DataReader.readIntArrays(stream);
                tileTypes = DataReader.readByteArray(stream);
            }
            case 1078 -> {
                spriteIds = DataReader.readShortArray(stream);
                spriteFrameTable = DataReader.readIntArrays(stream);
                frameOffsets = DataReader.readIntArray(stream);
                tileIds = DataReader.readIntArray(stream);
                spriteDurations = DataReader.readIntArray(stream);
                mapLayerA = DataReader.readShortArrays(stream);
                spriteFlipData = DataReader.readShortArrays(stream);
                mapLayerC = DataReader.readShortArrays(stream);
                soundNames = DataReader.readByteArrays(stream);
                mapLayerB = DataReader.readShortArrays(stream);
                spriteFrameIndex = DataReader.readIntArray(stream);
                tileShapes = DataReader.readByteArrays(stream);
                soundLengths = DataReader.readIntArray(stream);
                spriteSizes = DataReader.readIntArray(stream);
                // This array is still read so that the stream stays in step for mapData and the
                // fields after it.
                DataReader.readIntArray(stream); // not used
                mapData = DataReader.readByteArray(stream);
                mapCounts = DataReader.readIntArray(stream);
                tileImages = DataReader.readByteArrays(stream);
                palette = DataReader.readByteArray(stream);
                soundIndex = DataReader.readByteArray(stream);
                // This read is kept only to advance the stream to collisionMasks.
                DataReader.readByteArray(stream); // not used
                collisionMasks = DataReader.readByteArrays(stream);
            }
        }

        // The stream is not closed if a read throws, because the exception leaves the method
        // before this line.
        Localiser.closeStream(stream);
    }

    /**
     * Nulls exactly the fields that load set for the same index, so each resource can be released
     * on its own. Unknown indices are ignored.
     */
    public static void unload(int resourceIndex) {
        switch (resourceIndex) {
            case 562:
                spriteX = null;
                spriteOrigins = null;
                tileWidths = null;
                spriteAttributes = null;
                soundData = null;
                spriteData = null;
                tileFlags = null;
                layerFlags = null;
                tileHeights = null;
                tileNames = null;
                break;
            case 766:
                spriteFrames = null;
                break;
            case 822:
                animationFrames = null;
                break;
            case 901:
                mapIndices = null;
                tileTypes = null;
                break;
            case 1078:
                spriteIds = null;
                spriteFrameTable = null;
                frameOffsets = null;
                tileIds = null;
                spriteDurations = null;
                mapLayerA = null;
                spriteFlipData = null;
                mapLayerC = null;
                soundNames = null;
                mapLayerB = null;
                spriteFrameIndex = null;
                tileShapes = null;
                soundLengths = null;
                spriteSizes = null;
                mapData = null;
                mapCounts = null;
                tileImages = null;
                palette = null;
                soundIndex = null;
                collisionMasks = null;
                break;
        }
    }
}
