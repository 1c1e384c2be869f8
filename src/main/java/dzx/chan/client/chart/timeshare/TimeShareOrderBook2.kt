/*
 * Turns a quote snapshot into a five-level stock order book and draws it as a panel that can be
 * collapsed. buildOrderBook uses buildLevel to pair the parallel price and volume lists level by
 * level. It then sums the volumes into the totals, the commission ratio and the commission
 * difference. TimeShareOrderBookTip reads that result to draw a header, the sell rows, a buy/sell
 * proportion bar and the buy rows. The caller owns the expanded state; this code only reports a
 * toggle through onExpandedChange.
 */
package dzx.chan.client.chart.timeshare

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dzx.chan.client.chart.enum.MarketColorMode
import dzx.chan.client.enum.SecurityType
import dzx.chan.client.ext.format.formatNumber
import app.chan.client.mobile.MobileCompatibleText
import dzx.chan.client.model.QuoteData
import app.chan.client.theme.marketColorMode

/**
 * Horizontal padding of 5dp on each side leaves 130dp for each row. The 34dp label and the 45dp
 * volume column take their share, and the weighted price column gets the remaining 51dp.
 */
private val panelWidth = 140.dp

/**
 * 根据报价快照和证券类型构造五档盘口。
 *
 * 仅股票（STK）生成盘口；报价为空或全部档位价格无效时返回 null。
 */
internal fun buildOrderBook(quote: QuoteData?, securityType: SecurityType?): TimeShareOrderBook? {
    if (quote == null || securityType != SecurityType.STK) return null
    // Sell levels are built from index 4 down to 0, so the list runs from 卖五 at the top to 卖一
    // beside the bar. Buy levels run from 买一 downward, so the best prices meet in the middle.
    val sellLevels = (4 downTo 0).map { index -> buildLevel(quote.sellPrices, quote.sellVolumes, index) }
    val buyLevels = (0 until 5).map { index -> buildLevel(quote.buyPrices, quote.buyVolumes, index) }
    // Levels without a valid price still render as "--" rows. The book is dropped only when all
    // ten prices are missing.
    if ((sellLevels + buyLevels).all { it.price == null }) return null
    // A missing volume counts as zero. buildLevel also clears the volume of any unpriced level, so
    // such levels never add to the totals.
    val buyTotal = buyLevels.fold(0.0) { sum, level -> sum + (level.volume ?: 0.0) }
    val sellTotal = sellLevels.fold(0.0) { sum, level -> sum + (level.volume ?: 0.0) }
    val total = buyTotal + sellTotal
    val difference = buyTotal - sellTotal
    // The ratio is in percent and stays within -100..100 because volumes are non-negative. For
    // example, buy 300 and sell 100 give a difference of 200, a total of 400 and a ratio of 50.0.
    // A zero total yields 0 instead of dividing by zero.
    val ratio = if (total > 0.0) difference * 100.0 / total else 0.0
    return TimeShareOrderBook(
        sellLevels = sellLevels,
        buyLevels = buyLevels,
        buyVolumeTotal = buyTotal,
        sellVolumeTotal = sellTotal,
        commissionRatio = ratio,
        commissionDifference = difference,
    )
}

/**
 * 收起时显示可点击的盘口按钮；展开后为固定 140dp 宽的五档盘口面板。
 *
 * 头部显示委比与委差，卖盘与买盘之间为买卖量比例条；
 * 价格颜色由昨收价与档位价格计算。
 */
@Composable
internal fun TimeShareOrderBookTip(
    orderBook: TimeShareOrderBook,
    preClose: Double,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colorMode = MaterialTheme.marketColorMode
    val textColor = MaterialTheme.colorScheme.onSurface
    val background = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.88f)
    // The same colour is used for both the ratio and the difference text in the header.
    val commissionColor = colorMode.getColor(orderBook.commissionRatio)
    val total = orderBook.buyVolumeTotal + orderBook.sellVolumeTotal
    // 买卖总量为 0 时比例条居中
    val buyFraction = if (total > 0.0) {
        (orderBook.buyVolumeTotal / total).toFloat().coerceIn(0f, 1f)
    } else {
        0.5f
    }

    // In the collapsed state the whole chip is the click target. The early return means none of
    // the panel is composed.
    if (!expanded) {
        Row(
            modifier = modifier
                .clip(RoundedCornerShape(4.dp))
                .background(background)
                .clickable { onExpandedChange(true) }
                .padding(start = 9.dp, top = 4.dp, end = 5.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MobileCompatibleText("盘口", fontSize = 11.sp, color = textColor, fontWeight = FontWeight.Medium)
            Icon(
                imageVector = Icons.Outlined.KeyboardArrowUp,
                contentDescription = "展开买卖盘口",
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        return
    }

    Column(
        modifier = modifier
            .width(panelWidth)
            .background(background, RoundedCornerShape(4.dp))
            .padding(horizontal = 5.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(1.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MobileCompatibleText("盘口", fontSize = 11.sp, color = textColor, fontWeight = FontWeight.SemiBold)
            // The spacer pushes the close control to the end. The 24dp box gives a larger touch
            // area than the 18dp icon it holds.
            Spacer(Modifier.weight(1f))
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .clickable { onExpandedChange(false) },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Outlined.KeyboardArrowDown,
                    contentDescription = "收起买卖盘口",
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MobileCompatibleText("委比", fontSize = 11.sp, color = textColor)
            // The ratio takes the leftover width and is centred, while the difference sits at the
            // right edge.
            MobileCompatibleText(
                text = formatPercent(orderBook.commissionRatio),
                modifier = Modifier.weight(1f),
                fontSize = 11.sp,
                color = commissionColor,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
            MobileCompatibleText(
                text = formatSignedChange(orderBook.commissionDifference),
                fontSize = 11.sp,
                color = commissionColor,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.End,
            )
        }
        // Sell rows get a faint down-colour tint and buy rows a faint up-colour tint, so the two
        // sides stay apart even when prices are missing.
        orderBook.sellLevels.forEach { level ->
            OrderBookLevelRow(
                side = "卖",
                level = level,
                preClose = preClose,
                colorMode = colorMode,
                rowBackground = colorMode.down.copy(alpha = 0.045f),
            )
        }
        // The outer box paints the whole bar in the down colour. The inner box overpaints the
        // first buyFraction of the width in the up colour, so with 0.75 the buy share fills three
        // quarters from the start.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(colorMode.down.copy(alpha = 0.88f)),
            contentAlignment = Alignment.TopStart,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(buyFraction)
                    .background(colorMode.up.copy(alpha = 0.88f)),
            )
        }
        orderBook.buyLevels.forEach { level ->
            OrderBookLevelRow(
                side = "买",
                level = level,
                preClose = preClose,
                colorMode = colorMode,
                rowBackground = colorMode.up.copy(alpha = 0.045f),
            )
        }
    }
}

@Composable
private fun OrderBookLevelRow(
    side: String,
    level: TimeShareOrderBookLevel,
    preClose: Double,
    colorMode: MarketColorMode,
    rowBackground: Color,
) {
    // These labels map levels 1..5 to the numerals shown after the side. getOrNull falls back to
    // the plain number for any level outside that range.
    val levelLabels = listOf("一", "二", "三", "四", "五")
    val price = level.price
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(17.dp)
            .background(rowBackground),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MobileCompatibleText(
            text = side + (levelLabels.getOrNull(level.level - 1) ?: level.level.toString()),
            modifier = Modifier.width(34.dp),
            fontSize = 11.sp,
            color = MaterialTheme.colorScheme.onSurface,
        )
        MobileCompatibleText(
            text = price?.let { formatNumber(it, 2) } ?: "--",
            modifier = Modifier.weight(1f),
            fontSize = 11.sp,
            color = if (price == null || preClose <= 0.0) {
                MaterialTheme.colorScheme.onSurfaceVariant
            } else {
                colorMode.getColor(preClose, price)
            },
            textAlign = TextAlign.End,
        )
        MobileCompatibleText(
            text = level.volume?.let(::formatVolume) ?: "--",
            modifier = Modifier.width(45.dp),
            fontSize = 11.sp,
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.End,
        )
    }
}

/**
 * 将量格式化为带万/亿单位的紧凑文本；非有限值返回 "--"。
 */
fun formatVolume(value: Double): String {
    // Thresholds are checked on the absolute value, so a negative commission difference gets the
    // same units as a positive one. The sign comes from dividing value itself.
    val abs = kotlin.math.abs(value).takeIf { it.isFinite() } ?: return "--"
    return when {
        // For example, 250,000,000 is divided down to 2.5 and passed to formatNumber with two
        // decimals before 亿 is appended. Values from 10,000 up to that threshold are handled the
        // same way with 万.
        abs >= 100_000_000.0 -> "${formatNumber(value / 100_000_000.0, 2)}亿"
        abs >= 10_000.0 -> "${formatNumber(value / 10_000.0, 2)}万"
        else -> if (kotlin.math.abs(value - value.toLong().toDouble()) < 0.000001) value.toLong().toString()
        else formatNumber(value, 2)
    }
}

private fun formatSignedChange(value: Double): String {
    val text = formatVolume(value)
    // Only positive values get a plus sign, because negative ones already carry their own minus.
    // The "--" returned for non-finite input is never prefixed.
    return if (value > 0.0 && text != "--") "+$text" else text
}

private fun formatPercent(value: Double): String {
    val text = formatNumber(value, 2)
    // The percent text follows the same sign rule. For example, 50.0 becomes "+" followed by
    // formatNumber(50.0, 2) and "%".
    return if (value > 0.0) "+$text%" else "$text%"
}

/**
 * Indexes into the parallel lists with getOrNull, so a short list yields a missing level rather
 * than an exception. A price counts only if it is finite and positive. A volume is kept only when
 * its price is valid and the volume is finite and non-negative. The stored level number is index +
 * 1.
 */
private fun buildLevel(prices: List<Double>, volumes: List<Double>, index: Int): TimeShareOrderBookLevel {
    val price = prices.getOrNull(index)?.takeIf { it.isFinite() && it > 0.0 }
    val volume = price?.let { volumes.getOrNull(index)?.takeIf { value -> value.isFinite() && value >= 0.0 } }
    return TimeShareOrderBookLevel(level = index + 1, price = price, volume = volume)
}
