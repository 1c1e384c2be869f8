package dzx.chan.client.chart.model

import androidx.compose.runtime.Stable
import androidx.lifecycle.ViewModel
import trading.chan.client.chart.coordinate.KlineCoordinate
import trading.chan.client.chart.coordinate.PenCoordinate
import trading.chan.client.chart.coordinate.PenPivotCoordinate
import trading.chan.client.chart.coordinate.SegmentCoordinate
import trading.chan.client.chart.coordinate.SegmentPivotCoordinate
import trading.chan.client.chart.coordinate.TrendCoordinate

// Two helpers that map a value to the index of the first matching coordinate kind
// or chart action kind at or after the given start index; -1 for null, and the
// number of cases when nothing matches.
@Stable
class ChartViewModel() : ViewModel() {

  /**
   * Returns the first case index at or after foo2 whose type foo has. For example, a PenCoordinate
   * gives 1 when foo2 is 0 or 1, but 6 when foo2 is 2.
   */
  private fun coordinateCaseIndex(foo: Any?, foo2: Int): Int {
    // Null gives -1 whatever foo2 is.
    return if (foo == null) -1
    else {
      // Branches are tried in order, so a value matching several types takes the lowest allowed
      // index.
      when {
        foo is KlineCoordinate && foo2 <= 0 -> 0
        foo is PenCoordinate && foo2 <= 1 -> 1
        foo is SegmentCoordinate && foo2 <= 2 -> 2
        foo is TrendCoordinate && foo2 <= 3 -> 3
        foo is PenPivotCoordinate && foo2 <= 4 -> 4
        foo is SegmentPivotCoordinate && foo2 <= 5 -> 5
        else -> 6
      }
    }
  }

  /**
   * Same scheme over ChartAction kinds, with 9 when nothing matches.
   */
  private fun actionCaseIndex(foo: Any?, foo2: Int): Int {
    return if (foo == null) -1
    else {
      when {
        foo is ChartAction.InitMarketData && foo2 <= 0 -> 0
        foo is ChartAction.LoadMarketData && foo2 <= 1 -> 1
        foo is ChartAction.LoadLocalMarketData && foo2 <= 2 -> 2
        foo is ChartAction.ChangeKlineFreq && foo2 <= 3 -> 3
        foo is ChartAction.ChangeAdjustmentType && foo2 <= 4 -> 4
        foo is ChartAction.ChangePrimaryChartConfig && foo2 <= 5 -> 5
        foo is ChartAction.ChangeSecondaryChartConfig && foo2 <= 6 -> 6
        foo is ChartAction.ChangeInitialPercentage && foo2 <= 7 -> 7
        foo is ChartAction.HandleMqttMsg && foo2 <= 8 -> 8
        else -> 9
      }
    }
  }
}
