/*
 * One timestamped description line in an observation's event history.
 */
package dzx.chan.client.chart.explanation

data class TradePointObservationEvent(val at: String, val description: String)
