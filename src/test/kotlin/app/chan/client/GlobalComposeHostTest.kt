package app.chan.client

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.v2.runComposeUiTest
import chan.client.api.apiCall
import dzx.chan.client.feedback.FeedbackRepository
import dzx.chan.client.feedback.FeedbackSession
import dzx.chan.client.feedback.FeedbackStore
import dzx.chan.client.message.MessageManager
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Test

/** The app-wide overlay's start-up sync of messages and feedback, against the stand-in backend. */
@OptIn(ExperimentalTestApi::class)
class GlobalComposeHostTest {
    @Test
    fun `a start with an unread feedback reply still fetches the messages`() {
        val server = startSession("host-test")
        try {
            val token = runBlocking {
                val token = signInSeeded().getOrThrow()
                // The store's session is built from the signed-in token's account and access
                // token.
                val feedback = FeedbackStore(FeedbackRepository(), { FeedbackSession(token.account, token.accessToken) })
                feedback.setTarget(token.account)
                feedback.submitFeedback("host start ${System.nanoTime()}")
                // The reply targets the first listed feedback, expected to be the one just
                // submitted. `first()` throws if the list is empty.
                val reply = buildJsonObject { put("account", token.account); put("id", feedback.state.value.items.first().id); put("content", "r") }
                apiCall<JsonObject>("/stub/feedback/reply", reply, needLogin = false).getOrThrow()
                token
            }
            // Logging in before composition makes the host start as a signed-in session.
            GlobalViewModel.login(token)
            runComposeUiTest {
                setContent { GlobalComposeHost() }
                // The test fails with a timeout unless the unread count exceeds zero within 30
                // seconds.
                waitUntil(timeoutMillis = 30_000) { MessageManager.messageFlow.value.unread > 0 }
            }
        } finally {
            stopSession(server)
        }
    }
}
