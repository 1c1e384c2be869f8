/*
 * Builds one shared MessageSyncStore, lazily, the first time repository or messageFlow is read.
 * The store gets a persisted client id and three callbacks. One callback reads the login token
 * from GlobalViewModel, and two decide whether syncing or notifying may happen, using the syncing
 * flag, the SessionStore notice and the global dialog flags.
 */
package dzx.chan.client.message

import app.chan.client.GlobalViewModel
import dzx.chan.client.feedback.SessionStore
import app.chan.client.util.Prefs
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@OptIn(ExperimentalUuidApi::class)
object MessageManager {
    val instance get() = this
    private val syncingMutable = MutableStateFlow(false)
    val syncing = syncingMutable.asStateFlow()
    /**
     * SYNCHRONIZED means that concurrent first reads create and persist only one id.
     */
    private val clientId by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { createClientId() }
    val repository: MessageSyncStore by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { createRepository() }

    /**
     * Reading this getter forces the store to be built, and with it the client id.
     */
    val messageFlow: StateFlow<MessageState> get() = repository.state

    // Reuses the stored client id, generating and persisting one on first use
    private fun createClientId(): String {
        val saved = Prefs.getString2("messages.client.id", "")
        if (saved.isNotEmpty()) return saved

        // Uuid.toString gives 36 characters, and removing the four dashes leaves 32.
        val generated = Uuid.random().toString().replace("-", "")
        Prefs.setString("messages.client.id", generated)
        return generated
    }

    /**
     * Returns null when there is no token or isLoggedIn is false; a session needs both.
     */
    private fun getLoginInfo(): MessageSession? {
        val token = GlobalViewModel.token
            ?.takeIf { GlobalViewModel.isLoggedIn }
            ?: return null

        return MessageSession(
            account = token.account,
            token = token.accessToken,
        )
    }

    /**
     * Sync is blocked while the flag is set, while a notice is visible, or while any of the four
     * dialogs is open.
     */
    private fun canSync(): Boolean {
        if (syncingMutable.value || SessionStore.state.value.noticeVisible) return false

        val global = GlobalViewModel.stateFlow.value
        return !global.showMessageDialog &&
            !global.showFeedbackDialog &&
            !global.showLoginDialog &&
            !global.showUserInfoDialog
    }

    /**
     * Returns true while the syncing flag is set or the message dialog is showing.
     */
    private fun isSyncing(): Boolean {
        if (syncingMutable.value) return true

        return GlobalViewModel.stateFlow.value.showMessageDialog
    }

    /**
     * These are function references, so the store reads the current login and UI state on each
     * call, not a snapshot taken at creation.
     */
    private fun createRepository(): MessageSyncStore = MessageSyncStore(
        api = MessageRepository(),
        userId = clientId,
        cache = MessageReceiptStore(),
        sessionProvider = ::getLoginInfo,
        isSyncEnabled = ::canSync,
        isNotifyEnabled = ::isSyncing,
        clock = ElapsedMillisFunction,
    )
}
