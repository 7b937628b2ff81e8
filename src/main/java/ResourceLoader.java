/**
 * Returns a resource's bytes through Localiser, except for ids that select a composite, whose
 * bytes are joined from two parts named in Localiser.indexTable.
 */
public final class ResourceLoader {
    public static byte[] loadResource(int resourceId) {
        // Bits 24-28 pick the family; e.g. 0x06001234 has index 0x1234 and middle byte 0, so it
        // takes the composite path.
        if ((resourceId & 0x1F000000) == 0x06000000) {
            int index = resourceId & 0x7FFF;
            if ((resourceId & 0xFF0000) == 0) {
                // Composite resource: the first part is resolved recursively, the second appended
                int firstId = Localiser.indexTable[index];
                int secondId = Localiser.indexTable[index + 2];
                byte[] firstPart = loadResource(firstId);
                byte[] secondPart = Localiser.loadBytes(secondId);
                // With no second part, the first part is returned unchanged.
                if (secondPart == null) {
                    return firstPart;
                }
                return ByteUtil.merge(firstPart, secondPart);
            }
        }
        return Localiser.loadBytes(resourceId);
    }
}
