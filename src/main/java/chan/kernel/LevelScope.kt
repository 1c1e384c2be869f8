package chan.kernel

/**
 * Scope selector: the current level, the current and lower levels, or all levels.
 */
enum class LevelScope {
    /**
     * Declared narrowest to widest; reordering changes ordinal and compareTo results.
     */
    CURRENT_LEVEL,
    CURRENT_AND_LOWER_LEVEL,
    ALL_LEVELS
}
