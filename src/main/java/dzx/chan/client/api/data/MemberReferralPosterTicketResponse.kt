package dzx.chan.client.api.data

import kotlinx.serialization.Serializable

/**
 * 会员推荐海报的 Ticket。
 */
@Serializable
data class MemberReferralPosterTicketResponse(
    /** 邀请人账号。 */
    val account: String = "",
    /** 海报 Ticket。 */
    val posterTicket: String = "",
)
