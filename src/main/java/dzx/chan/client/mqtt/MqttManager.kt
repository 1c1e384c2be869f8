/*
 * Keeps one MQTT client alive for the logged-in user as a process-wide ViewModel singleton, and
 * exposes its connection state, incoming messages and a counter of hits on the user's hashed
 * topic. connect fetches short-lived credentials, replaces the old client and schedules a forced
 * reconnect when those credentials run out; disconnect, stop and the disposable tear the client
 * down. A generation counter, bumped on connect, disconnect and dispose, lets callbacks and
 * delayed jobs from an older client see that they are stale and do nothing. While the client
 * reports Loading, a watchdog loop keeps pushing the desired topic set to SubscriptionSync, and
 * subscribe or unsubscribe calls wake it early.
 */
package dzx.chan.client.mqtt

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.chan.client.AppDispatchers
import app.chan.client.GlobalViewModel
import dzx.chan.client.enum.SecurityExchange
import dzx.chan.client.ext.datetime.currentDateTime
import app.chan.client.util.FileUtil
import app.chan.client.util.LogHolder
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.LocalDateTime

object MqttManager : ViewModel() {

    private val logger = LogHolder.create("MqttManager")

    /**
     * Every sync includes this broadcast wildcard at QoS 0, plus the user's hashed topic at QoS 1
     * when a sync key exists.
     */
    private val defaultSubscriptions = mapOf("app/notify/broadcast/#" to 0)

    private val backoff = SubscriptionSync()

    /**
     * This gets a fresh object on each Loading result, and subscribeUserTopics compares it by
     * identity, so a sync started for an earlier Loading stops once a newer one arrives.
     */
    private var clientToken: Any = Any()
    private var lastTopic: String? = null
    private var keepAliveJob: Job? = null
    /**
     * Conflated, so several subscribe calls during one watchdog wait collapse into a single
     * wake-up, and trySend never suspends.
     */
    private val wakeChannel = Channel<Unit>(Channel.CONFLATED)

    private val connectMutex = Mutex()
    private val lockHolder = ConnectLock()

    private class ConnectLock {
        private val mutex = Mutex()
    }

    private var client: MqttClient2? = null

    // 连接重连任务
    private var connectJob: Job? = null

    // 连接保活任务（用于刷新登录密钥）
    private var pollJob: Job? = null

    /**
     * suspendClient sets this; once it is true, connect returns at once, and no code here clears
     * it.
     */
    private var stopped = false

    // 每次连接或断开时递增，用于丢弃过期的回调和任务
    private var generation = 0L

    private val stateFlow = MutableStateFlow<MqttResult>(MqttResult.Idle)

    val state = stateFlow.asStateFlow()

    private val messageCounter = MutableStateFlow(0L)

    val messageCount = messageCounter.asStateFlow()

    fun userTopicOf(syncKey: String): String = "app/alarm/bs/user/${syncKey}"

    fun hashTopic(syncKey: String): String = NotifyTopics.userWildcardTopic(syncKey)

    suspend fun connect(topic: String, force: Boolean = false) {
        connectMutex.withLock {
            if (stopped) return

            if (!GlobalViewModel.isLoggedIn) {
                disconnect(cleanSession = true)
                return
            }

            // Same topic without force, with a live client in Success or Loading: only resync the
            // subscriptions and skip fetching new credentials.
            if (!force && lastTopic == topic) {
                if (client != null && (state.value == MqttResult.Success || state.value == MqttResult.Loading)) {
                    subscribeUserTopics()
                    return
                }
            }

            // 取消可能存在的重连任务
            connectJob?.cancel()
            connectJob = null
            // 取消可能存在的订阅同步任务
            keepAliveJob?.cancel()
            keepAliveJob = null
            // 取消可能存在的凭据刷新任务
            pollJob?.cancel()
            pollJob = null

            val fetchGeneration = generation
            val config = MqttCredentialProvider.fetchMqttConfig(topic)
            // A dispose during the fetch bumps generation; the connect it belonged to is dropped.
            if (fetchGeneration != generation) return
            // A null config keeps lastTopic, so startReconnect can later retry the same topic.
            if (config == null) {
                disconnect(cleanSession = false, keepTopic = true)
                return
            }

            // This is bumped before the old client disconnects, so anything that client reports
            // while shutting down is ignored, because its handler captured the earlier value.
            generation += 1L
            val expectedGeneration = generation
            val oldClient = client
            client = null
            withContext(AppDispatchers.ioDispatcher) {
                oldClient?.disconnect()
            }
            // Checked again because dispose can run while this coroutine is suspended on the IO
            // disconnect.
            if (expectedGeneration != generation) return
            lastTopic = topic

            val eventHandler = object : MqttEventHandler {
                override suspend fun handleResult(res: MqttResult) {
                    if (expectedGeneration != generation) return
                    stateFlow.value = res
                    // Any new result ends the watchdog, and only a Loading result starts another,
                    // so each client has at most one subscription loop.
                    keepAliveJob?.cancel(); keepAliveJob = null
                    if (res == MqttResult.Loading) {
                        clientToken = Any()
                        startWatchdog()
                    } else if (res == MqttResult.Idle ) {
                        if(isMarketOpen()){
                            logger.w { "实时行情连接已断开，请检查网络状况！" }
                        }
                    }
                }

                override suspend fun handleEvent(evt: MqttMessage2) {
                    if (expectedGeneration != generation) return
                    messageFlow.emit(evt)
                }
            }

            val newClient = MqttClientFactory.createClient(config, eventHandler)
            client = newClient
            // The state is set before the client has connected. connect's fast path and
            // startReconnect both read Success as nothing to do, and handleResult later overwrites
            // it with what the client reports.
            stateFlow.value = MqttResult.Success
            // The network connect runs in its own coroutine, outside the mutex, so connect returns
            // without waiting for the handshake.
            viewModelScope.launch(AppDispatchers.ioDispatcher) {
                newClient.connect()
            }

            // 安排保活任务
            scheduleRetry(
                ttlSeconds = config.ttlSeconds, topic = topic, expectedGeneration = expectedGeneration
            )
        }
    }

    /**
     * After the credential lifetime, a forced connect for the same topic fetches fresh
     * credentials. The inner launch matters: connect cancels pollJob, so running connect directly
     * inside pollJob would cancel that connect partway through.
     */
    private fun scheduleRetry(ttlSeconds: Long?, topic: String, expectedGeneration: Long) {
        val durationMillis = MqttCredentialProvider.toValidityMillis(ttlSeconds)
        pollJob?.cancel()
        pollJob = viewModelScope.launch(AppDispatchers.ioDispatcher) {
            delay(durationMillis)
            if (expectedGeneration != generation) return@launch
            viewModelScope.launch(AppDispatchers.ioDispatcher) {
                if (expectedGeneration != generation) return@launch
                connect(topic, force = true)
            }
        }
    }

    /**
     * Callers hold connectMutex. cleanSession also resets the subscription state, keepTopic keeps
     * lastTopic for later retries, and the state always ends as Idle.
     */
    private suspend fun disconnect(cleanSession: Boolean, keepTopic: Boolean = false) {
        connectJob?.cancel()
        connectJob = null
        keepAliveJob?.cancel()
        keepAliveJob = null
        pollJob?.cancel()
        pollJob = null
        if (cleanSession) backoff.reset()
        generation += 1L
        if (!keepTopic) lastTopic = null
        val oldClient = client
        client = null
        withContext(AppDispatchers.ioDispatcher) {
            oldClient?.disconnect()
        }
        stateFlow.value = MqttResult.Idle
    }

    suspend fun stop() {
        connectMutex.withLock {
            disconnect(cleanSession = true)
        }
    }

    private fun canUseRealtimeMqtt(): Boolean =
        GlobalViewModel.hasActiveMembership

    private suspend fun isMarketOpen(): Boolean {
        val calendar =
            FileUtil.readTradingCalendar(LocalDateTime.currentDateTime().year) ?: return false
        return calendar.isTodayTradingTime(SecurityExchange.SSE)
    }

    /**
     * stopped is set under the lock first, so a connect already waiting on the mutex sees it and
     * returns. stop then takes the lock separately, because Mutex is not reentrant and calling it
     * inside withLock would deadlock.
     */
    suspend fun suspendClient() {
        connectMutex.withLock { stopped = true }
        stop()
    }

    fun createDisposable(): DisposableEffectResult {
        return object : DisposableEffectResult {
            /**
             * Runs synchronously without connectMutex. Bumping generation makes an in-flight
             * connect drop its result, and stateFlow keeps its current value.
             */
            override fun dispose() {
                pollJob?.cancel(); pollJob = null
                connectJob?.cancel(); connectJob = null
                keepAliveJob?.cancel(); keepAliveJob = null
                generation += 1L
                val oldClient = client
                client = null
                lastTopic = null
                viewModelScope.launch(AppDispatchers.ioDispatcher) {
                    oldClient?.disconnect()
                }
            }
        }
    }

    suspend fun resetSession() {
        connectMutex.withLock {
            subscribeUserTopics()
        }
    }

    // 两次订阅同步之间的最长等待时间
    private const val policyPingIntervalMs = 5 * 1000L

    /**
     * While the state is Loading, the loop syncs, then waits up to policyPingIntervalMs or until
     * wakeChannel fires, and repeats; it exits once the state is anything else. For example, a
     * subscribe two seconds into a wait triggers the next sync at that point instead of at five
     * seconds.
     */
    private fun startWatchdog() {
        keepAliveJob = viewModelScope.launch(AppDispatchers.ioDispatcher) {
            var needDelay = false
            while (true) {
                if (needDelay) {
                    withTimeoutOrNull(timeMillis = policyPingIntervalMs) {
                        wakeChannel.receive()
                    }
                    needDelay = false
                } else if (state.value == MqttResult.Loading) {
                    subscribeUserTopics()
                    needDelay = true
                } else {
                    break
                }
            }
        }
    }

    private suspend fun subscribeUserTopics() {
        val uid = GlobalViewModel.account
        // The alert topic is recorded before the client check, so it is registered even when no
        // client exists yet.
        backoff.subscribeAlert("app/alarm/bs/user/", userTopicOf(uid))

        val currentClient = client ?: return
        val expectedToken = clientToken
        val sync = GlobalViewModel.stateFlow.value.syncKey

        val topicsToQos = buildMap<String, Int> {
            putAll(defaultSubscriptions)
            if (sync.isNotBlank()) {
                put(hashTopic(sync), 1)
            }
        }

        // shouldRun lets the sync stop as soon as the client is replaced, a newer Loading token
        // appears or the state leaves Loading.
        backoff.syncSubscriptions(
            syncKey = expectedToken,
            mqttClient = currentClient,
            desired = topicsToQos,
            useMaxCount = ::canUseRealtimeMqtt,
            shouldRun = {
                client === currentClient && clientToken === expectedToken && state.value == MqttResult.Loading
            },
            onSubscribed = { receivedTopic -> onBroadcastReceived(receivedTopic) },
            onFailed = { topic, err -> logSubscribeFailure("同步 MQTT 主题失败，将自动重试", topic, err) },
        )
    }

    fun ensureConnected() {
        val current = state.value
        // Loading means the client is working, so nothing is done; every other state goes through
        // startReconnect's own checks.
        if (current == MqttResult.Loading) return
        startReconnect()
    }

    /**
     * This needs membership, a state other than Success, no pending reconnect job and a remembered
     * topic. The state is set to Success at once, so repeated calls during the 15 s delay return
     * early.
     */
    private fun startReconnect() {
        if (!canUseRealtimeMqtt()) return
        if (stateFlow.value == MqttResult.Success) return
        if (connectJob?.isActive == true) return

        val topic = lastTopic ?: return
        val expectedGeneration = generation
        stateFlow.value = MqttResult.Success

        connectJob = viewModelScope.launch(AppDispatchers.ioDispatcher) {
            delay(connectIntervalMs)
            if (expectedGeneration != generation) {
                // Going back to Idle lets a later ensureConnected try again instead of staying
                // blocked on Success.
                stateFlow.value = MqttResult.Idle
                return@launch
            }
            if (!GlobalViewModel.isLoggedIn) {
                stateFlow.value = MqttResult.Idle
                return@launch
            }

            logger.i { "尝试重新连接并领取新的短期凭据..." }
            // Launched separately for the same reason as in scheduleRetry: connect cancels
            // connectJob, and it must not cancel itself.
            viewModelScope.launch(AppDispatchers.ioDispatcher) {
                if (expectedGeneration != generation) return@launch
                connect(topic, force = true)
            }
        }
    }

    private const val connectIntervalMs = 15_000L

    /**
     * With no replay, collectors only receive messages emitted after they start collecting; the
     * 256-slot buffer lets emit go on without suspending until that many messages wait on a slow
     * collector.
     */
    private val messageFlow = MutableSharedFlow<MqttMessage2>(
        replay = 0, extraBufferCapacity = 256
    )

    val messages = messageFlow.asSharedFlow()

    suspend fun subscribe(topic: String, qos: Int = 0): Result<Unit> =
        subscribeWithOwner(topic, "mqtt-default-owner", qos)

    /**
     * The result is always success; the wake signal makes the watchdog sync the new topic without
     * waiting for the rest of its interval.
     */
    suspend fun subscribeWithOwner(topic: String, owner: String, qos: Int = 0): Result<Unit> {
        backoff.subscribeWithQos(topic, owner, qos)
        wakeChannel.trySend(Unit)
        return Result.success(Unit)
    }

    suspend fun unsubscribe(topic: String): Result<Unit> =
        unsubscribeWithOwner(topic, "mqtt-default-owner")

    suspend fun unsubscribeWithOwner(topic: String, owner: String): Result<Unit> {
        backoff.unsubscribe(topic, owner)
        wakeChannel.trySend(Unit)
        return Result.success(Unit)
    }

    /**
     * Drops the topic from SubscriptionSync without an owner, then wakes the watchdog so the
     * change is synced.
     */
    suspend fun notifyTopicChanged(topic: String) {
        backoff.unsubscribe(topic)
        wakeChannel.trySend(Unit)
    }

    /**
     * Only deliveries reported for the user's hashed topic are counted; broadcast topics and a
     * blank sync key leave the counter unchanged.
     */
    private fun onBroadcastReceived(topic: String) {
        val sync = GlobalViewModel.stateFlow.value.syncKey
        if (sync.isBlank()) return
        val expected = hashTopic(sync)
        if (topic == expected) {
            messageCounter.update { it + 1 }
        }
    }

    private fun logSubscribeFailure(message: String, topic: String, error: Throwable) {
        logger.e(error) { "$message: $topic" }
    }
}
