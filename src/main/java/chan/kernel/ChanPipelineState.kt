/*
 * Holds the state of every chan analysis stage in one immutable value: kline and MACD state, pens
 * and segments with separate confirmed lists, movement units, four kinds of pivot state, trends,
 * pen and segment signals, and divergence points.
 */
package chan.kernel

/**
 * Every field has an empty default, so ChanPipelineState() is a blank starting state; because all
 * fields are vals, a step produces a new state through copy instead of changing this one.
 */
internal data class ChanPipelineState(
    val klines: IncrementalKlinePenState = IncrementalKlinePenState(),
    val macd: IncrementalMacdState = IncrementalMacdState(),
    val pens: ChanVector<Pen> = ChanVector.empty(),
    val confirmedPens: ChanVector<Pen> = ChanVector.empty(),
    val simple: Tracker.State = Tracker.State(),
    val strict: PenStrokeSegmenter.State = PenStrokeSegmenter.State(),
    val segments: ChanVector<Segment2> = ChanVector.empty(),
    val confirmedSegments: ChanVector<Segment2> = ChanVector.empty(),
    val penUnits: ChanVector<ChanMovement> = ChanVector.empty(),
    val segmentUnits: ChanVector<ChanMovement> = ChanVector.empty(),
    val loosePivots: ChanPivotScannerState = ChanPivotScannerState(),
    val boundedPivots: ChanBoundedPivotState = ChanBoundedPivotState(),
    val segmentPivots: ChanPivotScannerState = ChanPivotScannerState(),
    val trendPivots: ChanTrendPivotState = ChanTrendPivotState(),
    val trendStructureState: ChanTrendStructureState = ChanTrendStructureState(),
    val ownedSegmentPivots: ChanVector<Pivot> = ChanVector.empty(),
    val trends: List<Trend> = emptyList(),
    val penSignals: ChanAnalyzer.AnalysisState = ChanAnalyzer.AnalysisState(),
    val segmentSignals: ChanAnalyzer.AnalysisState = ChanAnalyzer.AnalysisState(),
    val divergences: ChanVector<SegmentDivergencePoint> = ChanVector.empty(),
    val trendDivergences: ChanVector<SegmentDivergencePoint> = ChanVector.empty(),
)
