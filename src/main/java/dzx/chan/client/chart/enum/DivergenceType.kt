/*
 * Serializable enum of four divergence kinds, carrying no data but names.
 */
package dzx.chan.client.chart.enum

import kotlinx.serialization.Serializable

@Serializable
enum class DivergenceType { MASA, ATS, CGF, MACD }
