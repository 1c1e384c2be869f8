package dzx.chan.client.chart.draw

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import trading.chan.client.chart.coordinate.IntervalNestingIconCoordinate
import trading.chan.client.chart.coordinate.PenPivotCoordinate
import trading.chan.client.chart.coordinate.SegmentPivotCoordinate
import dzx.chan.client.chart.enum.MarketColorMode
import dzx.chan.client.chart.enum.UpCandleStyle
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.chart.model.IntervalNestingHighlightType
import app.chan.client.mobile.drawText

// Chart overlay painter: draws the nesting markers, rectangle outlines and
// highlights for the interval nestings.
object ChartOverlayPainter {

  private val accentColor = Color(0xFF5B5CE2)

  /**
   * Draws a start and an end marker for each nesting, each joined to its candle by a line. It then
   * reports the marker rects through onDrawCoordinates.
   */
  fun drawNestingMarkers(
    scope: DrawScope,
    state: ChartSharedState,
    textMeasurer: TextMeasurer,
    onDrawCoordinates: (List<IntervalNestingIconCoordinate>) -> Unit
  ) {
    val nestings = state.intervalNestings
    val markets = state.markets
    if (markets.isEmpty()) {
      return
    }

    val coordinates = mutableListOf<IntervalNestingIconCoordinate>()

    nestings.forEachIndexed { index, nesting ->
      val startIndex = nesting.startIndex
      val endIndex = nesting.endIndex
      // Nestings with a missing index or an index outside the markets are skipped and add no
      // coordinates, so the list passed on can be shorter than the nesting list.
      if (startIndex == null || endIndex == null || startIndex < 0 || endIndex >= markets.size) {
        return@forEachIndexed
      }

      val startMarket = markets[startIndex]
      val endMarket = markets[endIndex]
      // Equal closes count as not positive, so they get the falling layout.
      val isPositive = endMarket.close > startMarket.close

      val contentStartX = state.marginTop.x
      val startY = state.marginTop.y
      val cellUnit = state.baseLineSizeType.cellWidth
      val availableHeight = state.chartSize.height * state.rightBlankRatio.height
      val minPrice = state.indexRange.minPrice
      val rangePrice = state.indexRange.priceSpan

      val standardSize = defaultMarkerSize(scope)
      val halfMarkerWidth = standardSize.width / 2f
      val markerRadius = CornerRadius(with(scope) { 6.dp.toPx() })
      val lineWidth = ChartDimens.strokeWidth(scope, 2f)
      val blankSize = state.baseLineSizeType.blankWidth
      val align = blankSize / 4
      // Center of the candle cell, shifted left by a quarter of the blank width
      val x1 = startIndex * cellUnit + contentStartX + cellUnit / 2 - align
      val iconX1 = x1 - halfMarkerWidth

      val x2 = endIndex * cellUnit + contentStartX + cellUnit / 2 - align
      val iconX2 = x2 - halfMarkerWidth


      val indexInterval1 = ((startMarket.low - minPrice) / rangePrice)
      val indexInterval2 = ((startMarket.high - minPrice) / rangePrice)

      val lowMarketY = (availableHeight * (1 - indexInterval1)).toFloat() + startY
      val highMarketY = (availableHeight * (1 - indexInterval2)).toFloat() + startY

      val indexInterval3 = ((endMarket.low - minPrice) / rangePrice)
      val indexInterval4 = ((endMarket.high - minPrice) / rangePrice)

      val lowMarket2Y = (availableHeight * (1 - indexInterval3)).toFloat() + startY
      val highMarket2Y = (availableHeight * (1 - indexInterval4)).toFloat() + startY

      val startRectangleY: Float
      val endRectangleY: Float


      // On a rise, the start marker sits 10 px below the start candle's low and the end marker's
      // bottom edge sits 10 px above the end candle's high. A fall mirrors this.
      if (isPositive) {
        startRectangleY = lowMarketY + 10
        endRectangleY = highMarket2Y - standardSize.height - 10
      } else {
        startRectangleY = highMarketY - standardSize.height - 10
        endRectangleY = lowMarket2Y + 10
      }


      val color=accentColor
      // The line joins the marker edge that faces the candle
      val startLineTop =Offset(x1,if (isPositive) startRectangleY else startRectangleY + standardSize.height)
      val startLineBottom =Offset(x1,if (isPositive) lowMarketY else highMarketY)
      val endLineTop =Offset(x2,if (isPositive) endRectangleY + standardSize.height else endRectangleY)
      val endLineBottom =Offset(x2,if (isPositive) highMarket2Y else lowMarket2Y)

      scope.drawLine(
              color = color,
              start = startLineTop,
              end = startLineBottom,
              strokeWidth = lineWidth
      )

      scope.drawRoundRect(
              color =color,
              topLeft = Offset(iconX1, startRectangleY),
              size = standardSize,
              cornerRadius = markerRadius
      )
      // The white outline is drawn after the fill so it stays visible over the fill's edge.
      scope.drawRoundRect(
              color = Color.White.copy(alpha = 0.95f),
              topLeft = Offset(iconX1, startRectangleY),
              size = standardSize,
              cornerRadius = markerRadius,
              style = Stroke(width = lineWidth)
      )
      // Labels are 1-based and use the nesting's position in the full list, so numbers can skip
      // where a nesting was left out.
      val startText = textMeasurer.measure(
              text = "起${index + 1}",
              style = TextStyle(color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
      )
      val startTextX = iconX1 + (standardSize.width - startText.size.width) / 2f
      val startTextY = startRectangleY + (standardSize.height - startText.size.height) / 2f
      scope.drawText(
              startText,
              topLeft = Offset(startTextX, startTextY)
      )



      scope.drawLine(
              color = color,
              start = endLineTop,
              end = endLineBottom,
              strokeWidth = lineWidth
      )
      scope.drawRoundRect(
              color =color,
              topLeft = Offset(iconX2, endRectangleY),
              size = standardSize,
              cornerRadius = markerRadius
      )
      scope.drawRoundRect(
              color = Color.White.copy(alpha = 0.95f),
              topLeft = Offset(iconX2, endRectangleY),
              size = standardSize,
              cornerRadius = markerRadius,
              style = Stroke(width = lineWidth)
      )
      val endText = textMeasurer.measure(
              text = "止${index + 1}",
              style = TextStyle(color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
      )
      val endTextX = iconX2 + (standardSize.width - endText.size.width) / 2f
      val endTextY = endRectangleY + (standardSize.height - endText.size.height) / 2f
      scope.drawText(
              endText,
              topLeft = Offset(endTextX, endTextY)
      )

      // These rects match the drawn markers exactly, so hits on the returned coordinates line up
      // with what is on screen. Each nesting adds its start entry before its end entry.
      coordinates += IntervalNestingIconCoordinate(
              rect = Rect(Offset(iconX1, startRectangleY), standardSize),
              nestingIndex = index,
              isStart = true,
              isPositive = isPositive
      )
      coordinates += IntervalNestingIconCoordinate(
              rect = Rect(Offset(iconX2, endRectangleY), standardSize),
              nestingIndex = index,
              isStart = false,
              isPositive = isPositive
      )
    }

    // This runs once per draw, even with an empty list. It is not called when there are no
    // markets.
    onDrawCoordinates(coordinates)
  }

  /**
   * Draws a 4 dp white ring over a marker's rect, with the same 6 dp corner radius as the markers.
   */
  fun drawRectOutline(scope: DrawScope, state: ChartSharedState, marker: IntervalNestingIconCoordinate) {
    scope.drawRoundRect(
      color = Color.White,
      topLeft = marker.rect.topLeft,
      size = marker.rect.size,
      cornerRadius = CornerRadius(with(scope) { 6.dp.toPx() }),
      style = Stroke(width = with(scope) { 4.dp.toPx() })
    )
  }

  fun drawHighlights(
    scope: DrawScope,
    state: ChartSharedState,
    config: PrimaryChartConfig,
    mainMarketColorMode: MarketColorMode,
    upCandleStyle: UpCandleStyle
  ) {
    // distinct() drops equal sources, so a highlight shared by several nestings is drawn once.
    val highlights = state.intervalNestings
      .mapNotNull { it.highlightSource }
      .distinct()
    if (highlights.isEmpty()) {
      return
    }
    // Empty rect for the pivot coordinates built below
    val emptyRect = Rect(0f, 0f, 0f, 0f)
    highlights.forEach { highlight ->
      when (highlight.type) {
        IntervalNestingHighlightType.PEN -> drawPenSegment(scope, state, config.pen, highlight.index)
        IntervalNestingHighlightType.TREND -> TrendRenderer.drawHighlight(scope, state, config.trend, highlight.index)
        IntervalNestingHighlightType.KLINE -> drawCandle(scope, state, config.lineType, mainMarketColorMode, upCandleStyle, highlight.index)
        IntervalNestingHighlightType.PEN_PIVOT -> drawPenPivot(
          scope,
          state,
          config.penPivot,
          PenPivotCoordinate(emptyRect, highlight.index, highlight.expanded, highlight.childIndex)
        )
        IntervalNestingHighlightType.SEGMENT -> drawSegmentCoordinate(scope, state, config.segment, highlight.index)
        IntervalNestingHighlightType.SEGMENT_PIVOT -> drawSelectedPivot(
          scope,
          state,
          config.segmentPivot,
          SegmentPivotCoordinate(emptyRect, highlight.index, highlight.expanded, highlight.childIndex)
        )
      }
    }
  }

}
