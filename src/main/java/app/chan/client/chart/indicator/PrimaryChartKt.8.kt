package app.chan.client.chart.indicator

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.chart.enum.MarketColorMode
import app.chan.client.chart.model.MarketData
import dzx.chan.client.enum.SecurityType
import app.chan.client.mobile.MobileCompatibleText
import dzx.chan.client.ext.format.chineseWeekdayOf
import dzx.chan.client.ext.format.formatNumber
import dzx.chan.client.window.AdaptiveWindowLocals.LocalWindowProfile
import dzx.chan.client.window.WidthClass

// Popup listing a candle's time, prices, change and volume; outside the expanded
// width class the detail rows are folded and toggled by a click.
@Composable
private fun StockInfoPopup(
    preCandle: MarketData?,
    market: MarketData,
    positionX: Float,
    leftPositionY: Float,
    canvasWidth: Float,
    leftAxisInset: Dp,
    markColor: MarketColorMode,
    securityType: SecurityType,
    klineFreq: KlineFreq,
) {
    val windowProfile = LocalWindowProfile.current
    val compactMode = windowProfile.widthClass != WidthClass.Expanded
    // Keyed on market.time, so the popup folds again whenever the selected candle changes.
    val expandedState = remember(market.time) { mutableStateOf(false) }
    val expanded by expandedState
    // In the expanded width class the details always show; elsewhere they show only after a click.
    val showDetails = !compactMode || expanded

    val density = LocalDensity.current
    val backgroundColor = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.5f)
    val textColor = MaterialTheme.colorScheme.onSecondaryContainer
    val priceColor = markColor.getColor(market.open, market.close)
    // The open is coloured against the previous close. With no previous candle it falls back to
    // market.open, so open is compared with itself.
    val preCloseColor = markColor.getColor(preCandle?.close ?: market.open, market.open)
    // High and low are coloured against this candle's open, not the previous close.
    val highColor = markColor.getColor(market.open, market.high)
    val lowColor = markColor.getColor(market.open, market.low)
    // The weekday is recomputed only when the candle time changes, not on every recomposition.
    val chineseWeekday = remember(market.time) {
        chineseWeekdayOf(market.time)
    }
    val changeColor = markColor.getColor(market.change)

    // Time strings longer than 10 characters get a wider popup. Compact mode uses 140dp or 124dp,
    // against 150dp or 130dp otherwise.
    val labelWidth = when {
        compactMode && market.time.length > 10 -> 140.dp
        compactMode -> 124.dp
        market.time.length > 10 -> 150.dp
        else -> 130.dp
    }
    val gap = 4.dp

    val positionDp = with(density) { positionX.toDp() }
    // This puts the popup's right edge on the canvas's right edge. For example, an 800px canvas at
    // density 2 is 400dp, so a 130dp label starts at 270dp and leftLabelX becomes 266dp.
    val rightLabelX = with(density) { canvasWidth.toDp() } - labelWidth + 0.dp
    val leftLabelX = rightLabelX - gap + 0.dp
    // The alternative slot starts one gap to the right of the left axis inset.
    val rightSelXLabelX = gap + leftAxisInset + 0.dp

    // The popup sits in the top corner slot unless the touch lies under it; then it moves beside the left axis.
    val useCornerSlot = if (positionDp >= leftLabelX && positionDp <= leftLabelX + labelWidth) {
        false
    } else if (positionDp >= rightSelXLabelX && positionDp <= rightSelXLabelX + labelWidth) {
        true
    } else {
        true
    }
    val labelX = if (useCornerSlot) leftLabelX else rightSelXLabelX
    // The corner slot sits 5dp from the top. The slot beside the axis follows leftPositionY, used
    // directly as a dp value.
    val labelY = if (useCornerSlot) Dp(5f) else Dp(leftPositionY + 0f)

    // The offset comes before width and background, so the background moves with the popup. The
    // click area comes before padding, so the padding is tappable too.
    Box(
        modifier = Modifier
            .offset(x = labelX, y = labelY)
            .width(labelWidth)
            .background(backgroundColor)
            .clickable(enabled = compactMode) { expandedState.value = !expandedState.value }
            .padding(4.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Negative spacing makes adjacent rows overlap by 6dp. The Spacer below is also subject to
        // this spacing on both of its sides.
        Column(
            verticalArrangement = Arrangement.spacedBy((-6).dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                MobileCompatibleText(text = market.time, color = textColor, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                MobileCompatibleText(text = chineseWeekday, color = textColor, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(4.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                MobileCompatibleText(text = "开盘价:", color = textColor, fontSize = 11.sp)
                MobileCompatibleText(
                    text = market.open.formatNumber(2),
                    color = preCloseColor,
                    fontSize = 11.sp
                )
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(0.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                MobileCompatibleText(text = "收盘价:", color = textColor, fontSize = 11.sp)
                MobileCompatibleText(
                    text = market.close.formatNumber(2),
                    color = priceColor,
                    fontSize = 11.sp
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                MobileCompatibleText(text = "最高价:", color = textColor, fontSize = 11.sp)
                MobileCompatibleText(
                    text = market.high.formatNumber(2),
                    color = highColor,
                    fontSize = 11.sp
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                MobileCompatibleText(text = "最低价:", color = textColor, fontSize = 11.sp)
                MobileCompatibleText(
                    text = market.low.formatNumber(2),
                    color = lowColor,
                    fontSize = 11.sp
                )
            }
            // Change, percentage, volume and amount appear only when showDetails is true. In
            // compact mode they stay hidden until the popup is tapped.
            if (showDetails) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    MobileCompatibleText(
                        text = "涨跌额:",
                        color = textColor,
                        fontSize = 11.sp
                    )
                    MobileCompatibleText(
                        text = market.change.formatNumber(2),
                        color = changeColor,
                        fontSize = 11.sp
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    MobileCompatibleText(
                        text = "涨跌幅:",
                        color = textColor,
                        fontSize = 11.sp
                    )
                    // The percentage row shows changeAmount, not change, followed by a literal
                    // "%".
                    MobileCompatibleText(
                        text = market.changeAmount.formatNumber(2) + "%",
                        color = changeColor,
                        fontSize = 11.sp
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    MobileCompatibleText(
                        text = "成交量:",
                        color = textColor,
                        fontSize = 11.sp
                    )
                    // How volume and amount are formatted depends on klineFreq.
                    MobileCompatibleText(
                        text = market.formatVolume(klineFreq),
                        color = textColor,
                        fontSize = 11.sp
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    MobileCompatibleText(
                        text = "成交额:",
                        color = textColor,
                        fontSize = 11.sp
                    )
                    MobileCompatibleText(
                        text = market.formatAmount(klineFreq),
                        color = textColor,
                        fontSize = 11.sp
                    )
                }
            }
            // The hint appears only where the click toggle is enabled. Its text follows the
            // current expanded state.
            if (compactMode) {
                MobileCompatibleText(
                    text = if (expanded) "点击收起详情" else "点击查看详情",
                    modifier = Modifier.fillMaxWidth(),
                    color = textColor.copy(alpha = 0.72f),
                    fontSize = 10.sp,
                    textAlign = TextAlign.End
                )
            }
        }
    }
}
