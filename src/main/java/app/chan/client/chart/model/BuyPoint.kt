/*
 * Holds one buy signal as a data class, so equality, hashing and copy() are built from every
 * constructor field.
 */
package app.chan.client.chart.model

import dzx.chan.client.chart.enum.DivergenceConfirmationScope
import dzx.chan.client.chart.enum.DivergenceType
import chan.kernel.TradePointBasis

/**
 * Only finished is var, so it can change after construction; the nullable fields default to null,
 * and source defaults to PEN.
 */
data class BuyPoint(val index: Int, val pivotIndex: Int, val divergenceTypes: List<DivergenceType> = emptyList(), var finished: Boolean, val source: ChartElementKind = ChartElementKind.PEN, val confirmedAtIndex: Int? = null, val actionableAtIndex: Int? = null, val actionableAtTime: String? = null, val actionablePrice: Double? = null, val confirmationLevelId: String? = null, val confirmationScope: DivergenceConfirmationScope = DivergenceConfirmationScope.CURRENT_LEVEL, val signalId: String? = null, val basis: TradePointBasis? = null)
