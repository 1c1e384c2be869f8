/*
 * Holds one sample's dif, dea and macd values as doubles.
 */
package app.chan.client.chart.model

data class MacdData(val dif: Double, val dea: Double, val macd: Double)
