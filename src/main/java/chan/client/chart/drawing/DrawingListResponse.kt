package chan.client.chart.drawing

import kotlinx.serialization.Serializable

/**
 * 画图列表及其修订号。
 *
 * @property items 画图条数组。
 * @property revision 修订号。
 */
@Serializable
data class DrawingListResponse(
    val items: List<DrawingRemoteRecord> = emptyList(),
    val revision: Long = 0L,
)
