/*
 * Collects pushed MQTT messages. When onlyOwn is set, it passes only messages on the current
 * account's user topic to the trade-point alert loader; when onlyOwn is false, every message is
 * ignored.
 */
package app.chan.client

import dzx.chan.client.mqtt.MqttManager
import dzx.chan.client.mqtt.MqttMsg
import dzx.chan.client.userinfo.TradePointAlertViewModel
import kotlinx.coroutines.flow.FlowCollector

/** 处理推送消息过滤和预警 */
class MessageFilterCollector(private val onlyOwn: Boolean) : FlowCollector<MqttMsg> {
    override suspend fun emit(value: MqttMsg) {
        if (onlyOwn && value.topic == MqttManager.userTopicOf(GlobalViewModel.instance.account)) {
            TradePointAlertViewModel.loadAlertFromPayload(value)
        }
    }
}
