package chan.kernel

/** Persistent cache for the one unfinished pen tail. */
data class IncrementalPenTail(
    val basis: Pen,
    val maxGroup: Int,
    val minGroup: Int,
    val endGroup: Int,
    val oppositeGroup: Int?,
    val lockedAt: Int?,
)
