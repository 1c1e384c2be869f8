package dzx.chan.client.screen.favorites

/** Time-share curve of a favorite security for one trade date. */
data class FavoriteTimeShareCurve(
    val tradeDate: String,
    val preClose: Double,
    val closesBySlot: List<Double>,
    val isProvisional: Boolean,
)
