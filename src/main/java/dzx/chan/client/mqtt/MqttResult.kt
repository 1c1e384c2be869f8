/*
 * Models connection outcomes: idle, loading, success, or failure with a message.
 */
package dzx.chan.client.mqtt

sealed class MqttResult {
    object Success : MqttResult()
    object Loading : MqttResult()
    object Idle : MqttResult()
    data class Failure(val message: String) : MqttResult()
}
