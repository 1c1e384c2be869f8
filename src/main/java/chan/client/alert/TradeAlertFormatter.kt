/*
 * Builds two display strings from a trade-point alert response: a structural summary line, and a
 * confirmation line with signal time and price, with prices formatted to two decimals.
 */
package chan.client.alert

import dzx.chan.client.api.data.TradePointAlertResponse
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.ext.format.formatNumber
import java.util.Locale

/**
 * 结构说明：周期 · 信号来源 · 结构时间 · 结构价格，缺失项显示为 "—"。
 */
fun describeAlert(response: TradePointAlertResponse): String {
    // Uppercasing with Locale.ROOT makes the match case-insensitive, so "pen" and "Pen" both map
    // to 笔.
    val source = when (response.signalSource.uppercase(Locale.ROOT)) {
        "PEN" -> "笔"
        "SEGMENT" -> "段"
        else -> "—"
    }
    // Blank strings are treated as missing, the same as null.
    val structuralTime = response.structuralTime?.takeIf { it.isNotBlank() } ?: "—"
    val structuralPrice = response.structuralPrice?.let { formatNumber(it, 2) } ?: "—"

    return "${KlineFreq.of(response.klineFreq).description} · $source · $structuralTime · $structuralPrice"
}

fun confirmationText(response: TradePointAlertResponse): String = "确认时间: ${response.signalTime} · ${formatNumber(response.signalPrice, 2)}"
