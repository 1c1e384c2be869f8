package app.chan.client.monitor

import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartConfig

class ChartConfigTriple {
    // The Long value only triggers a new emission and is not part of the result.
    suspend operator fun invoke(
        primaryConfig: PrimaryChartConfig,
        secondaryConfig: SecondaryChartConfig,
        followLatest: Boolean,
        trigger: Long
    ): Triple<PrimaryChartConfig, SecondaryChartConfig, Boolean> {
        // Trigger is ignored, so a new trigger with equal configs yields an equal Triple.
        return Triple(primaryConfig, secondaryConfig, followLatest)
    }
}
