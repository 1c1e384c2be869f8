package chan.kernel

/** Structural levels: segment and trend. */
enum class SegmentKind {
    /**
     * Reordering entries changes ordinal values and compareTo between SEGMENT and TREND.
     */
    SEGMENT,
    TREND
}
