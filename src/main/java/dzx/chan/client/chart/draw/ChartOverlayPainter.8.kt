package dzx.chan.client.chart.draw

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.mobile.drawText
import trading.chan.client.chart.coordinate.IntervalNestingLabelCoordinate
import trading.chan.client.chart.coordinate.RectCoordinate

object ChartOverlayPainter {

    private val accentColor = Color(0xFF5B5CE2)

    fun intervalBounds(
        state: ChartSharedState,
        startIndex: Int?,
        endIndex: Int?,
    ): Pair<Float, Float>? {
        val start = startIndex ?: return null
        val end = endIndex ?: return null
        // Returns null when either index is missing or outside markets, so callers skip that
        // interval instead of drawing it.
        if (start !in state.markets.indices || end !in state.markets.indices) return null

        val lineSpacing = state.baseLineSizeType.spacing()
        if (lineSpacing <= 0f) return null

        // The two indices may come in either order; the left edge always uses the smaller one.
        val minIndex = minOf(start, end)
        val maxIndex = maxOf(start, end)
        // Example: spacing 10 and bar width 8 give an offset of 5 - 2 = 3, so index 4 maps to
        // marginTop.width + 43.
        val horizontalOffset = lineSpacing / 2 - state.baseLineSizeType.barWidth() / 4
        val chartMarginTop = state.marginTop.width
        val startX = chartMarginTop + minIndex * lineSpacing + horizontalOffset
        val endX = chartMarginTop + maxIndex * lineSpacing + horizontalOffset
        return startX to endX
    }

    fun buildIntervalRects(
        state: ChartSharedState,
        measuredWidth: Float,
        measuredHeight: Float,
    ): List<RectCoordinate> {
        if (measuredWidth <= 0f || measuredHeight <= 0f || state.markets.isEmpty()) return emptyList()

        return buildList {
            // Each id is the interval's position in intervalNestings, not in the result list, so
            // ids stay stable when intervals are skipped. drawIntervals uses the same ids for its
            // labels.
            state.intervalNestings.forEachIndexed { index, interval ->
                val bounds = intervalBounds(state, interval.startIndex, interval.endIndex) ?: return@forEachIndexed
                val (startX, endX) = bounds
                // Intervals entirely off-screen are dropped; partly visible ones are clipped to
                // [0, measuredWidth].
                if (endX < 0f || startX > measuredWidth) return@forEachIndexed

                val left = startX.coerceIn(0f, measuredWidth)
                val right = endX.coerceIn(0f, measuredWidth)
                if (right < left) return@forEachIndexed

                add(
                    RectCoordinate(
                        rect = Rect(
                            left = left,
                            top = 0f,
                            right = right,
                            bottom = measuredHeight,
                        ),
                        id = index,
                    )
                )
            }
        }
    }

    fun drawIntervals(
        scope: DrawScope,
        state: ChartSharedState,
        textMeasurer: TextMeasurer,
        onLabelsLayout: (List<IntervalNestingLabelCoordinate>) -> Unit,
    ) {
        // The callback still runs with an empty list, so no earlier label layouts survive a state
        // with nothing to draw.
        if (state.markets.isEmpty() || state.baseLineSizeType.spacing() <= 0f) {
            onLabelsLayout(emptyList())
            return
        }

        val boundaryLineWidth = with(scope) { 2.dp.toPx() }
        val labelPaddingHorizontal = with(scope) { 10.dp.toPx() }
        val labelHeight = with(scope) { 22.dp.toPx() }
        val labelTopInset = with(scope) { 8.dp.toPx() }
        val labelRowSpacing = with(scope) { 26.dp.toPx() }
        val markerWidth = with(scope) { 20.dp.toPx() }
        val markerSize = with(scope) { 7.dp.toPx() }
        val markerStrokeWidth = with(scope) { 1.5.dp.toPx() }

        val labelLayouts = mutableListOf<IntervalNestingLabelCoordinate>()
        state.intervalNestings.forEachIndexed { index, interval ->
            val startIndex = interval.startIndex ?: return@forEachIndexed
            val endIndex = interval.endIndex ?: return@forEachIndexed
            val bounds = intervalBounds(state, startIndex, endIndex) ?: return@forEachIndexed
            val (startX, endX) = bounds
            if (endX < 0f || startX > scope.size.width) return@forEachIndexed

            // Only the fill is clamped to the canvas; the boundary lines use the raw x values and
            // may fall off-screen.
            val left = startX.coerceAtLeast(0f)
            val right = endX.coerceAtMost(scope.size.width)

            scope.drawRect(
                color = accentColor.copy(alpha = 0.10f),
                topLeft = Offset(left, 0f),
                size = Size((right - left).coerceAtLeast(0f), scope.size.height),
            )
            scope.drawLine(
                color = accentColor.copy(alpha = 0.95f),
                start = Offset(startX, 0f),
                end = Offset(startX, scope.size.height),
                strokeWidth = boundaryLineWidth,
            )
            scope.drawLine(
                color = accentColor.copy(alpha = 0.95f),
                start = Offset(endX, 0f),
                end = Offset(endX, scope.size.height),
                strokeWidth = boundaryLineWidth,
            )

            val labelText = "区间 ${index + 1}"
            val measuredLabel = textMeasurer.measure(
                text = labelText,
                style = TextStyle(
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
            // Total width is the text, padding on both sides, and a trailing slot reserved for the
            // cross mark.
            val labelWidth = measuredLabel.size.width +
                labelPaddingHorizontal * 2f +
                markerWidth
            // Centres the label over the interval, then keeps it 2px inside the canvas. The upper
            // bound is raised to at least 2 so coerceIn never gets max < min, which would throw,
            // when the label is wider than the canvas.
            val labelLeft = ((startX + endX - labelWidth) / 2f)
                .coerceIn(2f, (scope.size.width - labelWidth - 2f).coerceAtLeast(2f))
            // Labels cycle through four rows so neighbouring intervals don't overlap. Index 5
            // lands in row 1, at 8dp + 26dp from the top.
            val labelTop = labelTopInset + (index % 4) * labelRowSpacing
            scope.drawRoundRect(
                color = accentColor.copy(alpha = 0.92f),
                topLeft = Offset(labelLeft, labelTop),
                size = Size(labelWidth, labelHeight),
                cornerRadius = CornerRadius(labelHeight / 2f),
            )
            scope.drawText(
                measuredLabel,
                topLeft = Offset(
                    labelLeft + labelPaddingHorizontal,
                    labelTop + (labelHeight - measuredLabel.size.height) / 2f,
                ),
            )

            // Cross mark in the trailing area of the label
            val markerLeftCenterX = labelLeft + labelWidth - markerWidth / 2f
            val markerCenterY = labelTop + labelHeight / 2f
            val markerHalf = markerSize / 2f
            scope.drawLine(
                color = Color.White,
                start = Offset(markerLeftCenterX - markerHalf, markerCenterY - markerHalf),
                end = Offset(markerLeftCenterX + markerHalf, markerCenterY + markerHalf),
                strokeWidth = markerStrokeWidth,
            )
            scope.drawLine(
                color = Color.White,
                start = Offset(markerLeftCenterX + markerHalf, markerCenterY - markerHalf),
                end = Offset(markerLeftCenterX - markerHalf, markerCenterY + markerHalf),
                strokeWidth = markerStrokeWidth,
            )

            labelLayouts += IntervalNestingLabelCoordinate(
                rect = Rect(
                    left = labelLeft,
                    top = labelTop,
                    right = labelLeft + labelWidth,
                    bottom = labelTop + labelHeight,
                ),
                id = index,
            )
        }

        // Reported once, after every label is drawn, in intervalNestings order with skipped
        // intervals left out.
        onLabelsLayout(labelLayouts)
    }
}
