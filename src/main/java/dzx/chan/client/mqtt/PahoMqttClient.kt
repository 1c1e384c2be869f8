/*
 * Wraps the blocking Paho MQTT client behind suspend calls run on the IO dispatcher, and registers
 * itself as Paho's callback, so connection changes and incoming messages are passed to eventSink
 * from coroutines launched on scope. The client, job and closed fields are shared by the calling
 * side and Paho's callback thread. connect must succeed before subscribe or unsubscribe can work.
 * disconnect sets closed first so the callbacks and connect's error path stay quiet during
 * shutdown.
 */
package dzx.chan.client.mqtt

import app.chan.client.AppDispatchers
import app.chan.client.util.LogHolder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * The default scope uses a SupervisorJob, so one failed delivery coroutine does not cancel the
 * others.
 */
class PahoMqttClient(
    private val config: MqttConfig,
    override val eventSink: MqttEventHandler,
    private val scope: CoroutineScope = CoroutineScope(AppDispatchers.ioDispatcher + SupervisorJob()),
) : MqttClient2, MqttCallbackExtended {

    val logger = LogHolder.loggerFactory.logger("PahoMqttClient")

    /**
     * Null before connect and after disconnect; subscribe and unsubscribe then return a failure
     * holding IllegalStateException.
     */
    private var client: MqttClient? = null
    /**
     * Latest status-forwarding coroutine; each callback cancels it before launching a new one, so
     * only the newest status delivery is kept.
     */
    private var job: Job? = null

    // 标记客户端是否被主动关闭
    @Volatile
    private var closed = false

    override suspend fun connect(): Result<Unit> = withContext(AppDispatchers.ioDispatcher) {
        // Reset so a client reused after disconnect reports connection failures again.
        closed = false
        try {
            eventSink.handleResult(MqttResult.Success)
            logger.i { "开始连接到 MQTT 服务器: ${config.url}" }

            val options = MqttConnectOptions().apply {
                isCleanSession = config.cleanSession
                isAutomaticReconnect = config.autoReconnect
                connectionTimeout = 5
                keepAliveInterval = config.keepAlive
                if (config.username != null) userName = config.username
                if (config.password != null) password = config.password!!.toCharArray()
                mqttVersion = MqttConnectOptions.MQTT_VERSION_3_1_1
                isAutomaticReconnect = config.autoReconnect
                maxReconnectDelay = config.reconnectInterval
            }

            // The field is set before the blocking connect(options), so a disconnect running
            // meanwhile can find and close this instance; connect then fails with closed true and
            // logs only at debug.
            MqttClient(config.url, config.clientId, MemoryPersistence()).apply {
                this@PahoMqttClient.client = this
                setCallback(this@PahoMqttClient)
                connect(options)
                // Set after connect returns, so the 10000 ms limit applies only to later blocking
                // calls.
                timeToWait = 10000L
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (closed) {
                logger.d { "MQTT 连接已由客户端主动终止" }
            } else {
                logger.e(e) { "MQTT 连接失败" }
                eventSink.handleResult(MqttResult.Failure(e.message ?: ""))
            }
            Result.failure(e)
        }
    }

    override suspend fun subscribe(topic: String, qos: Int): Result<Unit> = withContext(AppDispatchers.ioDispatcher) {
        try {
            val c = client ?: throw IllegalStateException("MQTT 客户端尚未初始化")
            c.timeToWait = 10000L
            c.subscribe(topic, qos)
            Result.success(Unit)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            logger.e(e) { "订阅主题失败: $topic" }
            Result.failure(e)
        }
    }

    override suspend fun unsubscribe(topic: String): Result<Unit> = withContext(AppDispatchers.ioDispatcher) {
        try {
            val c = client ?: throw IllegalStateException("MQTT 客户端尚未初始化")
            c.unsubscribe(topic)
            Result.success(Unit)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            logger.e(e) { "取消订阅主题失败: $topic" }
            Result.failure(e)
        }
    }

    /**
     * Blocking and not suspending; the finally block clears client and job even when every
     * disconnect attempt throws.
     */
    override fun disconnect() {
        closed = true
        val c = client
        try {
            if (c != null && c.isConnected) {
                try {
                    // Allows 1000 ms for in-flight work; if that throws, the forced disconnect
                    // uses 1000 ms for both of its timeouts.
                    c.disconnect(1000)
                } catch (e: Exception) {
                    logger.w(e) { "正常断开连接失败，准备强制释放" }
                    c.disconnectForcibly(1000, 1000)
                }
            } else {
                c?.disconnectForcibly(1000, 1000)
            }
        } catch (e: Exception) {
            logger.d { "终止 MQTT 连接时收到预期异常：${e.message ?: ""}" }
        } finally {
            try {
                c?.close()
            } catch (e: Exception) {
                logger.d { "关闭 MQTT 客户端时收到预期异常：${e.message ?: ""}" }
            }
            client = null
            job?.cancel()
            job = null
            logger.i { "MQTT 客户端已释放" }
        }
    }

    override fun connectComplete(reconnect: Boolean, serverURI: String?) {
        // Callbacks arriving after disconnect are ignored, so no status is sent once the owner has
        // closed the client.
        if (closed) return
        job?.cancel()
        job = scope.launch { eventSink.handleResult(MqttResult.Loading) }
        logger.d { "连接完成: reconnect=$reconnect, serverURI=$serverURI" }
    }

    override fun connectionLost(cause: Throwable?) {
        if (closed) {
            logger.d { "MQTT 连接因客户端主动释放而结束" }
            return
        }
        logger.e(cause) { "连接丢失" }
        job?.cancel()
        job = scope.launch { eventSink.handleResult(MqttResult.Idle) }
    }

    override fun messageArrived(topic: String?, message: MqttMessage?) {
        // Null topic or message is dropped without logging.
        if (message == null || topic == null) return
        // Not tracked in job, so deliveries are never cancelled by status changes and Paho's
        // thread is not blocked by the handler.
        scope.launch {
            eventSink.handleEvent(MqttMessage2(topic, message.payload))
        }
    }

    override fun deliveryComplete(token: IMqttDeliveryToken?) {
        logger.d { "消息发送完成: ${token?.message?.id}" }
    }
}
