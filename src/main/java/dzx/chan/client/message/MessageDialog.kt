/*
 * Shows in-app messages from a MessageSyncStore in two forms: a pop-up for the newest claimed
 * notice, and a dialog that either lists messages page by page or shows one message with its body
 * tree, inline images and read-sync state. Both composables read store.state and hand user actions
 * to coroutine helpers, which run in a remembered scope or in a LaunchedEffect. MessageCenter
 * switches to MessageDialog when open is true, passing openId so the dialog starts at the notice
 * whose 查看 was pressed. The body renderer recurses over MessageNode, and each image is downloaded
 * through the store and decoded on its own.
 */
package dzx.chan.client.message

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import app.chan.client.GlobalViewModel
import app.chan.client.SendMessageLambda
import app.chan.client.mobile.MobileCompatibleText
import kotlinx.coroutines.launch

/**
 * The message center while [open]; otherwise the newest claimed notice pops up, is reported shown, and its 查看 opens
 * the center at it.
 */
@Composable
fun MessageCenter(open: Boolean, store: MessageSyncStore = MessageManager.repository) {
    // Set by 查看 and cleared when the center closes, so the next open starts at the list rather
    // than at the same notice.
    var openId by remember { mutableStateOf<String?>(null) }
    // Taken before the early returns, so the sync a closed pop-up starts outlives the pop-up.
    val scope = rememberCoroutineScope()
    if (open) {
        // Closing the center clears openId and refreshes the account with false, while 查看
        // refreshes it with true.
        MessageDialog(store, GlobalViewModel.account, openId) { openId = null; GlobalViewModel.refreshAccount(false) }
        return
    }
    val state by store.state.collectAsState()
    // With no claimed notice nothing is drawn; otherwise the first notice in the list is the one
    // shown.
    val claim = state.notice.firstOrNull() ?: return
    // Keyed on the notice list, so the claims are submitted again only when that list changes, not
    // on every recomposition.
    LaunchedEffect(state.notice) { store.submitClaims(state.notice) }
    // Closing fetches the notices still unclaimed.
    val dismiss = { DismissNoticeFunction(store)(); scope.launch { ClearCoroutine(store).startSuspend() }; Unit }
    // 查看 stores the notice id in openId before dismissing the notice; the id reaches MessageDialog
    // once the caller passes open as true.
    AlertDialog(
        onDismissRequest = dismiss,
        title = { MobileCompatibleText(claim.item.title) },
        text = { MobileCompatibleText(claim.item.summary) },
        confirmButton = {
            TextButton({ openId = claim.id; DismissNoticeFunction(store)(); GlobalViewModel.refreshAccount(true) }) { MobileCompatibleText("查看") }
        },
        dismissButton = { TextButton(dismiss, content = ComposableSingletons.closeText) },
    )
}

/** 消息中心: the list of [account]'s messages page by page, or the opened one ([openId] at first); reading it marks it read. */
@Composable
fun MessageDialog(store: MessageSyncStore, account: String?, openId: String? = null, onDismiss: () -> Unit) {
    val state by store.state.collectAsState()
    val scope = rememberCoroutineScope()
    var largeImage by remember { mutableStateOf<ImageBitmap?>(null) }
    // Keyed on account: a new account re-keys the store and restarts it. For an opened message the
    // lambda for that id runs; otherwise the list starts from page 1.
    LaunchedEffect(account) {
        store.setKey(account)
        store.start(openId)
        if (openId != null) SendMessageLambda(openId).invoke(this) else SendIntCoroutine(store, 1).startSuspend()
    }
    // Keyed on the opened message, not its detail: marking it read changes the detail, which must not cancel the read's own sync.
    LaunchedEffect(state.detail?.item?.id) { state.detail?.let { SaveDetailCoroutine(store, it).startSuspend() } }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss, content = ComposableSingletons.closeText) },
        dismissButton = {
            if (state.detail != null || state.detailError != null) TextButton(CloseDetailReference(store)::invoke, content = ComposableSingletons.backToListText)
            else TextButton({ scope.launch { SendIntCoroutine(store, state.page).startSuspend() } }, content = ComposableSingletons.refreshText)
        },
        title = { MobileCompatibleText("消息") },
        text = {
            Column(Modifier.width(520.dp).heightIn(max = 520.dp)) {
                // A list-level error shows above whichever view follows.
                state.error?.let { MobileCompatibleText(it, color = MaterialTheme.colorScheme.error) }
                val detail = state.detail
                val selectedId = state.selectedId
                // Picks one of three views, in this order: a loaded detail, then a failed detail
                // load with its id kept for a retry, then the list.
                if (detail != null) {
                    MobileCompatibleText(detail.item.title, style = MaterialTheme.typography.titleMedium)
                    // Without a body tree, the summary stands in for the content.
                    detail.body?.let { MessageBody(it, detail.item.id, store) { image -> largeImage = image } } ?: MobileCompatibleText(detail.item.summary)
                    // A failed read sync keeps the detail on screen and offers to run the same
                    // sync again for this detail.
                    state.readError?.let {
                        MobileCompatibleText(it, color = MaterialTheme.colorScheme.error)
                        TextButton({ scope.launch { SaveDetailCoroutine(store, detail).startSuspend() } }, content = ComposableSingletons.retryReadSyncText)
                    }
                } else if (state.detailError != null && selectedId != null) {
                    MobileCompatibleText(state.detailError!!, color = MaterialTheme.colorScheme.error)
                    TextButton({ scope.launch { ResendTextCoroutine(store, selectedId).startSuspend() } }, content = ComposableSingletons.reloadText)
                } else {
                    // The kind filter: all kinds, or notices only.
                    Row {
                        // 全部 reloads page 1 with no kind; each filter button is disabled while its
                        // own filter is already the active one.
                        TextButton({ scope.launch { store.loadPage(1, null) } }, enabled = state.kind != null) { MobileCompatibleText("全部") }
                        TextButton({ scope.launch { SendTypedTextCoroutine(store, "NOTICE").startSuspend() } }, enabled = state.kind != "NOTICE") {
                            MobileCompatibleText(formatText("NOTICE"))
                        }
                    }
                    val rows = MessageItemContent(state.items, state) { id -> scope.launch { SendTextCoroutine(store, id).startSuspend() } }
                    LazyColumn(Modifier.weight(1f, fill = false)) {
                        // The empty text shows only once loading has finished, so a list that is
                        // still loading shows no rows and no text.
                        if (state.items.isEmpty() && !state.loading) item(content = ComposableSingletons.emptyMessagesText)
                        items(state.items.size) { index -> with(rows) { renderItem(index) } }
                    }
                    Row {
                        TextButton({ scope.launch { SendIntCoroutine(store, state.page - 1).startSuspend() } }, enabled = state.page > 1, content = ComposableSingletons.previousPageText)
                        // Next stays enabled while the pages so far hold fewer than total,
                        // computed in Long. With total 45, page 2 gives 40 and enables it; page 3
                        // gives 60 and disables it.
                        TextButton({ scope.launch { SendIntCoroutine(store, state.page + 1).startSuspend() } }, enabled = state.page * 20L < state.total, content = ComposableSingletons.nextPageText)
                    }
                }
            }
        },
    )
    // The enlarged image opens as a second dialog over the center. Its size comes from its own
    // limits, not from the platform's default dialog width.
    largeImage?.let { image ->
        AlertDialog(
            onDismissRequest = { largeImage = null },
            confirmButton = { TextButton({ largeImage = null }, content = ComposableSingletons.closeImageText) },
            text = { Image(image, null, Modifier.sizeIn(maxWidth = 1200.dp, maxHeight = 760.dp)) },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        )
    }
}

/** The body tree: blocks one under another; a part without images as its text, one paragraph a line; images from the message's assets. */
@Composable
private fun MessageBody(node: MessageNode, messageId: String, store: MessageSyncStore, onOpenImage: (ImageBitmap) -> Unit) {
    val assetId = node.attrs?.assetId
    // An image node without an asset id skips the first branch; because it counts as containing an
    // image, it is drawn as a column of its children.
    when {
        node.type == "image" && assetId != null -> MessageImage(store, messageId, assetId, onOpenImage)
        // A subtree without images collapses to a single text; only subtrees that contain images
        // are split into blocks.
        !hasImage(node) -> MobileCompatibleText(plainText(node))
        else -> Column { node.content.forEach { MessageBody(it, messageId, store, onOpenImage) } }
    }
}

/** An inline image: shown once loaded and opened large on a click; a failed load offers a retry. */
@Composable
private fun MessageImage(store: MessageSyncStore, messageId: String, assetId: String, onOpen: (ImageBitmap) -> Unit) {
    var attempt by remember { mutableIntStateOf(0) }
    // Keyed on both ids and attempt, so raising attempt reruns the download. The value stays null,
    // drawing nothing, until the first try ends.
    val image by produceState<Result<ImageBitmap>?>(null, messageId, assetId, attempt) {
        // runCatching turns a failed download or decode into a failed Result, which the retry
        // button below handles.
        value = runCatching { DecodeImageCoroutine(store.downloadMedia(messageId, assetId)).startDecode() }
    }
    image?.fold(
        { Image(it, null, Modifier.widthIn(max = 480.dp).clickable { onOpen(it) }) },
        { TextButton({ attempt++ }, content = ComposableSingletons.imageLoadFailedText) },
    )
}

/**
 * Searches the whole subtree: true when this node or any descendant is an image.
 */
private fun hasImage(node: MessageNode): Boolean = node.type == "image" || node.content.any(::hasImage)

// The body tree's text, one paragraph a line.
private fun plainText(node: MessageNode): String =
    node.text ?: node.content.joinToString(if (node.type == "doc") "\n" else "") { plainText(it) }
