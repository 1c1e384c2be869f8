/*
 * Renders rows of tappable indicator labels for the primary and secondary charts. Each label's
 * style shows whether that indicator is visible in the config passed in, and a tap sends a toggle
 * intent to the matching view model. Both rows list the enum entries whose switchVisible is true,
 * in declaration order. The primary row also gates VIP-only indicators, calling
 * onVipFeatureBlocked instead of toggling while the feature is off.
 */
package chan.client.chart

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dzx.chan.client.chart.enum.PrimaryChartIndicatorType
import dzx.chan.client.chart.enum.SecondaryChartIndicatorType
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.PrimaryChartConfigIntent
import app.chan.client.chart.indicator.PrimaryChartViewModel
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartIntent
import app.chan.client.chart.indicator.SecondaryChartViewModel
import dzx.chan.client.constant.ColorConstant
import app.chan.client.mobile.MobileCompatibleText
import dzx.chan.client.userinfo.AppVerticalDivider
import app.chan.client.util.RecompositionLogger

@Composable
fun IndicatorSwitchItem(
    title: String,
    checked: Boolean,
    onClick: () -> Unit
) {
    // Padding comes before clickable in the chain, so the padded margin is not part of the tap
    // target, while fillMaxHeight stretches the target to the row's height.
    Box(
        modifier = Modifier
            .padding(horizontal = 4.dp, vertical = 1.dp)
            .fillMaxHeight()
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        MobileCompatibleText(
            title,
            style = ColorConstant.getTextStyle(checked)
        )
    }
    // A divider follows every item, including the last, so each row ends with one.
    AppVerticalDivider()
}

@Composable
fun PrimaryIndicatorSwitchItems(
    primaryChartConfig: PrimaryChartConfig,
    primaryChartViewModel: PrimaryChartViewModel,
    vipFeatureEnabled: Boolean = true,
    onVipFeatureBlocked: () -> Unit = {},
) {
    // Logs each recomposition of the primary row under this tag.
    RecompositionLogger.log("PrimaryIndicatorSwitchItems")
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        PrimaryChartIndicatorType.entries.filter { it.switchVisible }
            .forEach { indicatorType ->
                // Indicators behind a VIP feature show as unchecked while the feature is off.
                val visible = primaryChartConfig.getVisible(indicatorType) &&
                    (!indicatorType.requiresVipFeature() || vipFeatureEnabled)
                IndicatorSwitchItem(
                    title = indicatorType.title,
                    checked = visible,
                ) {
                    // This check matches the condition used for visible, so a blocked indicator
                    // both shows as unchecked and keeps its stored visibility unchanged.
                    if (indicatorType.requiresVipFeature() && !vipFeatureEnabled) {
                        onVipFeatureBlocked()
                        // The labeled return leaves only the click lambda, so no toggle intent is
                        // sent.
                        return@IndicatorSwitchItem
                    }
                    primaryChartViewModel.onIntent(
                        PrimaryChartConfigIntent.toggleIndicatorVisible(
                            indicatorType
                        )
                    )
                }
            }
    }
}

/**
 * Unlike the primary row, there is no VIP gating here, and checked is the config's visibility as
 * it is.
 */
@Composable
fun SecondaryIndicatorSwitchItems(
    secondaryChartConfig: SecondaryChartConfig,
    secondaryChartViewModel: SecondaryChartViewModel,
) {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        SecondaryChartIndicatorType.entries.filter { it.switchVisible }
            .forEach { indicatorType ->
                val visible = secondaryChartConfig.getVisible(indicatorType)
                IndicatorSwitchItem(
                    title = indicatorType.title,
                    checked = visible,
                ) {
                    // The secondary view model takes intents through handleIntent, not onIntent.
                    secondaryChartViewModel.handleIntent(
                        SecondaryChartIntent.toggleIndicatorVisible(
                            indicatorType
                        )
                    )
                }
            }
    }
}
