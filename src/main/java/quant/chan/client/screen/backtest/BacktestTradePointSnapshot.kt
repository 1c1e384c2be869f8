/*
 * Holds one backtest trade point in a serializable form and turns it back into a chart BuyPoint or
 * SellPoint. The type, source and divergence names are stored as plain strings and only parsed
 * into enums during conversion. The two converters share the same parsing steps and differ only in
 * the type tag they accept and the point class they build.
 */
package quant.chan.client.screen.backtest

import dzx.chan.client.chart.enum.DivergenceConfirmationScope
import dzx.chan.client.chart.enum.DivergenceType
import app.chan.client.chart.model.BuyPoint
import app.chan.client.chart.model.ChartElementKind
import app.chan.client.chart.model.SellPoint
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding; a missing confirmationScope becomes
 * CURRENT_LEVEL.
 */
@Serializable
data class BacktestTradePointSnapshot(
    val type: String,
    val structuralIndex: Int,
    val pivotIndex: Int,
    val divergenceTypes: List<String> = emptyList(),
    val finished: Boolean,
    val source: String,
    val confirmedAtIndex: Int? = null,
    val actionableAtIndex: Int,
    val actionableAtTime: String,
    val actionablePrice: Double,
    val confirmationLevelId: String? = null,
    val confirmationScope: DivergenceConfirmationScope = DivergenceConfirmationScope.CURRENT_LEVEL,
    val signalId: String? = null
) {
    fun toBuyPointOrNull(): BuyPoint? {
        // The match is exact and case-sensitive, so any tag other than "1B" gives null.
        if (type != "1B") return null
        // An unrecognized source name makes the whole conversion return null instead of throwing.
        val source = runCatching { ChartElementKind.valueOf(source) }.getOrNull() ?: return null
        // Unrecognized divergence names are dropped one by one, so three names with one unknown
        // yield a point with two divergence types.
        val divergenceTypes = divergenceTypes.mapNotNull { typeName ->
            runCatching { DivergenceType.valueOf(typeName) }.getOrNull()
        }
        // structuralIndex is carried into the point's index field.
        return BuyPoint(
            index = structuralIndex,
            pivotIndex = pivotIndex,
            divergenceTypes = divergenceTypes,
            finished = finished,
            source = source,
            confirmedAtIndex = confirmedAtIndex,
            actionableAtIndex = actionableAtIndex,
            actionableAtTime = actionableAtTime,
            actionablePrice = actionablePrice,
            confirmationLevelId = confirmationLevelId,
            confirmationScope = confirmationScope,
            signalId = signalId
        )
    }

    /**
     * Works like toBuyPointOrNull but accepts "1S"; a snapshot can convert to at most one of the
     * two kinds, since its type cannot equal both tags.
     */
    fun toSellPointOrNull(): SellPoint? {
        if (type != "1S") return null
        val source = runCatching { ChartElementKind.valueOf(source) }.getOrNull() ?: return null
        val divergenceTypes = divergenceTypes.mapNotNull { typeName ->
            runCatching { DivergenceType.valueOf(typeName) }.getOrNull()
        }
        return SellPoint(
            index = structuralIndex,
            pivotIndex = pivotIndex,
            divergenceTypes = divergenceTypes,
            finished = finished,
            source = source,
            confirmedAtIndex = confirmedAtIndex,
            actionableAtIndex = actionableAtIndex,
            actionableAtTime = actionableAtTime,
            actionablePrice = actionablePrice,
            confirmationLevelId = confirmationLevelId,
            confirmationScope = confirmationScope,
            signalId = signalId
        )
    }
}
