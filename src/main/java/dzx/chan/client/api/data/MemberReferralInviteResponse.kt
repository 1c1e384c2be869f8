package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

/**
 * 会员推荐邀请信息。
 *
 * 字段说明：
 * - `account`：邀请人账号。
 * - `sceneId`：邀请场景 ID。
 * - `qrCodeUrl`：二维码图片地址。
 * - `qrCodeBase64`：二维码 Base64。
 * - `wxOaName`：公众号名称。
 */
@Stable
@Serializable
data class MemberReferralInviteResponse(
    /** 邀请人账号。 */
    val account: String = "",
    /** 邀请场景 ID。 */
    val sceneId: String = "",
    /** 二维码图片地址。 */
    val qrCodeUrl: String = "",
    /** 二维码 Base64。 */
    val qrCodeBase64: String = "",
    /** 公众号名称。 */
    val wxOaName: String = "",
)
