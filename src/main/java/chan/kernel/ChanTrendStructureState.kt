/*
 * Immutable snapshot of input segments, pens, a segmenter state and resulting trends; collections
 * default empty.
 */
package chan.kernel

data class ChanTrendStructureState(
    val input: ChanVector<Segment2> = ChanVector.empty(),
    val pens: ChanVector<Pen> = ChanVector.empty(),
    val sequence: PenStrokeSegmenter.State = PenStrokeSegmenter.State(),
    val output: List<Trend> = emptyList()
)
