/*
 * Forwards a pair of chart configs to the primary and secondary chart view models as config-change
 * intents. ChartConfigApplyRef holds both view models and, as a function object, fits any
 * (PrimaryChartConfig, SecondaryChartConfig) -> Unit callback slot. Its invoke goes through
 * applyChartConfigs to the top-level applyFavoriteChartConfigs, which sends the primary intent
 * first and then the secondary one.
 */
package dzx.chan.client.screen.favorite

import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.PrimaryChartConfigIntent
import app.chan.client.chart.indicator.PrimaryChartViewModel
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartIntent
import app.chan.client.chart.indicator.SecondaryChartViewModel

internal class ChartConfigApplyRef(
    private val primary: PrimaryChartViewModel,
    private val secondary: SecondaryChartViewModel,
) : (PrimaryChartConfig, SecondaryChartConfig) -> Unit {

    override fun invoke(primaryConfig: PrimaryChartConfig, secondaryConfig: SecondaryChartConfig) =
        applyChartConfigs(primaryConfig, secondaryConfig)

    private fun applyChartConfigs(primaryConfig: PrimaryChartConfig, secondaryConfig: SecondaryChartConfig) {
        applyFavoriteChartConfigs(primary, secondary, primaryConfig, secondaryConfig)
    }

}

/** The configs go in as the user's own changes: applied, saved in the preferences and synced. */
internal fun applyFavoriteChartConfigs(primary: PrimaryChartViewModel, secondary: SecondaryChartViewModel, primaryConfig: PrimaryChartConfig, secondaryConfig: SecondaryChartConfig) {
    primary.onIntent(PrimaryChartConfigIntent.PrimaryConfigChange(primaryConfig))
    // Sent only after the primary call returns. The secondary view model takes intents through
    // handleIntent, while the primary uses onIntent.
    secondary.handleIntent(SecondaryChartIntent.ChangeConfig(secondaryConfig))
}
