/*
 * Passes each realtime MQTT message to the binder and keeps collection running when handling a
 * single message throws.
 */
package dzx.chan.client.chart.timeshare

import dzx.chan.client.mqtt.MqttMessage2
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

/**
 * 实时消息收集器
 *
 * 将每条消息的处理交给 [ChartBinder.handleRealtimeMessage]，
 * 处理失败时记录错误日志，取消异常则继续抛出。
 */
internal class TopicCollector(
    private val owner: ChartBinder
) : FlowCollector<MqttMessage2> {
    override suspend fun emit(value: MqttMessage2) {
        handleTopic(value)
    }

    suspend fun handleTopic(topic: MqttMessage2) {
        try {
            owner.handleRealtimeMessage(topic)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            owner.logger.e(e) { "分时实时消息处理失败，topic=${topic.topic}" }
        }
    }
}
