/*
 * Converts stored backtest parameters into editable screen state and edits the screen's record
 * list. createRunRequest turns BacktestParams into the text fields of a BacktestFormState, passing
 * every number through the private decimal formatter. The state helpers build new BacktestUiState
 * values instead of changing the input. They reset or move selection, playback and result together
 * so all three keep referring to the same record.
 */
@file:JvmName("BacktestUtils")

package quant.chan.client.screen.backtest

import dzx.chan.client.ext.format.formatNumber

/**
 * Ratios are stored as fractions and shown as percents, so a buy1CashRatio of 0.25 becomes "25".
 * Null dates become empty strings.
 */
fun createRunRequest(params: BacktestParams, name: String): BacktestFormState {
    return BacktestFormState(
        code = params.code,
        securityName = name,
        securityType = params.securityType,
        freq = params.freq,
        adjustmentType = params.adjustmentType,
        startDate = params.startDate.orEmpty(),
        endDate = params.endDate.orEmpty(),
        initialCash = params.initialCash.formatDecimal(),
        feeRate = params.feeRate.formatDecimal(),
        slippageRate = params.slippageRate.formatDecimal(),
        buy1CashPercent = (params.buy1CashRatio * 100).formatDecimal(),
        buy2CashPercent = (params.buy2CashRatio * 100).formatDecimal(),
        buy3CashPercent = (params.buy3CashRatio * 100).formatDecimal(),
        sell1PositionPercent = (params.sell1PositionRatio * 100).formatDecimal(),
        sell2PositionPercent = (params.sell2PositionRatio * 100).formatDecimal(),
        sell3PositionPercent = (params.sell3PositionRatio * 100).formatDecimal(),
        sourceScope = params.sourceScope,
        chartConfig = params.chartConfig.copy(
            primary = params.chartConfig.primary.copy(
                pen = params.chartConfig.primary.pen.copy(),
                segment = params.chartConfig.primary.segment.copy(),
                penPivot = params.chartConfig.primary.penPivot.copy(),
                segmentPivot = params.chartConfig.primary.segmentPivot.copy(),
            ),
            secondary = params.chartConfig.secondary.copy(
                macd = params.chartConfig.secondary.macd.copy(),
            )
        ),
    )
}

/**
 * Trims the fixed-precision text. "1.5000000000" becomes "1.5", "2.0000000000" loses its zeros and
 * then its dot to give "2", and a zero that trims down to nothing is put back as "0".
 */
private fun Double.formatDecimal(): String {
    return formatNumber(precision = 10)
        .trimEnd('0')
        .trimEnd('.')
        .ifEmpty { "0" }
}

/**
 * Any status other than SUCCESS or FAILED counts as unfinished.
 */
fun BacktestRecordStatus.isFinished(): Boolean {
    return this == BacktestRecordStatus.SUCCESS || this == BacktestRecordStatus.FAILED
}

// Starts from a fresh state, carrying over only the form and the expanded flag.
fun copyWithoutRecords(state: BacktestUiState): BacktestUiState {
    // Records, selection, result and playback take BacktestUiState's constructor defaults.
    return BacktestUiState(
        form = state.form,
        recordsExpanded = state.recordsExpanded,
    )
}

fun removeRecords(state: BacktestUiState, recordIds: Set<String>): BacktestUiState {
    // An empty set returns the same state, and the message is left untouched.
    if (recordIds.isEmpty()) return state
    val nextRecords = state.records.filterNot { record -> record.id in recordIds }
    val selectedRemoved = state.selectedRecordId in recordIds
    val selectedIndex = state.records.indexOfFirst { record -> record.id == state.selectedRecordId }
    // Keep the selection at the same position, or fall back to the first remaining record.
    val nextSelectedId = if (selectedRemoved) {
        // Take records a, b, c with b selected. Removing b leaves a, c, and index 1 picks c;
        // removing c instead clamps index 2 to 1, which gives b. A selected id that is missing
        // from the list gives index -1, so getOrNull returns null and the first record is used.
        // Removing all records leaves no selection.
        nextRecords.getOrNull(minOf(selectedIndex, nextRecords.lastIndex))?.id ?: nextRecords.firstOrNull()?.id
    } else {
        state.selectedRecordId
    }
    // Only a record whose detail is loaded can supply a result; otherwise result becomes null and
    // playbackIndex becomes 0.
    val nextSelectedRecord = nextRecords.firstOrNull { record ->
        record.id == nextSelectedId && record.detailLoaded
    }
    return state.copy(
        records = nextRecords,
        selectedRecordId = nextSelectedId,
        playbackIndex = if (selectedRemoved) nextSelectedRecord?.result?.markets?.size ?: 0 else state.playbackIndex,
        playing = if (selectedRemoved) false else state.playing,
        message = "已删除回测记录",
        result = if (selectedRemoved) nextSelectedRecord?.result else state.result,
    )
}
