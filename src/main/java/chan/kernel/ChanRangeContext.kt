package chan.kernel

/** The pivot rules a ChanPlanner applies, taken from the pen or segment pivot config. */
data class ChanRangeContext(
    val allLineOverlap: Boolean,
    val enterLeaveSameDirection: Boolean,
    val timeValidityEnabled: Boolean,
)
