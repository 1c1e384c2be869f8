/*
 * Each time it is invoked with a scope, subscribes through MqttManager to the quote topic of the
 * security given at construction.
 */
package dzx.chan.client.screen.favorite

import dzx.chan.client.mqtt.MqttManager
import dzx.chan.client.model.Security
import kotlinx.coroutines.CoroutineScope

internal class SubscribeQuoteSuspendLambda(
    private val security: Security,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        MqttManager.subscribe(security.subscribeQuoteTopic)
    }
}
