/*
 * Builds the confirmation prompt shown before alert logs are deleted. Each non-blank field of a
 * filter request becomes one labelled Chinese line. describeSource turns a source code into its
 * display name.
 */
package dzx.chan.client.mobile.alert

import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.api.data.TradePointAlertFilterRequest
import dzx.chan.client.userinfo.ReminderBatchCreator
import dzx.chan.client.userinfo.localizeStatus

private val klineFreqs: List<KlineFreq> =
    ReminderBatchCreator.defaultFreqs

private val signalCodes: List<String> = listOf("1B", "2B", "3B", "1S", "2S", "3S")

fun describeFilter(request: TradePointAlertFilterRequest): String {
    // Fields that are null or blank become null and listOfNotNull drops them, so rows holds only
    // the set fields, in this fixed order. The status line falls back to the raw value when
    // localizeStatus returns null.
    val rows = listOfNotNull(
        request.securityCode
            ?.takeIf { it.isNotBlank() }
            ?.let { "证券代码前缀：${it}" },
        request.klineFreq
            ?.takeIf { it.isNotBlank() }
            ?.let { "周期：${KlineFreq.of(it).description}" },
        request.signalType
            ?.takeIf { it.isNotBlank() }
            ?.let { "买卖点：${it}" },
        request.signalSource
            ?.takeIf { it.isNotBlank() }
            ?.let { "中枢来源：${describeSource(it)}" },
        request.lifecycleStatus
            ?.takeIf { it.isNotBlank() }
            ?.let { "状态：${localizeStatus(it) ?: it}" }
    )

    return if (rows.isEmpty()) {
        "当前未设置筛选条件，确定删除当前账号的全部提醒日志吗？该操作不可恢复。"
    } else {
        "确定删除以下条件匹配的全部提醒日志吗？\n${rows.joinToString("\n")}\n包含列表尚未显示的记录，该操作不可恢复。"
    }
}

/**
 * Matching ignores case, so "pen" also gives 笔中枢, and any other value is shown as 所有中枢.
 */
fun describeSource(signalSource: String): String = when (signalSource.uppercase()) {
    "PEN" -> "笔中枢"
    "SEGMENT" -> "线段中枢"
    else -> "所有中枢"
}
