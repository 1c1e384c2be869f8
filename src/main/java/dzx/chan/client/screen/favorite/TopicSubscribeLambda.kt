/*
 * Unsubscribes each topic currently held in the shared reference through MqttManager, while the
 * set itself stays in the reference unchanged.
 */
package dzx.chan.client.screen.favorite

import dzx.chan.client.mqtt.MqttManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class TopicSubscribeLambda(
    private val topicsToSubscribe: Ref.ObjectRef<Set<String>>
) {

    // Drops every topic that is still subscribed
    suspend fun  runSubscribe(scope:CoroutineScope){
        topicsToSubscribe.element.forEach { MqttManager.unsubscribe(it) }
    }

}
