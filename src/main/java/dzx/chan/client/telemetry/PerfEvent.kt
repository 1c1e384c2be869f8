/*
 * Lists the kinds of performance event, grouped by source: MQTT messages, engine quote batches,
 * compose frames, the time-share chart, the mobile favorites page, chart data preparation, and
 * engine selection with snapshot reuse.
 */
package dzx.chan.client.telemetry

/**
 * telemetry 中的性能事件列表。
 */
enum class PerfEvent {
    // MQTT 消息链路。
    MqttReceived,
    MqttDelivered,
    MqttDispatchFailed,
    QuoteRejected,

    // 引擎批处理事件。
    QuoteBatchProcessed,
    QuoteBatchFailure,

    // UI compose 帧统计。
    ComposeFrame,

    // 分时图。
    TimeSharePaused,

    // 移动端自选页。
    MobileFavoriteEntered,
    MobileFavoriteLeft,
    MobileFavoriteBodyDrawn,
    MobileFavoriteNavigationDrawn,

    // 图表数据准备链路。
    ChartSelectionStarted,
    ChartDataReady,
    ChartStructureReady,
    ChartCalculationStarted,
    ChartCalculationPublished,

    // 指标计算引擎选择与快照复用。
    ChartFullEngineSelected,
    ChartIncrementalEngineSelected,
    ChartSnapshotConverted,
    ChartSnapshotMarketsReused,
    ChartSnapshotCalculationReused,
    /**
     * Adding entries at the end keeps existing ordinals unchanged; inserting elsewhere shifts
     * every later ordinal.
     */
    ChartSnapshotPriceApplied,
}
