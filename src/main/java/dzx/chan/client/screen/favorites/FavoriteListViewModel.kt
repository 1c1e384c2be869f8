/*
 * Keeps the favorites screen's list, its group session and its per-security quote and time-share
 * data in step with the signed-in account and the server's favorites revision. Account and epoch
 * changes seen on GlobalViewModel reset the state and invalidate in-flight work through
 * requestCounter, currentEpoch and listEpoch. Loads go through refreshList or, via
 * ConnectionGuard, through syncFavorites, and both feed applyFavorites, which never lets the
 * revision go down. UI actions arrive through onAction; add, remove, pin, sort and group edits
 * call the repository on the I/O dispatcher, recheck the account afterwards and publish the
 * server's revision back to GlobalViewModel. MQTT pushes are queued in quoteChannel and batched by
 * consumeQuotes, while launchTimeShare loads curves and latest prices one job per quote topic,
 * with retry chains that recheck the same session before each attempt.
 */
package dzx.chan.client.screen.favorites

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.chan.client.AppDispatchers
import app.chan.client.GlobalViewModel
import app.chan.client.sync.ConnectionGuard
import app.chan.client.sync.UserSyncIdentity
import app.chan.client.util.JsonConfig
import app.chan.client.util.LogHolder
import chan.client.api.FavoriteRepository
import chan.client.api.FavoriteUtils
import chan.client.api.LatestPriceSupport
import chan.client.api.SecurityRepository
import chan.client.api.HistoryFilter.cacheKey
import chan.client.api.HistoryFilter.today
import chan.client.api.HistoryFilter.trimTimeShare
import dzx.chan.client.api.data.FavoriteGroup
import dzx.chan.client.api.data.FavoriteItem
import dzx.chan.client.api.data.SecurityLatestPriceResponse
import dzx.chan.client.api.data.TimeShareSnapshotRequest
import dzx.chan.client.api.data.TimeShareSnapshotResponse
import dzx.chan.client.ext.datetime.currentDateTime
import dzx.chan.client.model.QuoteData
import dzx.chan.client.model.Security
import dzx.chan.client.mqtt.MqttManager
import dzx.chan.client.mqtt.MqttMessage2
import dzx.chan.client.telemetry.EventValidator
import dzx.chan.client.telemetry.PerfEvent
import dzx.chan.client.userinfo.ToasterViewModel
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.datetime.LocalDateTime
import dzx.chan.client.api.data.FavoriteListResponse
import dzx.chan.client.api.data.FavoriteMutationResponse
import app.chan.client.util.FileUtil

/**
 * Only the two repositories are injected; account, epoch, membership and login status are read
 * from the GlobalViewModel singleton at the moment each check runs rather than passed in.
 */
class FavoriteListViewModel(
    private val repository: FavoriteRepository,
    private val securityRepository: SecurityRepository
) :
    ViewModel() {
    private val logger = LogHolder.logger("FavoriteListCmpViewModel")
    /**
     * Every change to the screen state goes through update, so writes from the default-dispatcher
     * quote consumer and from main-thread actions are each applied against the latest value.
     */
    private val mutableState = MutableStateFlow<FavoriteListCmpState>(FavoriteListCmpState(favoriteItemList = emptyList()))
    val state: StateFlow<FavoriteListCmpState> = mutableState.asStateFlow()
    private val mutableStartupProgress = MutableStateFlow(FavoriteStartupProgress())
    private val startupProgress: StateFlow<FavoriteStartupProgress> = mutableStartupProgress.asStateFlow()
    /**
     * Bumped by each account-flow emission and by each load that refreshList or syncFavorites
     * starts; a load keeps the value it took, and isCurrentRequest drops its result once the
     * counter has moved on. Example: refreshList takes id 4, a membership refresh bumps the
     * counter to 5, and that load's result is discarded.
     */
    private var requestCounter = 0L
    /**
     * Account whose list load is in flight, or null. refreshList and syncFavorites skip a second
     * load for the same account while isLoading is set, and the membership collector reads it to
     * tell that it has just invalidated such a load.
     */
    private var syncingAccount: String? = null
    /**
     * Account and epoch this ViewModel has switched to; only the two GlobalViewModel collectors
     * change them, and resolveTarget, isCurrentRequest and isActiveQuoteKey compare against them.
     */
    private var currentAccount = GlobalViewModel.instance.account
    private var currentEpoch = GlobalViewModel.instance.stateFlow.value.accountEpoch
    /**
     * Groups belong to one identity and stay null until a load or mutation returns them;
     * updateGroups refuses to save while they are null or the session has been replaced since the
     * caller read it.
     */
    private val mutableSession = MutableStateFlow(
        FavoriteGroupSession(
            identity = UserSyncIdentity(currentAccount, currentEpoch),
        )
    )
    val session: StateFlow<FavoriteGroupSession> = mutableSession.asStateFlow()
    /**
     * Serializes setPinned, so each pin request reads the list and revision only after the
     * previous pin has been applied.
     */
    private val mutex = Mutex()
    /**
     * Revision the list must reach before syncFavorites reports success; raised only by
     * updateMinRevision and lowered only at the end of syncFavorites when the server returns less.
     */
    private var minRevision = 0L
    /**
     * Set after a failed load or mutation so syncFavorites fetches again even when the revisions
     * already agree; cleared only after a successful syncFavorites fetch.
     */
    private var forceRefresh = false
    /**
     * Given resolveTarget as its target source and syncFavorites as its validator; activate() is
     * called after failed loads and mutations and whenever minRevision is raised.
     */
    private val connectionGuard = ConnectionGuard(
        scope = viewModelScope,
        targetProvider = ::resolveTarget,
        validator = { identity -> syncFavorites(identity) },
    )
    /**
     * Caps concurrent time-share loads: the main part of each launchTimeShare body runs inside a
     * permit, so at most CONCURRENT_REQUESTS fetch at once and the rest wait.
     */
    private val requestSemaphore = Semaphore(CONCURRENT_REQUESTS)
    /**
     * Epoch that subscribedTopics were reported for; isActiveQuoteKey requires it to equal the
     * current epoch, so keys reported under an old account stop counting once the epoch moves.
     */
    private var listEpoch = currentEpoch
    /**
     * Keys from updateSubscribedTopics; they are matched against securityKey values, both when
     * picking items to load and in isActiveQuoteKey.
     */
    private var subscribedTopics: List<String> = emptyList()
    /**
     * One running time-share load per quote topic; launchTimeShare hands back the active job
     * instead of starting another, and a job removes its entry when done only if it is still the
     * one registered.
     */
    private val timeShareJobs = mutableMapOf<String, Job>()
    /**
     * Retry chains keyed by quote topic, one map for provisional curves and one for topics whose
     * curve has not arrived; at most one active chain per topic in each map.
     */
    private val timeShareRetryJobs = mutableMapOf<String, Job>()
    private val quoteRetryJobs = mutableMapOf<String, Job>()
    /**
     * Bounded buffer between onQuotePush and consumeQuotes; with DROP_OLDEST a full buffer
     * discards the oldest push instead of suspending or failing trySend, so at most
     * QUOTE_CHANNEL_CAPACITY pushes wait.
     */
    private val quoteChannel = Channel<MqttMessage2>(
        capacity = QUOTE_CHANNEL_CAPACITY,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    /**
     * Latest prices fetched for non-members, keyed by quoteKey; because the key carries cacheKey()
     * and today(), entries from an earlier day or cache key simply stop matching.
     */
    private val latestPrices = mutableMapOf<String, SecurityLatestPriceResponse>()

    /**
     * 构造收藏列表 ViewModel。
     *
     * 构造时订阅账号与会员状态变化，并启动行情批处理。
     */
    init {
        // Reacts only to real account or epoch changes: drop(1) skips the value present at
        // construction, which the fields above already hold.
        viewModelScope.launch {
            GlobalViewModel.instance.stateFlow.map {
                Pair(it.account, it.accountEpoch)
            }.distinctUntilChanged()
                .drop(1)
                .collect { (account, epoch) ->
                    requestCounter++
                    syncingAccount = null
                    currentAccount = account
                    currentEpoch = epoch
                    listEpoch = epoch
                    // Cancelling before the reset stops the previous account's time-share loads
                    // and retry chains from going on.
                    cancelJobs()
                    // Takes at most one pending push off the quote channel.
                    quoteChannel.tryReceive()
                    mutableSession.value = FavoriteGroupSession(
                        identity = UserSyncIdentity(account, epoch),
                    )
                    // Full reset with isLoading on, which also blocks toggleFavorite and
                    // updateGroups; the previous account's list, revision, curves and quotes are
                    // dropped.
                    mutableState.update {
                        FavoriteListCmpState(
                            isLoading = true,
                            favoriteRevision = 0L,
                            favoriteItemList = emptyList(),
                            timeShareCurves = emptyMap(),
                            realtimePriceChangeVersions = emptyMap(),
                            latestRealtimeQuotes = emptyMap(),
                        )
                    }
                }
        }
        // Quote batching runs off the main thread for the ViewModel's lifetime; processQuoteBatch
        // switches back to the main dispatcher only for retry scheduling, which touches the job
        // maps.
        viewModelScope.launch(AppDispatchers.defaultDispatcher) {
            consumeQuotes()
        }
        // This collector also fires on the initial value and on membership refreshes. Only account
        // and epoch are destructured; the refresh version just triggers re-collection. A list load
        // of this account that the bump drops is started again, so loading never stays on.
        viewModelScope.launch {
            GlobalViewModel.instance.stateFlow.map {
                Triple(
                    it.account,
                    it.accountEpoch,
                    it.membershipRefreshVersion
                )
            }.distinctUntilChanged()
                .collect { (account, epoch) ->
                    val droppedLoad = syncingAccount == account
                    // droppedLoad was read before this bump, so a load of this account that was
                    // running is now stale and is started again at the end.
                    requestCounter++
                    syncingAccount = null
                    currentAccount = account
                    currentEpoch = epoch
                    listEpoch = epoch
                    quoteChannel.tryReceive()
                    mutableSession.value = FavoriteGroupSession(
                        identity = UserSyncIdentity(account, epoch),
                    )
                    // Jobs of the current account are cancelled too, since a membership change
                    // alters which path launchTimeShare takes.
                    cancelJobs()
                    // Non-members get no realtime quotes: items keep only cached latest prices and
                    // each is reloaded with fromList, which lets launchTimeShare fetch a latest
                    // price without an active quote key.
                    if (!GlobalViewModel.instance.hasActiveMembership) {
                        val lightweightList = state.value.favoriteItemList
                            .map {
                                it.copy(
                                    security = LatestPriceSupport.withLatestPrice(
                                        it.security,
                                        latestPrices[quoteKey(it.security)],
                                    )
                                )
                            }
                        mutableState.update {
                            it.copy(
                                latestRealtimeQuotes = emptyMap(),
                                favoriteItemList = lightweightList,
                            )
                        }
                        lightweightList.forEach { launchTimeShare(it.security, fromList = true) }
                    } else {
                        // Members keep their realtime quotes; items also get any cached latest
                        // price applied.
                        mutableState.update {
                            val quotedList = it.favoriteItemList.map { item ->
                                val quote = latestPrices[quoteKey(item.security)]
                                item.copy(
                                    security = LatestPriceSupport.withLatestPrice(
                                        item.security,
                                        quote
                                    )
                                )
                            }
                            it.copy(
                                favoriteItemList = quotedList,
                            )
                        }
                    }
                    // Restarts the load invalidated by the counter bump; syncingAccount is null
                    // now, so refreshList's duplicate guard lets it through.
                    if (droppedLoad) refreshList()
                }
        }
    }

    /**
     * Saves the group layout for the session the caller observed and returns whether it was
     * accepted. It refuses when the global target no longer matches, when the session was replaced
     * or its groups are not loaded, or while a list load runs. The current revision goes out as
     * expectedRevision; a reply is applied locally only when its revision is not older than the
     * list's, but it is always passed to GlobalViewModel. A failed call, or a reply without
     * groups, sets forceRefresh, wakes the connection guard and shows the error.
     */
    suspend fun updateGroups(
        observedSession: FavoriteGroupSession,
        groups: List<FavoriteGroup>,
    ): Boolean {
        val identity = observedSession.identity
        if (GlobalViewModel.instance.currentTarget != identity) return false
        // Compares the session the caller read with the current one, so a caller holding groups
        // from before a reload or account switch is turned away.
        if (mutableSession.value != observedSession ||
            observedSession.groups == null ||
            state.value.isLoading
        ) {
            ToasterViewModel.showWarning("自选正在同步，请刷新分组后重试")
            return false
        }
        val revision = state.value.favoriteRevision
        val result = withContext(AppDispatchers.ioDispatcher) {
            repository.updateGroups(
                groups = groups,
                expectedRevision = revision,
                account = identity.account,
                epoch = identity.epoch,
            )
        }
        // The identity can change while the request is out; a reply for an earlier identity is
        // dropped without touching state.
        if (GlobalViewModel.instance.currentTarget != identity) return false
        result.getOrNull()?.groups?.let { responseGroups ->
            val response = result.getOrNull()
            // Example: the list at revision 7 and a reply at revision 6, after another change
            // landed meanwhile, leaves groups and revision untouched locally.
            if (response?.revision!! >= state.value.favoriteRevision) {
                mutableSession.value = observedSession.copy(groups = responseGroups)
                mutableState.update {
                    it.copy(
                        favoriteRevision = FavoriteUtils.advanceIfConsecutive(
                            it.favoriteRevision,
                            response.revision,
                        )
                    )
                }
            }
            GlobalViewModel.instance.updateFavoriteRevision(
                result.getOrNull()?.revision!!,
                identity
            )
            return true
        }
        // Reached on failure and also on a success whose reply carries no groups; the fallback
        // message is shown when there is no exception.
        forceRefresh = true
        connectionGuard.activate()
        ToasterViewModel.showError(result.exceptionOrNull()?.message ?: "保存分组失败")
        return false
    }

    /**
     * Records the keys now subscribed for an epoch and starts loads only for keys not already
     * covered; calls for any epoch but the global one are ignored. When the epoch changed since
     * the last call, every key counts as new. Example: same epoch, old [A, B], new [B, C] loads
     * only C; A is not cancelled here but stops passing isActiveQuoteKey.
     */
    fun updateSubscribedTopics(epoch: Long, topics: List<String>) {
        if (epoch != GlobalViewModel.instance.stateFlow.value.accountEpoch) return
        val oldListEpoch = listEpoch
        val oldTopics = subscribedTopics
        listEpoch = epoch
        subscribedTopics = topics
        subscribeNewTopics(state.value.favoriteItemList, subscribedTopics.filter { topic ->
            !(oldListEpoch == epoch && oldTopics.contains(topic))
        })
    }

    /**
     * Prefixing with cacheKey() and today() ties each cached latest price to one cache key and one
     * day.
     */
    private fun quoteKey(security: Security): String =
        "${cacheKey()}|${today()}|${security.subscribeQuoteTopic}"

    /**
     * Iterating copies keeps the loops independent of map changes during cancellation; clearing
     * the maps means the jobs' finally blocks, which remove only entries still pointing at
     * themselves, leave later entries alone.
     */
    private fun cancelJobs() {
        timeShareJobs.values.toList().forEach {
            it.cancel()
        }
        timeShareJobs.clear()
        timeShareRetryJobs.values.toList().forEach {
            it.cancel()
        }
        timeShareRetryJobs.clear()
        quoteRetryJobs.values.toList().forEach {
            it.cancel()
        }
        quoteRetryJobs.clear()
    }

    /**
     * 处理收藏列表动作。
     */
    fun onAction(action: FavoritesAction) {
        when (action) {
            is FavoritesAction.Reset -> refreshList()

            is FavoritesAction.FavoritesToggle -> toggleFavorite(action)

            is FavoritesAction.SecurityPinned -> setPinned(action)

            is FavoritesAction.FavoriteItemsChange -> {
                // Replaces the list from the UI without saving it and marks the change as partial;
                // the order is sent to the server only on FavoritesAction.Clear.
                mutableState.update {
                    it.copy(
                        isListFullChanged = false,
                        favoriteItemList = action.favoriteItemList
                    )
                }
            }

            is FavoritesAction.FavoriteItemUpdate -> {
                // Matches by code and by type name ignoring case, so every item with that security
                // is rewritten by action.update.
                mutableState.update { state ->
                    state.copy(
                        favoriteItemList = state.favoriteItemList.map { item ->
                            if (item.security.code == action.securityCode && item.security.type.name.equals(action.securityType, ignoreCase = true)) {
                                action.update(item)
                            } else {
                                item
                            }
                        })
                }
            }

            is FavoritesAction.FavoriteItemUpdateByTopic -> {
                // Applies the update to every item whose quote topic equals the action's topic.
                mutableState.update { state -> state.copy(favoriteItemList = state.favoriteItemList.map { item -> if (item.security.subscribeQuoteTopic == action.topic) action.update(item) else item }) }
            }

            is FavoritesAction.MqttMessageAction -> onQuotePush(action.message)

            is FavoritesAction.FavoriteItemReorder -> {
                // moveWithinPinned returns the same list instance when nothing moves; keeping the
                // old state then leaves isListFullChanged as it was.
                mutableState.update { state ->
                    val next =
                        moveWithinPinned(state.favoriteItemList, action.fromIndex, action.toIndex)
                    if (next === state.favoriteItemList) {
                        state
                    } else {
                        state.copy(isListFullChanged = false, favoriteItemList = next)
                    }
                }
            }

            // Clear persists the current order; it does not empty the list.
            FavoritesAction.Clear -> persistOrder()
        }
    }

    /**
     * Sends the current order with the revision it was based on. List, revision, account and epoch
     * are captured before launching so the request matches what the user saw. A success for the
     * same account and epoch only raises the revision, with maxOf rather than
     * advanceIfConsecutive, and publishes it; a failure for the same account and epoch reloads the
     * list so the server's order replaces the local one. Replies for another account or epoch are
     * ignored.
     */
    private fun persistOrder() {
        val next = state.value.favoriteItemList
        val revision = state.value.favoriteRevision
        val account = GlobalViewModel.instance.account
        val epoch = GlobalViewModel.instance.stateFlow.value.accountEpoch
        viewModelScope.launch {
            val result = withContext(AppDispatchers.ioDispatcher) {
                repository.sortFavorites(
                    items = next,
                    expectedRevision = revision,
                    account = account,
                    epoch = epoch,
                )
            }
            if (result.isSuccess &&
                GlobalViewModel.instance.account == account &&
                GlobalViewModel.instance.stateFlow.value.accountEpoch == epoch
            ) {
                result.getOrNull()?.let { response ->
                    mutableState.update {
                        it.copy(favoriteRevision = maxOf(it.favoriteRevision, response.revision))
                    }
                    GlobalViewModel.instance.updateFavoriteRevision(
                        response.revision,
                        UserSyncIdentity(account, epoch),
                    )
                }
            }
            if (result.isFailure && GlobalViewModel.instance.account == account && GlobalViewModel.instance.stateFlow.value.accountEpoch == epoch) {
                refreshList()
            }
        }
    }

    /**
     * Loads the list in two passes: the file cache first, still marked loading, then a forced
     * network fetch. Both go through applyFavorites, which ignores a list older than the current
     * revision, and each pass is applied only while isCurrentRequest holds. A second call for the
     * same account while one is loading is ignored. On failure loading is cleared, forceRefresh is
     * set and the connection guard is woken.
     */
    private fun refreshList() {
        val account = GlobalViewModel.instance.account
        if (state.value.isLoading && syncingAccount == account) return
        val requestId = ++requestCounter
        syncingAccount = account
        viewModelScope.launch {
            mutableState.update {
                it.copy(isLoading = true)
            }
            val cachedList =
                withContext(AppDispatchers.ioDispatcher) { loadCachedFavoriteList(account) }
            // A cached list fills the screen only while this request is current; isLoading stays
            // on until the network result arrives.
            if (cachedList != null && isCurrentRequest(requestId, account)) {
                applyFavorites(
                    favorites = cachedList.items,
                    time = cachedList.updAt,
                    revision = cachedList.revision,
                    isLoading = true,
                )
                onItemsLoaded(cachedList.items)
            }
            val result = withContext(AppDispatchers.ioDispatcher) {
                refreshFavoriteList(
                    viewModel = this@FavoriteListViewModel,
                    account = account,
                )
            }
            // A newer load or an account switch has taken over and now owns syncingAccount and
            // isLoading, so nothing is touched.
            if (!isCurrentRequest(requestId, account)) return@launch
            if (result.isSuccess) {
                syncingAccount = null
                val response = result.getOrNull()
                // A success without a body is applied as an empty list with revision 0, which
                // applyFavorites drops whenever the list already has a higher revision.
                val favoriteItems = response?.items ?: emptyList()
                applyFavorites(
                    favorites = favoriteItems,
                    time = response?.updAt ?: LocalDateTime.currentDateTime(),
                    revision = response?.revision ?: 0L,
                    isLoading = false,
                    groups = response?.groups,
                    isListFullChanged = true
                )
                response?.let {
                    // Any account or epoch change would have bumped requestCounter, so
                    // currentEpoch here is the epoch the fetch ran under.
                    GlobalViewModel.instance.updateFavoriteRevision(
                        response.revision,
                        UserSyncIdentity(account, currentEpoch),
                    )
                }
                onItemsLoaded(favoriteItems)
            }
            if (result.isFailure) {
                forceRefresh = true
                connectionGuard.activate()
                syncingAccount = null
                mutableState.update {
                    it.copy(isLoading = false)
                }
            }
        }
    }

    /**
     * Changes an item's pinned flag on the server under the mutex; the target captured at call
     * time must still be current before and after the request. Nothing is sent for an item that is
     * missing, has no pinned value or already has the requested one. A receipt older than the
     * list's revision leaves local state alone but is still published to GlobalViewModel; a
     * failure sets forceRefresh, wakes the guard and shows an error.
     */
    private fun setPinned(action: FavoritesAction.SecurityPinned) {
        // With no current target the action is dropped.
        val pinnedTarget = GlobalViewModel.instance.currentTarget ?: return
        viewModelScope.launch {
            mutex.withLock {
                if (GlobalViewModel.instance.currentTarget != pinnedTarget) return@launch
                val currentState = state.value
                val targetItem = currentState.favoriteItemList.firstOrNull {
                    it.security.isSame(action.security)
                }
                if (targetItem?.pinned == null || targetItem.pinned == action.pinned) return@launch
                val result = withContext(AppDispatchers.ioDispatcher) {
                    pinFavoriteCall(
                        viewModel = this@FavoriteListViewModel,
                        action = action,
                        state = currentState,
                        target = pinnedTarget,
                    )
                }
                if (GlobalViewModel.instance.currentTarget != pinnedTarget) return@launch
                val receipt = result.getOrNull()
                if (receipt == null) {
                    forceRefresh = true
                    connectionGuard.activate()
                    ToasterViewModel.showError(result.exceptionOrNull()?.message ?: "更新固顶失败")
                } else {
                    mutableState.update { state ->
                        if (receipt.revision < state.favoriteRevision) {
                            state
                        } else {
                            state.copy(
                                favoriteRevision = FavoriteUtils.advanceIfConsecutive(
                                    state.favoriteRevision,
                                    receipt.revision,
                                ),
                                favoriteItemList = state.favoriteItemList.map {
                                    // Uses the pinned value from the receipt rather than the
                                    // requested one.
                                    if (it.security.isSame(action.security)) it.copy(pinned = receipt.pinned) else it
                                }
                            )
                        }
                    }
                    GlobalViewModel.instance.updateFavoriteRevision(receipt.revision, pinnedTarget)
                }
            }
        }
    }

    /**
     * Only pushes for topics in the current list are queued; trySend does not suspend, and a full
     * channel drops its oldest entry instead.
     */
    private fun onQuotePush(message: MqttMessage2) {
        val currentState = state.value
        if (currentState.favoriteItemList.any { it.security.subscribeQuoteTopic == message.topic }) {
            quoteChannel.trySend(message)
        }
    }

    /**
     * Looks each key up among the items by securityKey; keys without a matching item are skipped,
     * and when items repeat a key associateBy keeps the last one.
     */
    private fun subscribeNewTopics(items: List<FavoriteItem>, topics: List<String>) {
        if (topics.isEmpty()) return
        val securities =
            items.associateBy { securityKey(it.security) }
        topics.mapNotNull(securities::get)
            .forEach { launchTimeShare(it.security) }
    }

    /**
     * Runs after each applied list: subscribed keys load curves, and for non-members every item is
     * loaded with fromList so its latest price is fetched.
     */
    private fun onItemsLoaded(items: List<FavoriteItem>) {
        subscribeNewTopics(items, subscribedTopics)
        if (!GlobalViewModel.instance.hasActiveMembership) {
            items.forEach { launchTimeShare(it.security, fromList = true) }
        }
    }

    /**
     * Installs a list from the cache, a fetch or a sync unless its revision is older than the
     * state's. Quotes and curves are kept only for topics still listed, the revision never goes
     * down, and members' items get the kept realtime quotes while non-members' items get cached
     * latest prices. Example: state at revision 5 with curves for T1 and T2; a list at revision 5
     * holding only T2 drops T1's curve, while the same list at revision 4 changes nothing,
     * isLoading included.
     */
    private fun applyFavorites(
        favorites: List<FavoriteItem>,
        time: LocalDateTime?,
        revision: Long,
        isLoading: Boolean,
        groups: List<FavoriteGroup>? = null,
        isListFullChanged: Boolean = true
    ) {
        if (revision < state.value.favoriteRevision) return
        // Groups are replaced only when the source carried them, and the session is rebuilt under
        // the current identity.
        groups?.let {
            mutableSession.value = FavoriteGroupSession(
                identity = UserSyncIdentity(currentAccount, currentEpoch),
                groups = it,
            )
        }
        mutableState.update { state ->
            val token = favorites.map { it.security.subscribeQuoteTopic }.toSet()
            val nextQuotes = state.latestRealtimeQuotes.filterKeys { it in token }
            val nextCurves = state.timeShareCurves.filterKeys { it in token }
            val nextRevision = maxOf(state.favoriteRevision, revision)

            val updatedItems =
                if (GlobalViewModel.instance.hasActiveMembership) {
                    favorites.applyQuotes(nextQuotes)
                } else {
                    favorites.map { item ->
                        val quote = latestPrices[quoteKey(item.security)]
                        item.copy(security = LatestPriceSupport.withLatestPrice(item.security, quote))
                    }
                }

            state.copy(
                isLoading = isLoading,
                isListFullChanged = isListFullChanged,
                updAt = time,
                favoriteRevision = nextRevision,
                favoriteItemList = updatedItems,
                latestRealtimeQuotes = nextQuotes,
                timeShareCurves = nextCurves
            )
        }
    }

    /**
     * Adds or removes one security. Ignored while isLoading is set, which each toggle also sets.
     * An add is optimistic: the item goes first and its data starts loading before the server
     * answers, and a failure hands the state to removeFavorite with the revision captured at the
     * start. A removal changes the list only after success. Replies for another account or epoch
     * are dropped, and a reply older than the list's revision only clears isLoading.
     */
    private fun toggleFavorite(action: FavoritesAction.FavoritesToggle) {
        if (state.value.isLoading) return
        val account = GlobalViewModel.instance.account
        val epoch = GlobalViewModel.instance.stateFlow.value.accountEpoch
        val startRevision = state.value.favoriteRevision
        viewModelScope.launch {
            mutableState.update {
                it.copy(
                    isLoading = true
                )
            }
            // The launched block may run after an account switch; then nothing is sent.
            if (GlobalViewModel.instance.account != account ||
                GlobalViewModel.instance.stateFlow.value.accountEpoch != epoch
            ) return@launch
            val security = action.security
            val topic = security.subscribeQuoteTopic
            if (action.add) {
                if (!checkFavoriteLimit(security)) {
                    mutableState.update {
                        it.copy(isLoading = false)
                    }
                    return@launch
                }
                // Any existing entry for the security is removed first, so re-adding moves it to
                // the top instead of duplicating it.
                val optimisticList =
                    state.value.favoriteItemList.filterNot {
                        it.security.type == security.type && it.security.code == security.code
                    }
                        .toMutableList()
                        .also {
                            it.add(0, FavoriteItem(true, security))
                        }
                mutableState.update { it.copy(favoriteItemList = optimisticList) }
                launchTimeShare(security, fromList = true)
                val result = withContext(AppDispatchers.ioDispatcher) {
                    addFavoriteCall(
                        viewModel = this@FavoriteListViewModel,
                        security = security,
                        account = account,
                        epoch = epoch,
                        action = action,
                    )
                }
                if (GlobalViewModel.instance.account != account ||
                    GlobalViewModel.instance.stateFlow.value.accountEpoch != epoch
                ) return@launch
                val response = result.getOrNull()
                // Example: the list reached revision 9 from a sync while this add was out and the
                // reply says 8; apart from clearing isLoading the reply is ignored.
                if (response != null && response.revision < state.value.favoriteRevision) {
                    mutableState.update { it.copy(isLoading = false) }
                } else if (result.isSuccess) {
                    val persistedItem = response?.item
                    mutableState.update { state ->
                        val updatedItem =
                            persistedItem?.let { item ->
                                state.latestRealtimeQuotes[topic]
                                    ?.let { item.applyQuote(it) } ?: item
                            }
                        // A reply without an item keeps the optimistic list; otherwise the
                        // server's item, with any realtime quote already held for its topic,
                        // replaces the optimistic one at the top.
                        val updatedList =
                            if (updatedItem == null) {
                                state.favoriteItemList
                            } else {
                                listOf(updatedItem) + state.favoriteItemList.filterNot {
                                    it.security.type == security.type && it.security.code == security.code
                                }
                            }
                        state.copy(
                            isLoading = false,
                            favoriteRevision = FavoriteUtils.advanceIfConsecutive(
                                state.favoriteRevision,
                                response?.revision ?: state.favoriteRevision,
                            ),
                            favoriteItemList = updatedList
                        )
                    }
                    response?.let {
                        it.groups?.let { groups ->
                            mutableSession.value = FavoriteGroupSession(
                                identity = UserSyncIdentity(account, epoch),
                                groups = groups,
                            )
                        }
                        GlobalViewModel.instance.updateFavoriteRevision(
                            response.revision,
                            UserSyncIdentity(account, epoch),
                        )
                    }
                    // Subscribes only after the server accepted the add.
                    MqttManager.subscribe(topic)
                    if (action.notifyOnSuccess && GlobalViewModel.instance.account == account) {
                        ToasterViewModel.showSuccess("已添加自选：${security.name}")
                    }
                }
                // On failure forceRefresh is set and the guard woken as well, so a later sync
                // reconciles the list with the server.
                result.exceptionOrNull()?.let {
                    mutableState.update { state ->
                        removeFavorite(state, security, startRevision)
                    }
                    forceRefresh = true
                    connectionGuard.activate()
                }
            } else {
                val result = withContext(AppDispatchers.ioDispatcher) {
                    removeFavoriteCall(
                        viewModel = this@FavoriteListViewModel,
                        security = security,
                        account = account,
                        epoch = epoch,
                    )
                }
                if (GlobalViewModel.instance.account != account ||
                    GlobalViewModel.instance.stateFlow.value.accountEpoch != epoch
                ) return@launch
                val response = result.getOrNull()
                if (response != null && response.revision < state.value.favoriteRevision) {
                    mutableState.update { it.copy(isLoading = false) }
                } else if (result.isSuccess) {
                    // Unsubscribes before dropping the item; its topic's quotes, curve and change
                    // versions go with it.
                    MqttManager.unsubscribe(topic)
                    mutableState.update { state ->
                        state.copy(
                            isLoading = false,
                            favoriteRevision = FavoriteUtils.advanceIfConsecutive(
                                state.favoriteRevision,
                                response?.revision ?: state.favoriteRevision,
                            ),
                            favoriteItemList = state.favoriteItemList.filterNot {
                                it.security.type == security.type && it.security.code == security.code
                            },
                            realtimePriceChangeVersions = state.realtimePriceChangeVersions.minus(
                                topic
                            ),
                            latestRealtimeQuotes = state.latestRealtimeQuotes.minus(topic),
                            timeShareCurves = state.timeShareCurves.minus(topic)
                        )
                    }
                    // The security is also taken out of the session's groups through
                    // applyMemberChanges, but only while the session still belongs to the identity
                    // the removal ran for.
                    session.value.let { currentSession ->
                        if (currentSession.identity == UserSyncIdentity(account, epoch)) {
                            mutableSession.value = currentSession.copy(
                                groups = currentSession.groups?.let {
                                    applyMemberChanges(it, setOf(securityKey(security)), emptySet())
                                }
                            )
                        }
                    }
                    response?.let {
                        GlobalViewModel.instance.updateFavoriteRevision(
                            response.revision,
                            UserSyncIdentity(account, epoch),
                        )
                    }
                    if (action.notifyOnSuccess && GlobalViewModel.instance.account == account) {
                        ToasterViewModel.showSuccess("已删除自选：${security.name}")
                    }
                }
                if (result.isFailure) {
                    forceRefresh = true
                    connectionGuard.activate()
                    mutableState.update {
                        it.copy(isLoading = false)
                    }
                }
            }
        }
    }

    /**
     * Returns true when buildLimitWarning has nothing to warn about for the current count, the
     * global limit and whether the security is already listed; otherwise shows the warning and
     * returns false.
     */
    private fun checkFavoriteLimit(security: Security): Boolean {
        val items = state.value.favoriteItemList
        val exists =
            items.any { it.security.type == security.type && it.security.code == security.code }
        val warning =
            buildLimitWarning(items.size, GlobalViewModel.instance.favoriteLimit2, exists)
                ?: return true
        ToasterViewModel.showWarning(warning)
        return false
    }


    /**
     * Raises the catch-up target, ignoring lower values, and wakes the guard so syncFavorites runs
     * against the new target.
     */
    private fun updateMinRevision(revision: Long) {
        minRevision = maxOf(minRevision, revision)
        connectionGuard.activate()
    }

    /**
     * Validator run by the connection guard; true means the list has caught up. It returns true at
     * once when FavoriteUtils.needsCatchUp says no fetch is needed, and false when the target
     * changed, a load for the account is running, or the fetch failed or went stale. On success
     * forceRefresh is cleared and the list applied, marked as a full change only when its set of
     * securities differs.
     */
    private suspend fun syncFavorites(identity: UserSyncIdentity): Boolean {
        if (GlobalViewModel.instance.currentTarget != identity) return false
        if (!FavoriteUtils.needsCatchUp(state.value.favoriteRevision, minRevision, forceRefresh)) {
            return true
        }
        // A load already running for this account is left to finish; false reports that the list
        // has not caught up yet.
        if (state.value.isLoading && syncingAccount == identity.account) return false
        val requestId = ++requestCounter
        val targetRevision = minRevision
        syncingAccount = identity.account
        mutableState.update { it.copy(isLoading = true) }
        val result = withContext(AppDispatchers.ioDispatcher) {
            repository.fetchFavorites(
                hideNoTrade = true,
                account = identity.account,
                epoch = identity.epoch,
            )
        }
        if (!isCurrentRequest(requestId, identity.account) ||
            GlobalViewModel.instance.currentTarget != identity
        ) {
            return false
        }
        syncingAccount = null
        // forceRefresh stays set on failure, so the next validation fetches again.
        val response = result.getOrNull() ?: run {
            mutableState.update { it.copy(isLoading = false) }
            return false
        }
        forceRefresh = false
        val sameSecurities =
            hasSameSecurities(state.value.favoriteItemList, response.items)
        applyFavorites(
            favorites = response.items,
            time = response.updAt,
            revision = response.revision,
            isLoading = false,
            groups = response.groups,
            isListFullChanged = !sameSecurities,
        )
        onItemsLoaded(response.items)
        GlobalViewModel.instance.updateFavoriteRevision(response.revision, identity)
        // If the server is still behind the target, the target drops to the server's revision
        // unless updateMinRevision raised it during the fetch. Example: target 10 and reply 8 make
        // minRevision 8; had it risen to 12 meanwhile, it stays 12.
        if (response.revision < targetRevision) {
            // 同步期间目标版本未再提高时，以服务端返回的版本为准
            minRevision = maxOf(
                response.revision,
                minRevision.takeIf { it > targetRevision } ?: response.revision,
            )
            GlobalViewModel.instance.updateRevisions(response.revision, targetRevision, identity)
        }
        // Example: a list at revision 8 with minRevision 8 gives true; with minRevision 12 it
        // gives false.
        return state.value.favoriteRevision >= minRevision
    }

    /**
     * Yields the global target only while it matches the account and epoch this ViewModel has
     * switched to; otherwise null.
     */
    // A guest has no favorites to sync (its 401s would keep asking for sign-in).
    private fun resolveTarget(): UserSyncIdentity? =
        GlobalViewModel.instance.currentTarget?.takeIf {
            // Matching currentAccount and currentEpoch keeps the guard from syncing an account
            // this ViewModel has not reset for yet.
            GlobalViewModel.instance.isLoggedIn && it.account == currentAccount && it.epoch == currentEpoch
        }

    /**
     * Loops until cancelled. Each received push opens a batch; after QUOTE_BATCH_DELAY_MS every
     * push queued meanwhile is drained, a later push for a topic replacing the earlier one while
     * the topic keeps its first position. Example: A1, B1, A2 within the window give a batch of A2
     * then B1. A failing batch is logged and counted and the loop goes on; cancellation is
     * rethrown so the loop ends with the ViewModel.
     */
    private suspend fun consumeQuotes() {
        for (message in quoteChannel) {
            val batch = linkedMapOf(message.topic to message)
            try {
                delay(QUOTE_BATCH_DELAY_MS)
                while (true) {
                    val next = quoteChannel.tryReceive().getOrNull() ?: break
                    batch[next.topic] = next
                }
                processQuoteBatch(batch)
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                EventValidator.checkEvent(PerfEvent.QuoteBatchFailure)
                logger.e { "自选行情批次处理失败，已隔离该批次并继续接收后续报价" }
            }
        }
    }

    /**
     * Decodes each payload as QuoteData; an unreadable or incomplete quote is counted as rejected
     * and dropped. Quotes reach the state only for members, but the batch is counted as processed
     * and curve retries are checked for matching items either way.
     */
    private suspend fun processQuoteBatch(batch: Map<String, MqttMessage2>) {
        val quotes = buildMap<String, QuoteData> {
            batch.forEach { (topic, message) ->
                val quote = try {
                    JsonConfig.instance.json.decodeFromString(
                        QuoteData.serializer(),
                        message.payload.decodeToString()
                    )
                } catch (ex: CancellationException) {
                    throw ex
                } catch (ex: Exception) {
                    null
                }
                if (quote != null && quote.isQuoteComplete()) {
                    val current = get(topic)
                    if (current == null || !isNewerQuote(current, quote)) put(topic, quote)
                } else {
                    EventValidator.checkEvent(PerfEvent.QuoteRejected)
                }
            }
        }
        // An all-rejected batch changes nothing and schedules no retries.
        if (quotes.isEmpty()) return
        mutableState.update { state ->
            if (GlobalViewModel.instance.hasActiveMembership) {
                state.applyQuotesToState(quotes)
            } else {
                state
            }
        }
        EventValidator.checkEvent(PerfEvent.QuoteBatchProcessed)
        val securityList = state.value.favoriteItemList.map { it.security }
            .filter { it.subscribeQuoteTopic in quotes }
        // The job maps are plain maps used from the main dispatcher, so retry scheduling moves
        // there from the default-dispatcher consumer.
        withContext(AppDispatchers.mainDispatcher) {
            securityList.forEach { retryTimeShareIfNeeded(it) }
        }
    }

    /**
     * Retries the curve load for a topic that still has no curve after its first load. Up to
     * TIME_SHARE_RETRY_LIMIT attempts follow growing delays, 3000 ms then 6000 ms, each first
     * checking that the key is active, the item is listed and no curve has arrived. Attempts pass
     * skipSubscribe so they never start another chain; an attempt that cannot start just moves on
     * to the next delay.
     */
    private fun scheduleQuoteSubscribe(security: Security, session: Long) {
        val key = securityKey(security)
        if (!isActiveQuoteKey(key, session)) return
        val topic = security.subscribeQuoteTopic
        if (state.value.timeShareCurves.containsKey(topic)) return
        quoteRetryJobs[topic]?.takeIf(Job::isActive)?.let { return }
        // Started lazily so the job is in the map before its body runs; the finally block then
        // removes the entry only while it still points at this job.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
                repeat(TIME_SHARE_RETRY_LIMIT) { index ->
                    delay(TIME_SHARE_RETRY_DELAY_MS * (index + 1L))
                    val stillNeeded = isActiveQuoteKey(key, session) &&
                            state.value.favoriteItemList.any { it.security.subscribeQuoteTopic == topic } &&
                            !state.value.timeShareCurves.containsKey(topic)
                    if (!stillNeeded) return@launch
                    val loadJob = launchTimeShare(security, skipSubscribe = true) ?: return@repeat
                    loadJob.join()
                }
            } finally {
                if (quoteRetryJobs[topic] == currentCoroutineContext()[Job]) quoteRetryJobs.remove(
                    topic
                )
            }
        }
        quoteRetryJobs[topic] = job
        // start() returns false when the job can no longer start, such as when the scope was
        // already cancelled; its entry is then removed at once.
        if (!job.start() && quoteRetryJobs[topic] === job) quoteRetryJobs.remove(topic)
    }

    /**
     * Reloads a provisional curve for the same trade date until a final one arrives or
     * TIME_SHARE_RETRY_LIMIT loads have run, pausing SHORT_TIME_SHARE_RETRY_DELAY_MS between loads
     * but not after the last. It stops early once the key is inactive, the item has left the list,
     * the curve is final or its trade date changed.
     */
    private fun scheduleTimeShareRetry(security: Security, tradeDate: String, session: Long) {
        val key = securityKey(security)
        val topic = security.subscribeQuoteTopic
        timeShareRetryJobs[topic]?.takeIf(Job::isActive)?.let { return }
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
                repeat(TIME_SHARE_RETRY_LIMIT) { index ->
                    val current = state.value.timeShareCurves[topic]
                    val stillNeeded = isActiveQuoteKey(key, session) &&
                            state.value.favoriteItemList.any { it.security.subscribeQuoteTopic == topic } &&
                            current?.tradeDate == tradeDate &&
                            current.isProvisional
                    if (!stillNeeded) return@launch
                    launchTimeShare(security, skipSubscribe = true)?.join()
                    val refreshed = state.value.timeShareCurves[topic]
                    if (refreshed?.tradeDate == tradeDate && !refreshed.isProvisional) return@launch
                    if (index < TIME_SHARE_RETRY_LIMIT - 1) delay(SHORT_TIME_SHARE_RETRY_DELAY_MS)
                }
            } finally {
                if (timeShareRetryJobs[topic] == currentCoroutineContext()[Job]) {
                    timeShareRetryJobs.remove(topic)
                }
            }
        }
        timeShareRetryJobs[topic] = job
        if (!job.start() && timeShareRetryJobs[topic] === job) timeShareRetryJobs.remove(topic)
    }

    /**
     * Schedules a provisional-curve retry only under the current epoch and only once the
     * provisional curve holds at least three slot closes.
     */
    private fun retryTimeShareIfNeeded(security: Security) {
        val loadSession = GlobalViewModel.instance.stateFlow.value.accountEpoch
        if (!isActiveQuoteKey(securityKey(security), loadSession)) return
        val curve = state.value.timeShareCurves[security.subscribeQuoteTopic] ?: return
        if (curve.isProvisional && curve.closesBySlot.size >= 3) {
            scheduleTimeShareRetry(security, curve.tradeDate, loadSession)
        }
    }

    /**
     * Starts a load job for a security's quote topic, returns the one already running, or returns
     * null when it may not run. It runs for an active quote key, or with fromList for non-members.
     * Inside a permit, non-members first fetch a latest price; the curve is loaded only for an
     * active key, from the file cache and, unless canReuseTimeShare accepts what it has, from the
     * network. Errors are logged, not thrown. A load that reached the curve step, without
     * skipSubscribe and not cancelled, then schedules a quote-subscribe retry chain.
     */
    private fun launchTimeShare(
        security: Security,
        skipSubscribe: Boolean = false,
        fromList: Boolean = false,
    ): Job? {
        val key = securityKey(security)
        val expectedSession = GlobalViewModel.instance.stateFlow.value.accountEpoch
        val allowWithoutMqtt =
            fromList && !GlobalViewModel.instance.hasActiveMembership
        if (!isActiveQuoteKey(
                key,
                expectedSession
            ) && !allowWithoutMqtt
        ) return null
        val topic = security.subscribeQuoteTopic
        timeShareJobs[topic]?.takeIf(Job::isActive)?.let { return it }
        // lateinit lets the body compare map entries with its own job, and the LAZY start makes
        // sure the entry exists before the body runs.
        lateinit var job: Job
        job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            var needsSubscribe = false
            try {
                requestSemaphore.withPermit {
                    // Rechecked after waiting for a permit, since the epoch or the subscribed keys
                    // may have changed meanwhile.
                    if (expectedSession != GlobalViewModel.instance.stateFlow.value.accountEpoch ||
                        !isActiveQuoteKey(key, expectedSession) && !allowWithoutMqtt
                    ) return@launch
                    if (!GlobalViewModel.instance.hasActiveMembership) {
                        val cache = cacheKey()
                        val latestPrice = securityRepository.fetchLatestPrice(
                            TimeShareSnapshotRequest(
                                code = security.code,
                                type = security.type
                            )
                        ).getOrNull()
                        // A price fetched under another epoch or cache key is dropped rather than
                        // stored under the new key.
                        if (expectedSession != GlobalViewModel.instance.stateFlow.value.accountEpoch || cache != cacheKey()) return@launch
                        latestPrice?.let {
                            latestPrices[quoteKey(security)] = it
                        }
                        // The item is updated even when the fetch failed; withLatestPrice then
                        // gets null.
                        mutableState.update { state ->
                            state.copy(
                                favoriteItemList = state.favoriteItemList.map { item ->
                                    if (item.security.isSame(security)) item.copy(
                                        security = LatestPriceSupport.withLatestPrice(
                                            item.security,
                                            latestPrice
                                        )
                                    ) else item
                                }
                            )
                        }
                    }
                    // Non-member loads started only through fromList stop here, because curves are
                    // loaded for active quote keys alone.
                    if (!isActiveQuoteKey(
                            key,
                            expectedSession
                        )
                    ) return@launch
                    needsSubscribe = true
                    val cacheSnapshot =
                        withContext(AppDispatchers.ioDispatcher) { loadTimeShareSnapshot(security) }
                    // The cached curve is shown first, so the screen has data while the network is
                    // asked.
                    cacheSnapshot?.let { applyTimeShare(security, it) }
                    val currentCurve = state.value.timeShareCurves[topic]
                    if (!canReuseTimeShare(
                            cacheSnapshot,
                            currentCurve,
                            skipSubscribe
                        ) &&
                        isActiveQuoteKey(key, expectedSession)
                    ) {
                        val networkResult = securityRepository.fetchTimeShare(
                            TimeShareSnapshotRequest(
                                code = security.code,
                                type = security.type
                            )
                        )
                        // A snapshot is applied; otherwise the failure is logged, or a warning
                        // when there was neither value nor exception.
                        networkResult.getOrNull()?.let { applyTimeShare(security, it) }
                            ?: networkResult.exceptionOrNull()?.let {
                                logger.w(it) { "分时快照加载失败：type=${security.type.name}, code=${security.code}" }
                            }
                            ?: logger.w { "分时快照返回空数据：type=${security.type.name}, code=${security.code}" }
                    }
                }
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Throwable) {
                logger.e(ex) { "分时曲线任务异常：type=${security.type.name}, code=${security.code}" }
            } finally {
                // Only the job still registered for its topic cleans up and schedules a follow-up;
                // a job dropped by cancelJobs or replaced by a newer launch does neither.
                if (timeShareJobs[topic] === job) {
                    timeShareJobs.remove(topic)
                    // isActive is false after cancellation, so cancelled jobs schedule no
                    // subscribe retry.
                    if (needsSubscribe && !skipSubscribe && isActive) {
                        scheduleQuoteSubscribe(security, expectedSession)
                    }
                }
            }
        }
        timeShareJobs[topic] = job
        // A job that can no longer start is removed and reported as null.
        if (!job.start() && timeShareJobs[topic] === job) {
            timeShareJobs.remove(topic)
            return null
        }
        return job
    }

    /**
     * Trims the snapshot and merges the resulting curve, built with any realtime quote held for
     * the topic, into the topic's existing curve. Nothing changes when trimming yields nothing,
     * the topic has left the list or no curve can be built. A provisional-curve retry is checked
     * afterwards.
     */
    private fun applyTimeShare(security: Security, response: TimeShareSnapshotResponse) {
        val trimmed = trimTimeShare(response) ?: return
        val topic = security.subscribeQuoteTopic
        mutableState.update { state ->
            val present =
                state.favoriteItemList.any { it.security.subscribeQuoteTopic == topic }
            if (!present) return@update state
            val curve = buildTimeShareState(trimmed, security, state.latestRealtimeQuotes[topic])
                ?: return@update state
            state.copy(
                isListFullChanged = false,
                timeShareCurves = state.timeShareCurves.plus(
                    topic to mergeTimeShareState(
                        state.timeShareCurves[topic],
                        curve
                    )
                )
            )
        }
        retryTimeShareIfNeeded(security)
    }

    /**
     * A load's result counts only if no later load or account change bumped the counter and both
     * the account and currentEpoch still match the global state.
     */
    private fun isCurrentRequest(id: Long, account: String) =
        id == requestCounter &&
                account == GlobalViewModel.instance.account &&
                currentEpoch == GlobalViewModel.instance.stateFlow.value.accountEpoch

    /**
     * A quote key is active only while the subscription epoch, the global epoch and currentEpoch
     * all equal the session a job captured and the key is among subscribedTopics. Example: a job
     * captured epoch 3; after a switch to epoch 4 every check with 3 fails and the job stops at
     * its next check.
     */
    private fun isActiveQuoteKey(key: String, session: Long): Boolean =
        listEpoch == session &&
                session == GlobalViewModel.instance.stateFlow.value.accountEpoch &&
                session == currentEpoch &&
                subscribedTopics.contains(key)

    // Last favorites revision known to this screen, sent along with full fetches.
    private var favoriteRevision: Long = 0L

    /**
     * Reads the account's favorites from the file cache; a null result makes refreshList skip its
     * cached pass.
     */
    private suspend fun loadCachedFavoriteList(account: String): FavoriteListResponse? {
        return FileUtil.readFavoriteList(account)
    }

    /**
     * Always forces a network fetch; cached data is read only through loadCachedFavoriteList. The
     * revision is read from the field each time the fetch runs.
     */
    private suspend fun fetchFavoritesResult(account: String): Result<FavoriteListResponse> =
        repository.fetchFavorites(
            force = true,
            account = account,
            knownRevision = favoriteRevision
        )

    /**
     * The known revision comes from the state snapshot that setPinned read under its mutex.
     */
    private suspend fun pinFavoriteResult(
        change: FavoritesAction.SecurityPinned,
        state: FavoriteListCmpState,
        identity: UserSyncIdentity
    ): Result<FavoriteRepository.FavoritePinReceipt> =
        repository.pinFavorite(
            code = change.security,
            pinned = change.pinned,
            knownRevision = state.favoriteRevision,
            account = identity.account,
            syncEpoch = identity.epoch
        )

    /**
     * These helpers take a viewModel argument; every call in this class passes this ViewModel.
     */
    private suspend fun refreshFavoriteList(viewModel: FavoriteListViewModel, account: String) = viewModel.fetchFavoritesResult(account)

    /**
     * Group ids are sent as a list in the order action.groupIds yields them.
     */
    private suspend fun addFavoriteCall(
        viewModel: FavoriteListViewModel, security: Security, account: String, epoch: Long, action: FavoritesAction.FavoritesToggle,
    ) = viewModel.repository.addFavorite(security, account, epoch, action.groupIds.toList())

    private suspend fun removeFavoriteCall(viewModel: FavoriteListViewModel, security: Security, account: String, epoch: Long) =
        viewModel.removeFavoriteResult(security, account, epoch)

    private suspend fun pinFavoriteCall(
        viewModel: FavoriteListViewModel, action: FavoritesAction.SecurityPinned, state: FavoriteListCmpState, target: UserSyncIdentity,
    ) = viewModel.pinFavoriteResult(action, state, target)

    private suspend fun removeFavoriteResult(
        security: Security,
        account: String,
        syncEpoch: Long
    ): Result<FavoriteMutationResponse> =
        repository.removeFavorite(security, account, syncEpoch)

    /**
     * Cached time-share snapshot for the security's type name and code; null means no cached curve
     * is applied before the network step.
     */
    private suspend fun loadTimeShareSnapshot(
        security: Security
    ): TimeShareSnapshotResponse? =
        FileUtil.readTimeShare(security.type.name, security.code)
}

/**
 * Upper bound on time-share loads running at once.
 */
private const val CONCURRENT_REQUESTS = 5
/**
 * Pushes buffered before the oldest is dropped.
 */
private const val QUOTE_CHANNEL_CAPACITY = 256
/**
 * Window for collecting pushes into one batch; the first push of a batch waits this long.
 */
private const val QUOTE_BATCH_DELAY_MS = 120L
/**
 * Attempts in each retry chain.
 */
private const val TIME_SHARE_RETRY_LIMIT = 2
/**
 * Base delay of quote-subscribe retries, multiplied by the attempt number: 3000 ms, then 6000 ms.
 */
private const val TIME_SHARE_RETRY_DELAY_MS = 3000L
/**
 * Pause between provisional-curve reloads.
 */
private const val SHORT_TIME_SHARE_RETRY_DELAY_MS = 2000L
