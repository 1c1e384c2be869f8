/*
 * Builds a store for batch-creating per-security alert rules from a snapshot of the user's
 * favorites, and draws the card that reports that batch. rememberReminderFrequencyBatchCreation
 * wires AlertRuleBatchStore to three repository calls: load favorites, preview duplicates and
 * save. Each call first checks that the same account and session are still active, then runs on
 * the IO dispatcher. ReminderBatchCreationCard only reads ReminderBatchCreationState and reports
 * clicks through callbacks, and ReminderBatchItemRow draws one preview item.
 */
package dzx.chan.client.userinfo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dzx.chan.client.api.data.ReminderBatchSecurity
import dzx.chan.client.chart.enum.KlineFreq
import app.chan.client.mobile.MobileCompatibleText
import app.chan.client.GlobalViewModel
import app.chan.client.AppDispatchers
import chan.client.api.UserRepository

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.withContext

/**
 * Returns a store that is rebuilt whenever the account or sessionVersion changes, because remember
 * is keyed on both. Each rebuild creates its own UserRepository and captures the new account key.
 */
@OptIn(ExperimentalUuidApi::class)
@Composable
internal fun rememberReminderFrequencyBatchCreation(sessionVersion: Long): AlertRuleBatchStore {
    // Collecting the global state as Compose state makes an account switch recompose this
    // function, which changes the remember key and drops the old store.
    val globalState by GlobalViewModel.stateFlow.collectAsState()
    val accountKey = globalState.account
    return remember(accountKey, sessionVersion) {
        val repository = UserRepository()

        // The batch only stays valid while the same account and session are active.
        fun current(): Boolean =
            GlobalViewModel.account == accountKey &&
                TradePointAlertViewModel2.state.value.sessionVersion == sessionVersion

        // Runs when a store lambda is invoked, not when the store is built. It fails unless
        // current() still holds, the token belongs to the captured account, and the access token
        // is not blank. The exception is thrown before withContext, so no request goes out.
        // Because it sits outside mapCatching, it escapes the lambda rather than coming back as a
        // failed Result.
        fun requireAccessToken(): String =
            GlobalViewModel.token
                ?.takeIf { current() && it.account == accountKey }
                ?.accessToken
                ?.takeIf(String::isNotBlank)
                ?: throw IllegalStateException("账号会话已变化，请重新打开提醒")

        // isActive hands the store the same account and session check by reference.
        // requestIdProvider makes a new random UUID string on every call.
        AlertRuleBatchStore(
            securitiesLoader = {
                val accessToken = requireAccessToken()
                withContext(AppDispatchers.ioDispatcher) {
                    // mapCatching turns a null response into a failed Result through
                    // requireNotNull. Otherwise each favorite maps to a ReminderBatchSecurity
                    // holding only its type, code and name, in server order.
                    repository.fetchFavorites(accessToken).mapCatching { response ->
                        requireNotNull(response) { "读取自选失败，请重试" }
                        response.items.map { item ->
                            ReminderBatchSecurity(
                                securityType = item.security.type,
                                securityCode = item.security.code,
                                securityName = item.security.name
                            )
                        }
                    }
                }
            },
            syncBatchFn = { request ->
                val accessToken = requireAccessToken()
                withContext(AppDispatchers.ioDispatcher) {
                    // Duplicate-check preview. A null body becomes a failure, and any non-null
                    // response passes through unchanged.
                    repository.previewTradePointAlertRules(request, accessToken).mapCatching { response ->
                        requireNotNull(response) { "检查重复规则失败，请重试" }
                    }
                }
            },
            saveBatchFn = { request ->
                val accessToken = requireAccessToken()
                withContext(AppDispatchers.ioDispatcher) {
                    // Save call. A null body becomes a failure, so the caller can tell an empty
                    // reply apart from a saved batch.
                    repository.saveTradePointAlertRuleBatch(request, accessToken).mapCatching { response ->
                        requireNotNull(response) { "保存结果为空，请重试确认" }
                    }
                }
            },
            isActive = ::current,
            requestIdProvider = { Uuid.random().toString() }
        )
    }
}

/**
 * Stateless apart from the local expanded flag. previewCurrent decides whether state.preview still
 * matches the snapshot. sections and pendingFrequencies only change the text and grouping, not
 * which branch is shown.
 */
@Composable
internal fun ReminderBatchCreationCard(
    state: ReminderBatchCreationState,
    previewCurrent: Boolean,
    onReload: () -> Unit,
    onRetryPreview: () -> Unit,
    topPadding: Dp = 12.dp,
    sections: List<ReminderBatchFrequencySection> = emptyList(),
    pendingFrequencies: Set<KlineFreq> = emptySet()
) {
    // Remembered without a key, so the details stay open or closed across state updates while the
    // card stays in composition.
    var expanded by remember { mutableStateOf(false) }
    // A preview that is not current is treated as absent, so stale counts are never shown.
    val preview = state.preview.takeIf { previewCurrent }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(5.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = .45f)
    ) {
        Column(
            modifier = Modifier.padding(start = 12.dp, top = topPadding, end = 12.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Shows the security count once a snapshot exists, even zero. A null snapshot
                // shows the bare title.
                MobileCompatibleText(
                    text = state.snapshot?.let { "当前自选 · ${it.size} 只证券" } ?: "当前自选",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall
                )
                // Reload is disabled while loading or while any other operation is working, so a
                // new snapshot cannot replace one in use.
                TextButton(
                    onClick = onReload,
                    enabled = !state.loading && !state.isWorking
                ) {
                    MobileCompatibleText(text = "重新读取")
                }
            }
            MobileCompatibleText(
                text = "批量创建独立的单股规则",
                style = MaterialTheme.typography.bodyMedium
            )
            MobileCompatibleText(
                text = "仅使用本次自选快照；新增自选不会自动创建提醒。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // The branches are checked in order. For example, a 5-item snapshot with
            // previewCurrent false and no error reaches the third branch and shows progress. Once
            // an error is set, the same state falls to the else branch with a null preview, so
            // only the error below appears.
            if (state.loading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                MobileCompatibleText(
                    text = "正在读取完整自选列表…",
                    style = MaterialTheme.typography.bodySmall
                )
            } else if (state.snapshot?.isEmpty() == true) {
                MobileCompatibleText(
                    text = "暂无自选证券，请先添加自选，再重新读取。",
                    style = MaterialTheme.typography.bodySmall
                )
            } else if (state.previewing || (state.snapshot?.isNotEmpty() == true && !previewCurrent && state.error == null)) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                MobileCompatibleText(
                    text = "正在检查重复规则…",
                    style = MaterialTheme.typography.bodySmall
                )
            } else {
                // In the else branch the preview can still be null, for example when no snapshot
                // has loaded and nothing is loading. In that case nothing is drawn here.
                if (preview != null) {
                    HorizontalDivider()
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // With 3 sections and createCount 12, the text gives the count and the
                        // number of periods. With 0 or 1 section it gives only the count.
                        val createText = if (sections.size > 1) {
                            "待创建 ${preview.createCount} 条（${sections.size} 个周期）"
                        } else {
                            "待创建 ${preview.createCount} 条"
                        }
                        MobileCompatibleText(
                            text = createText,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        MobileCompatibleText(
                            text = "相同规则 ${preview.skipCount} 条，自动跳过",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // When every item is a duplicate, this points the user to editing existing
                    // rules instead.
                    if (preview.createCount == 0) {
                        MobileCompatibleText(
                            text = "全部已有相同配置，可到规则列表编辑已有提醒。",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    TextButton(onClick = { expanded = !expanded }) {
                        MobileCompatibleText(text = if (expanded) "收起明细" else "查看明细")
                    }
                    if (expanded) {
                        // 按周期分组展示
                        if (sections.isNotEmpty()) {
                            // Each section header shows that section's own create and skip counts.
                            // The flat list below is used only when no sections are passed.
                            sections.forEach { section ->
                                HorizontalDivider()
                                MobileCompatibleText(
                                    text = "${section.label} · 待创建 ${section.createCount} 条，跳过 ${section.skipCount} 条",
                                    color = MaterialTheme.colorScheme.primary,
                                    style = MaterialTheme.typography.bodySmall
                                )
                                section.items.forEach { item ->
                                    HorizontalDivider()
                                    ReminderBatchItemRow(item)
                                }
                            }
                        } else {
                            preview.items.forEach { item ->
                                HorizontalDivider()
                                ReminderBatchItemRow(item)
                            }
                        }
                    }
                }
            }
            // Shown in every branch. Retry is offered only when a non-empty snapshot exists and
            // nothing is working.
            state.error?.let { message ->
                MobileCompatibleText(
                    text = message,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
                if (state.snapshot?.isNotEmpty() == true && !state.isWorking) {
                    TextButton(onClick = onRetryPreview) {
                        MobileCompatibleText(text = "重试")
                    }
                }
            }
            // Shown only while a submitted request is still unconfirmed and no save is running.
            // The note explains that a retry re-confirms the same batch.
            if (state.pendingRequest != null && !state.saving) {
                val retryNote = if (pendingFrequencies.isEmpty()) {
                    "重试将确认原批次，不会重复创建。取消仅关闭表单，不撤销已提交的请求。"
                } else {
                    // Labels follow the order of defaultFreqs, not the set's order, and pending
                    // frequencies missing from defaultFreqs are dropped. If none match, the
                    // parenthesised list is left out.
                    val retryFreqLabels = ReminderBatchCreator.defaultFreqs
                        .filter { it in pendingFrequencies }
                        .joinToString("、") { freq -> freq.description }
                    "仅重试未确认的周期${if (retryFreqLabels.isBlank()) "" else "（$retryFreqLabels）"}，已成功的周期不会重复创建。取消仅关闭表单，不撤销已提交的请求。"
                }
                MobileCompatibleText(
                    text = retryNote,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * One preview line: name and code on the left, and the status on the right.
 */
@Composable
private fun ReminderBatchItemRow(item: dzx.chan.client.api.data.ReminderBatchItem) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            MobileCompatibleText(
                text = item.securityName,
                style = MaterialTheme.typography.bodyMedium
            )
            MobileCompatibleText(
                text = "${item.securityCode} · ${item.securityType.description}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // A non-duplicate is marked for creation in the primary color. A duplicate whose rule is
        // disabled gets a second, disabled line. A duplicate with a null or enabled rule shows the
        // plain skip text, because null?.enabled is not equal to false.
        MobileCompatibleText(
            text = when {
                !item.duplicate -> "待创建"
                item.rule?.enabled == false -> "已有相同 · 跳过\n（已停用）"
                else -> "已有相同 · 跳过"
            },
            color = if (item.duplicate) {
                MaterialTheme.colorScheme.onSurfaceVariant
            } else {
                MaterialTheme.colorScheme.primary
            },
            style = MaterialTheme.typography.bodySmall
        )
    }
}
