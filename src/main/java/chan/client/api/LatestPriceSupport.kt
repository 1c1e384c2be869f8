/*
 * Reads a latest-price record from the newest past bar of unadjusted daily kline data and copies
 * it onto a security. Any missing field falls back to zero.
 */
package chan.client.api

import dzx.chan.client.api.data.KlineResponse
import dzx.chan.client.api.data.SecurityLatestPriceResponse
import dzx.chan.client.model.Security
import kotlinx.datetime.LocalDate

object LatestPriceSupport {

fun findLatestDailyPrice(
    response: KlineResponse,
    today: LocalDate = HistoryFilter.today()
): SecurityLatestPriceResponse? {
    // Only daily bars with no price adjustment qualify; any other frequency or adjustment gives
    // null.
    if (response.freq != "day" || !response.adjustmentType.equals("none", ignoreCase = true)) return null
    // Only finalized bars dated before today count, compared as strings, so the newest past day is
    // chosen.
    val latest = response.finalizedBars
        .filter { it.date < today.toString() }
        .maxByOrNull { it.date }
        ?: return null

    // Indices 2, 7 and 8 hold the price, the change and the percentage change.
    val values = latest.values
    // Fewer than nine values, a non-finite or non-positive price, or a non-finite change rejects
    // the bar instead of returning partial data.
    if (values.size < 9) return null
    if (!values[2].isFinite() || values[2] <= 0.0) return null
    if (!values[7].isFinite() || !values[8].isFinite()) return null

    return SecurityLatestPriceResponse(
        latestPrice = values[2],
        change = values[7],
        pctChg = values[8],
    )
}

fun withLatestPrice(
    security: Security,
    response: SecurityLatestPriceResponse?,
): Security = security.copy(
    latestPrice = response?.latestPrice ?: 0.0,
    change = response?.change ?: 0.0,
    pctChg = response?.pctChg ?: 0.0,
)
}
