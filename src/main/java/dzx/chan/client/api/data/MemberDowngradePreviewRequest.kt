package dzx.chan.client.api.data

import kotlinx.serialization.Serializable

// ==================== Request ====================

/**
 * 会员降级订单预览请求。
 */
@Serializable
data class MemberDowngradePreviewRequest(
    val planCode: String
)
