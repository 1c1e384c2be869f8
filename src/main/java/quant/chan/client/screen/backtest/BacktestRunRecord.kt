/*
 * Describes one backtest run as a serializable value that pairs its result with identifying data
 * and an outcome status, which defaults to success.
 */
package quant.chan.client.screen.backtest

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class BacktestRunRecord(
    val id: String,
    val strategyName: String,
    val createdAt: String,
    val result: BacktestResult,
    val actualStartDate: String? = null,
    val actualEndDate: String? = null,
    @Transient
    val detailLoaded: Boolean = true,
    val status: BacktestRecordStatus = BacktestRecordStatus.SUCCESS,
    val errorMessage: String? = null,
)
