/*
 * Releases the binder's quote and one-minute K-line subscriptions for its recorded security under
 * its owner tag, leaving no security recorded.
 */
package dzx.chan.client.chart.timeshare

import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.mqtt.MqttManager
import kotlinx.coroutines.CoroutineScope

/**
 * 订阅 Topics 清理 Lambda
 *
 * 取消当前证券的行情与1分钟K线 Topic 订阅，并清空当前证券。
 */
internal class SubscribeTopicsLambda(
    private val owner: ChartBinder
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        owner.currentSecurity?.let { sec ->
            MqttManager.unsubscribeWithOwner(sec.subscribeQuoteTopic, owner.ownerTag)
            MqttManager.unsubscribeWithOwner(
                sec.getSubscribeFreqTopic(KlineFreq.MINUTE1), owner.ownerTag
            )
        }
        // Cleared even when nothing was recorded, so a later resubscribe skips its unsubscribe
        // step.
        owner.currentSecurity = null
    }
}
