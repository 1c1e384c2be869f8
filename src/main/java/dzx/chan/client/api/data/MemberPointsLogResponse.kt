package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

/**
 * 积分流水记录
 */
@Serializable
@Stable
data class MemberPointsLogResponse(
    /** 流水ID（字符串） */
    val id: String = "",
    /** 业务类型 */
    val bizType: String = "",
    /** 业务ID */
    val bizId: String? = null,
    /** 变动类型 */
    val changeType: String = "",
    /** 变动积分 */
    val points: Long = 0L,
    /** 变动前积分余额 */
    val beforePoints: Long = 0L,
    /** 变动后积分余额 */
    val afterPoints: Long = 0L,
    /** 过期时间 */
    val expireAt: String? = null,
    /** 备注 */
    val remark: String? = null,
    /** 创建时间 */
    val createTime: String? = null
)
