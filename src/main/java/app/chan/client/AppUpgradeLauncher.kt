/*
 * Runs one upgrade attempt for a latest-version response. It clears transient global state, shows
 * an info toast, asks the session host to check for an upgrade, and then shows a warning or a
 * success toast depending on the returned flag.
 */
package app.chan.client

import dzx.chan.client.api.data.AppVersionLatestResponse
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.SessionStore
import kotlinx.coroutines.CoroutineScope

/** 启动升级流程并提示结果。 */
class AppUpgradeLauncher(
    private val globalViewModel: GlobalViewModel,
    private val response: AppVersionLatestResponse,
) {
    suspend fun startUpgrade(scope: CoroutineScope) {
        globalViewModel.resetTransientState()
        ToasterViewModel.showInfo("正在准备升级...")
        val started = SessionStore.instance.host.checkForUpgrade(response)
        if (!started) {
            ToasterViewModel.showWarning("升级启动失败，请稍后重试或手动下载新版本")
        } else {
            ToasterViewModel.showSuccess("升级流程已启动")
        }
    }
}
