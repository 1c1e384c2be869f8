package chan.client.chart.drawing

import kotlinx.serialization.Serializable

/**
 * 画图列表的查询条件。
 *
 * @property account 账号。
 * @property scope 画图所属的 scope。
 */
@Serializable
data class DrawingListRequest(
    val account: String,
    val scope: String,
)
