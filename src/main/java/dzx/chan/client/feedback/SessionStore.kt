package dzx.chan.client.feedback

import app.chan.client.GlobalViewModel
import kotlinx.coroutines.flow.StateFlow

object SessionStore {
    val instance get() = this
    /**
     * The provider rereads GlobalViewModel on every call, so later logins or logouts take effect
     * without rebuilding this single shared store.
     */
    private val store = FeedbackStore(
        repository = FeedbackRepository(),
        sessionProvider = { buildSessionState() }
    )

    val state: StateFlow<FeedbackState> = store.state

    fun getStore(): FeedbackStore = store

    // A session exists only while a token is stored and the user is logged in.
    private fun buildSessionState(): FeedbackSession? {
        val token = GlobalViewModel.instance.token ?: return null
        if (!GlobalViewModel.instance.isLoggedIn) return null
        return FeedbackSession(account = token.account, accessToken = token.accessToken)
    }
}
