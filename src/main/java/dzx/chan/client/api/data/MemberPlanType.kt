/*
 * Lists the kinds of membership plan that a MemberPlanResponse can carry.
 */
package dzx.chan.client.api.data

import kotlinx.serialization.Serializable

@Serializable
enum class MemberPlanType {
    BUY,
    RENEW,
    UPGRADE,
    POINTS_EXCHANGE
}
