/*
 * Builds a floating Compose panel that explains why one trade point was marked on the chart. The
 * panel has two tabs: structural evidence and timing records. The structure tab renders the
 * snapshot's basis: condition rows from tradePointConditions, the pivot, the related movements,
 * amplitude and MACD comparisons, and the multi-level confirmation chain. The timing tab renders
 * chart times, optional lifecycle log facts and per-session observation events. Taps are reported
 * through onFocus and onDismiss; the panel keeps only the selected tab as local state, reset
 * whenever a different point key is shown.
 */
package dzx.chan.client.chart.explanation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dzx.chan.client.chart.indicator.macd.MACDIndicatorConfig
import dzx.chan.client.chart.enum.KlineFreq
import app.chan.client.mobile.MobileCompatibleText
import dzx.chan.client.ext.format.formatNumber as formatDecimal

/**
 * 按买卖点类型列出本级判定条件（标签 to 说明）。
 * 没有结构证据快照或快照中没有走势时返回空列表。
 */
fun tradePointConditions(point: TradePointSnapshot): List<Pair<String, String>> {
    // The list is built from basis.pivot and the first and last movements. With no basis it yields
    // nothing, so callers get an empty list rather than partial rows.
    val basis = point.basis ?: return emptyList()
    val pivot = basis.pivot
    // firstOrNull returns early on an empty movement list, which is what makes the unguarded
    // last() on the next line safe to call. With a single movement, first and last are the same
    // object.
    val first = basis.movements.firstOrNull() ?: return emptyList()
    val last = basis.movements.last()
    // The point type string selects the row set, and any type other than the six listed gives an
    // empty list. The rows are display text, not checks: the comparison sign is fixed in the
    // template. For example, a 1B with last.endPrice 9.8 and pivot.low 10.2 reads as formatted
    // 9.8, then "< ZD", then formatted 10.2, whatever the actual values are.
    return when (point.type) {
        "1B" -> listOf(
            "离开方向" to "进入与离开走势均向下",
            "离开中枢" to "${formatDecimal(last.endPrice, 2)} < ZD ${formatDecimal(pivot.low, 2)}",
            "背驰依据" to point.divergenceTypes.joinToString("、") {
                // Divergence types are joined with "、". A type named "CGF" is shown as a
                // price-amplitude label and every other type by its raw name. An empty
                // divergenceTypes list gives an empty value string.
                if (it.name == "CGF") "价格振幅减弱" else it.name
            },
        )
        "1S" -> listOf(
            "离开方向" to "进入与离开走势均向上",
            "离开中枢" to "${formatDecimal(last.endPrice, 2)} > ZG ${formatDecimal(pivot.high, 2)}",
            "背驰依据" to point.divergenceTypes.joinToString("、") {
                // Same mapping as the 1B branch, so any change to the label for "CGF" has to be
                // made in both places.
                if (it.name == "CGF") "价格振幅减弱" else it.name
            },
        )
        "2B" -> listOf(
            "首次反弹后回试" to "回试低点 ${formatDecimal(last.endPrice, 2)} 不低于离开低点 ${formatDecimal(first.endPrice, 2)}（按算法容差）",
            "判定口径" to "不要求本级先出现一买，也不要求本级背驰",
        )
        "2S" -> listOf(
            "首次下跌后反抽" to "反抽高点 ${formatDecimal(last.endPrice, 2)} 不高于离开高点 ${formatDecimal(first.endPrice, 2)}（按算法容差）",
            "判定口径" to "不要求本级先出现一卖，也不要求本级背驰",
        )
        "3B" -> listOf(
            "向上突破" to "${formatDecimal(first.endPrice, 2)} > ZG ${formatDecimal(pivot.high, 2)}",
            "首次回落不回中枢" to "${formatDecimal(last.endPrice, 2)} > ZG ${formatDecimal(pivot.high, 2)}",
            "判定口径" to "本级背驰不是此类点的必要条件",
        )
        "3S" -> listOf(
            "向下跌破" to "${formatDecimal(first.endPrice, 2)} < ZD ${formatDecimal(pivot.low, 2)}",
            "首次反抽不回中枢" to "${formatDecimal(last.endPrice, 2)} < ZD ${formatDecimal(pivot.low, 2)}",
            "判定口径" to "本级背驰不是此类点的必要条件",
        )
        else -> emptyList()
    }
}

/**
 * Explanation panel for one observed trade point, drawn inside a Surface. The caller owns
 * placement through modifier. lifecycle is optional and only adds rows to the timing tab. onFocus
 * receives a movement's position in basis.movements, or the negative values used by the locate
 * button and the pivot card.
 */
@Composable
fun TradePointExplanationPanel(
    record: TradePointObservation,
    macd: MACDIndicatorConfig,
    lifecycle: TradePointLifecycleFacts? = null,
    onFocus: (Int) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val point = record.snapshot
    // Keying remember on point.key resets the panel to the structure tab whenever a different
    // point is shown. Without the key, the previous point's tab choice would carry over.
    var showTiming by remember(point.key) { mutableStateOf(false) }
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.medium,
        tonalElevation = 3.dp,
        shadowElevation = 8.dp,
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    MobileCompatibleText(
                        text = "${point.displayName()} · 成立依据",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The subtitle is chosen in priority order. Any record.status other than
                    // "当前计算结果" is shown verbatim. Otherwise a structureConfirmedTime wins over the
                    // structureFinished flag, and with neither the point is described as a
                    // candidate.
                    MobileCompatibleText(
                        text = if (record.status != "当前计算结果") {
                            record.status
                        } else if (point.structureConfirmedTime != null) {
                            "结构已正式确认"
                        } else if (point.structureFinished) {
                            "结构完成标记已出现，确认时点/封口待核对"
                        } else {
                            "候选 · 判定已出现，结构尚未锁定"
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The 32 dp size keeps the close button compact beside the title column, which
                // takes the remaining width through weight(1f).
                IconButton(onClick = onDismiss, modifier = Modifier.size(32.dp)) {
                    Icon(Icons.Default.Close, contentDescription = "关闭")
                }
            }
            // The two TextButtons act as tabs that only flip showTiming. The active one gets the
            // primary colour and the other gets onSurfaceVariant.
            Row(modifier = Modifier.fillMaxWidth()) {
                TextButton(
                    onClick = { showTiming = false },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = if (!showTiming) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                    ),
                ) {
                    MobileCompatibleText(text = "结构依据")
                }
                TextButton(
                    onClick = { showTiming = true },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = if (showTiming) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                    ),
                ) {
                    MobileCompatibleText(text = "时点记录")
                }
            }
            HorizontalDivider(modifier = Modifier.padding(bottom = 8.dp))
            // 切换页签时重建滚动区，使滚动位置回到顶部
            key(showTiming) {
                // weight(1f) gives the scroll area the height left over below the header, tabs and
                // divider. verticalScroll then scrolls only this content, keeping the header and
                // tabs fixed.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The timing tab is rendered in two parts, this block and the session-changes
                    // block after the structure branch. Together they show position and timing
                    // first, then the recorded changes.
                    if (showTiming) {
                        ExplanationSection("位置与时点")
                        // The marker row pairs structuralTime with structuralPrice. The judgement
                        // row below falls back to a placeholder when actionableTime is null, and
                        // the judgement price row is skipped entirely when actionablePrice is
                        // null.
                        ExplanationRow("图标标注 K 线", "${point.structuralTime} · ${formatDecimal(point.structuralPrice, 2)}")
                        ExplanationRow("分型/背驰判定 K 线", point.actionableTime ?: "未记录")
                        point.actionablePrice?.let { price ->
                            ExplanationRow("判定价格", formatDecimal(price, 2))
                        }
                        ExplanationRow("结构正式确认 K 线", point.structureConfirmedTime ?: "尚未确认或原结果未记录")
                        // The lifecycle rows appear only when lifecycle facts were passed in. Each
                        // nullable timestamp falls back to its own placeholder text.
                        lifecycle?.let { entry ->
                            ExplanationRow(
                                "首次发现（${entry.sourceLabel}）",
                                entry.firstSeenAt ?: "原记录未提供",
                            )
                            ExplanationRow(
                                "日志确认时间",
                                entry.confirmedAt ?: "尚未确认或原记录未提供",
                            )
                            // The three known status codes map to Chinese labels. Any other status
                            // string is shown unchanged, so new codes still display.
                            val statusText = when (entry.status) {
                                "CANDIDATE" -> "候选"
                                "INVALIDATED" -> "候选已失效"
                                "CONFIRMED" -> "已确认"
                                else -> entry.status
                            }
                            ExplanationRow("日志当前状态", statusText)
                            ExplanationRow(
                                "日志最后更新",
                                entry.updatedAt ?: "原记录未提供",
                            )
                        }
                        // Session-level times come from the record, not the snapshot. A null
                        // first-seen value gets a note saying it cannot be inferred from history.
                        ExplanationRow(
                            "本次会话首次发现",
                            record.firstSeenAt ?: "未记录；打开历史图不能倒推首次发现时间",
                        )
                        ExplanationRow("本次会话观察到确认", record.confirmedObservedAt ?: "未记录")
                        MobileCompatibleText(
                            text = "K 线时间属于行情周期；会话时间是本机实际观察时间。候选可能随新行情延伸、变化或消失，图标位置不代表当时已能发现它。",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    if (!showTiming) {
                        // Without a basis, the structure tab shows only an explanatory line and no
                        // conditions, pivot or movements.
                        val basis = point.basis
                        if (basis == null) {
                            MobileCompatibleText(
                                text = "此结果未提供结构证据快照；不能仅凭图标位置反推中枢、比较走势或确认链。",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        } else {
                            // The lead note depends on the record: the same "当前计算结果" status that
                            // drives the subtitle selects the current-result wording, and any
                            // other status says the last evidence before removal is kept.
                            MobileCompatibleText(
                                text = if (record.status == "当前计算结果") {
                                    "按当前行情结果解释；图标所在 K 线不等于当时已能确认。"
                                } else {
                                    "以下保留此点移除前的最后一次证据，供核对变化。"
                                },
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            ExplanationSection("判定条件")
                            // For a type that tradePointConditions does not handle, this adds no
                            // rows, leaving the heading alone.
                            tradePointConditions(point).forEach { (label, value) ->
                                ExplanationRow(label, value)
                            }
                            ExplanationSection("对应中枢与相关走势")
                            // The locate button passes -2 and the pivot card passes -1. Movement
                            // cards pass their position, which is 0 or more, so the three kinds of
                            // tap never share a value.
                            TextButton(
                                onClick = { onFocus(-2) },
                                contentPadding = PaddingValues(0.dp),
                            ) {
                                MobileCompatibleText(text = "在图上定位")
                            }
                            val pivot = basis.pivot
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { onFocus(-1) }
                                    .padding(6.dp),
                            ) {
                                MobileCompatibleText(
                                    text = "${point.source.label}中枢 · ZD ${formatDecimal(pivot.low, 2)} / ZG ${formatDecimal(pivot.high, 2)}",
                                    fontWeight = FontWeight.SemiBold,
                                )
                                MobileCompatibleText(
                                    text = "${pivot.startTime} ～ ${pivot.endTime}",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                // This line shows pivot.max and pivot.min as GG and DD, plus a
                                // label derived from pivot.finished.
                                MobileCompatibleText(
                                    text = "GG ${formatDecimal(pivot.max, 2)} / DD ${formatDecimal(pivot.min, 2)} · ${if (pivot.finished) "已完成" else "形成中"}",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // onFocus gets the position in basis.movements, while the title shows
                            // movement.lineIndex + 1, so the two numbers can differ. movementColor
                            // also uses the position and the list size, not movement.index.
                            basis.movements.forEachIndexed { index, movement ->
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable { onFocus(index) }
                                        .padding(6.dp),
                                ) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // The swatch colour depends on the position and the list
                                        // size, so the same movement can change colour if the list
                                        // length changes.
                                        Box(
                                            modifier = Modifier
                                                .size(8.dp)
                                                .background(colorForIndex(index, basis.movements.size)),
                                        )
                                        Spacer(modifier = Modifier.width(6.dp))
                                        MobileCompatibleText(
                                            text = "${movement.role} · ${point.source.label} #${movement.lineIndex + 1}",
                                            fontWeight = FontWeight.SemiBold,
                                        )
                                    }
                                    MobileCompatibleText(
                                        text = "${movement.startTime} ～ ${movement.endTime}",
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                    // The finished flag decides whether a movement is labelled as
                                    // locked or as still able to extend.
                                    MobileCompatibleText(
                                        text = "${formatDecimal(movement.startPrice, 2)} → ${formatDecimal(movement.endPrice, 2)} · ${if (movement.finished) "已锁定" else "尚可延伸"}",
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                            // The amplitude row and its note appear only when a reference
                            // amplitude exists. A missing current amplitude is shown as "未记录"
                            // instead of hiding the row.
                            basis.comparedAmplitude?.let { reference ->
                                ExplanationRow(
                                    "价格振幅：参考 → 当前",
                                    "${formatDecimal(reference, 2)} → ${basis.currentAmplitude?.let { formatDecimal(it, 2) } ?: "未记录"}",
                                )
                                MobileCompatibleText(
                                    text = "本级按价格振幅或同方向 MACD 柱面积减弱识别背驰；具体成立类型以本次证据为准。",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // MACD areas use six decimals because they are accumulated histogram
                            // values. The note echoes the three periods from the macd config
                            // passed in, not values stored in the snapshot.
                            basis.comparedMacdArea?.let { reference ->
                                ExplanationRow(
                                    "同方向 MACD 柱面积",
                                    "${formatDecimal(reference, 6)} → ${basis.currentMacdArea?.let { formatDecimal(it, 6) } ?: "未记录"}",
                                )
                                MobileCompatibleText(
                                    text = "只累计走势自身区间内同方向柱体；MACD 参数 ${macd.difPeriod}, ${macd.deaPeriod}, ${macd.macdPeriod}。",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            ExplanationSection("多级别确认")
                            // When the chain is empty, the message depends on whether the type
                            // string starts with '1'. Types 1B and 1S get the "no chain details"
                            // wording, and every other type is told that the first-class
                            // confirmation chain does not apply.
                            if (basis.confirmations.isEmpty()) {
                                MobileCompatibleText(
                                    text = if (point.type.startsWith('1')) {
                                        "此结果未提供确认链明细，不按时间重叠补配次级走势。"
                                    } else {
                                        "此类点使用本级回试/反抽条件，不套用一类点的多级别背驰确认链。"
                                    },
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // Confirmations are numbered from 1 in list order. The level name
                            // falls back to levelId when KlineFreq gives an empty description, and
                            // a source named "PEN" shows as 笔 while every other source shows as 段.
                            basis.confirmations.forEachIndexed { index, confirmation ->
                                MobileCompatibleText(
                                    text = "${index + 1}. ${KlineFreq.of(confirmation.levelId).description.ifEmpty { confirmation.levelId }} · ${if (confirmation.source.name == "PEN") "笔" else "段"}",
                                    fontWeight = FontWeight.SemiBold,
                                )
                                ExplanationRow(
                                    "结构锚点 / 可知 K 线",
                                    "${confirmation.structuralTime} / ${confirmation.actionableTime}",
                                )
                                // Each confirmation's own movements are joined into one text
                                // block, one per line. A null basis or null movement list skips
                                // it, and the amplitude and MACD rows below are skipped the same
                                // way.
                                confirmation.basis?.movements?.let { movements ->
                                    MobileCompatibleText(
                                        text = movements.joinToString("\n") { movement ->
                                            "${movement.role}：${movement.startTime} ～ ${movement.endTime}（${formatDecimal(movement.startPrice, 2)} → ${formatDecimal(movement.endPrice, 2)}）"
                                        },
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                                confirmation.basis?.comparedAmplitude?.let { reference ->
                                    ExplanationRow(
                                        "本级价格振幅：参考 → 当前",
                                        "${formatDecimal(reference, 2)} → ${confirmation.basis?.currentAmplitude?.let { formatDecimal(it, 2) } ?: "未记录"}",
                                    )
                                }
                                confirmation.basis?.comparedMacdArea?.let { reference ->
                                    ExplanationRow(
                                        "本级同方向 MACD 面积",
                                        "${formatDecimal(reference, 6)} → ${confirmation.basis?.currentMacdArea?.let { formatDecimal(it, 6) } ?: "未记录"}",
                                    )
                                }
                                // The ratio is multiplied by 100 before formatting, so a tolerance
                                // of 0.005 is shown as the formatted 0.5 followed by "%".
                                confirmation.maxExtremeDifferenceRatio?.let { tolerance ->
                                    MobileCompatibleText(
                                        text = "与上级经时间包含及起止极值匹配；每端容差 ${formatDecimal(tolerance * 100, 2)}%。",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                        }
                    }
                    // An empty event list gets a note that history loading only sets a baseline.
                    // Otherwise each event is shown with its at value as the label and its
                    // description as the value, in list order.
                    if (showTiming) {
                        ExplanationSection("本次会话中的变化")
                        if (record.events.isEmpty()) {
                            MobileCompatibleText(
                                text = "没有已记录的变化。历史加载只建立基线，不等于实时首次发现；离开本图表会话后，观测记录不会作为服务器历史保存。",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        record.events.forEach { change ->
                            ExplanationRow(change.at, change.description)
                        }
                    }
                }
            }
        }
    }
}

/**
 * A bold section heading. The top padding separates it from the rows of the section before, on top
 * of the column's 8 dp spacing.
 */
@Composable
private fun ExplanationSection(title: String) {
    MobileCompatibleText(
        text = title,
        modifier = Modifier.padding(top = 6.dp),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelLarge,
    )
}

/**
 * A muted small label stacked above its value at full width, used for every label–value pair in
 * both tabs.
 */
@Composable
private fun ExplanationRow(label: String, value: String) {
    Column(modifier = Modifier.fillMaxWidth()) {
        MobileCompatibleText(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        MobileCompatibleText(
            text = value,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
