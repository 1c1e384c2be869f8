package dzx.chan.client.chart.setting

/**
 * 枢轴位置
 */
enum class PivotPosition {
    /**
     * 位于上方
     */
    UPPER,

    /**
     * 位于中方
     */
    MIDDLE,

    /**
     * 位于下方
     */
    LOWER,
}
