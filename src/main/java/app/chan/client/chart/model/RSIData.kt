package app.chan.client.chart.model

/**
 * RSI相对强弱指标
 * 
 * @property rsi1 第一条RSI线
 * @property rsi2 第二条RSI线
 * @property rsi3 第三条RSI线
 */
data class RSIData(
    val rsi1: Double,
    val rsi2: Double,
    val rsi3: Double
)
