package app.chan.client.chart.indicator

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dzx.chan.client.chart.indicator.boll.BOLLIndicatorConfig
import app.chan.client.chart.model.BollData
import app.chan.client.mobile.MobileCompatibleText
import dzx.chan.client.ext.format.formatNumber

/**
 * 显示BOLL指标信息
 */
@Composable
private fun BoxScope.BOLLInfo(
    currentIndex: Int,
    bollDataProvider: (BOLLIndicatorConfig) -> List<BollData>,
    config: PrimaryChartConfig,
    lineIndex: Int  // 行索引：0, 1, 2...
) {
    // 如果BOLL未显示，不显示信息
    if (!config.bollVisible) return

    // 获取BOLL配置和数据
    val bollConfig = config.bollIndicatorConfig
    // The list is indexed by the same currentIndex as the chart, so it must line up with it one to
    // one.
    val bollDataList = bollDataProvider(bollConfig)

    // 检查当前索引的有效性
    if (currentIndex < bollConfig.period - 1 || currentIndex >= bollDataList.size) return

    // 获取当前BOLL数据
    val currentData = bollDataList[currentIndex]

    // 格式化BOLL信息
    // 根据行索引动态调整垂直位置
    // 每行间距为16dp，从顶部向下排列
    val verticalOffset = 2 + (lineIndex * 16)

    // Rows are 16dp apart from a 2dp top inset, so lineIndex 2 gives top = 2 + 32 = 34dp.
    val modifier = Modifier
        .align(Alignment.TopStart)
        .padding(start = 48.dp, top = verticalOffset.dp)

    val annotatedString = buildAnnotatedString {
        withStyle(
            SpanStyle(
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = MaterialTheme.typography.bodySmall.fontSize
            )
        ) {
            append("BOLL")
        }

        // Each band is added only when its own line is shown. The two leading spaces separate it
        // from the previous entry, and an item still starts with them when the one before it is
        // hidden.
        if (bollConfig.upperVisible)
            withStyle(
                SpanStyle(
                    color = bollConfig.upperLineColor,
                    fontSize = MaterialTheme.typography.bodySmall.fontSize
                )
            ) {
                append("  UP:${currentData.upper.formatNumber(2)}")
            }

        if (bollConfig.middleVisible)
            withStyle(
                SpanStyle(
                    color = bollConfig.middleLineColor,
                    fontSize = MaterialTheme.typography.bodySmall.fontSize
                )
            ) {
                append("  MID:${currentData.middle.formatNumber(2)}")
            }

        if (bollConfig.lowerVisible)
            withStyle(
                SpanStyle(
                    color = bollConfig.lowerLineColor,
                    fontSize = MaterialTheme.typography.bodySmall.fontSize
                )
            ) {
                append("  LOW:${currentData.lower.formatNumber(2)}")
            }
    }

    MobileCompatibleText(
        text = annotatedString,
        modifier = modifier
    )
}

/**
 * 绘制末尾价格标签
 */
@Composable
private fun DrawLstPriceLabel(
    price: Double,
    pctChange: Double,
    yPosition: Float,
    background: Color = Color(0xFFFFD700).copy(alpha = .9f),
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val density = LocalDensity.current
    // Entering the density scope makes toPx() and toDp() available for the offset below.
    with(density) {
        // 价格标签
        val height = 14.dp
        // yPosition is in pixels. The label is lifted by a fixed 14dp, not by its measured
        // two-line height, so its top sits 14dp above yPosition.
        Box(
            modifier = modifier
                .offset(y = (yPosition - height.toPx()).toDp())
                .background(
                    background,
                    shape = RoundedCornerShape(3.dp)
                )
                .padding(horizontal = 4.dp, vertical = 1.dp)
                .pointerInput(Unit) { detectTapGestures(onTap = { onClick() }) },
            contentAlignment = Alignment.TopStart
        ) {
            MobileCompatibleText(
                text = formatPriceLabel(price, pctChange),
                color = Color.White,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                lineHeight = 12.sp
            )
        }
    }
}

/**
 * The price goes on the first line and the percent on the second. Only a value above zero gets an
 * explicit "+", so zero has no sign.
 */
fun formatPriceLabel(
    price: Double, pctChange: Double,
) = "${price.formatNumber(2)}\n${
    pctChange.formatNumber(2).let {
        if (pctChange > 0) "+$it" else it
    }
}%"
