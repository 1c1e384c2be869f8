/*
 * Works out how many kline records to keep. An explicit count wins; otherwise the limit comes from
 * the settings entry for the session's platform. The result either becomes a name suffix or trims
 * a list down to its newest entries.
 */
package chan.client.api

import dzx.chan.client.constant.Preferences2
import dzx.chan.client.enum.PlatformType
import app.chan.client.mobile.isMobileBrowser
import app.chan.client.util.SessionStore

object KlineRecordLimits {

fun resolveMaxRecords(
    recordCount: Int?,
    preferMobile: Boolean,
    type: PlatformType,
    settings: KlineRecordSettings
): Int? {
    return recordCount ?: toClientPlatform(type, preferMobile)?.let(settings::maxRecords)

}


fun resolveDefaultMaxRecords(overrideMaxRecords: Int? = null, ):Int? {
    return resolveMaxRecords(overrideMaxRecords,isMobileBrowser(),SessionStore.host.platformType,Preferences2.getPrimaryChartConfigOrDefault().klineRecordSettings)

}

/**
 * A null or non-positive limit gives an empty suffix, and 200 gives ".limit-200".
 */
fun toLimitSuffix(maxRecords: Int?): String = maxRecords
    ?.takeIf { it > 0 }
    ?.let { ".limit-$it" }
    .let { it?:"" }

/**
 * A null, zero or negative limit keeps the whole list, and so does a list no longer than the
 * limit; for example, 5 records with a limit of 3 keep the last 3.
 */
fun <T> takeLastRecords(records: List<T>, maxRecords: Int?): List<T> = maxRecords
    ?.takeIf { it > 0 && records.size > it }
    ?.let(records::takeLast)
    .let { it?:records }
}
