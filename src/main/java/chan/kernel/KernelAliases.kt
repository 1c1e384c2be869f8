package chan.kernel

// Names the chart code outside the kernel uses for kernel types.
typealias MarketData2 = MarketData
typealias ChanResult = Chan
typealias PrimaryChartConfig2 = PrimaryChartConfig
typealias SecondaryChartConfig2 = SecondaryChartConfig
typealias PenConfig2 = PenConfig
typealias SegmentPivotConfig2 = SegmentPivotConfig
typealias FibonacciIndicatorConfig2 = FibonacciIndicatorConfig
typealias MacdConfig = MACDIndicatorConfig
