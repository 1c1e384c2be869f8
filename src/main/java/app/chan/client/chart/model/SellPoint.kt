package app.chan.client.chart.model

import dzx.chan.client.chart.enum.DivergenceConfirmationScope
import dzx.chan.client.chart.enum.DivergenceType
import chan.kernel.TradePointBasis

/**
 * 卖点
 */
data class SellPoint(
    /** K 线 index */
    var index: Int,
    /** 比较参照点 index */
    val pivotIndex: Int,
    val divergenceTypes: List<DivergenceType> = listOf(),
    /** 是否确定无误, 正确找到买卖点 */
    var finished: Boolean,
    /** 卖点来源 */
    val source: ChartElementKind = ChartElementKind.PEN,
    /** K 线索引 */
    val confirmedAtIndex: Int? = null,
    val actionableAtIndex: Int? = null,
    val actionableAtTime: String? = null,
    val actionablePrice: Double? = null,
    val confirmationLevelId: String? = null,
    val confirmationScope: DivergenceConfirmationScope = DivergenceConfirmationScope.CURRENT_LEVEL,
    val signalId: String? = null,
    val basis: TradePointBasis? = null
)
