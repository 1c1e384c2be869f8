/*
 * Defines the intents the secondary chart accepts: singleton toggles, one per indicator type, and
 * data classes that carry an explicit visibility flag or a whole new config. The companion factory
 * turns a SecondaryChartIndicatorType into its matching toggle, so callers holding only an enum
 * value can build an intent.
 */
package app.chan.client.chart.indicator

import dzx.chan.client.chart.enum.SecondaryChartIndicatorType

sealed class SecondaryChartIntent{

    companion object {

        fun toggleIndicatorVisible(indicatorType:SecondaryChartIndicatorType):SecondaryChartIntent{
            // The when has no else branch, so a new enum constant will not compile until it is
            // mapped to a toggle here.
            return when(indicatorType){
                SecondaryChartIndicatorType.VOL->ToggleVol
                SecondaryChartIndicatorType.MACD->ToggleMacd
                SecondaryChartIndicatorType.KDJ->ToggleKdj
                SecondaryChartIndicatorType.RSI->ToggleRsi
                SecondaryChartIndicatorType.TIME->ToggleTime
                SecondaryChartIndicatorType.GRID->ToggleGrid
                SecondaryChartIndicatorType.SCALE->ToggleScale
            }
        }
    }

    /**
     * Toggles hold no value, while the Change classes below carry the target state.
     */
    object ToggleVol : SecondaryChartIntent()
    object ToggleMacd : SecondaryChartIntent()
    object ToggleKdj : SecondaryChartIntent()
    object ToggleRsi : SecondaryChartIntent()
    object ToggleTime : SecondaryChartIntent()
    object ToggleGrid : SecondaryChartIntent()
    object ToggleScale : SecondaryChartIntent()
    data class ChangeVolVisible(val visible:Boolean):SecondaryChartIntent()
    data class ChangeRsiVisible(val visible:Boolean):SecondaryChartIntent()
    data class ChangeKdjVisible(val visible:Boolean):SecondaryChartIntent()
    data class ChangeMacdVisible(val visible:Boolean):SecondaryChartIntent()
    data class ChangeScaleVisible(val visible:Boolean):SecondaryChartIntent()
    data class ChangeConfig(val config: SecondaryChartConfig):SecondaryChartIntent()
    /**
     * The default is false, so a call with no argument asks to hide the grid background.
     */
    data class ChangeGridBackgroundVisible(val visible:Boolean = false):SecondaryChartIntent()
}
