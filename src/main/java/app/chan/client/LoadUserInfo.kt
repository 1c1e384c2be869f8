/*
 * Fetches user info on the IO dispatcher, then applies it only if the current sync identity still
 * equals the one captured at construction. A response that arrives after an account switch is
 * therefore dropped. A failed Result is skipped without logging.
 */
package app.chan.client

import app.chan.client.sync.UserSyncIdentity
import app.chan.client.util.LogHolder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/** LoadUserInfo；读取用户信息，身份未变时应用。 */
internal class LoadUserInfo(private val identity: UserSyncIdentity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val result = withContext(AppDispatchers.ioDispatcher) {
                FetchUserInfo().invoke(this)
            }
            if (GlobalViewModel.userSyncIdentity() == identity) {
                result.getOrNull()?.let(GlobalViewModel::applyUserInfo)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            val log = LogHolder.loggerFactory.create("GlobalViewModel")
            log.w { "读取用户图表配置失败：$error" }
        }
    }
}
