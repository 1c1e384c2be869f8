/*
 * Keeps MQTT subscriptions in step with each emitted topic set by diffing it against the last
 * applied set, which is stored in a shared reference.
 */
package dzx.chan.client.screen.favorite

import dzx.chan.client.mqtt.MqttManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

internal class TopicsFlowCollector(
    private val topicsToSync: Ref.ObjectRef<Set<String>>
) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        emitTopics(nextTopics = value)
    }

    /**
     * For example, tracked {a, b} and next {b, c} unsubscribes a, subscribes c, and leaves b
     * alone.
     */
    private suspend fun emitTopics(nextTopics: Set<String>) {
        // Not cancellable, so the tracked set always matches the actual subscriptions
        withContext(NonCancellable) {
            (topicsToSync.element - nextTopics).forEach { topic ->
                MqttManager.unsubscribe(topic)
            }
            (nextTopics - topicsToSync.element).forEach { topic ->
                MqttManager.subscribe(topic)
            }
            // Stored only after both passes, so the next emission diffs against this set.
            topicsToSync.element = nextTopics
        }
    }

}
