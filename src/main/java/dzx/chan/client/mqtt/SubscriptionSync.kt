/*
 * Reconciles the topics that owners register in a SubscriptionRegistry with what the broker
 * confirms through MqttClient2. Registry edits and reads are serialized by one mutex, and whole
 * sync runs by another; a sync takes the registry lock only briefly, never across broker calls.
 * Between syncs it remembers each topic's confirmed QoS and which topics still await confirmation.
 */
package dzx.chan.client.mqtt

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

class SubscriptionSync(
    private val timeoutMillis: Long = 10_000L
) {
    /**
     * Guards the registry; always taken after syncMutex when both are held.
     */
    private val mutex = Mutex()
    private val client = SubscriptionRegistry()

    private val syncMutex = Mutex()
    /**
     * Compared by identity, so an equal but distinct key still starts a fresh session.
     */
    private var lastSyncKey: Any? = null
    /**
     * Topic to the QoS the broker last confirmed in this session; an absent topic is treated as
     * unsubscribed.
     */
    private val subscribedIds = mutableMapOf<String, Int>()
    /**
     * Topics whose request was sent but not confirmed, so later syncs retry them even when the
     * target matches the recorded QoS.
     */
    private val pendingTopics = mutableSetOf<String>()

    suspend fun subscribeWithQos(topic: String, owner: String, qos: Int) {
        mutex.withLock { client.subscribe(topic, owner, qos) }
    }

    suspend fun unsubscribe(topic: String, owner: String) {
        mutex.withLock { client.unsubscribe(topic, owner) }
    }

    suspend fun unsubscribe(owner: String) {
        mutex.withLock { client.removeOwner(owner) }
    }

    suspend fun subscribeAlert(prefix: String, topic: String) {
        mutex.withLock {
            // Drops other topics under the prefix so only the given alert topic stays registered.
            client.removeTopics { it.matchesPrefix(prefix, exclude = topic) }
            client.subscribe(topic, "trade-point-alert", 1)
        }
    }

    suspend fun reset() {
        mutex.withLock { client.clear() }
    }

    suspend fun syncSubscriptions(
        syncKey: Any,
        mqttClient: MqttClient2,
        desired: Map<String, Int>,
        useMaxCount: () -> Boolean,
        shouldRun: () -> Boolean,
        onSubscribed: (String) -> Unit,
        onFailed: (String, Throwable) -> Unit
    ) {
        syncMutex.withLock {
            // Also checked before each topic and after each reply; an early return leaves that
            // topic pending for the next run.
            if (!shouldRun()) return
            // A different key instance means a new session: forget the previous sync state
            if (lastSyncKey !== syncKey) {
                lastSyncKey = syncKey
                subscribedIds.clear()
                pendingTopics.clear()
            }
            val current = mutex.withLock {
                client.topicsWithMaxQos().map { it.first }
            }
            // The union lets dropped topics be revisited; with desired {a:1} and subscribedIds
            // {b:0}, b gets a null target when useMaxCount() is false and is unsubscribed.
            val topics = (desired.keys + current + subscribedIds.keys + pendingTopics).toSet()
            for (topic in topics) {
                if (!shouldRun()) return
                // An entry in desired wins; the registry value is used only when useMaxCount()
                // allows it.
                val targetQos = desired[topic] ?: mutex.withLock {
                    val maxCount = client.maxQos(topic)
                    if (useMaxCount()) maxCount else null
                }
                // Skip topics already in the wanted state that have no unconfirmed change
                if (targetQos == subscribedIds[topic] && topic !in pendingTopics) continue
                pendingTopics.add(topic)
                val result = try {
                    withTimeoutOrNull(timeoutMillis) {
                        if (targetQos == null) {
                            mqttClient.unsubscribe(topic)
                        } else {
                            mqttClient.subscribe(topic, targetQos)
                        }
                    } ?: Result.failure(IllegalStateException("MQTT 订阅同步确认超时"))
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    Result.failure(error)
                }
                // A reply arriving after a stop is discarded, keeping the topic pending.
                if (!shouldRun()) return
                if (result.isSuccess) {
                    if (targetQos == null) {
                        subscribedIds.remove(topic)
                    } else {
                        subscribedIds[topic] = targetQos
                    }
                    pendingTopics.remove(topic)
                    if (targetQos != null) {
                        onSubscribed(topic)
                    }
                } else {
                    // On failure the recorded state is unchanged, so the topic is retried next
                    // sync.
                    result.exceptionOrNull()?.let { error -> onFailed(topic, error) }
                }
            }
        }
    }

    private fun String.matchesPrefix(prefix: String, exclude: String): Boolean {
        return this.startsWith(prefix) && this != exclude
    }
}
