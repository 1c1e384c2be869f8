/*
 * Two chart panels, primary and secondary, each with a display label.
 */
package dzx.chan.client.userinfo

internal enum class ChartPanel(val label: String) {
    PRIMARY("主图参数"),
    SECONDARY("副图参数")
}
