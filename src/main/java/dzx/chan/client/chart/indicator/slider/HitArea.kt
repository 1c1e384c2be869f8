/*
 * Declares a file-private enum of slider hit-test results, including the no-hit case None.
 */
package dzx.chan.client.chart.indicator.slider

/**
 * slider 上可命中的区域。
 */
private enum class HitArea {
    None,
    StartHandle,
    EndHandle,
    Window
}
