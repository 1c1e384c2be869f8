/*
 * Serializable scope naming the security, price adjustment and context that a set of chart
 * drawings belongs to.
 */
package chan.client.chart.drawing

import dzx.chan.client.chart.enum.AdjustmentType
import dzx.chan.client.enum.SecurityType
import kotlinx.serialization.Serializable

@Serializable
data class DrawingScope(
    val securityType: SecurityType,
    val securityCode: String,
    val adjustmentType: AdjustmentType,
    val context: String = "market"
) {
    /**
     * With the default context, every key begins with market|.
     */
    fun wireKey(): String = listOf(context, securityType.name, securityCode, adjustmentType.code).joinToString("|")
}
