/*
 * Serializable membership tiers, each pairing a display label with caps on favorite stocks and
 * backtest records.
 */
package dzx.chan.client.api.data

import kotlinx.serialization.Serializable

@Serializable
enum class MemberLevel(
    val description: String,
    val favoriteLimit: Int,  // 收藏股票上限
    val backtestRecordLimit: Int  // 回测记录上限
) {
    /**
     * FREE keeps zero backtest records.
     */
    FREE("免费", 15, 0),
    VIP("VIP", 100, 60),        // 收藏100只，回测60条
    SVIP("SVIP", 300, 100)      // 收藏300只，回测100条
}
