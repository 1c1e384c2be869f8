/*
 * Describes one pivot zone: its start positions and enter and leave directions are fixed, while
 * its end positions, price bounds, finished flag and confirmation position stay mutable so the
 * zone can be updated in place as it extends.
 */
package chan.kernel

/**
 * As a data class, equals and hashCode include the mutable fields, so changing endIndex or high
 * alters the pivot's hash while it sits in a hashed collection.
 */
data class Pivot(
    /** 中枢区间起始分型位置. */
    val startIndex: Int,
    /** 中枢区间结束分型位置. */
    var endIndex: Int,

    /** 中枢首线起始K线位置. */
    val startLineIndex: Int,
    /** 中枢末线结束K线位置. */
    var endLineIndex: Int,

    /** 中枢高位. */
    var high: Double,
    /** 中枢低位. */
    var low: Double,

    /** 中枢区间最高位. */
    var max: Double,
    /** 中枢区间最低位. */
    var min: Double,

    /** 进入方向. */
    val enterDirection: Direction,
    /** 离开方向. */
    val leaveDirection: Direction,

    /** 子级别中枢. */
    val children: MutableList<Pivot> = mutableListOf(),
    /** 中枢是否已经结束. */
    var finished: Boolean = true,
    /** 中枢区间得到确认时的位置. */
    var confirmedAtIndex: Int? = null,

    /**
     * 中枢真正归属的抽象趋势起点.
     */
    val ownerTrendStartIndex: Int? = null,

    /**
     * 标记该中枢的区间已经跨过趋势边界.
     */
    val crossesTrendBoundary: Boolean = false,

    /**
     * 该中枢归属事实已知时的位置.
     */
    val ownershipKnownAtIndex: Int? = null,
)
