/*
 * Loads packed game tables from localised resource streams into static arrays and releases them
 * again. load opens the stream for a resource index, skips one header byte, and fills the group of
 * fields tied to that index. It reads each section in a fixed order through DataReader, then
 * closes the stream. unload sets the same group back to null. Each field stays null until its
 * group is loaded, and becomes null again after unload.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Every field is static, so one loaded copy of each table is shared by all code. Fields from
 * different groups load and unload independently of one another.
 */
public final class GameData implements SpriteSource {

    public static byte[] mapData;
    public static byte[] objectGroups;
    public static byte[][] groundHeights;
    public static byte[] flagCounts;
    public static int[] hintTriggers;
    public static byte[][] birdSpawns;
    public static byte[] tileWidths;
    public static byte[][] animationFrames;
    public static byte[] textCounts;
    public static int[] pickupItems;
    public static byte[][] cellFlags;
    public static byte[] scriptCounts;
    public static short[][] scripts;
    public static short[][] mapLayerB;
    public static byte[][] levelTiles;
    public static int[][] levelHeaders;
    public static short[][] chasers;
    public static int[] mapCounts;
    public static byte[] tileTypes;
    public static byte[][] turnRows;
    public static short[] levelObjects;
    public static short[][] spriteFlipData;
    public static short[] fishTable;
    public static int[][] templates;
    public static int[] spriteDurations;
    public static int[] levelSettings;
    public static int[] itemTable;

    public static byte[] paramCounts;
    public static byte[] effectGroups;

    public static int[] spriteOrigins;
    public static byte[] stateCounts;
    public static byte[] pathCounts;
    public static int[] effectKinds;
    public static byte[][] soundNames;

    /**
     * Only the fields of the matching group are assigned, and other groups keep their current
     * values. An index with no case consumes just the header byte before the stream is closed. An
     * IOException from any read propagates to the caller.
     */
    public static void load(int resourceIndex) throws IOException {
        DataInputStream stream;

        stream = Localiser.openStream(resourceIndex);
        // Header byte, not used
        stream.readByte();

        // The stream is read strictly in sequence, so each DataReader call consumes the next
        // section. Reordering, adding or removing a read would shift every later field onto the
        // wrong data.
        switch (resourceIndex) {
            // The first group holds the level objects, sprite origins, tile widths, turn rows and
            // several per-entry count tables.
            case 562 -> {
                levelObjects = DataReader.readShortArray(stream);
                spriteOrigins = DataReader.readIntArray(stream);
                tileWidths = DataReader.readByteArray(stream);
                stateCounts = DataReader.readByteArray(stream);
                paramCounts = DataReader.readByteArray(stream);
                pathCounts = DataReader.readByteArray(stream);
                scriptCounts = DataReader.readByteArray(stream);
                flagCounts = DataReader.readByteArray(stream);
                textCounts = DataReader.readByteArray(stream);
                turnRows = DataReader.readByteArrays(stream);
            }
            case 766 -> groundHeights = DataReader.readByteArrays(stream);
            case 822 -> animationFrames = DataReader.readByteArrays(stream);
            // This group reads the level headers first, then the tile types that follow them in
            // the stream.
            case 901 -> {
                levelHeaders = DataReader.readIntArrays(stream);
                tileTypes = DataReader.readByteArray(stream);
            }
            // The largest group has twenty-one sections, two of which are read and discarded. Its
            // field order here must match the order of the resource exactly.
            case 1078 -> {
                fishTable = DataReader.readShortArray(stream);
                templates = DataReader.readIntArrays(stream);
                hintTriggers = DataReader.readIntArray(stream);
                pickupItems = DataReader.readIntArray(stream);
                spriteDurations = DataReader.readIntArray(stream);
                scripts = DataReader.readShortArrays(stream);
                spriteFlipData = DataReader.readShortArrays(stream);
                chasers = DataReader.readShortArrays(stream);
                soundNames = DataReader.readByteArrays(stream);
                mapLayerB = DataReader.readShortArrays(stream);
                effectKinds = DataReader.readIntArray(stream);
                levelTiles = DataReader.readByteArrays(stream);
                levelSettings = DataReader.readIntArray(stream);
                itemTable = DataReader.readIntArray(stream);
                // The returned array is dropped, but the read has to stay so the stream reaches
                // mapData.
                DataReader.readIntArray(stream); // not used
                mapData = DataReader.readByteArray(stream);
                mapCounts = DataReader.readIntArray(stream);
                birdSpawns = DataReader.readByteArrays(stream);
                objectGroups = DataReader.readByteArray(stream);
                effectGroups = DataReader.readByteArray(stream);
                // This read is kept only to advance the stream to cellFlags.
                DataReader.readByteArray(stream); // not used
                cellFlags = DataReader.readByteArrays(stream);
            }
        }

        // The stream goes back through Localiser rather than being closed directly.
        Localiser.closeStream(stream);
    }

    /**
     * This clears exactly the fields that load assigns for the same index, which lets the arrays
     * be garbage-collected. An unmatched index changes nothing. After unloading, the data is
     * available again only by calling load with that index.
     */
    public static void unload(int resourceIndex) {
        switch (resourceIndex) {
            case 562:
                levelObjects = null;
                spriteOrigins = null;
                tileWidths = null;
                stateCounts = null;
                paramCounts = null;
                pathCounts = null;
                scriptCounts = null;
                flagCounts = null;
                textCounts = null;
                turnRows = null;
                break;
            case 766:
                groundHeights = null;
                break;
            case 822:
                animationFrames = null;
                break;
            case 901:
                levelHeaders = null;
                tileTypes = null;
                break;
            case 1078:
                fishTable = null;
                templates = null;
                hintTriggers = null;
                pickupItems = null;
                spriteDurations = null;
                scripts = null;
                spriteFlipData = null;
                chasers = null;
                soundNames = null;
                mapLayerB = null;
                effectKinds = null;
                levelTiles = null;
                levelSettings = null;
                itemTable = null;
                mapData = null;
                mapCounts = null;
                birdSpawns = null;
                objectGroups = null;
                effectGroups = null;
                cellFlags = null;
                break;
        }
    }
}
