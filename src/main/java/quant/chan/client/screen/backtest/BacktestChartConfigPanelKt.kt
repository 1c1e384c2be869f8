/*
 * Renders two stateless editors for backtest chart settings: one for the primary-chart calculation
 * options and one for the MACD periods on the secondary chart. Each control reads one field of the
 * incoming config and reports an edit by calling onChange with config.copy(...) changing only that
 * field. The caller must store the result and pass it back in, or the controls show the old value
 * again. Both panels place their content in a height-bounded scroll container that draws its own
 * draggable scrollbar. Cards group the controls, and small private helpers supply checkbox rows,
 * choice rows and numeric text fields.
 */
package quant.chan.client.screen.backtest

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import dzx.chan.client.chart.enum.DivergenceConfirmationScope
import dzx.chan.client.chart.enum.PenType
import dzx.chan.client.chart.setting.ChanCalculationEngineSelector
import app.chan.client.mobile.MobileFormChoiceText
import kotlin.math.roundToInt

/**
 * Builds the primary panel top to bottom: an optional engine selector, two rows of paired cards,
 * then a full-width card for the divergence scopes. Nested settings are changed with an inner copy
 * on config.pen, config.segment and so on. This replaces one field and keeps that group's other
 * fields. useMobileFormChoiceStyle is passed only to the choice rows, and showCalculationEngine
 * only decides whether the selector is drawn.
 */
@Composable
fun BacktestPrimaryChartConfigPanel(
    config: BacktestPrimaryChartConfig,
    onChange: (BacktestPrimaryChartConfig) -> Unit,
    modifier: Modifier = Modifier,
    useMobileFormChoiceStyle: Boolean = false,
    showCalculationEngine: Boolean = true,
) = BacktestConfigScrollContainer(modifier = modifier) {
    Text(
        "以下参数会改变笔、线段、中枢和买卖点计算，并随本次回测记录保存。",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    // When the selector is hidden, config.calculationEngine is neither shown nor changed by this
    // panel.
    if (showCalculationEngine) {
        ChanCalculationEngineSelector(config.calculationEngine) { engine ->
            onChange(config.copy(calculationEngine = engine))
        }
    }
    // Each card gets weight(1f), so the two columns share the width equally. Top alignment keeps a
    // shorter card at the top rather than centred next to a taller one.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        BacktestConfigCard(
            title = "笔",
            description = "控制成笔规则与空间破坏。",
            modifier = Modifier.weight(1f),
        ) {
            // The options are every PenType entry, labelled by its flag. Selecting one replaces
            // only penType inside config.pen.
            BacktestChoiceRow("笔类型", PenType.entries, config.pen.penType, { it.flag }, useMobileFormChoiceStyle) {
                onChange(config.copy(pen = config.pen.copy(penType = it)))
            }
            BacktestBooleanOption("标准化处理", config.pen.standardized) {
                onChange(config.copy(pen = config.pen.copy(standardized = it)))
            }
            BacktestBooleanOption("空间破坏形成新的一笔", config.pen.spaceDamageEnabled) {
                onChange(config.copy(pen = config.pen.copy(spaceDamageEnabled = it)))
            }
            // The rate field is editable only while space damage is on. Turning the checkbox off
            // greys the field out but leaves the stored rate as it was.
            BacktestDoubleConfigField(
                "空间破坏比例",
                config.pen.spaceDamageRate,
                enabled = config.pen.spaceDamageEnabled,
                onValueChange = {
                    onChange(config.copy(pen = config.pen.copy(spaceDamageRate = it)))
                },
            )
        }
        BacktestConfigCard(
            title = "线段",
            description = "控制简化线段的标准化与空间破坏。",
            modifier = Modifier.weight(1f),
        ) {
            BacktestBooleanOption("标准化处理", config.segment.standardized) {
                onChange(config.copy(segment = config.segment.copy(standardized = it)))
            }
            BacktestBooleanOption("空间破坏形成新线段", config.segment.spaceDamageEnabled) {
                onChange(config.copy(segment = config.segment.copy(spaceDamageEnabled = it)))
            }
            // Follows the same pattern as the pen rate: its enabled state follows
            // config.segment.spaceDamageEnabled, and it writes only
            // config.segment.spaceDamageRate.
            BacktestDoubleConfigField(
                "空间破坏比例",
                config.segment.spaceDamageRate,
                enabled = config.segment.spaceDamageEnabled,
                onValueChange = {
                    onChange(config.copy(segment = config.segment.copy(spaceDamageRate = it)))
                },
            )
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The two pivot cards share three toggles that write to penPivot and segmentPivot
        // separately. The fourth toggle differs: segmentBoundedSameDirection for pens and
        // allowAcrossTrends for segments.
        BacktestConfigCard(
            title = "笔中枢",
            description = "控制笔中枢的重叠、方向和边界约束。",
            modifier = Modifier.weight(1f),
        ) {
            BacktestBooleanOption(
                "启用时间有效性检查",
                config.penPivot.timeValidityEnabled,
            ) {
                onChange(config.copy(penPivot = config.penPivot.copy(timeValidityEnabled = it)))
            }
            BacktestBooleanOption(
                "所有笔必须有重叠区间",
                config.penPivot.allLineOverlap,
            ) {
                onChange(config.copy(penPivot = config.penPivot.copy(allLineOverlap = it)))
            }
            BacktestBooleanOption(
                "进入笔和离开笔必须同方向",
                config.penPivot.enterLeaveSameDirection,
            ) {
                onChange(config.copy(penPivot = config.penPivot.copy(enterLeaveSameDirection = it)))
            }
            BacktestBooleanOption(
                "限制在线段内且进入方向一致",
                config.penPivot.segmentBoundedSameDirection,
            ) {
                onChange(config.copy(penPivot = config.penPivot.copy(segmentBoundedSameDirection = it)))
            }
        }
        BacktestConfigCard(
            title = "线段中枢",
            description = "控制线段中枢的重叠、方向和走势边界约束。",
            modifier = Modifier.weight(1f),
        ) {
            BacktestBooleanOption(
                "启用时间有效性检查",
                config.segmentPivot.timeValidityEnabled,
            ) {
                onChange(config.copy(segmentPivot = config.segmentPivot.copy(timeValidityEnabled = it)))
            }
            BacktestBooleanOption(
                "所有线段必须有重叠区间",
                config.segmentPivot.allLineOverlap,
            ) {
                onChange(config.copy(segmentPivot = config.segmentPivot.copy(allLineOverlap = it)))
            }
            BacktestBooleanOption(
                "进入段和离开段必须同方向",
                config.segmentPivot.enterLeaveSameDirection,
            ) {
                onChange(config.copy(segmentPivot = config.segmentPivot.copy(enterLeaveSameDirection = it)))
            }
            BacktestBooleanOption(
                "允许跨走势存在",
                config.segmentPivot.allowAcrossTrends,
            ) {
                onChange(config.copy(segmentPivot = config.segmentPivot.copy(allowAcrossTrends = it)))
            }
        }
    }
    // Both rows list the same DivergenceConfirmationScope entries but write different fields, so
    // the buy-side and sell-side scopes are chosen independently.
    BacktestConfigCard(
        title = "一类买卖点背驰确认",
        description = "分别控制 1B 和 1S 需要向下确认的周期深度。",
    ) {
        BacktestChoiceRow(
            title = "1B 确认范围",
            options = DivergenceConfirmationScope.entries,
            selected = config.buy1DivergenceConfirmationScope,
            label = { it.title },
            useMobileFormChoiceStyle = useMobileFormChoiceStyle,
        ) { onChange(config.copy(buy1DivergenceConfirmationScope = it)) }
        BacktestChoiceRow(
            title = "1S 确认范围",
            options = DivergenceConfirmationScope.entries,
            selected = config.sell1DivergenceConfirmationScope,
            label = { it.title },
            useMobileFormChoiceStyle = useMobileFormChoiceStyle,
        ) { onChange(config.copy(sell1DivergenceConfirmationScope = it)) }
    }
}

/**
 * Offers only the three MACD periods. Each edit passes on a copy with one period of config.macd
 * replaced.
 */
@Composable
fun BacktestSecondaryChartConfigPanel(
    config: BacktestSecondaryChartConfig,
    onChange: (BacktestSecondaryChartConfig) -> Unit,
    modifier: Modifier = Modifier,
) = BacktestConfigScrollContainer(modifier = modifier) {
    Text(
        "副图中只有 MACD 周期参与当前买卖点背驰计算，其余显示和样式参数不会保存。",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    BacktestConfigCard(
        title = "MACD 背驰参数",
        description = "周期必须大于 0；缺省从当前自选副图配置提取。",
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The three integer fields sit side by side with equal weights. Because the helper
            // strips every non-digit, no field can produce a negative value.
            BacktestIntegerConfigField(
                "短周期（DIF）",
                config.macd.difPeriod,
                onValueChange = { onChange(config.copy(macd = config.macd.copy(difPeriod = it))) },
                modifier = Modifier.weight(1f),
            )
            BacktestIntegerConfigField(
                "长周期（DEA）",
                config.macd.deaPeriod,
                onValueChange = { onChange(config.copy(macd = config.macd.copy(deaPeriod = it))) },
                modifier = Modifier.weight(1f),
            )
            BacktestIntegerConfigField(
                "信号周期（MACD）",
                config.macd.macdPeriod,
                onValueChange = { onChange(config.copy(macd = config.macd.copy(macdPeriod = it))) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Draws the scrollbar by hand from the ScrollState numbers. The thumb length comes from the ratio
 * of viewport to content height, and its position from the ratio of scroll value to maxValue.
 * Dragging the thumb maps its pixel movement back into content scroll.
 */
@Composable
private fun BacktestConfigScrollContainer(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val scrollState = rememberScrollState()
    val density = LocalDensity.current
    // Acts as a fallback height taken from onSizeChanged, used while scrollState.viewportSize is
    // still 0, for example before the first layout.
    var measuredViewportHeight by remember { mutableIntStateOf(0) }
    val trackHeightPx = with(density) { 36.dp.roundToPx() }
    val viewportHeight = scrollState.viewportSize.takeIf { it > 0 } ?: measuredViewportHeight
    // The scrollbar thumb is sized by the visible share of the content, but never shorter than 36dp.
    val contentHeight = viewportHeight + scrollState.maxValue
    // Worked example: a viewport of 400px and maxValue of 600 give content of 1000, so the thumb
    // is 400 × 0.4 = 160px. Capping the minimum at the viewport keeps the lower bound from
    // exceeding the upper one when the viewport is shorter than 36dp. coerceIn would throw if it
    // did.
    val indicatorHeight = if (contentHeight <= 0) viewportHeight else {
        (viewportHeight * (viewportHeight.toFloat() / contentHeight))
            .roundToInt()
            .coerceIn(trackHeightPx.coerceAtMost(viewportHeight), viewportHeight)
    }
    // headRange is the distance the thumb can travel. In the example it is 400 − 160 = 240px, and
    // it is never negative.
    val headRange = (viewportHeight - indicatorHeight).coerceAtLeast(0)
    // Scroll position is mapped onto the travel range. A value of 300 out of 600 puts the thumb at
    // 120px. With nothing to scroll the thumb stays at 0, which also avoids dividing by zero.
    val indicatorOffset = if (scrollState.maxValue <= 0) 0 else {
        (headRange * (scrollState.value.toFloat() / scrollState.maxValue)).roundToInt()
            .coerceIn(0, headRange)
    }
    // This is the number of content pixels per thumb pixel: 600 / 240 = 2.5 in the example. When
    // the thumb cannot move the ratio is 0, so a drag scrolls nothing.
    val dragRatio = if (headRange <= 0) 0f else scrollState.maxValue.toFloat() / headRange

    // The panel height is kept between 360dp and 540dp. Its measured height is stored so the thumb
    // can be sized before the scroll state reports a viewport.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 360.dp, max = 540.dp)
            .onSizeChanged { measuredViewportHeight = it.height },
    ) {
        // The 18dp end padding keeps the content clear of the 8dp bar drawn on top of it at the
        // right edge.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(end = 18.dp)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
        // The track and thumb appear only when the content overflows and a viewport height is
        // known.
        if (scrollState.maxValue > 0 && viewportHeight > 0) {
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .width(8.dp)
                    .background(
                        MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f),
                        RectangleShape,
                    ),
            )
            // The offset is applied through a lambda, so it is read during layout. The thumb is
            // placed from the top so that indicatorOffset counts down from the top of the track.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset { IntOffset(0, indicatorOffset) }
                    .width(8.dp)
                    .height(with(density) { indicatorHeight.toDp() })
                    .background(
                        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.65f),
                        RectangleShape,
                    )
                    .draggable(
                        state = rememberDraggableState { deltaPx ->
                            scrollState.dispatchRawDelta(deltaPx * dragRatio)
                        },
                        orientation = Orientation.Vertical,
                    ),
            )
        }
    }
}

/**
 * Wraps a titled group of controls in a surface-coloured card. The slot content follows the title
 * and description in a single padded column.
 */
@Composable
private fun BacktestConfigCard(
    title: String,
    description: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) = Card(
    modifier = modifier,
    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        Text(
            description,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        content()
    }
}

/**
 * Clicking anywhere on the row toggles the current value. The checkbox itself passes its new state
 * directly, so both paths report the same thing.
 */
@Composable
private fun BacktestBooleanOption(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) =
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onCheckedChange(!checked) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = onCheckedChange)
        Text(title, style = MaterialTheme.typography.bodyMedium)
    }

/**
 * Shows a title and one control per option. The selected option is found by equality with
 * selected. The mobile style gives each option an equal weight in one row that does not wrap,
 * while the default style uses chips in a FlowRow that wraps.
 */
@Composable
private fun <T> BacktestChoiceRow(
    title: String,
    options: List<T>,
    selected: T,
    label: (T) -> String,
    useMobileFormChoiceStyle: Boolean,
    onSelect: (T) -> Unit,
) = Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
    Text(title, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
    if (useMobileFormChoiceStyle) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            options.forEach { option ->
                MobileFormChoiceText(
                    text = label(option),
                    selected = option == selected,
                    onClick = { onSelect(option) },
                    modifier = Modifier.weight(1f),
                    height = 36.dp,
                    fontSize = MaterialTheme.typography.bodySmall.fontSize,
                )
            }
        }
    } else {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            options.forEach { option ->
                FilterChip(
                    selected = option == selected,
                    onClick = { onSelect(option) },
                    label = { Text(label(option)) },
                )
            }
        }
    }
}

@Composable
private fun BacktestDoubleConfigField(
    label: String,
    value: Double,
    enabled: Boolean,
    onValueChange: (Double) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The text lives in local state keyed on value, so it is rebuilt as value.toString() whenever
    // the stored number changes. For example, typing "0.50" reports 0.5 and, once the parent
    // stores it, the field shows "0.5".
    var text by remember(value) { mutableStateOf(value.toString()) }
    // Only finite numbers are reported. Input such as "abc", an empty field, or text that parses
    // to infinity or NaN stays visible and leaves the config unchanged.
    OutlinedTextField(
        value = text,
        onValueChange = { input ->
            text = input
            input.toDoubleOrNull()
                ?.takeIf { it.isFinite() }
                ?.let(onValueChange)
        },
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
    )
}

@Composable
private fun BacktestIntegerConfigField(
    label: String,
    value: Int,
    onValueChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Like the decimal field, the text resets to value.toString() whenever the stored value
    // changes.
    var text by remember(value) { mutableStateOf(value.toString()) }
    // Input is reduced to digits before it is stored or parsed, so "12a" becomes "12" and reports
    // 12. An empty field, or digits too large for an Int, give null and report nothing.
    OutlinedTextField(
        value = text,
        onValueChange = { input ->
            val normalized = input.filter(Char::isDigit)
            text = normalized
            normalized.toIntOrNull()?.let(onValueChange)
        },
        modifier = modifier,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
}
