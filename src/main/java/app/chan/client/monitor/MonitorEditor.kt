package app.chan.client.monitor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import app.chan.client.util.SessionStore
import chan.client.api.SecurityRepository
import dzx.chan.client.mobile.monitor.MobileMonitorEditorForm
import dzx.chan.client.model.Security
import org.koin.compose.koinInject

/**
 * Edits a copy of [plan] (name, layout, one security and period per cell, chart snapshot) and hands
 * the valid result to [onPlanChange], which saves it. [runtimeRunning] is true while a save runs;
 * [activeSymbol] is the text of the last save failure, shown until the next save.
 */
@Composable
internal fun MonitorEditor(
    plan: MonitorPlan,
    onClose: () -> Unit,
    runtimeRunning: Boolean,
    activeSymbol: String,
    actionName: String,
    onPlanChange: (MonitorPlan) -> Unit,
    layoutSaved: Boolean,
) {
    var draft by remember(plan.id) { mutableStateOf(plan) }
    var validation by remember(plan.id) { mutableStateOf<String?>(null) }
    val securityRepository = koinInject<SecurityRepository>()
    var securities by remember { mutableStateOf<List<Security>>(emptyList()) }
    var loadingSecurities by remember { mutableStateOf(true) }
    var securitiesError by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    LaunchedEffect(reload) {
        loadingSecurities = true
        // The market list; the platform's cached list stands in when the request fails.
        val loaded = securityRepository.fetchSecurities().getOrNull()?.securities
            ?: runCatching { SessionStore.host.fetchSecurities() }.getOrNull()
        securities = loaded.orEmpty()
        securitiesError = if (loaded == null) "证券列表加载失败" else null
        loadingSecurities = false
    }
    MobileMonitorEditorForm(
        plan = draft,
        securities = securities,
        onChange = { draft = it },
        // Cells kept by position; a larger layout gets empty cells.
        onLayoutChange = { layout ->
            draft = draft.copy(layout = layout, cells = List(layout.count) { draft.cells.getOrNull(it) ?: MonitorCell() })
        },
        onDismiss = onClose,
        onSave = {
            validation = draft.validationError()
            if (validation == null) onPlanChange(draft)
        },
        saving = runtimeRunning,
        loadingSecurities = loadingSecurities,
        error = validation ?: activeSymbol.ifBlank { null } ?: securitiesError,
        onRetrySecurities = { reload++ },
    )
}
