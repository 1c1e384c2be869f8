package dzx.chan.client.screen.favorites

import chan.client.api.FavoriteRepository
import dzx.chan.client.api.data.FavoriteListResponse
import dzx.chan.client.api.data.FavoriteMutationResponse
import dzx.chan.client.api.data.TimeShareSnapshotResponse
import dzx.chan.client.model.Security
import app.chan.client.sync.UserSyncIdentity
import app.chan.client.util.FileUtil

/**
 * Wires the favorites graph to this screen. It receives private method references, so cache and
 * repository access stays inside this class.
 */
class FavoriteListViewModel : ComponentViewModel<FavoritesAction, FavoriteListCmpState>() {

    private val repository: FavoriteRepository = Inject.instance<FavoriteRepository>()

    // Last favorites revision known to this screen, sent along with full fetches.
    private var favoriteRevision: Long = 0L

    override val stateModel: StateModel<FavoritesAction, FavoriteListCmpState> =
        ConfiguredStateModel(
            graph = FavoriteListStateModelFactory.createGraph(
                repository = repository,
                cachedReader = ::readFavoriteListCache,
                effectLauncher = ::launch,
                favoriteListFetcher = ::fetchFavoritesResult,
                favoritePinner = ::pinFavoriteResult,
                favoriteRemover = ::removeFavoriteResult,
                timeShareSnapshotReader = ::readTimeShareSnapshot,
                postActionSink = ::dispatch
            )
        )

    private suspend fun readFavoriteListCache(account: String): FavoriteListResponse? {
        return FileUtil.readFavoriteList(account)
    }

    /**
     * Always forces a network fetch; cached data is read only through readFavoriteListCache. The
     * revision is read from the field each time the fetch runs.
     */
    private suspend fun fetchFavoritesResult(account: String): Result<FavoriteListResponse> =
        repository.fetchFavorites(
            force = true,
            account = account,
            knownRevision = favoriteRevision
        )

    /**
     * The revision comes from the passed state, not the favoriteRevision field. Account and sync
     * epoch both come from the same identity.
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

    private suspend fun removeFavoriteResult(
        security: Security,
        account: String,
        syncEpoch: Long
    ): Result<FavoriteMutationResponse> =
        repository.removeFavorite(security, account, syncEpoch)

    /**
     * Keyed by the enum name of the security's type plus its code. May return null.
     */
    private suspend fun readTimeShareSnapshot(
        security: Security
    ): TimeShareSnapshotResponse? =
        FileUtil.readTimeShare(security.type.name, security.code)
}
