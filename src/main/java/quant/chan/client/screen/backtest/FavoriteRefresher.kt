/*
 * Loads favorite securities on the IO dispatcher and merges them into the backtest form state. The
 * outcome is dropped if the account or request version changed meanwhile. Non-cancellation
 * failures become a failed Result, which leaves an empty list and an error message.
 */
package quant.chan.client.screen.backtest

import app.chan.client.AppDispatchers
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.FavoriteListResponse
import dzx.chan.client.userinfo.resetSecurity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal class FavoriteRefresher(
    private val code: String,
    private val version: Long,
    private val viewModel: BacktestViewModel
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val result: Result<FavoriteListResponse> = try {
            withContext(AppDispatchers.ioDispatcher) { FetchFavoritesLambda(viewModel).runSuspend(this) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
        // Throws if the scope was cancelled during the fetch, so no state is written after
        // cancellation.
        scope.ensureActive()
        // Drop the result if the account changed or a newer request was started
        if (code != GlobalViewModel.instance.account || version != viewModel.requestVersion.value) return
        val response = result.getOrNull()
        val favorites = (response?.items.orEmpty()).map { item -> resetSecurity(item.security) }
        val level = GlobalViewModel.instance.effectiveMemberLevel
        viewModel.uiState.update { current ->
            current.copy(
                form = if (MemberSecurityFilter.isSecurityAllowed(level, current.form.securityType, current.form.code, favorites)) {
                    current.form
                } else {
                    current.form.copy(code = "", securityName = "")
                },
                favoriteSecurities = favorites,
                searchMemberLevel = level,
                loadingFavoriteSecurities = false,
                favoriteSecuritiesError = if (response == null) "\u81ea\u9009\u8bc1\u5238\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u56de\u6d4b\u53c2\u6570\u91cd\u8bd5" else null
            )
        }
    }
}
