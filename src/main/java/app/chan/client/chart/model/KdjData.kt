/*
 * Holds one sample's k, d and j values as doubles.
 */
package app.chan.client.chart.model

data class KdjData(val k: Double, val d: Double, val j: Double)
