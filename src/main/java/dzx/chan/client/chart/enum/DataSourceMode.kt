package dzx.chan.client.chart.enum

/**
 * 数据源模式。
 */
enum class DataSourceMode {
    /** 实时数据 */
    REALTIME,

    /** 历史数据 */
    HISTORY,

    /** 录制数据 */
    RECORDED
}
