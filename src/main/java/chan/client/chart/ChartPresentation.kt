/*
 * Holds optional overrides for how a chart is shown and applies them on top of default configs;
 * each apply or resolve method hands back its input or default unchanged when the matching
 * override is null. The fraction check is exclusive, so 0f and 1f are rejected at construction.
 * The timeline flag is applied after the secondary style function, so it wins over whatever that
 * function sets.
 */
package chan.client.chart

import androidx.compose.runtime.Immutable
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartConfig

@Immutable
data class ChartPresentation(
    val secondaryFraction: Float? = null,
    val timelineVisible: Boolean? = null,
    val timeShareAdaptiveLabels: Boolean = false,
    val primaryStyle: ((PrimaryChartConfig) -> PrimaryChartConfig)? = null,
    val secondaryStyle: ((SecondaryChartConfig) -> SecondaryChartConfig)? = null,
) {
    init {
        if (secondaryFraction != null) {
            require(secondaryFraction > 0f && secondaryFraction < 1f) {
                "副图占比必须介于 0 和 1 之间"
            }
        }
    }

    fun applyPrimaryStyle(config: PrimaryChartConfig): PrimaryChartConfig =
        primaryStyle?.invoke(config) ?: config

    fun applySecondaryStyle(config: SecondaryChartConfig): SecondaryChartConfig {
        val styled = secondaryStyle?.invoke(config) ?: config
        // A copy is made only when the flag differs, otherwise the styled config itself is
        // returned.
        return if (timelineVisible != null && timelineVisible != styled.timeVisible) {
            styled.copy(timeVisible = timelineVisible)
        } else {
            styled
        }
    }

    fun resolveSecondaryFraction(defaultValue: Float): Float = secondaryFraction ?: defaultValue
}
