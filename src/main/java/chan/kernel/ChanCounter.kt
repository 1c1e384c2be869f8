package chan.kernel

/** Work counters shared by the buy/sell analyzer and the segmenter of one pipeline. */
class ChanCounter {
    var pivotCount: Long = 0L
    var evaluations: Long = 0L
    var operations: Long = 0L
}
