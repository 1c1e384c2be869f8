package app.chan.client.sync

/** 메시지 분류 */
enum class MessageCategory {
    /**
     * Reordering the entries changes their ordinal and compareTo results.
     */
    FEEDBACK,

    MESSAGES,
}
