/*
 * Persists the theme, chart configs, market color mode and up-candle style through Prefs, caching
 * all but the theme in memory. Setters fill the cache, then write storage. Getters return the
 * cache when set; otherwise they read storage once, fall back to a default on missing or
 * unreadable values, and cache the result. The first successful primary-config load may also move
 * the up-candle style out of that JSON into its own key.
 */
package dzx.chan.client.constant

import dzx.chan.client.chart.enum.CalculationEngineResolver
import dzx.chan.client.chart.enum.MarketColorMode
import dzx.chan.client.chart.enum.UpCandleStyle
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartConfig
import dzx.chan.client.enum.SystemTheme
import app.chan.client.util.JsonConfig
import app.chan.client.util.LogHolder
import app.chan.client.util.Prefs

object Preferences2 {
    val instance get() = this
    private val primarySerializer = PrimaryChartConfig.serializer()
    private val secondarySerializer = SecondaryChartConfig.serializer()

    /**
     * These stay null until the first get or set; after that, getters stop reading Prefs until the
     * process restarts.
     */
    private var cachedPrimaryConfig: PrimaryChartConfig? = null
    private var cachedSecondaryConfig: SecondaryChartConfig? = null
    private var cachedMarketColorMode: MarketColorMode? = null
    private var cachedUpCandleStyle: UpCandleStyle? = null

    fun getTheme(): SystemTheme {
        // Stored by ordinal; any other integer, e.g. 7, reads back as Unknown.
        val v = Prefs.instance.getInt2("theme", SystemTheme.Unknown.ordinal)
        return if (v == SystemTheme.Unknown.ordinal) SystemTheme.Unknown
        else if (v == SystemTheme.Light.ordinal) SystemTheme.Light
        else if (v == SystemTheme.Dark.ordinal) SystemTheme.Dark
        else SystemTheme.Unknown
    }

    fun setTheme(theme: SystemTheme) {
        // Only the ordinal is saved, so reordering SystemTheme entries changes how saved values
        // read back.
        Prefs.instance.setInt("theme", theme.ordinal)
    }

    // ===== 分析配置持久化 =====

    fun setPrimaryChartConfig(config: PrimaryChartConfig) {
        cachedPrimaryConfig = config
        Prefs.instance.setString(
            "primary.chart.config",
            JsonConfig.json.encodeToString(primarySerializer, config)
        )
    }

    fun getPrimaryChartConfig(): PrimaryChartConfig? {
        // Cached results skip storage, so the migration below runs at most once per process.
        cachedPrimaryConfig?.let { return it }
        // With no saved JSON, the resolver's default is cached and returned without migration.
        val json = Prefs.instance.getStringOrNull2("primary.chart.config") ?: run {
            val fallback = CalculationEngineResolver.defaultConfig()
            cachedPrimaryConfig = fallback
            return fallback
        }
        // kotlinx serialization exceptions extend IllegalArgumentException, so malformed JSON
        // becomes null here and then the default.
        val parsed = try {
            JsonConfig.json.decodeFromString(primarySerializer, json)
        } catch (_: IllegalArgumentException) {
            null
        }
        if (parsed == null) {
            LogHolder.instance.logger("Preferences").w { "本地偏好 primary.chart.config 无法读取，使用默认状态" }
        } else {
            // Migration scans the raw JSON string, and only when parsing succeeded.
            migrateUpCandleStyle(json)
        }
        val result = parsed ?: CalculationEngineResolver.defaultConfig()
        cachedPrimaryConfig = result
        return result
    }

    fun setSecondaryChartConfig(config: SecondaryChartConfig) {
        cachedSecondaryConfig = config
        Prefs.instance.setString(
            "secondary.chart.config",
            JsonConfig.json.encodeToString(secondarySerializer, config)
        )
    }

    fun setChartConfigs(primary: PrimaryChartConfig, secondary: SecondaryChartConfig) {
        setPrimaryChartConfig(primary)
        setSecondaryChartConfig(secondary)
    }

    fun getSecondaryChartConfig(): SecondaryChartConfig? {
        cachedSecondaryConfig?.let { return it }
        // Same flow as the primary getter, defaulting to a no-argument SecondaryChartConfig, with
        // no migration.
        val json = Prefs.instance.getStringOrNull2("secondary.chart.config") ?: run {
            val fallback = SecondaryChartConfig()
            cachedSecondaryConfig = fallback
            return fallback
        }
        val parsed = try {
            JsonConfig.json.decodeFromString(secondarySerializer, json)
        } catch (_: IllegalArgumentException) {
            null
        }
        if (parsed == null) {
            LogHolder.instance.logger("Preferences").w { "本地偏好 secondary.chart.config 无法读取，使用默认状态" }
        }
        val result = parsed ?: SecondaryChartConfig()
        cachedSecondaryConfig = result
        return result
    }

    /** 获取主图配置，未保存过则返回默认配置 */
    fun getPrimaryChartConfigOrDefault(): PrimaryChartConfig = getPrimaryChartConfig() ?: CalculationEngineResolver.defaultConfig()

    /** 获取副图配置，未保存过则返回默认副图配置 */
    fun getSecondaryChartConfigOrDefault(): SecondaryChartConfig = getSecondaryChartConfig() ?: SecondaryChartConfig()

    // ===== 市场颜色配置持久化 =====

    fun setMarketColorMode(mode: MarketColorMode) {
        cachedMarketColorMode = mode
        Prefs.instance.setString("market.color.mode", mode.name)
    }

    val marketColorMode: MarketColorMode get() {
        cachedMarketColorMode?.let { return it }
        val name = Prefs.instance.getString2("market.color.mode", "")
        // Stored by enum name; an empty or renamed name resolves to RED_UP.
        val mode = MarketColorMode.entries.firstOrNull { it.name == name } ?: MarketColorMode.RED_UP
        cachedMarketColorMode = mode
        return mode
    }

    fun setUpCandleStyle(style: UpCandleStyle) {
        cachedUpCandleStyle = style
        Prefs.instance.setString("up.candle.style", style.name)
    }

    val upCandleStyle: UpCandleStyle get() {
        cachedUpCandleStyle?.let { return it }
        val name = Prefs.instance.getString2("up.candle.style", "")
        // Same name lookup as the color mode, defaulting to HOLLOW.
        val style = UpCandleStyle.entries.firstOrNull { it.name == name } ?: UpCandleStyle.HOLLOW
        cachedUpCandleStyle = style
        return style
    }

    /** 从已保存的主图 JSON 中迁移上涨 K 线风格（仅迁移一次，之后直接读取新字段） */
    private fun migrateUpCandleStyle(json: String) {
        // A non-blank stored style, whether set by the user or by an earlier migration, wins over
        // the JSON.
        if (Prefs.instance.getString2("up.candle.style", "").isNotBlank()) return
        val style = when {
            // Matches the compact and the single-space-after-colon spellings; any other formatting
            // or value returns without setting a style.
            json.contains("\"lineType\":\"SOLID_UP_CANDLE\"") -> UpCandleStyle.SOLID
            json.contains("\"lineType\": \"SOLID_UP_CANDLE\"") -> UpCandleStyle.SOLID
            json.contains("\"lineType\":\"HOLLOW_UP_CANDLE\"") -> UpCandleStyle.HOLLOW
            json.contains("\"lineType\": \"HOLLOW_UP_CANDLE\"") -> UpCandleStyle.HOLLOW
            else -> return
        }
        // The setter fills the cache and writes the key, so the check above blocks later
        // migrations.
        setUpCandleStyle(style)
    }

    /**
     * Uncached; each read goes to Prefs, giving "anonymous" when nothing is stored.
     */
    val account: String get() = Prefs.instance.getString2("account", "anonymous")
}
