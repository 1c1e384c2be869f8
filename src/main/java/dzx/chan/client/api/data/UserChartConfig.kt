/*
 * Holds a user's chart settings as one serializable value and turns it into and out of JSON text
 * through the shared JsonConfig.json instance. parseOrNull reads stored text and patches older
 * payloads, and toJson builds a new value from separate parts and encodes it.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import chan.client.alert.AlertPreferences
import dzx.chan.client.chart.enum.CalculationEngineResolver
import dzx.chan.client.chart.enum.MarketColorMode
import dzx.chan.client.chart.enum.UpCandleStyle
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.util.JsonConfig
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Every property has a default, so a payload missing a key still decodes and gets the default
 * value for it.
 */
@Serializable
@Stable
data class UserChartConfig(
    val alertPreferences: AlertPreferences = AlertPreferences(),
    val marketColorMode: MarketColorMode = MarketColorMode.RED_UP,
    val upCandleStyle: UpCandleStyle = UpCandleStyle.HOLLOW,
    val primaryChartConfig: PrimaryChartConfig = CalculationEngineResolver.defaultConfig(),
    val secondaryChartConfig: SecondaryChartConfig = SecondaryChartConfig()
) {
    companion object {
        /**
         * Returns null for null, empty or blank text, and for any text that fails to decode,
         * because runCatching turns every exception into null.
         */
        fun parseOrNull(jsonText: String?): UserChartConfig? {
            if (jsonText.isNullOrBlank()) return null
            return runCatching {
                val json = JsonConfig.json
                val config = json.decodeFromString<UserChartConfig>(jsonText)
                // The text is parsed a second time as a raw tree because the decoded object cannot
                // show whether a key was absent or only held its default value.
                val primaryObject = (Json.parseToJsonElement(jsonText) as? JsonObject)
                    ?.get("primaryChartConfig") as? JsonObject
                // Older configs without any engine setting fall back to automatic engine selection
                if (
                    primaryObject != null &&
                    !primaryObject.containsKey("calculationEngine") &&
                    !primaryObject.containsKey("autoSelectCalculationEngine")
                ) {
                    // For example, {"primaryChartConfig":{}} decodes with the engine defaults, and
                    // then autoSelectCalculationEngine is set to true.
                    config.copy(primaryChartConfig = config.primaryChartConfig.copy(autoSelectCalculationEngine = true))
                } else {
                    config
                }
            }.getOrNull()
        }

        /**
         * The optional parameters use the same defaults as the constructor, so leaving them out
         * encodes the same values a default UserChartConfig would hold.
         */
        fun toJson(
            primaryChartConfig: PrimaryChartConfig,
            secondaryChartConfig: SecondaryChartConfig,
            marketColorMode: MarketColorMode = MarketColorMode.RED_UP,
            upCandleStyle: UpCandleStyle = UpCandleStyle.HOLLOW,
            alertPreferences: AlertPreferences = AlertPreferences()
        ): String {
            val payload = UserChartConfig(
                alertPreferences = alertPreferences,
                marketColorMode = marketColorMode,
                upCandleStyle = upCandleStyle,
                primaryChartConfig = primaryChartConfig,
                secondaryChartConfig = secondaryChartConfig
            )
            return JsonConfig.json.encodeToString(payload)
        }
    }
}
