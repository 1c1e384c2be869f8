/*
 * Saves the user's chart configuration in batches through a coroutine loop. Each round waits 500
 * ms, takes every section queued in GlobalViewModel.pendingSections, and builds and encodes the
 * full current config. It then sends it on the IO dispatcher and, on success, writes the revision
 * or a merged config back into GlobalViewModel. The loop, GlobalViewModel's UI code and this task
 * share the pendingSections queue and currentTarget. Any failure, null response or cancellation
 * puts the batch back in the queue, provided the target has not changed.
 */
package app.chan.client

import dzx.chan.client.api.data.UserChartConfig
import dzx.chan.client.api.data.UserChartConfigMerger
import app.chan.client.sync.UserSyncIdentity
import app.chan.client.util.JsonConfig
import app.chan.client.util.LogHolder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlin.math.max

/**
 * 用户图表配置保存任务
 * 任务每轮先等待 500 毫秒，这段时间内新请求也会被一并收取，减少请求次数。
 *
 * [target] 为发起保存时的同步目标；保存请求返回后会校验当前
 * [GlobalViewModel.currentTarget] 仍等于该目标：若已切换，则不再写回保存结果、
 * 也不将本批 pending 重新入队。
 */
class ChartConfigSaveTask(private val target: UserSyncIdentity, val syncKey : String) {

    /**
     * 执行任务，返回后表示处理完成
     */
    suspend fun runSuspend(scope: CoroutineScope) {
        // Each pass handles one batch; the loop only ends through a return or an exception, so
        // sections added during a save are handled in the same task.
        while (true) {
            // Checked before the delay, so an empty queue or a switched target ends the task at
            // once without waiting.
            if (GlobalViewModel.pendingSections.isEmpty() || GlobalViewModel.instance.currentTarget != target) {
                return
            }
            delay(500L)
            // Checked again because login state and target can change during the 500 ms wait.
            if (!GlobalViewModel.instance.isLoggedIn || GlobalViewModel.instance.currentTarget != target) {
                return
            }

            // 等待窗口结束后，收集这段时间内积压的所有未保存区段
            val batchSections = GlobalViewModel.pendingSections.toSet()
            // Only the snapshotted set is removed, so a section queued after toSet() stays queued
            // for the next round.
            GlobalViewModel.pendingSections.removeAll(batchSections)

            // 本批所有区段均按当前完整配置写入
            val chartConfig = GlobalViewModel.instance.buildChartConfig()
            // The config is built after the batch is taken, so it holds the latest edits for every
            // section in the batch.
            val configJson = JsonConfig.json.encodeToString(chartConfig)

            try {
                // The save runs on the IO dispatcher and yields a Result; exceptions inside it
                // arrive through exceptionOrNull rather than being thrown.
                val result = withContext(AppDispatchers.ioDispatcher) {
                    UserConfigSaveLambda(configJson, batchSections, syncKey, target).invoke(this)
                }
                // If the target switched while the request ran, the batch is dropped and not
                // re-queued, because it belongs to the old target.
                if (GlobalViewModel.instance.currentTarget != target) {
                    return
                }
                result.exceptionOrNull()?.let {
                    // 保存失败：pending 重新入队
                    GlobalViewModel.pendingSections.addAll(batchSections)
                    LogHolder.log("GlobalViewModel").w { "保存用户图表配置失败：$it" }
                    return
                }
                val response = result.getOrNull()
                // A successful but null response re-queues the batch and ends the task without
                // logging.
                if (response == null) {
                    GlobalViewModel.pendingSections.addAll(batchSections)
                    return
                }
                if (GlobalViewModel.instance.currentTarget != target) {
                    return
                }

                // 请求进行期间可能有新的时间区段被修改：
                // 1. 仍有未保存区段（pending）：只更新 revision，取本地与服务端中较大的那个，配置留给下一轮保存；
                // 2. 没有 pending 未保存数据：以服务端返回的配置（解析失败则用请求前的快照 chartConfig）
                //    与快照合并本批区段后写回。

                if (GlobalViewModel.pendingSections.isNotEmpty()) {
                    // Only the revision advances here; for example local 7 and server 9 gives 9,
                    // and local 10 and server 9 keeps 10.
                    GlobalViewModel.mutableState.update {
                        it.copy(
                            configRevision = max(it.configRevision, response.revision)
                        )
                    }
                } else {
                    // If the server's config cannot be parsed, the pre-request snapshot is used on
                    // both sides of the merge.
                    val userChartConfig = UserChartConfig.parseOrNull(response.config) ?: chartConfig

                    val mergedSections = UserChartConfigMerger.mergeAllSections(userChartConfig,chartConfig,batchSections)
                    val json = JsonConfig.json.encodeToString(mergedSections)

                    // SyncMode.LOCAL_SAVE marks this write as the result of a local save.
                    GlobalViewModel.instance.applyRemoteConfig(syncKey,json, response.revision, SyncMode.LOCAL_SAVE)
                }
            } catch (e: CancellationException) {
                // This must come before the Throwable catch, which would otherwise swallow
                // cancellation; the batch is re-queued only for the same target and the exception
                // is rethrown so cancellation still propagates.
                if (GlobalViewModel.instance.currentTarget == target) {
                    GlobalViewModel.pendingSections.addAll(batchSections)
                }
                throw e
            } catch (e: Throwable) {
                // Other errors re-queue the batch for the same target, log it and end the task
                // instead of retrying in a loop.
                if (GlobalViewModel.instance.currentTarget == target) {
                    GlobalViewModel.pendingSections.addAll(batchSections)
                }
                LogHolder.log("GlobalViewModel").w { "保存用户图表配置失败：$e" }
                return
            }
            // 不 return：若 pending 回灌或保存期间又新增区段，continue 继续下一轮，不关任务
        }
    }

}
