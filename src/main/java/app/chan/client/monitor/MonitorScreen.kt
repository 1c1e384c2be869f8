/*
 * Shows the monitor plan list for the account read from the global state and routes each user
 * action into a suspend action object launched on the composition's coroutine scope. Per-account
 * state (list, message, busy and refreshing flags, dialogs, selection) is remembered under the
 * account key, so switching accounts starts from fresh state. While a plan is being edited the
 * editor replaces the whole screen; otherwise a toolbar, the message line and the list are drawn,
 * with the single and multiple delete dialogs composed on top when their pending values are set.
 * refreshPlans is shared with the delete action to reload the list after a change.
 */
package app.chan.client.monitor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.chan.client.GlobalViewModel
import dzx.chan.client.mobile.components.SelectionState
import kotlinx.coroutines.launch

/**
 * The 盯盘 tab: the signed-in account's monitor plans, to create, edit, delete (one or a selection)
 * and open each in its own window. Creating a plan is refused by [MonitorRepository.savePlan] once
 * the member level's plan limit is reached; without login or an active VIP/SVIP membership the
 * list asks for it instead.
 */
@Composable
fun MonitorScreen() {
    // Collected as state, so a login, logout or token change recomposes the screen and re-keys
    // everything below that depends on the account or token.
    val global by GlobalViewModel.stateFlow.collectAsState()
    val loggedIn = global.isLoggedIn
    val accountKey = global.account
    // One repository per account and token, so a request never goes out with another account's token.
    val repository = remember(accountKey, global.token?.accessToken) { MonitorRepository() }
    val scope = rememberCoroutineScope()
    // Keyed on the account: a new account gets an empty list, no message, cleared flags and no
    // open dialog or selection, and a late write to the old objects cannot reach the new screen.
    val planList = remember(accountKey) { mutableStateOf<List<MonitorPlan>>(emptyList()) }
    val text = remember(accountKey) { mutableStateOf<String?>(null) }
    val busy = remember(accountKey) { mutableStateOf(false) }
    val refreshing = remember(accountKey) { mutableStateOf(false) }
    val editing = remember(accountKey) { mutableStateOf<MonitorPlan?>(null) }
    val pendingSingleDelete = remember(accountKey) { mutableStateOf<MonitorPlan?>(null) }
    val pendingDelete = remember(accountKey) { mutableStateOf<List<MonitorPlan>?>(null) }
    val selection = remember(accountKey) { SelectionState() }
    val opened by MonitorSelection.selectedItems.collectAsState()

    // Reruns when the account or login changes; after a logout the list is emptied instead of
    // fetched, so a guest sees no plans from the previous account.
    LaunchedEffect(accountKey, loggedIn) {
        if (loggedIn) RefreshPlansAction(repository, accountKey, planList, text, refreshing)() else planList.value = emptyList()
    }

    val editingPlan = editing.value
    if (editingPlan != null) {
        // The shared message doubles as the editor's failure text, and closing is ignored while
        // busy, so the editor stays open until a submit finishes.
        MonitorEditor(
            plan = editingPlan,
            onClose = { if (!busy.value) editing.value = null },
            runtimeRunning = busy.value,
            activeSymbol = text.value.orEmpty(),
            actionName = "返回盯盘",
            onPlanChange = { plan ->
                scope.launch { SubmitPlanAction(repository, plan, accountKey, busy, text, editing, planList, refreshing)() }
            },
            layoutSaved = false,
        )
        // Returning early leaves only the editor on screen; the list and both delete dialogs are
        // not composed while a plan is being edited.
        return
    }

    // Creating needs login and an active membership; both are asked for instead of opening the editor.
    val requestAccess: (() -> Unit) -> Unit = { action ->
        when (MembershipPolicy.currentAccess()) {
            // setBusy(true) raises the login dialog, first dropping a signed-in token to the guest
            // one, so the requested action never runs.
            AccessLevel.LOGIN_REQUIRED -> GlobalViewModel.setBusy(true)
            AccessLevel.MEMBERSHIP_REQUIRED -> {
                // The message stays on the list afterwards; openMemberBenefits opens the member
                // benefits tab when logged in, or the login dialog otherwise.
                text.value = "盯盘仅限 VIP/SVIP 用户使用"
                GlobalViewModel.openMemberBenefits()
            }
            AccessLevel.ALLOWED -> action()
        }
    }
    val plans = planList.value
    val selecting = selection.hasSelection
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // In selection mode the toolbar offers delete and cancel; delete needs at least one
            // selected item and no delete in progress.
            if (selecting) {
                TextButton(
                    onClick = { requestDeleteSelected(plans, selection, pendingDelete) },
                    enabled = !selection.selectedItems.isNullOrEmpty() && !busy.value,
                ) { ListContentLambdas.deleteTextLambda() }
                TextButton(onClick = { selection.reset() }, content = ListContentLambdas.cancelTextLambda)
            } else {
                TextButton(onClick = { requestAccess { editing.value = MonitorPlan() } }, enabled = !busy.value, content = ListContentLambdas.createTextLambda)
                // Selecting is enabled only with a login and at least one plan to pick.
                TextButton(onClick = { selection.setEmpty() }, enabled = loggedIn && plans.isNotEmpty(), content = ListContentLambdas.selectTextLambda)
            }
            Spacer(Modifier.weight(1f))
            // Disabled while the refreshing flag is set, so a second reload is not started while
            // one is in flight.
            IconButton(
                onClick = { scope.launch { RefreshPlansAction(repository, accountKey, planList, text, refreshing)() } },
                enabled = loggedIn && !refreshing.value,
                content = ListContentLambdas.refreshIconLambda,
            )
        }
        // An error from a reload or a delete stays above the list until a successful reload sets
        // the message back to null.
        text.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        BoxWithConstraints(Modifier.fillMaxSize()) {
            MonitorListLayout(
                plans = plans,
                selectedPlans = plans.filter { it.id in opened },
                selectionMode = false,
                refreshing = refreshing.value,
                onRefresh = { scope.launch { RefreshPlansAction(repository, accountKey, planList, text, refreshing)() } },
                onCreate = { requestAccess { editing.value = MonitorPlan() } },
                onPlanClick = { plan -> requestAccess { openWindow(plan.id) } },
                onEdit = { plan -> requestAccess { editing.value = plan } },
                onDelete = { plan -> pendingSingleDelete.value = plan },
                onToggle = { plan -> selection.toggle(plan.id) },
                loggedIn = loggedIn,
                editable = !busy.value,
                multiSelect = selecting,
                selection = selection,
            )
        }
    }

    // The pending value is cleared before launching, so the dialog closes at once and cannot start
    // a second delete; the action gets the editing slot to clear and the refreshing flag for its
    // reload.
    pendingSingleDelete.value?.let { plan ->
        AlertDialog(
            onDismissRequest = { pendingSingleDelete.value = null },
            title = MonitorScreenComposables.deleteWatchLambda,
            text = { Text("删除盯盘“${plan.name}”及其日志，并停止对应监测？删除后无法恢复。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingSingleDelete.value = null
                        scope.launch { DeletePlanAction(repository, plan, editing, accountKey, planList, text, refreshing)() }
                    },
                    content = MonitorScreenComposables.deleteTextLambda,
                )
            },
            dismissButton = { TextButton(onClick = { pendingSingleDelete.value = null }, content = MonitorScreenComposables.cancelTextLambda) },
        )
    }
    pendingDelete.value?.let { toDelete ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            title = MonitorScreenComposables.deleteWatchLambda,
            text = { DeleteConfirmText(toDelete) },
            confirmButton = {
                ConfirmDeleteButton(
                    pendingDelete = pendingDelete,
                    onDelete = { list, onDone ->
                        busy.value = true
                        scope.launch {
                            // The account check compares the live session with the key captured
                            // when this screen was composed, so a delete confirmed before an
                            // account switch can tell the list no longer belongs to the current
                            // user.
                            DeleteSelectedPlansAction(
                                plans = list,
                                isAccountValid = { GlobalViewModel.account == accountKey && GlobalViewModel.isLoggedIn },
                                onDeleted = onDone,
                                repository = repository,
                                accountKey = accountKey,
                                planList = planList,
                                busy = busy,
                            )()
                        }
                    },
                    toDelete = toDelete,
                    selection = selection,
                    plans = plans,
                    deleting = busy.value,
                    colorScheme = MaterialTheme.colorScheme,
                )
            },
            dismissButton = { CancelDeleteButton(pendingDelete) },
        )
    }
}

/**
 * Reloads the plan list of [accountKey]; a result that arrives after the account changed is dropped
 * and leaves [busy] as it is.
 */
internal suspend fun refreshPlans(
    repository: MonitorRepository,
    accountKey: String,
    planList: MutableState<List<MonitorPlan>>,
    text: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Raised before the request so any control tied to this flag stays disabled for the request's
    // duration.
    busy.value = true
    val result = repository.fetchPlans()
    // An account switch during the request discards the result; the list and flags passed in
    // belong to the old account's remembered state, which the screen has already replaced, so
    // nothing reaches the new account.
    if (GlobalViewModel.account != accountKey) return
    busy.value = false
    result.onSuccess { plans ->
        planList.value = plans
        // A success clears any earlier error message; a failure keeps the old list and only
        // replaces the message.
        text.value = null
    }.onFailure { text.value = it.message }
}
