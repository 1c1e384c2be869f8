package dzx.chan.client.chart.enum

/**
 * Chooses between the time-share line and the candlestick chart.
 */
enum class ChartViewType {
    /**
     * 分时线
     */
    TIME_SHARE,

    /**
     * K 线
     */
    KLINE
}
