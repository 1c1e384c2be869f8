package app.chan.client.chart.indicator

import androidx.compose.runtime.MutableState
import trading.chan.client.chart.coordinate.getCandleIndex
import dzx.chan.client.chart.enum.DivergenceConfirmationScope
import dzx.chan.client.chart.enum.DivergenceType
import chan.client.chart.indicator.fibonacci.LineType2
import app.chan.client.chart.model.BollData
import app.chan.client.chart.model.BuyPoint
import app.chan.client.chart.model.ChartElementKind
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.chart.model.IndexRange
import app.chan.client.chart.model.SellPoint
import app.chan.client.chart.model.VisiblePriceData
import kotlin.math.abs

/**
 * Each accessor reads one BuyPoint field, and several of them read the same field.
 */
private fun buysGetSource(m: BuyPoint): ChartElementKind = m.source

private fun buysIsFinished(m: BuyPoint): Boolean = m.isFinished

private fun buysGetActionablePrice(m: BuyPoint): Double? = m.actionablePrice

private fun buysGetIndex(m: BuyPoint): Int = m.index

private fun buysGetActionableAtTime(m: BuyPoint): String? = m.actionableAtTime

private fun buysGetConfirmationLevelId(m: BuyPoint): String? = m.confirmationLevelId

private fun buysGetConfirmationScope(m: BuyPoint): DivergenceConfirmationScope? = m.confirmationScope

private fun buysIndex(m: BuyPoint): Int = m.index

private fun buysGetDivergenceTypes(m: BuyPoint): List<DivergenceType> = m.divergenceTypes

private fun buysSource(m: BuyPoint): ChartElementKind = m.source

private fun buysIsFinishedBool(m: BuyPoint): Boolean = m.isFinished

private fun buysActionablePrice(m: BuyPoint): Double? = m.actionablePrice

private fun buysActionableAtTime(m: BuyPoint): String? = m.actionableAtTime

private fun buysIndex2(m: BuyPoint): Int = m.index

private fun buysGetDivergenceTypes2(m: BuyPoint): List<DivergenceType> = m.divergenceTypes

private fun buysSource2(m: BuyPoint): ChartElementKind = m.source

private fun buysIsFinished2(m: BuyPoint): Boolean = m.isFinished

private fun buysActionablePrice2(m: BuyPoint): Double? = m.actionablePrice

private fun buysActionableAtTime2(m: BuyPoint): String? = m.actionableAtTime

/**
 * Unlike sellsGetIndexVal, this goes through getCandleIndex rather than reading index directly.
 */
private fun sellsGetIndex(m: SellPoint): Int = m.getCandleIndex()

private fun sellsGetDivergenceTypes(m: SellPoint): List<DivergenceType> = m.divergenceTypes

private fun sellsGetSource(m: SellPoint): ChartElementKind = m.source

private fun sellsIsFinished(m: SellPoint): Boolean = m.isFinished

private fun sellsGetActionablePrice(m: SellPoint): Double? = m.actionablePrice

private fun sellsGetIndexVal(m: SellPoint): Int = m.index

private fun sellsGetActionableAtTime(m: SellPoint): String? = m.actionableAtTime

private fun sellsGetConfirmationLevelId(m: SellPoint): String? = m.confirmationLevelId

private fun sellsGetConfirmationScope(m: SellPoint): DivergenceConfirmationScope? = m.confirmationScope

private fun sellsIndex(m: SellPoint): Int = m.index

private fun sellsGetDivergenceTypes2(m: SellPoint): List<DivergenceType> = m.divergenceTypes

private fun sellsGetSource2(m: SellPoint): ChartElementKind = m.source

private fun sellsIsFinished2(m: SellPoint): Boolean = m.isFinished

private fun sellsGetActionablePrice2(m: SellPoint): Double? = m.actionablePrice

private fun sellsGetActionableAtTime2(m: SellPoint): String? = m.actionableAtTime

private fun sellsIndex2(m: SellPoint): Int = m.index

private fun sellsGetDivergenceTypes3(m: SellPoint): List<DivergenceType> = m.divergenceTypes

private fun sellsGetSource3(m: SellPoint): ChartElementKind = m.source

private fun sellsIsFinished3(m: SellPoint): Boolean = m.isFinished

private fun sellsGetActionablePrice3(m: SellPoint): Double? = m.actionablePrice

private fun sellsGetActionableAtTime3(m: SellPoint): String? = m.actionableAtTime

private fun divergenceTypeLabel(type: DivergenceType): CharSequence = type.getDivergenceTypeName()

/**
 * High reads the upper band, Low the middle band, and Value the lower band.
 */
private fun extensionLevelHigh(level: BollData): Double = level.upper

private fun extensionLevelLow(level: BollData): Double = level.middle

private fun extensionLevelValue(level: BollData): Double = level.lower

private fun fibSelectItem(item: LineType2, onSelect: (LineType2) -> Unit) = onSelect(item)

// Maps the vertical pixel window [-marginTop, -marginTop + shiftY] back to a price interval.
private fun computeVisiblePriceData(shiftY: Float, sharedState: ChartSharedState, index: IndexRange, svg: Double): VisiblePriceData {
    // zoom and marginTop hold Float bit patterns. toInt then fromBits reinterprets those bits and
    // does not convert a number. If shiftY or the zoom is zero, y is zero and both prices below
    // come out infinite or NaN.
    val y = shiftY * Float.fromBits(sharedState.zoom.toInt())
    val topPx = -Float.fromBits(sharedState.marginTop.toInt())
    val bottomPx = topPx + shiftY
    // Pixel offset over y gives the fraction of svg above minPrice. For example, with shiftY 100,
    // zoom 2.0, marginTop 0, minPrice 10 and svg 4, y is 200 and the start price is 14.
    val startPrice = index.minPrice + svg * (1.0 - topPx / y)
    // With those same numbers the end price is 10 + 4 * (1 - 100/200) = 12.
    val endPrice = index.minPrice + svg * (1.0 - bottomPx / y)
    // Start is above end when y is positive and below it when y is negative, so the bounds are
    // ordered here and the range is absolute.
    return VisiblePriceData(
        minPrice = minOf(startPrice, endPrice),
        maxPrice = maxOf(startPrice, endPrice),
        range = abs(startPrice - endPrice)
    )
}

private fun toggleEnabled(state: MutableState<Boolean>) {
    writeEnabled(state, !readEnabled(state))
}

/**
 * These always return null, whatever the item is, including null.
 */
private fun noActionablePrice(item: Any?): Double? = null

private fun noActionableAtTime(item: Any?): String? = null

private fun noConfirmationLevelId(item: Any?): String? = null

private fun noConfirmationScope(item: Any?): DivergenceConfirmationScope? = null
