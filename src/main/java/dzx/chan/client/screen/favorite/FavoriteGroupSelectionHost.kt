/*
 * Provides the favorites list state and view model to the screen below it through composition
 * locals. It also draws a modal group overlay whenever FavoritesState.pendingAction is set. The
 * overlay's view depends on the ListAction: managing groups, batch-adjusting which groups hold a
 * set of securities, or picking groups for a security being newly favorited. Group saves go
 * through launchIfIdle with viewModel.updateGroups and one shared loading flag, so only one save
 * runs at a time and the buttons lock meanwhile. Clearing pendingAction closes the overlay.
 */
package dzx.chan.client.screen.favorite

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.chan.client.mobile.MobileCompatibleText
import dzx.chan.client.api.data.FavoriteGroup
import dzx.chan.client.screen.favorites.FavoriteGroupSession
import dzx.chan.client.screen.favorites.FavoriteListViewModel
import dzx.chan.client.screen.favorites.FavoritesAction
import dzx.chan.client.screen.favorites.buildMembershipChanges
import dzx.chan.client.screen.favorites.securityKey
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import org.koin.compose.viewmodel.koinViewModel

/** Whether the group-selection overlay animates in and out. */
val LocalFavoriteGroupOverlayMotionEnabled = staticCompositionLocalOf { true }

/** The favorites list state and view model shared by the screen and the group overlay. */
internal val LocalFavoritesState = staticCompositionLocalOf<FavoritesState?> { null }
/**
 * Both locals default to null, so code that reads them outside the host gets null.
 */
internal val LocalFavoriteListViewModel = staticCompositionLocalOf<FavoriteListViewModel?> { null }

/**
 * Hosts [content] with the favorites list state (new for each account) and draws the group
 * overlay for the list action the favorites screen leaves in [FavoritesState.pendingAction].
 */
@Composable
fun favoriteGroupSelectionHost(isLoggedIn: Boolean, accountEpoch: Long, content: @Composable () -> Unit) {
    val viewModel: FavoriteListViewModel = koinViewModel()
    // A new FavoritesState is made whenever login status or the account epoch changes, which drops
    // any pending action and list state left from the previous account.
    val favoritesState = remember(isLoggedIn, accountEpoch) { FavoritesState() }
    CompositionLocalProvider(LocalFavoritesState provides favoritesState, LocalFavoriteListViewModel provides viewModel) {
        Box(Modifier.fillMaxSize()) {
            content()
            // pendingAction is read during composition, so setting it elsewhere recomposes the
            // host and shows or hides the overlay.
            val action = favoritesState.pendingAction
            val motion = LocalFavoriteGroupOverlayMotionEnabled.current
            // With motion off, snap() makes both fades finish at once.
            AnimatedVisibility(
                visible = action != null,
                enter = if (motion) fadeIn() else fadeIn(snap()),
                exit = if (motion) fadeOut() else fadeOut(snap()),
            ) {
                Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.3f)), contentAlignment = Alignment.Center) {
                    Surface(shape = MaterialTheme.shapes.medium, tonalElevation = 6.dp, modifier = Modifier.width(420.dp).heightIn(max = 560.dp)) {
                        // During the exit fade action is already null, so the surface fades out
                        // empty.
                        action?.let { GroupOverlay(it, viewModel) { favoritesState.pendingAction = null } }
                    }
                }
            }
        }
    }
}

/**
 * A generic wrapper, so fadeIn and fadeOut can infer the spec's type.
 */
private fun <T> snap() = androidx.compose.animation.core.snap<T>()

@Composable
private fun GroupOverlay(action: ListAction, viewModel: FavoriteListViewModel, onDismiss: () -> Unit) {
    // Groups come from the view model's live session; null groups become an empty list.
    val session by viewModel.session.collectAsState()
    val groups = session.groups.orEmpty()
    val scope = rememberCoroutineScope()
    // One loading flag per overlay, shared by every save made in it; launchIfIdle ignores a second
    // save while one is running.
    val loading = remember { mutableStateOf(false) }
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        when (action) {
            ListAction.Manage -> ManageGroups(groups, session, scope, loading, viewModel)
            is ListAction.Batch -> MemberGroups(action.securities.map(::securityKey).toSet(), groups, action.snapshot, scope, loading, viewModel, onDismiss)
            is ListAction.Members -> if (action.mode == ListAction.SelectMode.NEW_FAVORITE) {
                // A security not yet listed is added straight into the chosen groups.
                val selection = remember { mutableStateOf(emptyMap<String, Boolean>()) }
                MobileCompatibleText("添加到分组", style = MaterialTheme.typography.titleMedium)
                // With no keys and no changes, every box starts unchecked and only records the
                // user's picks in selection.
                GroupChecklist(groups, emptySet(), emptyMap(), loading.value, selection)
                Row { TextButton(onClick = onDismiss) { MobileCompatibleText("取消") }
                    TextButton(onClick = {
                        action.securities.forEach {
                            // Each security is toggled with only the keys checked true. The
                            // overlay closes right away, without waiting for anything the action
                            // starts.
                            viewModel.onAction(FavoritesAction.FavoritesToggle(true, it, true, selection.value.filterValues { v -> v }.keys))
                        }
                        onDismiss()
                    }) { MobileCompatibleText("确定") } }
            } else {
                // Any other members mode reuses the batch editor; as with Batch, the action's
                // snapshot is the session handed to the save.
                MemberGroups(action.securities.map(::securityKey).toSet(), groups, action.snapshot, scope, loading, viewModel, onDismiss)
            }
        }
        // Only the manage view needs its own close button; the other views have 取消 in their button
        // rows.
        if (action == ListAction.Manage) TextButton(onClick = onDismiss) { MobileCompatibleText("关闭") }
    }
}

/** Batch adjustment: each group tri-state over [keys]; applying saves the changed groups. */
@Composable
private fun MemberGroups(
    keys: Set<String>,
    groups: List<FavoriteGroup>,
    snapshot: FavoriteGroupSession,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    viewModel: FavoriteListViewModel,
    onDismiss: () -> Unit,
) {
    val selection = remember { mutableStateOf(emptyMap<String, Boolean>()) }
    // Recomputed on each composition from the groups, the keys and the selection. A group with no
    // change is left out, so an untouched list leaves 应用 disabled.
    val changes = buildMembershipChanges(groups, keys, selection.value).associateBy { it.group.id }
    MobileCompatibleText("批量调整分组", style = MaterialTheme.typography.titleMedium)
    GroupChecklist(groups, keys, changes, loading.value, selection)
    Row {
        TextButton(onClick = onDismiss) { MobileCompatibleText("取消") }
        // The saved list keeps the group order and swaps in each changed group's applied version.
        // onDismiss runs only when updateGroups returns true.
        TextButton(enabled = changes.isNotEmpty() && !loading.value, onClick = {
            scope.launchIfIdle(loading, viewModel::updateGroups, snapshot, groups.map { changes[it.id]?.applyChange() ?: it }, onDismiss)
        }) { MobileCompatibleText("应用") }
    }
}

@Composable
private fun GroupChecklist(
    groups: List<FavoriteGroup>,
    keys: Set<String>,
    changes: Map<String, dzx.chan.client.screen.favorites.FavoriteGroupMembershipChange>,
    locked: Boolean,
    selection: MutableState<Map<String, Boolean>>,
) {
    // Member counts per group: for keys {A, B} and a group holding A and C, the count is 1.
    val item = FavoriteGroupItem(groups, groups.associate { g -> g.id to keys.count { it in g.members } }, keys, changes, locked, selection)
    LazyColumn(Modifier.heightIn(max = 360.dp)) {
        items(groups.size) { index -> with(item) { Content(index) } }
    }
}

/** Group management: move up/down, rename, delete (confirmed) and add; each edit is saved at once. */
@Composable
private fun ManageGroups(
    groups: List<FavoriteGroup>,
    session: FavoriteGroupSession,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    viewModel: FavoriteListViewModel,
) {
    val state by viewModel.state.collectAsState()
    // Manage saves pass NoOpAction as onDone, so the panel stays open after each edit.
    val save: (List<FavoriteGroup>) -> Unit = { scope.launchIfIdle(loading, viewModel::updateGroups, session, it, NoOpAction) }
    val renaming = remember { mutableStateOf<FavoriteGroup?>(null) }
    val name = remember { mutableStateOf("") }
    val deleting = remember { mutableStateOf<FavoriteGroup?>(null) }
    val newName = remember { mutableStateOf("") }
    // The rows share this scope, loading flag and session, so their saves follow the same
    // one-at-a-time rule; they also set the renaming and deleting states used below.
    val rows = FavoriteGroupItemContent(groups, groups, state.favoriteItemList, loading, scope, viewModel::updateGroups, session, renaming, name, deleting)
    MobileCompatibleText("管理分组", style = MaterialTheme.typography.titleMedium)
    LazyColumn(Modifier.heightIn(max = 360.dp)) { items(groups.size) { rows.Item(this, it) } }
    renaming.value?.let { group ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Input is cut to 16 characters as it is typed. The saved name is trimmed, and a name
            // of only spaces keeps the button disabled.
            OutlinedTextField(name.value, { name.value = it.take(16) }, Modifier.weight(1f), singleLine = true)
            // The rename row closes as soon as the save is launched, before the save finishes.
            TextButton(enabled = name.value.isNotBlank() && !loading.value, onClick = {
                save(groups.map { if (it.id == group.id) it.copy(name = name.value.trim()) else it })
                renaming.value = null
            }) { MobileCompatibleText("改名") }
        }
    }
    deleting.value?.let { group ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            MobileCompatibleText("删除分组「${group.name}」？", Modifier.weight(1f))
            TextButton(onClick = { deleting.value = null }) { MobileCompatibleText("取消") }
            // Deleting filters the group out by id and saves the shorter list.
            TextButton(enabled = !loading.value, onClick = {
                save(groups.filterNot { it.id == group.id })
                deleting.value = null
            }) { MobileCompatibleText("删除") }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(newName.value, { newName.value = it.take(16) }, Modifier.weight(1f), singleLine = true, placeholder = { MobileCompatibleText("新分组名称") })
        // A new group gets a random UUID as its id and goes at the end of the list; the field
        // clears right away.
        TextButton(enabled = newName.value.isNotBlank() && !loading.value, onClick = {
            save(groups + FavoriteGroup(UUID.randomUUID().toString(), newName.value.trim()))
            newName.value = ""
        }) { MobileCompatibleText("新建分组") }
    }
}
