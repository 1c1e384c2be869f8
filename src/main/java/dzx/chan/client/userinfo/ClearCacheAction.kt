/*
 * Clears the local cache for the global account, then switches both boolean states off and shows a
 * success or error toast depending on the clear's result.
 */
package dzx.chan.client.userinfo

import androidx.compose.runtime.MutableState
import app.chan.client.GlobalViewModel
import app.chan.client.util.FileUtil
import kotlinx.coroutines.CoroutineScope

internal class ClearCacheAction(
    private val switchValue: MutableState<Boolean>,
    private val toggleValue: MutableState<Boolean>,
) {
    suspend fun runClear(scope: CoroutineScope) {
        val account = GlobalViewModel.account
        val ok = FileUtil.clearLocalCache(account)
        // Both states are reset whether or not the clear succeeded.
        switchValue.value = false
        toggleValue.value = false
        if (ok) {
            ToasterViewModel.showSuccess("本地缓存已清空")
        } else {
            ToasterViewModel.showError("清空本地缓存失败")
        }
    }
}
