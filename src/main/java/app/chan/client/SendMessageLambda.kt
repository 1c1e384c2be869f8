/*
 * Used as a coroutine block, it reloads the message repository's first page, then opens the
 * supplied message when it is non-null.
 */
package app.chan.client

import dzx.chan.client.message.MessageManager
import kotlinx.coroutines.CoroutineScope

internal class SendMessageLambda(
    private val message: String?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        MessageManager.instance.repository.loadPage(page = 1)
        message?.let { MessageManager.instance.repository.openMessage(it) }
    }
}
