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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.chan.client.mobile.MobileCompatibleText
import kotlinx.coroutines.launch

/** 反馈: submit feedback and page through [account]'s own; a viewed item's replies are marked read. */
@Composable
fun FeedbackDialog(store: FeedbackStore, account: String?, onDismiss: () -> Unit) {
    val state by store.state.collectAsState()
    val scope = rememberCoroutineScope()
    var content by remember { mutableStateOf("") }
    LaunchedEffect(account) { store.setTarget(account); store.refreshSummary(); store.loadPages(1) }
    LaunchedEffect(state.detail) { state.detail?.let { store.syncReadState(it) } }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss, content = FeedbackDialogSingletons.closeButton) },
        dismissButton = {
            if (state.detail != null) TextButton(store::invalidateRequests, content = FeedbackDialogSingletons.backToListButton)
            else TextButton({ scope.launch { store.refreshSummary(); store.loadPages() } }, content = FeedbackDialogSingletons.refreshButton)
        },
        title = FeedbackDialogSingletons.myFeedbackTitle,
        text = {
            Column(Modifier.width(520.dp).heightIn(max = 560.dp)) {
                (state.error ?: state.submitError ?: state.detailError)?.let { MobileCompatibleText(it, color = MaterialTheme.colorScheme.error) }
                val detail = state.detail
                if (detail != null) {
                    MobileCompatibleText(detail.item.content)
                    detail.replies.forEach { MobileCompatibleText("${it.createTime}  ${it.content}", color = MaterialTheme.colorScheme.primary) }
                    state.readError?.let { TextButton({ scope.launch { store.syncReadState(detail) } }, content = FeedbackDialogSingletons.retrySyncButton) }
                } else {
                    OutlinedTextField(content, { content = it }, Modifier.fillMaxWidth(), placeholder = FeedbackDialogSingletons.feedbackInputHint)
                    TextButton({ scope.launch { if (store.submitFeedback(content)) content = "" } }, enabled = !state.submitting) {
                        FeedbackDialogSingletons.submitFeedbackLabel()
                    }
                    LazyColumn(Modifier.weight(1f, fill = false)) {
                        if (state.items.isEmpty() && !state.loading) item(content = FeedbackDialogSingletons.emptyFeedbackHint)
                        items(state.items) { item ->
                            Row {
                                MobileCompatibleText(item.content, Modifier.weight(1f), maxLines = 2, fontWeight = if (item.latestReplySeq > item.readReplySeq) androidx.compose.ui.text.font.FontWeight.Bold else null)
                                TextButton({ scope.launch { store.submitReply(item.id) } }, content = FeedbackDialogSingletons.viewButton)
                            }
                        }
                    }
                    Row {
                        TextButton({ scope.launch { store.loadPages(state.page - 1) } }, enabled = state.page > 1, content = FeedbackDialogSingletons.prevPageButton)
                        TextButton({ scope.launch { store.loadPages(state.page + 1) } }, enabled = state.page * 20L < state.total, content = FeedbackDialogSingletons.nextPageButton)
                    }
                }
            }
        },
    )
}
