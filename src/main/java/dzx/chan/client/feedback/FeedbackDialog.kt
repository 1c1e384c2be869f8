/*
 * Shows a two-tab feedback dialog over one FeedbackStore: a form that sends a draft, and the
 * account's paged list with a single detail view. Tab, selection and draft live in remembered
 * values here, while list, detail, paging, progress and errors come from the store's state flow.
 * Each action starts a small coroutine object with the store and some of that local state, on the
 * effect scope or the remembered scope. FeedbackReplyNotice, shown only when the store raises it,
 * can reopen this dialog on the history tab through GlobalViewModel.
 */
package dzx.chan.client.feedback

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.chan.client.GlobalViewModel
import app.chan.client.mobile.MobileCompatibleText
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 反馈: the 提交反馈 tab submits feedback (a refused one says why), the 我的反馈 tab ([history] at first) pages through
 * [account]'s own; a viewed item's replies are marked read.
 */
@Composable
fun FeedbackDialog(store: FeedbackStore, account: String?, history: Boolean = false, onDismiss: () -> Unit) {
    val state by store.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Draft text is remembered outside the tab branch, so it survives switching tabs;
    // ClearFormCoroutine receives it on submit.
    val content = remember { mutableStateOf("") }
    // A dialog opens on the list, freshly loaded, never on the held detail.
    val selectedId = remember { mutableStateOf<String?>(null) }
    // Two flags rather than one index; each tab click sets both, keeping them opposite, and
    // history chooses which starts true.
    val historyTab = remember { mutableStateOf(history) }
    val submitTab = remember { mutableStateOf(!history) }
    // Runs again when the account changes, cancelling the previous run: target, message and
    // pending requests are reset in that order before FeedbackSubmitCoroutine starts on this
    // effect's scope.
    LaunchedEffect(account) { store.setTarget(account); store.clearMessage(); store.invalidateRequests(); FeedbackSubmitCoroutine(store, submitTab, selectedId)(this) }
    // Each new detail value runs DetailSendCoroutine once; null does nothing.
    LaunchedEffect(state.detail) { state.detail?.let { DetailSendCoroutine(store, it)(this) } }
    // The dismiss slot is Back while a detail shows on the history tab, Refresh on the history
    // list, and empty on the submit tab; Back clears selectedId and invalidates requests.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss, content = FeedbackDialogSingletons.closeButton) },
        dismissButton = {
            if (historyTab.value && state.detail != null) TextButton({ selectedId.value = null; store.invalidateRequests() }, content = FeedbackDialogSingletons.backToListButton)
            else if (historyTab.value) TextButton({ scope.launch { FeedbackSubmitCoroutine(store, submitTab, selectedId)(this) } }, content = FeedbackDialogSingletons.refreshButton)
        },
        text = {
            Column(Modifier.width(520.dp).heightIn(max = 560.dp)) {
                TabRow(selectedTabIndex = if (submitTab.value) 0 else 1) {
                    Tab(submitTab.value, { submitTab.value = true; historyTab.value = false }, text = FeedbackDialogSingletons.submitFeedbackLabel)
                    Tab(historyTab.value, { submitTab.value = false; historyTab.value = true }, text = FeedbackDialogSingletons.myFeedbackTitle)
                }
                if (submitTab.value) {
                    state.submitError?.let { MobileCompatibleText(it, color = MaterialTheme.colorScheme.error) }
                    OutlinedTextField(content.value, { content.value = it }, Modifier.fillMaxWidth().heightIn(min = 120.dp), placeholder = FeedbackDialogSingletons.feedbackInputHint)
                    // Disabled while a submission is running, so one click cannot send twice.
                    TextButton({ scope.launch { ClearFormCoroutine(store, content, selectedId, historyTab, submitTab)(this) } }, enabled = !state.submitting) {
                        FeedbackDialogSingletons.submitFeedbackLabel()
                    }
                } else {
                    (state.error ?: state.detailError)?.let { MobileCompatibleText(it, color = MaterialTheme.colorScheme.error) }
                    val detail = state.detail
                    if (detail != null) {
                        MobileCompatibleText(detail.item.content)
                        detail.replies.forEach { MobileCompatibleText("${it.createTime}  ${it.content}", color = MaterialTheme.colorScheme.primary) }
                        // Retry appears only while readError is set, rerunning DetailSendCoroutine
                        // for the same detail.
                        state.readError?.let { TextButton({ scope.launch { DetailSendCoroutine(store, detail)(this) } }, content = FeedbackDialogSingletons.retrySyncButton) }
                    } else {
                        LazyColumn(Modifier.weight(1f, fill = false)) {
                            // The empty hint waits until loading ends, so it does not flash before
                            // the first page arrives.
                            if (state.items.isEmpty() && !state.loading) item(content = FeedbackDialogSingletons.emptyFeedbackHint)
                            items(state.items) { item ->
                                Row {
                                    // Bold marks items whose latest reply sequence is past the
                                    // read one.
                                    MobileCompatibleText(item.content, Modifier.weight(1f), maxLines = 2, fontWeight = if (item.latestReplySeq > item.readReplySeq) androidx.compose.ui.text.font.FontWeight.Bold else null)
                                    // ItemClickHandler receives detailLoading along with the
                                    // click, which records the item id before TextSendCoroutine
                                    // starts.
                                    TextButton(ItemClickHandler(state.detailLoading, { id -> selectedId.value = id; scope.launch { TextSendCoroutine(store, id)(this) } }, item), content = FeedbackDialogSingletons.viewButton)
                                }
                            }
                        }
                        Row {
                            TextButton({ scope.launch { PageLoadCoroutine(store, state.page - 1)(this) } }, enabled = state.page > 1, content = FeedbackDialogSingletons.prevPageButton)
                            // Pages hold 20 items: page 2 of 45 enables Next since 40 < 45, while
                            // page 3 does not since 60 ≥ 45.
                            TextButton({ scope.launch { PageLoadCoroutine(store, state.page + 1)(this) } }, enabled = state.page * 20L < state.total, content = FeedbackDialogSingletons.nextPageButton)
                        }
                    }
                }
            }
        },
    )
}

/** The new-reply notice while no feedback dialog is open: 查看 opens 我的反馈, 关闭 hides it until the next new reply. */
@Composable
fun FeedbackReplyNotice(store: FeedbackStore = SessionStore.getStore()) {
    val state by store.state.collectAsState()
    // Nothing is composed while the store hides the notice.
    if (!state.noticeVisible) return
    // View clears the notice before asking GlobalViewModel to open the feedback dialog on its
    // history tab.
    AlertDialog(
        onDismissRequest = store::clearMessage,
        title = FeedbackDialogSingletons.myFeedbackTitle,
        text = { MobileCompatibleText("你的反馈有新回复（${state.unreadCount} 条未读）") },
        confirmButton = { TextButton({ store.clearMessage(); GlobalViewModel.mutableState.update { it.copy(showFeedbackDialog = true, feedbackInitialHistory = true) } }, content = FeedbackDialogSingletons.viewButton) },
        dismissButton = { TextButton(store::clearMessage, content = FeedbackDialogSingletons.closeButton) },
    )
}
