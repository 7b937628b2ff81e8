/**
 * Declares a SpriteBase subtype that adds no members of its own.
 */
public interface SpriteSource extends SpriteBase {}
