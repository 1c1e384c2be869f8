package chan.kernel

/**
 * 背驰对比的一方(leg):从某段起点到终点的 macd 总动能 + DIF 极值。
 * `macdArea` 按 leg 方向折算(向上累加正 macd,向下累加负绝对值),便于横向对比大小。
 * `difExtreme` 为线段期间 DIF 的同向极值:向上取最大,向下取最小。
 */
data class SegmentDivergenceLeg(
    val startIndex: Int,
    val endIndex: Int,
    val startPrice: Double,
    val endPrice: Double,
    val macdArea: Double,
    val difExtreme: Double,
)
