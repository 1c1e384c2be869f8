/*
 * Shows a sidebar-style security search field and loads the list of securities it searches, once
 * per composition. The list starts empty with loading set to true. A background fetch fills the
 * list, then loading is cleared. Favorites are reduced to a set of (type, code) pairs so the field
 * can mark them.
 */
package dzx.chan.client.screen.favorite

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import chan.client.api.SecurityRepository
import dzx.chan.client.model.Security
import dzx.chan.client.userinfo.SearchInputState
import dzx.chan.client.userinfo.SecuritySearchField
import dzx.chan.client.userinfo.SettingsLayout
import app.chan.client.AppDispatchers
import app.chan.client.util.SessionStore
import kotlinx.coroutines.withContext
import org.koin.compose.koinInject

/**
 * 侧栏布局的证券搜索输入：先从仓库加载证券列表，失败或为空时改用会话的列表。
 */
@Composable
fun SearchCmp(
    onSelect: (Security) -> Unit,
    controller: SearchInputState? = null,
    popupWidth: Dp = 360.dp,
    idlePlaceholder: String = "搜索、添加自选",
    prominentInput: Boolean = false,
    inputHeight: Dp? = null,
    trailingContent: (@Composable () -> Unit)? = null,
    favoriteSecurities: List<Security> = emptyList(),
    modifier: Modifier = Modifier,
    onEmptyQueryEscape: () -> Unit = {},
) {
    val repo = koinInject<SecurityRepository>()
    var securities by remember { mutableStateOf<List<Security>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // These pairs are rebuilt on every recomposition. The remember below compares them by
    // equality, so the set is rebuilt only when the pairs change; two favorites with the same type
    // and code become one entry.
    val favoriteKeys = favoriteSecurities.map { it.type to it.code }
    val favoriteIds =
        remember(favoriteKeys) {
            favoriteKeys.toSet()
        }

    // Keyed on Unit, so the load runs once while this stays in composition; new favorites or other
    // parameters do not reload it.
    LaunchedEffect(Unit) {
        try {
            val list =
                withContext(AppDispatchers.ioDispatcher) {
                    // The session's list is used only when the repository call fails or yields no
                    // list. A successful empty list also falls back to the session's list.
                    repo.fetchSecurities().getOrNull()?.securities?.takeIf { it.isNotEmpty() }
                        ?: SessionStore.host.fetchSecurities()
                }
            // Setting the state after withContext returns causes the field to recompose with the
            // loaded list.
            securities = list
        } finally {
            // Runs even when the fetch throws or the effect is cancelled, so the field leaves its
            // loading state; the list then stays empty.
            loading = false
        }
    }

    // The style is fixed to the sidebar layout, and prominentInput is passed on as
    // prominentSidebar.
    SecuritySearchField(
        securities = securities,
        onSelect = onSelect,
        modifier = modifier,
        loading = loading,
        idlePlaceholder = idlePlaceholder,
        focusedPlaceholder = "输入证券代码/名称/拼音",
        style = SettingsLayout.SIDEBAR,
        popupWidth = popupWidth,
        popupMaxHeight = 400.dp,
        controller = controller,
        inputHeight = inputHeight,
        prominentSidebar = prominentInput,
        trailingContent = trailingContent,
        favoriteKeys = favoriteIds,
        onEmptyQueryEscape = onEmptyQueryEscape,
    )
}
