/*
 * Gathers the backtest screen's form, security lists, run records, playback and result into one
 * immutable data class; because every field has a default, a no-argument instance is an idle start
 * state with no result.
 */
package quant.chan.client.screen.backtest

import dzx.chan.client.api.data.MemberLevel
import dzx.chan.client.model.Security

/**
 * Defaults give FREE search level, expanded records, paused playback at index 0 and progress 0.0,
 * while the nullable fields start null.
 */
data class BacktestUiState(
    val form: BacktestFormState = BacktestFormState(),
    val securities: List<Security> = emptyList(),
    val favoriteSecurities: List<Security> = emptyList(),
    val searchMemberLevel: MemberLevel = MemberLevel.FREE,
    val loadingFavoriteSecurities: Boolean = false,
    val favoriteSecuritiesError: String? = null,
    val loading: Boolean = false,
    val refreshingRecords: Boolean = false,
    val deletingRecords: Boolean = false,
    val recordsExpanded: Boolean = true,
    val loadingRecordDetailId: String? = null,
    val calculationProgress: Double = 0.0,
    val loadingSecurities: Boolean = false,
    val showParamDialog: Boolean = false,
    val records: List<BacktestRunRecord> = emptyList(),
    val selectedRecordId: String? = null,
    val playbackIndex: Int = 0,
    val playing: Boolean = false,
    val playbackSpeed: BacktestPlaybackSpeed = BacktestPlaybackSpeed.DEFAULT,
    val message: String? = null,
    val result: BacktestResult? = null,
)
