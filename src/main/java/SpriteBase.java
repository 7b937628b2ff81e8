/**
 * Marker type of the sprite sources; it has no members.
 */
public interface SpriteBase {}
