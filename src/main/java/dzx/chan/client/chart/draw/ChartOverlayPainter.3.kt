package dzx.chan.client.chart.draw

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import app.chan.client.chart.indicator.PenConfig
import app.chan.client.chart.model.ChartSharedState
import dzx.chan.client.enum.MarketDirection
import dzx.chan.client.ext.TechnicalIndicators
import app.chan.client.mobile.drawText

/**
 * 画笔（笔图形）绘制器
 */
object ChartOverlayPainter {

    // ─── 画笔（笔图形）绘制 ─────────────────────────

    /**
     * 绘制画笔路径（折线形式，连接画笔首尾点）
     * 起始点 X 对齐入笔 K 线中心，Y 贴近 K 线上下极值
     *
     * @param scope   DrawScope
     * @param state   当前状态
     * @param measurer TextMeasurer（用于绘制文本标签）
     * @param color 文本标签颜色
     * @param config 笔配置
     */
    @JvmStatic
    fun drawPenPath(
        scope: DrawScope,
        state: ChartSharedState,
        measurer: TextMeasurer,
        color: Color,
        config: PenConfig
    ) {
        val markets = state.markets
        val pens = state.chan.pens
        if (pens.isEmpty() || markets.isEmpty()) return

        val idxRange = state.indexRange
        val chartSize = state.chartSize
        val zoom = state.zoom

        val scaledHeight = chartSize.height * zoom.height
        val priceMargin = idxRange.priceMargin
        // Every price is divided by priceMargin, so a zero or negative span draws nothing.
        if (priceMargin <= 0.0) return

        val entryY = state.marginTop.y
        val entryX = state.marginTop.x
        val minPrice = idxRange.minPrice

        // 定位可见笔范围
        val (fromIndex, toIndex) = findVisibleRange(
            "pens",
            pens,
            idxRange,
            { getRangeStartValue(it) },
            { getRangeEndValue(it) }
        )
        if (fromIndex > toIndex) return
        val halfBarW = state.baseLineSizeType.width() / 2
        val spacing = state.baseLineSizeType.spacing()
        // The center of bar i is centerXBase + i * spacing. With width 8, spacing 10 and entryX 0,
        // bar 3 sits at 4 + 30 = 34.
        val centerXBase = entryX + halfBarW
        val lineW = dpToPx(scope, config.lineWidth)

        val path = Path()
        var firstPoint = true
        var prevX = 0f
        var prevY = 0f

        for (i in fromIndex..toIndex) {
            val pen = pens[i]
            val penIndexStart = pen.startIndex
            val penIndexEnd = pen.endIndex
            // Pens whose indices fall outside markets or are reversed are skipped. The path starts
            // at the first valid pen.
            if (penIndexStart < 0 || penIndexEnd >= markets.size || penIndexStart > penIndexEnd) continue

            if (firstPoint) {
                val startX = centerXBase + penIndexStart.toFloat() * spacing
                // An up pen runs from the start bar's low to the end bar's high. A down pen runs
                // from high to low.
                val startY = if (pen.dir == MarketDirection.UP) {
                    // 上升笔：起点从最低点开始
                    val startPrice = markets[penIndexStart].low
                    (scaledHeight - ((startPrice - minPrice) / priceMargin * scaledHeight)).toFloat() + entryY
                } else {
                    // 下降笔：起点从最高点开始
                    val startPrice = markets[penIndexStart].high
                    (scaledHeight - ((startPrice - minPrice) / priceMargin * scaledHeight)).toFloat() + entryY
                }
                path.moveTo(startX, startY)
                prevX = startX
                prevY = startY
                firstPoint = false
            }

            val endX = centerXBase + penIndexEnd.toFloat() * spacing
            val endY = if (pen.dir == MarketDirection.UP) {
                val endPrice = markets[penIndexEnd].high
                (scaledHeight - ((endPrice - minPrice) / priceMargin * scaledHeight)).toFloat() + entryY
            } else {
                val endPrice = markets[penIndexEnd].low
                (scaledHeight - ((endPrice - minPrice) / priceMargin * scaledHeight)).toFloat() + entryY
            }

            // Only pens that are both stable and finished join the solid path. Every other pen is
            // drawn at once as its own dashed line.
            if (pen.isStabled && pen.isFinished) {
                path.lineTo(endX, endY)
                // 画笔端点文字标签：绘制于笔末端（上升笔位于端点上方）
                if (config.textLabelVisible) {
                    val priceText = TechnicalIndicators.formatNumber(pen.endPrice, 2)
                    val textLayout = measurer.measure(priceText, TextStyle(color = color, fontSize = 11.sp))
                    // Labels on up pens are raised by the text height so they sit above the
                    // endpoint. Labels on down pens hang below it.
                    val textYBase = if (MarketDirection.UP == pen.dir) endY - textLayout.size.height else endY
                    scope.drawText(
                        textLayout,
                        topLeft = Offset(endX, textYBase)
                    )
                }
                // 记录本笔端点坐标，供实时笔 dashed 线连接使用
                prevX = endX
                prevY = endY
            } else {
                // 未完成笔：从上一端点到本笔端点逐段绘制虚线；未稳定笔降低透明度并使用更稀疏的虚线
                val notStabled = !pen.isStabled
                val liveColor = if (notStabled) {
                    // With alpha 1.0 the unstable color becomes 0.55.
                    config.color.copy(alpha = config.color.alpha * 0.55f)
                } else {
                    config.color
                }
                // Unstable pens use 3 on, 6 off, which is sparser than the 5 on, 5 off used for
                // stable but unfinished pens.
                val pattern = if (notStabled) floatArrayOf(3f, 6f) else floatArrayOf(5f, 5f)
                scope.drawLine(
                    color = liveColor,
                    start = Offset(prevX, prevY),
                    end = Offset(endX, endY),
                    strokeWidth = lineW,
                    pathEffect = PathEffect.dashPathEffect(pattern, 0f)
                )
                prevX = endX
                prevY = endY
            }
        }

        // 绘制已完成笔的折线
        if (!path.isEmpty) {
            // The solid path is stroked after the loop, so it lies over the dashed segments and
            // labels drawn inside the loop.
            scope.drawPath(
                path = path,
                color = config.color,
                style = Stroke(width = lineW)
            )
        }
    }

    /**
     * 绘制指定索引的单个笔（线宽比普通笔加粗）
     */
    @JvmStatic
    fun drawPenSegment(
        scope: DrawScope,
        state: ChartSharedState,
        config: PenConfig,
        penIndex: Int
    ) {
        val markets = state.markets
        val pens = state.chan.pens
        if (pens.isEmpty() || markets.isEmpty()) return
        // An index outside pens draws nothing.
        if (penIndex < 0 || penIndex >= pens.size) return

        val idxRange = state.indexRange
        val chartSize = state.chartSize
        val zoom = state.zoom

        val scaledHeight = chartSize.height * zoom.height
        val priceMargin = idxRange.priceMargin
        if (priceMargin <= 0.0) return

        val entryY = state.marginTop.y
        val entryX = state.marginTop.x
        val minPrice = idxRange.minPrice
        val halfBarW = state.baseLineSizeType.width() / 2
        val spacing = state.baseLineSizeType.spacing()
        val centerXBase = entryX + halfBarW

        // 线宽比普通笔加粗 2
        val lineW = dpToPx(scope, config.lineWidth + 2)

        val pen = pens[penIndex]
        val penIndexStart = pen.startIndex
        val penIndexEnd = pen.endIndex
        if (penIndexStart < 0 || penIndexEnd >= markets.size || penIndexStart > penIndexEnd) return

        val startX = centerXBase + penIndexStart.toFloat() * spacing
        val startY = if (pen.dir == MarketDirection.UP) {
            (scaledHeight - ((markets[penIndexStart].low - minPrice) / priceMargin * scaledHeight)).toFloat() + entryY
        } else {
            (scaledHeight - ((markets[penIndexStart].high - minPrice) / priceMargin * scaledHeight)).toFloat() + entryY
        }
        val endX = centerXBase + penIndexEnd.toFloat() * spacing
        val endY = if (pen.dir == MarketDirection.UP) {
            (scaledHeight - ((markets[penIndexEnd].high - minPrice) / priceMargin * scaledHeight)).toFloat() + entryY
        } else {
            (scaledHeight - ((markets[penIndexEnd].low - minPrice) / priceMargin * scaledHeight)).toFloat() + entryY
        }
        if (pen.isStabled && pen.isFinished) {
            // 已完成笔：实线
            scope.drawLine(
                color = config.color,
                start = Offset(startX - 1, startY - 1),
                end = Offset(endX + 1, endY + 1),
                strokeWidth = lineW
            )
        } else {
            // 未完成笔：虚线；未稳定笔降低透明度
            val sceltatoColor = if (!pen.isStabled) {
                // The highlighted unstable pen keeps more alpha (0.78) than in drawPenPath (0.55).
                config.color.copy(alpha = config.color.alpha * 0.78f)
            } else {
                // 已稳定但未完成：原色
                config.color
            }
            val pattern = if (!pen.isStabled) floatArrayOf(3f, 6f) else floatArrayOf(5f, 5f)
            scope.drawLine(
                color = sceltatoColor,
                start = Offset(startX - 1, startY - 1),
                end = Offset(endX + 1, endY + 1),
                strokeWidth = lineW,
                pathEffect = PathEffect.dashPathEffect(pattern, 0f)
            )
        }
    }

}
