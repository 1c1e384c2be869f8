/*
 * Reads kline data through FileUtil, keyed by the params' security type name, frequency code,
 * adjustment code and security code, and may return null.
 */
package quant.chan.client.screen.backtest

import app.chan.client.util.FileUtil
import dzx.chan.client.api.data.KlineResponse
import kotlinx.coroutines.CoroutineScope

class FetchKlineLambda(private val params: BacktestParams) {
    suspend fun runSuspend(scope: CoroutineScope): KlineResponse? = FileUtil.readKline(params.securityType.name, params.freq.code, params.adjustmentType.code, params.code)
}
