public final class ResourceLoader {
    public static byte[] loadResource(int resourceId) {
        // Ids whose bits under 0x1F000000 equal 0x06000000 may be composite; all other ids load
        // directly.
        if ((resourceId & 0x1F000000) == 0x06000000) {
            int index = resourceId & 0x7FFF;
            // A zero middle byte marks a composite: two offsets taken two entries apart are
            // joined.
            if ((resourceId & 0xFF0000) == 0) {
                // Composite resource: the first part is resolved recursively, the second appended
                int offsetA = Localiser.indexTable[index];
                int offsetB = Localiser.indexTable[index + 2];
                byte[] mergedA = loadResource(offsetA);
                byte[] mergedB = Localiser.loadBytes(offsetB);
                // When the appended part is absent, the first part is returned alone.
                if (mergedB == null) {
                    return mergedA;
                }
                return ByteUtil.merge(mergedA, mergedB);
            }
        }
        return Localiser.loadBytes(resourceId);
    }
}
