package dzx.chan.client.message

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.chan.client.mobile.MobileCompatibleText
import kotlinx.coroutines.launch

/** 消息中心: the list of [account]'s messages page by page, or the opened one; reading it marks it read. */
@Composable
fun MessageDialog(store: MessageSyncStore, account: String?, onDismiss: () -> Unit) {
    val state by store.state.collectAsState()
    val scope = rememberCoroutineScope()
    LaunchedEffect(account) { store.setKey(account); store.start(); store.loadPage(1) }
    // Keyed on the opened message, not its detail: marking it read changes the detail, which must not cancel the read's own sync.
    LaunchedEffect(state.detail?.item?.id) { state.detail?.let { SaveDetailCoroutine(store, it).startSuspend() } }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss, content = ComposableSingletons.closeText) },
        dismissButton = {
            if (state.detail != null) TextButton(store::clearPending, content = ComposableSingletons.backToListText)
            else TextButton({ scope.launch { store.loadPage(state.page) } }, content = ComposableSingletons.refreshText)
        },
        title = { MobileCompatibleText("消息") },
        text = {
            Column(Modifier.width(520.dp).heightIn(max = 520.dp)) {
                state.error?.let { MobileCompatibleText(it, color = MaterialTheme.colorScheme.error) }
                val detail = state.detail
                if (detail != null) {
                    MobileCompatibleText(detail.item.title, style = MaterialTheme.typography.titleMedium)
                    MobileCompatibleText(detail.body?.let(::plainText) ?: detail.item.summary)
                    state.readError?.let {
                        MobileCompatibleText(it, color = MaterialTheme.colorScheme.error)
                        TextButton({ scope.launch { store.markItemRead(detail) } }, content = ComposableSingletons.retryReadSyncText)
                    }
                } else {
                    val rows = MessageItemContent(state.items, state) { id -> scope.launch { store.openMessage(id) } }
                    LazyColumn(Modifier.weight(1f, fill = false)) {
                        if (state.items.isEmpty() && !state.loading) item(content = ComposableSingletons.emptyMessagesText)
                        items(state.items.size) { index -> with(rows) { renderItem(index) } }
                    }
                    Row {
                        TextButton({ scope.launch { store.loadPage(state.page - 1) } }, enabled = state.page > 1, content = ComposableSingletons.previousPageText)
                        TextButton({ scope.launch { store.loadPage(state.page + 1) } }, enabled = state.page * 20L < state.total, content = ComposableSingletons.nextPageText)
                    }
                }
            }
        },
    )
}

// The body tree's text, one paragraph a line.
private fun plainText(node: MessageNode): String =
    node.text ?: node.content.joinToString(if (node.type == "doc") "\n" else "") { plainText(it) }
