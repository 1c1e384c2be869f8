package chan.kernel

/**
 * 主图显示配置，控制缠论结构的精确显示控制，和指示区的显示控制
 * */
data class PrimaryChartConfig(
    val pen: PenConfig = PenConfig(),
    val segment: SegmentConfig2 = SegmentConfig2(),
    val penPivot: PenPivotConfig2 = PenPivotConfig2(),
    val segmentPivot: SegmentPivotConfig = SegmentPivotConfig(),
    /////////////////////////////////////////////////////////////////////
    //       一类买点,二类买点,三类买点,一类卖点,二类卖点，三类卖点
    /////////////////////////////////////////////////////////////////////
    val buy1PointVisible: Boolean = false,
    val buy2PointVisible: Boolean = false,
    val buy3PointVisible: Boolean = false,
    val sell1PointVisible: Boolean = false,
    val sell2PointVisible: Boolean = false,
    val sell3PointVisible: Boolean = false,
    ////////////////////////////////////////////////////////////////////
    //         斐波那契线
    ////////////////////////////////////////////////////////////////////
    val fibonacciVisible: Boolean = false,
    ///////////////////////////////////////////////////////////////////
    //         指标区域
    ///////////////////////////////////////////////////////////////////
    val fibonacciIndicatorConfig: FibonacciIndicatorConfig = FibonacciIndicatorConfig(),
    val segmentTopDivergence: SegmentDivergenceConfig2 = SegmentDivergenceConfig2(),
    val segmentBottomDivergence: SegmentDivergenceConfig2 = SegmentDivergenceConfig2(),
    val trendVisible: Boolean = false
)
