/*
 * Stamps both the snapshot time and the shared current time with the China-local clock whenever an
 * MQTT message arrives on this security's quote topic or on its candle-frequency topic. The facts
 * are fixed at construction, so the accepted frequency topic never changes for this collector.
 */
package dzx.chan.client.screen.favorite

import androidx.compose.runtime.MutableState
import app.chan.client.chart.model.ChinaTimes
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.ext.DateTimeUtils
import dzx.chan.client.model.Security
import dzx.chan.client.mqtt.MqttMessage2
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.LocalDateTime

/**
 * 行情消息 topic 命中校验。
 */
internal class QuoteTopicCollector(
    private val security: Security,
    private val facts: FavoriteMarketFacts,
    private val snapshotTimeState: MutableState<LocalDateTime?>,
    private val timeState: MutableState<LocalDateTime>,
) : FlowCollector<MqttMessage2> {
    /** 只处理当前 security 的行情 topic 或当前周期 K 线 topic；命中且秒级时间有变化时更新快照时间与当前时间。 */
    override suspend fun emit(value: MqttMessage2) {
        handleQuote(value)
    }

    private fun handleQuote(message: MqttMessage2) {
        if (message.topic != security.subscribeQuoteTopic) {
            // A frequency of NONE, which time-share facts carry, falls back to the one-minute
            // topic.
            val subscribedFreq = facts.freq.takeIf { it != KlineFreq.NONE } ?: KlineFreq.MINUTE1
            val freqTopic = security.getSubscribeFreqTopic(subscribedFreq)
            if (message.topic != freqTopic) {
                return
            }
        }
        val now = ChinaTimes.nowLocal()
        val previousDate = snapshotTimeState.value?.let {
            DateTimeUtils.formatDateTime(it, "yyyy-MM-dd HH:mm:ss")
        }
        val currentDate = DateTimeUtils.formatDateTime(now, "yyyy-MM-dd HH:mm:ss")
        // Comparing second-resolution strings means several messages within the same second update
        // the states only once; a null previous time always triggers an update.
        if (previousDate != currentDate) {
            snapshotTimeState.value = now
            timeState.value = now
        }
    }
}
