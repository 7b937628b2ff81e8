/*
 * Keeps a shared cache of sprite images, plus per-group frame, animation and mask tables read from
 * Localiser streams. loadTables must run first: it reads 1488 slot records and allocates the 133
 * group arrays that isActive, activate and deactivate index without checks. activate reads a
 * group's tables on first use, then walks the group's first mask to give each marked slot its
 * sprite variant, fetching missing images in one batch. deactivate drops variants that no active
 * group still marks, then frees the group's tables. Each slot resolves through entryIds to a
 * SpriteImage shared with other slots, created lazily by getEntry.
 */
import java.io.DataInputStream;

public final class SpriteTable {

    /**
     * Number of sprite ids in each of the 24 sections; toResourceId walks these in order.
     */
    private static short[] sectionSizes;
    private static SpriteImage[] entries;
    /**
     * Transform per slot. Bit 4 swaps width and height in packedSize, and 24 plus the value picks
     * the variant bit in SpriteImage.flags.
     */
    private static byte[] transforms;
    private static short[] entryIds;

    /**
     * Null until loadTables succeeds; per group, whether that group's tables have been read.
     */
    private static boolean[] loaded;
    private static short[] frameCounts;
    static byte[][] framePartCounts;
    static short[][][] partImageIds;
    /**
     * Per group, frame and part: two stream shorts packed into one int, high half first.
     */
    static int[][][] partOffsets;
    static short[] animationCounts;
    static short[][] animationLengths;
    static short[][][] animationFrameIds;
    /**
     * Per group, animation and step: the stored duration times ten.
     */
    static int[][][] frameDurations;

    private static byte[] groupSizes;
    private static boolean[][] activeFlags;
    /**
     * Per group, byte masks over slots, each holding its bit count in bytes 0-1; activate uses
     * only mask 0.
     */
    private static byte[][][] maskData;

    public static boolean isLoaded() {
        if (loaded != null) {
            return true;
        }
        return false;
    }

    /**
     * Reads section sizes, per-entry ids and transforms, then sizes the 133 per-group tables; a second
     * call does nothing.
     */
    public static void loadTables() {
        // loaded is assigned only after the section sizes and all 1488 slot records have been
        // read, so a read failure leaves isLoaded false and a later call starts over.
        if (isLoaded()) {
            return;
        }
        try {
            DataInputStream in = Localiser.openStream(0x030004AD);
            Localiser.evict(0x030004AD);
            sectionSizes = new short[24];
            for (int i = 0; i < 24; i++) {
                sectionSizes[i] = in.readShort();
            }
            // 1488 slots map through entryIds onto 932 shared sprites, so several slots can share
            // one SpriteImage.
            entries = new SpriteImage[932];
            entryIds = new short[1488];
            transforms = new byte[1488];
            for (int i = 0; i < 1488; i++) {
                entryIds[i] = in.readShort();
                transforms[i] = in.readByte();
            }
            loaded = new boolean[133];
            frameCounts = new short[133];
            framePartCounts = new byte[133][];
            partImageIds = new short[133][][];
            partOffsets = new int[133][][];
            animationCounts = new short[133];
            animationLengths = new short[133][];
            animationFrameIds = new short[133][][];
            frameDurations = new int[133][][];
            groupSizes = new byte[133];
            activeFlags = new boolean[133][];
            maskData = new byte[133][][];
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Reports the group's first active flag, or false while its tables are not loaded. loadTables
     * must have run first; dummy is not read.
     */
    public static boolean isActive(int group, int dummy) {
        if (loaded[group]) {
            return activeFlags[group][0];
        }
        else {
            return false;
        }
    }

    /**
     * Reads the group's tables once, then loads every sprite variant marked by its first mask if
     * that mask is not yet active. The dummy argument is not read.
     */
    public static void activate(int group, int dummy) {
        try {
            if (!loaded[group]) {
                // This is set before the stream is read, so a later call never reads the group
                // again.
                loaded[group] = true;
                DataInputStream in = Localiser.openStream(group + 0x030004AE);
                Localiser.evict(group + 0x030004AE);
                short len = in.readShort();
                frameCounts[group] = len;
                framePartCounts[group] = new byte[len];
                partImageIds[group] = new short[len][];
                partOffsets[group] = new int[len][];
                for (int i = 0; i < len; i++) {
                    byte subLen = in.readByte();
                    framePartCounts[group][i] = subLen;
                    partImageIds[group][i] = new short[subLen];
                    partOffsets[group][i] = new int[subLen];
                    for (int j = 0; j < subLen; j++) {
                        partImageIds[group][i][j] = in.readShort();
                        // The low short is masked to 16 bits so its sign does not spill into the
                        // high half; shorts 1 and -2 give 0x0001FFFE.
                        partOffsets[group][i][j] = ((in.readShort() << 16) | (in.readShort() & 0xFFFF));
                    }
                }
                len = in.readShort();
                animationCounts[group] = len;
                animationLengths[group] = new short[len];
                animationFrameIds[group] = new short[len][];
                frameDurations[group] = new int[len][];
                for (int i = 0; i < len; i++) {
                    byte subLen = in.readByte();
                    animationLengths[group][i] = subLen;
                    animationFrameIds[group][i] = new short[subLen];
                    frameDurations[group][i] = new int[subLen];
                    for (int j = 0; j < subLen; j++) {
                        animationFrameIds[group][i][j] = in.readShort();
                        // Durations are stored scaled down by ten, so a stored 25 becomes 250.
                        frameDurations[group][i][j] = in.readShort() * 10;
                    }
                }
                len = in.readByte();
                groupSizes[group] = (byte) len;
                activeFlags[group] = new boolean[len];
                maskData[group] = new byte[len][];
                for (int i = 0; i < len; i++) {
                    int bitCount = in.readUnsignedShort();
                    byte[] mask = new byte[bitCount + 4];
                    DataReader.putShort(mask, 0, (short) bitCount);
                    // The mask keeps its bit count in bytes 0-1 and stream bytes from offset 2;
                    // e.g. a count of 20 reads 2 + 3 = 5 bytes.
                    in.readFully(mask, 2, 2 + ((bitCount + 7) / 8));
                    maskData[group][i] = mask;
                }
                in.close();
            }
        } catch (Exception e) {
        }
        // Variant loading runs only when the group's first flag changes from inactive to active.
        if (!activeFlags[group][0]) {
            activeFlags[group][0] = true;
            // Scratch bitset over the 932 shared sprites: size in bytes 0-1, a tally in bytes 2-3,
            // bits from byte 4, so 4 + 117 bytes.
            byte[] mask = new byte[4 + (932 + 7) / 8];
            DataReader.putShort(mask, 0, (short) 932);
            int[] setIds = null;
            byte pass = 0;
            // Pass 0 decides which sprites need image bytes and requests them as one sorted batch;
            // pass 1 builds the missing variants from those bytes, then evicts them. Both passes
            // visit the same slots in the same order.
            while (pass < 2) {
                for (int i = 0; i < 1488; i++) {
                    if (BitArray.testBit(maskData[group][0], i)) {
                        short id = entryIds[i];
                        SpriteImage spr = getEntry(i, true);
                        int transform = transforms[i];
                        // A sprite with bit 24+transform set already has this variant and is skipped.
                        if ((spr.flags & (1 << (24 + transform))) == 0) {
                            if (pass == 0) {
                                // A sprite with no image has its id queued. A sprite that already
                                // has an image gets the variant through loadImage with null bytes,
                                // so nothing is fetched for it.
                                if (spr.image == null) {
                                    int added = 0;
                                    if (!BitArray.testBit(mask, id)) {
                                        // Sets bit id; e.g. id 19 lands in byte 6, bit 3.
                                        int byteIdx = 4 + (id / 8);
                                        mask[byteIdx] = (byte) (mask[byteIdx] | ((byte) (1 << (id % 8))));
                                        added = 1;
                                    }
                                    DataReader.putShort(mask, 2, (short) (BitArray.countBits(mask) + added));
                                }
                                else {
                                    spr.loadImage(null, transform);
                                }
                            }
                            else {
                                // The bytes are fetched by the same resource id that pass 0 placed
                                // in setIds.
                                spr.loadImage(
                                        Localiser.loadBytes(toResourceId(id)),
                                        transform);
                            }
                        }
                    }
                }
                // After pass 0, the marked sprite ids become resource ids in ascending sprite
                // order.
                if (pass == 0) {
                    setIds = new int[BitArray.countBits(mask)];
                    int count = 0;
                    for (int i = 0; i < 932; i++) {
                        if (BitArray.testBit(mask, i)) {
                            setIds[count++] = toResourceId(i);
                        }
                    }
                    Localiser.loadSorted(setIds);
                }
                else {
                    // After pass 1, the same batch of ids goes to evictUnpinned.
                    Localiser.evictUnpinned(setIds);
                }
                pass++;
            }
        }
    }

    /**
     * Clears the group's first active flag and drops each sprite variant that no active mask of a
     * loaded group still marks. It then frees the group's tables once none of its flags remains
     * set. Does nothing for an unloaded group; dummy is not read.
     */
    public static void deactivate(int group, int dummy) {
        if (loaded[group]) {
            boolean dirty;
            if (activeFlags[group][0]) {
                activeFlags[group][0] = false;
                // This group's flag is already cleared, so its own mask no longer counts. Each
                // slot that has a live sprite is checked against every loaded group's active
                // masks, and a hit anywhere keeps the variant.
                for (int i = 0; i < 1488; i++) {
                    SpriteImage spr;
                    if ((spr = getEntry(i, false)) != null) {
                        boolean inUse = false;
                        for (int j = 0; j < 133 && !inUse; j++) {
                            if (loaded[j]) {
                                for (int k = 0; k < groupSizes[j]; k++) {
                                    if (activeFlags[j][k] && BitArray.testBit(maskData[j][k], i)) {
                                        inUse = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!inUse) {
                            byte transform = transforms[i];
                            // Only this slot's variant bit is cleared. The image and the shared
                            // entry are released once the sprite reports no loaded variants.
                            spr.flags &= ~(1 << (24 + transform));
                            if (!spr.hasLoadedVariants()) {
                                spr.image = null;
                            }
                            if (!spr.hasLoadedVariants()) {
                                setEntry(i, null);
                            }
                        }
                    }
                }
                dirty = true;
            }
            else {
                dirty = false;
            }
            if (dirty) {
                boolean used = false;
                for (int j = 0; j < groupSizes[group]; j++) {
                    if (activeFlags[group][j]) {
                        used = true;
                        break;
                    }
                }
                // Frame counts, animation counts and groupSizes are kept; activate rereads
                // everything because loaded is now false.
                if (!used && loaded[group]) {
                    loaded[group] = false;
                    framePartCounts[group] = null;
                    partImageIds[group] = null;
                    partOffsets[group] = null;
                    animationLengths[group] = null;
                    animationFrameIds[group] = null;
                    frameDurations[group] = null;
                    activeFlags[group] = null;
                    maskData[group] = null;
                }
            }
        }
    }

    /**
     * Packs width in the high 16 bits and height in the low 16; transform bit 4 swaps them, e.g. 40x20
     * gives (20<<16)|40.
     */
    static int packedSize(int i) {
        SpriteImage spr;
        int w;
        int h;
        if (((transforms[i] & 4) == 0)) {
            // The slot's sprite must already exist, since getEntry is called without create.
            w = (spr = getEntry(i, false)).getWidth();
            h = spr.getHeight();
        }
        else {
            w = (spr = getEntry(i, false)).getHeight();
            h = spr.getWidth();
        }
        return ((w << 16) | h);
    }

    /**
     * Stores by shared id, so every slot mapped to that id sees the change.
     */
    private static void setEntry(int i, SpriteImage spr) {
        entries[entryIds[i]] = spr;
    }

    /**
     * Returns the shared sprite for slot i, creating and storing one when create is set and none
     * exists. Without create, the result may be null.
     */
    static SpriteImage getEntry(int i, boolean create) {
        SpriteImage spr = entries[entryIds[i]];
        if (create && spr == null) {
            spr = new SpriteImage();
            setEntry(i, spr);
        }
        return spr;
    }

    static byte getTransform(int i) {
        return transforms[i];
    }

    /**
     * Walks sectionSizes to find the section; e.g. sizes 10,5 put id 12 in section 1, but the raw id
     * is added to the section offset.
     */
    private static int toResourceId(int id) {
        int section = 0;
        int idInSection = id;
        // An id at or past the sum of all 24 sizes runs off the end of sectionSizes and throws.
        while (idInSection >= sectionSizes[section]) {
            idInSection -= sectionSizes[section];
            section++;
        }
        // E.g. id 12 in section 1 yields 0x22090533 + 0x10000 + 12.
        return 0x22090533 + ((section << 16) + id);
    }
}
