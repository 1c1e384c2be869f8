// Stands in for the backend's MQTT broker (api-surface.md §3): a Moquette broker inside the stand-in server,
// listening for MQTT over WebSocket at ws://host:<stub.mqtt.wsPort>/mqtt and plain MQTT on <stub.mqtt.port>.
// It accepts only credentials handed out by /user/mqtt/credential, lets a client read only its own user topics and
// quotes only while its account is an active member, and carries what the server publishes: quotes and bars from
// Market, state-change events after each change of a user's data, and trade-point alerts.
package stubs

import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import io.moquette.broker.security.IAuthenticator
import io.moquette.broker.security.IAuthorizatorPolicy
import io.moquette.broker.subscriptions.Topic
import io.netty.buffer.Unpooled
import io.netty.handler.codec.mqtt.MqttMessageBuilders
import io.netty.handler.codec.mqtt.MqttQoS
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import java.io.File
import java.util.Properties
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class Broker(private val server: StubServer) {
    private val moquette = Server()
    private var ticker: ScheduledExecutorService? = null
    private val lastFinal = mutableMapOf<String, String>()
    private val state get() = server.store.state

    fun start() {
        val props = Properties().apply {
            put("host", server.host)
            put("port", server.mqttPort.toString())
            put("websocket_port", server.mqttWsPort.toString())
            put("websocket_path", "/mqtt")
            put("allow_anonymous", "false")
            put("persistence_enabled", "false")
            put("data_path", File(server.dataDir, "broker").path)
            put("buffer_flush_millis", "0")
            put("netty.mqtt.message_size", "262144")
        }
        moquette.startServer(MemoryConfig(props), emptyList(), null, Auth(), Acl())
    }

    fun startPublishing(periodMs: Long = System.getProperty("stub.tick")?.toLongOrNull() ?: 3000) {
        ticker = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-publisher").apply { isDaemon = true } }
            .also { it.scheduleAtFixedRate({ runCatching { tick() }.onFailure { e -> e.printStackTrace() } }, periodMs, periodMs, TimeUnit.MILLISECONDS) }
    }

    fun stop() {
        ticker?.shutdownNow()
        moquette.stopServer()
    }

    fun publish(topic: String, payload: JsonElement, qos: Int = 1) {
        val bytes = json.encodeToString(JsonElement.serializer(), payload).toByteArray()
        val msg = MqttMessageBuilders.publish().topicName(topic).retained(false).qos(MqttQoS.valueOf(qos))
            .payload(Unpooled.copiedBuffer(bytes)).build()
        moquette.internalPublish(msg, "stub-server")
    }

    /** A `UserStateChangedEvent` on app/notify/user/{syncKey}/{resource}. */
    fun notify(user: Account, resource: String, revision: Long, scope: String? = null, sourceClientId: String = "") =
        publish("app/notify/user/${user.syncKey}/${resource.lowercase()}", obj("schemaVersion" to 1, "eventId" to hex(),
            "resource" to resource, "revision" to revision, "sourceClientId" to sourceClientId, "changedAt" to nowText(), "scope" to scope))

    /** Quotes and the bars of 1/5/30 minutes for every security, then new trade-point alerts. */
    fun tick() {
        val market = server.market
        market.revision++
        val now = market.now()
        for (s in market.securities) {
            val day = market.dayCut(s)
            val bar = day.current ?: day.final.last()
            val pre = (if (day.current != null) day.final.lastOrNull() else day.final.getOrNull(day.final.size - 2))?.close ?: bar.open
            publish(s.topic("quote"), market.quote(bar, pre, now.atZone(ZONE).toEpochSecond(), day.current == null, day.final.size.toLong()), 0)
            for (freq in listOf("1min", "5min", "30min")) {
                val cut = market.series(s, market.freqName(freq), "NONE").first
                val topic = s.topic(freq)
                fun t(b: Bar) = b.date.atTime(b.time).atZone(ZONE).toEpochSecond()
                val last = cut.final.lastOrNull()
                val previous = last?.let { lastFinal.put(topic, it.key()) }
                if (last != null && previous != null && previous != last.key()) {
                    publish(topic, market.quote(last, cut.final.getOrNull(cut.final.size - 2)?.close ?: last.open, t(last), true, cut.final.size.toLong()), 0)
                }
                cut.current?.let { publish(topic, market.quote(it, last?.close ?: it.open, t(it), false, cut.final.size.toLong()), 0) }
            }
        }
        runBlocking { server.store.mutex.withLock { server.scanAlerts() } }
    }

    private fun sessionOf(username: String?): Session? = username?.let { state.mqtt[it] }?.takeIf { it.expiresAt > nowMs() }

    private inner class Auth : IAuthenticator {
        override fun checkValid(clientId: String?, username: String?, password: ByteArray?): Boolean =
            runCatching { sessionOf(username)?.secret == password?.let { String(it) } && password != null }.getOrDefault(false)
    }

    private inner class Acl : IAuthorizatorPolicy {
        override fun canWrite(topic: Topic?, user: String?, client: String?) = false
        override fun canRead(topic: Topic?, user: String?, client: String?): Boolean = runCatching {
            val account = state.accounts[sessionOf(user)?.account] ?: return false
            val t = topic.toString()
            when {
                t.startsWith("cn/") -> account.level() != "FREE"
                t.startsWith("app/notify/user/") -> t.removePrefix("app/notify/user/").substringBefore('/') == account.syncKey
                t.startsWith("app/alarm/bs/user/") -> t.removePrefix("app/alarm/bs/user/") == account.account
                t.startsWith("app/notify/broadcast/") -> true
                else -> false
            }
        }.getOrDefault(false)
    }
}
