/*
 * Moves a binder's quote and one-minute K-line MQTT subscriptions from the security it last
 * recorded to the given one, passing the binder's owner tag on every subscribe and unsubscribe
 * call.
 */
package dzx.chan.client.chart.timeshare

import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.mqtt.MqttManager
import dzx.chan.client.model.Security
import kotlinx.coroutines.CoroutineScope

/**
 * 重新订阅 Topics 辅助 Lambda
 *
 * 当前证券与目标证券不同时先取消旧 Topic 订阅；
 * 仅在 owner 处于活跃状态时订阅目标证券的行情与1分钟K线 Topic，并将其记为当前证券。
 */
internal class ResubscribeTopicsLambda(
    private val owner: ChartBinder,
    private val security: Security
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val oldSec = owner.currentSecurity
        // If no security is recorded yet, or it is the same one, nothing is dropped and the
        // subscribe calls below simply run again for the same topics.
        if (oldSec != null && !oldSec.isSame(security)) {
            MqttManager.unsubscribeWithOwner(oldSec.subscribeQuoteTopic, owner.ownerTag)
            MqttManager.unsubscribeWithOwner(
                oldSec.getSubscribeFreqTopic(KlineFreq.MINUTE1), owner.ownerTag
            )
        }

        // An inactive owner keeps its old currentSecurity, because the assignment at the end is
        // skipped.
        if (!owner.isActive) return

        MqttManager.subscribeWithOwner(security.subscribeQuoteTopic, owner.ownerTag)
        MqttManager.subscribeWithOwner(
            security.getSubscribeFreqTopic(KlineFreq.MINUTE1), owner.ownerTag, 1
        )
        // Recorded only after both subscribe calls, so the next resubscribe or cleanup knows which
        // topics to release.
        owner.currentSecurity = security
    }
}
