package dzx.chan.client.userinfo

import kotlinx.coroutines.CoroutineScope

/**
 * 把 `Load` 意图喂给 store。
 *
 * @param store 当前会员 Store。
 */
private class LoadChangeLogCoroutine(
    private val store: MemberViewModel
) {

    /**
     * Each call sends one Load intent; repeated calls send it again.
     */
    suspend fun runSuspend(scope: CoroutineScope) {
        store.handleIntent(
            AccountIntent.Load
        )
    }
}
