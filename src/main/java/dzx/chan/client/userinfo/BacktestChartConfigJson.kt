/*
 * Reads and writes the backtest chart configuration as JSON text. Parsing accepts either the
 * backtest layout or the user chart layout, which is converted. It falls back to a configuration
 * built from the given primary and secondary defaults. Writing drops one engine setting from the
 * primary object.
 */
package dzx.chan.client.userinfo

import dzx.chan.client.api.data.UserChartConfig
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartConfig
import quant.chan.client.screen.backtest.BacktestChartConfig
import app.chan.client.util.JsonConfig
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

fun parseChartConfig(configStr: String?, fallbackPrimary: PrimaryChartConfig, fallbackSecondary: SecondaryChartConfig): BacktestChartConfig {
    val fallback = BacktestChartConfig.fromChartConfig(fallbackPrimary, fallbackSecondary)

    // Null, empty or whitespace-only input returns the fallback without any parsing.
    if (configStr.isNullOrBlank()) return fallback

    // Any parse or decode failure, including a root that is not a JSON object, yields the
    // fallback.
    return runCatching {
        val root = JsonConfig.json.parseToJsonElement(configStr).jsonObject
        // An object with none of the recognised keys gives a default BacktestChartConfig, not the
        // fallback.
        when {
            // BacktestChartConfig 格式
            "primary" in root || "secondary" in root -> {
                JsonConfig.json.decodeFromString<BacktestChartConfig>(configStr)
            }
            // UserChartConfig 格式
            "primaryChartConfig" in root || "secondaryChartConfig" in root -> {
                val userConfig = JsonConfig.json.decodeFromString<UserChartConfig>(configStr)
                BacktestChartConfig.fromChartConfig(userConfig.primaryChartConfig, userConfig.secondaryChartConfig)
            }
            // 未知格式
            else -> BacktestChartConfig()
        }
    }.getOrElse { fallback }
}

fun serializeChartConfig(config: BacktestChartConfig): String {
    // The calculationEngine key is stripped from the primary object before output. If there is no
    // primary object, the plain encoding is returned.
    val fullObj = Json.parseToJsonElement(JsonConfig.json.encodeToString(config)).jsonObject
    val primaryObj = fullObj["primary"]?.jsonObject
    if (primaryObj != null) {
        val filteredPrimary = primaryObj.filterKeys { it != "calculationEngine" }
        val newObj = JsonObject(fullObj + ("primary" to JsonObject(filteredPrimary)))
        return newObj.toString()
    }
    return JsonConfig.json.encodeToString(config)
}
