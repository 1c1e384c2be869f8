/*
 * Serializable capability; absent fields decode to defaults: disabled, null env.
 */
package dzx.chan.client.api.data

import kotlinx.serialization.Serializable

@Serializable
data class VirtualPaymentCapability(
    val enabled: Boolean = false,
    val env: Int? = null,
)
