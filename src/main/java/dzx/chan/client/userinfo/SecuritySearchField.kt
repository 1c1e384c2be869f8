/*
 * A Compose search field that filters a list of securities by code, symbol, name or cnspell and
 * shows the matches in a popup, where the user picks one by click or keyboard. Query text and
 * focus live in a SearchInputState controller, either passed in or created locally, so outside
 * code can read or rewrite the query; the field mirrors that text into a local TextFieldValue. Key
 * handling runs along two paths: Compose key events on the wrapping box, and string-named key
 * callbacks handed to PlatformSecuritySearchInput. Both paths move one shared highlight index and
 * select through selectSecurityState. In sidebar layout, Enter is split: key-down marks a pending
 * Enter and key-up commits it.
 */
package dzx.chan.client.userinfo

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import dzx.chan.client.enum.SecurityType
import app.chan.client.mobile.MobileCompatibleText
import app.chan.client.mobile.mobileTextInput
import dzx.chan.client.model.Security
import app.chan.client.theme.AppPopupStyle
import dzx.chan.client.constant.ColorConstant
import dzx.chan.client.window.AdaptiveWindowLocals.LocalShortHeight

/**
 * remember has no keys, so initialText is read only on first composition; later changes to the
 * argument do not reach the controller.
 */
@Composable
fun rememberSecuritySearchFieldController(
    initialText: String = "",
): SearchInputState {
    return remember {
        SearchInputState(initialText)
    }
}

/** 全局共用一个简单的证券搜索输入框，支持代码、名称和拼音匹配。 */
@Composable
fun SecuritySearchField(
    securities: List<Security>,
    onSelect: (Security) -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    /** 当前已选证券代码；输入内容与之相同时不展示候选。 */
    selectedCode: String? = null,
    /** 证券列表尚未就绪时由外层置 true，在占位文字中提示「正在加载」。 */
    loading: Boolean = false,
    idlePlaceholder: String = "输入证券代码/名称/拼音",
    focusedPlaceholder: String = idlePlaceholder,
    supportingText: String? = null,
    style: SettingsLayout = SettingsLayout.FORM,
    popupWidth: Dp? = null,
    popupMaxHeight: Dp = 400.dp,
    maxResults: Int = 80,
    clearQueryOnSelect: Boolean = false,
    controller: SearchInputState? = null,
    onQueryChange: (String) -> Unit = { _ -> },
    inputHeight: Dp? = null,
    /**
     * 当前已选证券展示文案：输入框未聚焦且内容等于 [selectedCode] 时，覆盖在输入框内单行展示。
     */
    selectedDisplayText: String? = null,
    enabled: Boolean = true,
    prominentSidebar: Boolean = false,
    trailingContent: (@Composable () -> Unit)? = null,
    favoriteKeys: Set<Pair<SecurityType, String>> = emptySet(),
    onEmptyQueryEscape: () -> Unit = {},
) {
    // Sidebar layout changes more than colors: it defers Enter to key-up, switches the popup to
    // SidebarSecuritySearchResults and, when the window is not short, enables full match counting.
    val sidebar = style == SettingsLayout.SIDEBAR
    // Used only when no controller is passed. It is seeded with the selected code so an already
    // chosen security appears in the field on first show.
    val fallbackController = remember { SearchInputState(selectedCode.orEmpty()) }
    val searchController = controller ?: fallbackController
    // Both are delegated to the controller's states, so writes here are visible to any holder of
    // the same controller, and outside writes recompose this field.
    var query by searchController.text
    var focused by searchController.focusedState
    // 本地 TextFieldValue 保留选区与输入法组合状态，文字以控制器为准。
    var fieldValue by remember(searchController) { mutableStateOf(TextFieldValue(query, TextRange(query.length))) }
    // 若 text 被外部重写，按新文字重建并把光标放到末尾。
    val displayValue = if (fieldValue.text == query) fieldValue else TextFieldValue(query, TextRange(query.length))
    // Clears the controller's focus flag when the field leaves composition or the controller
    // changes, so the controller does not keep reporting focus for a field that is no longer
    // shown.
    DisposableEffect(searchController) {
        onDispose {
            searchController.focusedState.value = false
        }
    }

    val density = LocalDensity.current
    val focusManager: FocusManager = LocalFocusManager.current
    // Disabled fields draw the placeholder and icons at 0.38 alpha; the same factor is applied to
    // the typed text further down.
    val placeholderColor = ColorConstant.getSecondaryTextColor().copy(alpha = if (enabled) 1f else 0.38f)
    val sidebarAccentColor = ColorConstant.navSelectedColor
    val surfaceHighColor = MaterialTheme.colorScheme.surfaceContainerHigh
    val popupBorderColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.24f)
    // This height also sets the popup's vertical offset, so a custom inputHeight keeps the popup
    // just below the field.
    val effectiveInputHeight = inputHeight ?: if (sidebar) 40.dp else 54.dp
    // In the sidebar, prominentSidebar gives a solid surface with an outlineVariant border;
    // otherwise the container is the nav background at half alpha with a transparent border.
    val fieldContainerColor =
        if (sidebar) {
            if (prominentSidebar) {
                MaterialTheme.colorScheme.surface
            } else {
                ColorConstant.navBackgroundColor.copy(alpha = 0.5f)
            }
        } else {
            MaterialTheme.colorScheme.surface
        }
    val fieldContentColor =
        if (sidebar) {
            sidebarAccentColor
        } else {
            MaterialTheme.colorScheme.onSurface
        }
    val fieldIndicatorColor =
        if (sidebar) {
            sidebarAccentColor
        } else {
            MaterialTheme.colorScheme.primary
        }
    val fieldBorderColor =
        if (sidebar) {
            if (prominentSidebar) MaterialTheme.colorScheme.outlineVariant else Color.Transparent
        } else {
            MaterialTheme.colorScheme.outline
        }
    val placeholderSp = if (sidebar) 12.sp else 14.sp

    // 已选代码变化时同步到输入框；聚焦中且已选代码被清空时保留正在输入的内容。
    var selectionSynced by remember(searchController) { mutableStateOf(false) }
    // Runs on first composition and again each time selectedCode changes. Example: selectedCode
    // goes from "000001" to "000002" while unfocused, so the query becomes "000002". If the field
    // is focused and selectedCode is cleared, the user's typing stays.
    LaunchedEffect(selectedCode) {
        val firstSync = !selectionSynced
        selectionSynced = true
        // The early returns still leave selectionSynced set, so only the very first run can keep
        // pre-existing controller text.
        if (focused && selectedCode.isNullOrBlank()) return@LaunchedEffect
        // On the first run a controller's existing initial text is kept.
        if (firstSync && query.isNotEmpty()) return@LaunchedEffect
        query = selectedCode.orEmpty()
    }

    // In the wide sidebar, every match is counted for the header, and an empty popup is shown when
    // nothing matches.
    val widePickerChrome = sidebar && !LocalShortHeight.current
    // Only matching and the empty-result check use the trimmed text; the blank checks and
    // stale-result checks below use the raw query.
    val normalizedQuery = query.trim()
    // Recomputed only when a key changes. A blank query, or one equal to selectedCode, yields no
    // candidates, so a field showing the current selection opens no popup. Matching is a
    // case-insensitive substring test on four fields and keeps the list order, with no ranking.
    val (displaySecurities, fullFilteredCount) = remember(normalizedQuery, selectedCode, securities, maxResults, widePickerChrome) {
        if (normalizedQuery.isBlank() || normalizedQuery == selectedCode) {
            emptyList<Security>() to 0
        } else {
            val matched = securities.asSequence().filter { security ->
                security.code.contains(normalizedQuery, ignoreCase = true) ||
                    security.symbol.contains(normalizedQuery, ignoreCase = true) ||
                    security.name.contains(normalizedQuery, ignoreCase = true) ||
                    security.cnspell.contains(normalizedQuery, ignoreCase = true)
            }
            // A maxResults of zero or less still shows one row.
            val cap = maxResults.coerceAtLeast(1)
            // This path walks the whole sequence so the header can report the true total. Example:
            // 250 matches with cap 80 give 80 rows and a count of 250. The other path stops after
            // cap items, so its count equals the number of rows shown.
            if (widePickerChrome) {
                // 只保留前 cap 条，但统计全部匹配数
                val capped = ArrayList<Security>()
                var count = 0
                for (security in matched) {
                    if (count < cap) {
                        capped.add(security)
                    }
                    count++
                }
                capped to count
            } else {
                val capped = matched.take(cap).toList()
                capped to capped.size
            }
        }
    }
    // Keyed on query and results, so any new text or list resets the highlight to the first row.
    // The state object itself is also handed to SecurityListItem.
    val highlightState = remember(query, displaySecurities) { mutableIntStateOf(0) }
    var highlightedIndex by highlightState
    // 侧栏模式下 Enter 按下时只登记，抬起时再提交选中。
    var pendingSidebarEnter by remember(query, displaySecurities, focused) { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // Snapshot of the text that produced displaySecurities in this composition. Handlers compare
    // it with the live query; a difference means the user typed after the list was built and the
    // list is stale.
    val resultsQuery = query
    // Scrolls without animation only when the highlighted row is off screen or cut off at either
    // edge; coerceIn keeps the index valid if the list shrank.
    LaunchedEffect(query, displaySecurities, highlightedIndex) {
        if (displaySecurities.isNotEmpty()) {
            val targetIndex = highlightedIndex.coerceIn(displaySecurities.indices)
            val layoutInfo = listState.layoutInfo
            val targetItem = layoutInfo.visibleItemsInfo.firstOrNull { item -> item.index == targetIndex }
            if (targetItem == null ||
                targetItem.offset < layoutInfo.viewportStartOffset ||
                targetItem.offset + targetItem.size > layoutInfo.viewportEndOffset
            ) {
                listState.scrollToItem(targetIndex)
            }
        }
    }

    // Binds the controller's text state, so choosing a result rewrites the shared query before
    // onSelect runs.
    fun selectSecurity(security: Security) = selectSecurityState(clearQueryOnSelect, onSelect, searchController.text, security)

    // Returns true whenever an Enter was pending, even when nothing gets selected (disabled,
    // unfocused or stale results), so the matching key-up is consumed. A key-up with no pending
    // Enter returns false and passes on.
    fun commitPendingSidebarEnter(): Boolean {
        if (!pendingSidebarEnter) return false
        pendingSidebarEnter = false
        if (enabled && focused && query == resultsQuery) {
            displaySecurities.getOrNull(highlightedIndex)?.let { selectSecurity(it) }
        }
        return true
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The preview handler sees keys before the text field does, so arrows and Enter drive the
        // list instead of moving the cursor. Any key held with Ctrl, Meta, Alt or Shift passes
        // through untouched.
        BoxWithConstraints(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .onPreviewKeyEvent { keyEvent ->
                        // 输入法组合输入中的按键交给输入法处理
                        val composing = fieldValue.text == query && fieldValue.composition != null
                        // Composition is trusted only while the local value still matches the
                        // controller text; after an outside rewrite, the old composition is
                        // ignored.
                        if (!enabled || !focused || composing ||
                            keyEvent.isCtrlPressed || keyEvent.isMetaPressed ||
                            keyEvent.isAltPressed || keyEvent.isShiftPressed
                        ) {
                            return@onPreviewKeyEvent false
                        }
                        // Key-up is checked before the empty-results test, so a pending Enter is
                        // still consumed after the list empties.
                        if (sidebar && keyEvent.type == KeyEventType.KeyUp &&
                            (keyEvent.key == Key.Enter || keyEvent.key == Key.NumPadEnter)
                        ) {
                            return@onPreviewKeyEvent commitPendingSidebarEnter()
                        }
                        // Only key-down with visible results is handled from here on; everything
                        // else falls through to the field.
                        if (displaySecurities.isEmpty() || keyEvent.type != KeyEventType.KeyDown) {
                            return@onPreviewKeyEvent false
                        }
                        // 候选尚未随最新输入刷新时吞掉导航键，避免选中旧结果
                        if (query != resultsQuery) {
                            val key = keyEvent.key
                            return@onPreviewKeyEvent key == Key.DirectionUp || key == Key.DirectionDown ||
                                key == Key.Enter || key == Key.NumPadEnter
                        }
                        when (keyEvent.key) {
                            Key.DirectionDown -> {
                                // There is no wraparound. With 3 rows and index 2, Down keeps 2;
                                // with index 0, Up keeps 0.
                                highlightedIndex = (highlightedIndex + 1).coerceAtMost(displaySecurities.lastIndex)
                                true
                            }
                            Key.DirectionUp -> {
                                highlightedIndex = (highlightedIndex - 1).coerceAtLeast(0)
                                true
                            }
                            Key.Enter,
                            Key.NumPadEnter,
                            -> {
                                // The sidebar only records the press; commitPendingSidebarEnter
                                // selects on key-up.
                                if (sidebar) {
                                    pendingSidebarEnter = true
                                } else {
                                    displaySecurities.getOrNull(highlightedIndex)?.let { selectSecurity(it) }
                                }
                                true
                            }
                            else -> false
                        }
                    }.onKeyEvent { keyEvent ->
                        if (enabled && keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.Escape) {
                            // This handler sees only keys no child consumed. leaveField is
                            // computed before the reset, so focus is cleared only when Escape is
                            // pressed on an already blank query with clearQueryOnSelect set;
                            // otherwise Escape just restores the selected code.
                            val leaveField = clearQueryOnSelect && focused && query.isBlank()
                            query = selectedCode.orEmpty()
                            if (leaveField) {
                                focusManager.clearFocus(force = true)
                                onEmptyQueryEscape()
                            }
                            true
                        } else {
                            false
                        }
                    }.focusable(enabled),
        ) {
            // Without an explicit width, the popup matches the measured width of the field box.
            val resolvedPopupWidth = popupWidth ?: maxWidth
            // The border switches to the indicator color only while the field is both enabled and
            // focused.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(effectiveInputHeight)
                        .background(
                            fieldContainerColor,
                            shape = RoundedCornerShape(4.dp),
                        ).border(
                            1.dp,
                            if (enabled && focused) fieldIndicatorColor else fieldBorderColor,
                            RoundedCornerShape(4.dp),
                        ).padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Default.Search,
                    contentDescription = "搜索证券",
                    modifier = Modifier.size(if (sidebar) 16.dp else 18.dp),
                    tint = placeholderColor,
                )
                // Always keeps the full value (selection, composition) locally, but writes the
                // controller and calls onQueryChange only when the text differs, so cursor moves
                // do not count as a query change.
                val handleValueChange: (TextFieldValue) -> Unit = { newFv ->
                    fieldValue = newFv
                    if (query != newFv.text) {
                        query = newFv.text
                        onQueryChange(newFv.text)
                    }
                }
                // 平台输入框按浏览器风格的键名回调
                val handlePlatformKeyDown: (String) -> Boolean = { key ->
                    if (!enabled) {
                        false
                    } else if (key == "Escape") {
                        // Mirrors the Compose Escape path, except that leaving the field goes
                        // through the controller's onEscape (when set) instead of the focus
                        // manager.
                        val leaveField = clearQueryOnSelect && focused && query.isBlank()
                        query = selectedCode.orEmpty()
                        if (leaveField) {
                            searchController.onEscape?.invoke()
                            onEmptyQueryEscape()
                        }
                        true
                    } else if (focused && displaySecurities.isNotEmpty()) {
                        // Matches the Compose path: with stale results, navigation keys are
                        // swallowed so an old row cannot be chosen.
                        if (query != resultsQuery && listOf("ArrowDown", "ArrowUp", "Enter").contains(key)) {
                            true
                        } else {
                            when (key) {
                                "ArrowDown" -> {
                                    highlightedIndex = (highlightedIndex + 1).coerceAtMost(displaySecurities.lastIndex)
                                    true
                                }
                                "ArrowUp" -> {
                                    highlightedIndex = (highlightedIndex - 1).coerceAtLeast(0)
                                    true
                                }
                                "Enter" -> {
                                    if (sidebar) {
                                        pendingSidebarEnter = true
                                    } else {
                                        displaySecurities.getOrNull(highlightedIndex)?.let { selectSecurity(it) }
                                    }
                                    true
                                }
                                else -> false
                            }
                        }
                    } else {
                        false
                    }
                }
                // The && short-circuits, so only an Enter key-up can commit; any other key-up
                // returns false.
                val handlePlatformKeyUp: (String) -> Boolean = { key ->
                    key == "Enter" && commitPendingSidebarEnter()
                }
                // Loading wins over the focus-based text.
                val placeholder =
                    if (loading) "正在加载证券列表..." else if (focused) focusedPlaceholder else idlePlaceholder
                val selectedOverlay =
                    if (selectedDisplayText != null) {
                        // The overlay is offered only while the field is unfocused and still holds
                        // exactly the selected code; once the user focuses or edits, the raw text
                        // shows.
                        val showSelected = !focused && !selectedCode.isNullOrBlank() && query == selectedCode
                        if (showSelected) selectedDisplayText else null
                    } else {
                        null
                    }
                // 平台提供原生输入框时由其渲染，否则使用 BasicTextField
                if (!PlatformSecuritySearchInput(
                        searchController,
                        displayValue,
                        handleValueChange,
                        { isFocused: Boolean -> focused = isFocused },
                        handlePlatformKeyDown,
                        handlePlatformKeyUp,
                        placeholder,
                        selectedOverlay,
                        enabled,
                        fieldContentColor,
                        Modifier
                            .padding(horizontal = 8.dp)
                            .weight(1f)
                            .fillMaxHeight(),
                    )
                ) {
                    // Used only when PlatformSecuritySearchInput reports that it rendered nothing.
                    // The controller's focusRequester is attached here, and focus changes are
                    // written back to the shared focus flag.
                    BasicTextField(
                        value = displayValue,
                        onValueChange = handleValueChange,
                        singleLine = true,
                        enabled = enabled,
                        textStyle =
                            TextStyle(
                                color = fieldContentColor.copy(alpha = if (enabled) 1f else 0.38f),
                                fontSize = 14.sp,
                            ),
                        cursorBrush = SolidColor(fieldIndicatorColor),
                        modifier =
                            Modifier
                                .padding(horizontal = 8.dp)
                                .weight(1f)
                                .focusRequester(searchController.focusRequester)
                                .onFocusChanged { focused = it.isFocused }
                                .mobileTextInput(),
                        decorationBox = { innerTextField ->
                            Box(modifier = Modifier.fillMaxWidth()) {
                                // Same condition as the platform overlay, but a blank display text
                                // also hides it.
                                val showSelectedOverlay =
                                    !focused && !selectedCode.isNullOrBlank() &&
                                        !selectedDisplayText.isNullOrBlank() && query == selectedCode
                                // isBlank means a query of only spaces shows the placeholder under
                                // the text.
                                if (query.isBlank()) {
                                    MobileCompatibleText(
                                        text =
                                            if (loading) {
                                                "正在加载证券列表..."
                                            } else if (focused) {
                                                focusedPlaceholder
                                            } else {
                                                idlePlaceholder
                                            },
                                        color = placeholderColor,
                                        fontSize = placeholderSp,
                                        overflow = TextOverflow.Ellipsis,
                                        softWrap = false,
                                        maxLines = 1,
                                    )
                                }
                                // The inner field is hidden with alpha instead of being removed,
                                // so it keeps its layout, cursor and focus target while the
                                // overlay text is drawn over it.
                                Box(modifier = Modifier.alpha(if (showSelectedOverlay) 0f else 1f)) {
                                    innerTextField()
                                }
                                if (showSelectedOverlay) {
                                    MobileCompatibleText(
                                        text = selectedDisplayText.orEmpty(),
                                        color = fieldContentColor.copy(alpha = if (enabled) 1f else 0.38f),
                                        fontSize = 14.sp,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1,
                                    )
                                }
                            }
                        },
                    )
                }
                // Clearing writes the controller directly, reports an empty query and then calls
                // the controller's onClearAction if one is set.
                if (query.isNotBlank()) {
                    Icon(
                        imageVector = Icons.Default.Clear,
                        contentDescription = "清空证券搜索",
                        modifier =
                            Modifier
                                .size(18.dp)
                                .clickable(enabled = enabled) {
                                    query = ""
                                    onQueryChange("")
                                    searchController.onClearAction?.invoke()
                                },
                        tint = placeholderColor,
                    )
                }
                trailingContent?.invoke()
            }
            // 侧栏宽布局下即使没有匹配也展开，用于展示空结果
            val showEmptyResults =
                widePickerChrome && !loading && normalizedQuery.isNotEmpty() && normalizedQuery != selectedCode
            // Example: in the wide sidebar, the query "zzz" with no matches still opens the popup
            // with a zero count. Everywhere else the popup needs at least one row.
            if (enabled && (displaySecurities.isNotEmpty() || showEmptyResults)) {
                // Placed effectiveInputHeight plus 4dp below the field's top, converted to pixels.
                // The popup is not focusable, so keys keep reaching the field. Dismissing resets
                // the query to the selected code, which empties the results and closes the popup.
                Popup(
                    alignment = Alignment.TopStart,
                    offset = IntOffset(0, with(density) { (effectiveInputHeight + 4.dp).roundToPx() }),
                    onDismissRequest = { query = selectedCode.orEmpty() },
                    properties = PopupProperties(focusable = false, dismissOnBackPress = true, dismissOnClickOutside = true),
                ) {
                    // The close action resets the query the same way as dismissal, then calls the
                    // controller's dismissResults.
                    if (sidebar) {
                        SidebarSecuritySearchResults(
                            displaySecurities,
                            fullFilteredCount,
                            listState,
                            highlightedIndex,
                            ConfirmResultRef(clearQueryOnSelect, onSelect, searchController.text),
                            {
                                query = selectedCode.orEmpty()
                                searchController.dismissResults()
                            },
                            Modifier
                                .width(resolvedPopupWidth)
                                .heightIn(max = popupMaxHeight),
                            favoriteKeys,
                        )
                    } else {
                        // Short-height windows take the shared popup style; other windows use a
                        // local surface with a primary-tinted border.
                        Surface(
                            modifier =
                                Modifier
                                    .width(resolvedPopupWidth)
                                    .heightIn(max = popupMaxHeight),
                            color = if (LocalShortHeight.current) AppPopupStyle.containerColor else surfaceHighColor,
                            shape = if (LocalShortHeight.current) AppPopupStyle.shape else RoundedCornerShape(6.dp),
                            tonalElevation = if (LocalShortHeight.current) AppPopupStyle.tonalElevation else 8.dp,
                            shadowElevation = if (LocalShortHeight.current) AppPopupStyle.shadowElevation else 16.dp,
                            border =
                                if (LocalShortHeight.current) {
                                    AppPopupStyle.border
                                } else {
                                    BorderStroke(1.dp, popupBorderColor)
                                },
                        ) {
                            LazyColumn(
                                state = listState,
                            ) {
                                // Rows are keyed by type name plus code, so each pair must appear
                                // only once in the list, as LazyColumn requires distinct keys.
                                itemsIndexed(
                                    displaySecurities,
                                    key = { _, s -> "${s.type.name}.${s.code}" },
                                ) { index, _ ->
                                    SecurityListItem(displaySecurities, searchController.text, clearQueryOnSelect, onSelect, highlightState).Item(this, index)
                                }
                            }
                        }
                    }
                }
            }
        }
        // Shown below the field only when non-blank.
        if (!supportingText.isNullOrBlank()) {
            MobileCompatibleText(
                text = supportingText,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * 搜索结果项展示组件，用于在下拉列表中呈现单支证券。
 *
 * @param security 待展示的证券
 * @param highlighted 是否为当前键盘高亮项
 * @param onSelect 点击回调，触发后由外部处理选中逻辑
 */
@Composable
internal fun SearchResultItemState(
    security: Security,
    highlighted: Boolean,
    onSelect: () -> Unit,
) {
    val secondaryColor = ColorConstant.getSecondaryTextColor()
    // selected semantics mirrors the keyboard highlight for accessibility; a click calls onSelect,
    // while the highlight itself only changes color.
    Surface(
        modifier =
            Modifier
                .fillMaxWidth()
                .semantics { selected = highlighted }
                .clickable(onClick = onSelect),
        color = Color.Transparent,
    ) {
        // 证券简称 + 类型、名称 + 交易所，高亮行用选中态底色
        Column(
            modifier =
                Modifier
                    .background(
                        if (highlighted) {
                            // The highlighted row uses secondaryContainer; other rows use the
                            // surfaceContainerHigh background.
                            MaterialTheme.colorScheme.secondaryContainer
                        } else {
                            MaterialTheme.colorScheme.surfaceContainerHigh
                        },
                    ).padding(horizontal = 14.dp, vertical = 9.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                MobileCompatibleText(
                    text = security.symbol,
                    color = ColorConstant.navSelectedColor,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                )
                MobileCompatibleText(
                    text = security.type.description,
                    color = secondaryColor,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                MobileCompatibleText(
                    text = security.name,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                )
                MobileCompatibleText(
                    text = security.exchange.description,
                    color = secondaryColor,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * The sidebar's result list: the match count with a close button, then the shown matches (favorites
 * marked), the keyboard-highlighted one kept in view.
 */
@Composable
private fun SidebarSecuritySearchResults(
    securities: List<Security>,
    totalCount: Int,
    listState: LazyListState,
    highlightedIndex: Int,
    onSelect: (Security) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier,
    favoriteKeys: Set<Pair<SecurityType, String>>,
) {
    // Always styled with the shared popup style, regardless of window height.
    Surface(modifier = modifier, color = AppPopupStyle.containerColor, shape = AppPopupStyle.shape, shadowElevation = AppPopupStyle.shadowElevation, border = AppPopupStyle.border) {
        Column {
            Row(Modifier.fillMaxWidth().padding(start = 14.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // totalCount can exceed the number of rows: with 250 matches and a cap of 80, the
                // header reports 250 while 80 rows are listed.
                MobileCompatibleText(
                    text = if (totalCount == 0) "没有匹配的证券" else "共 $totalCount 个结果",
                    color = ColorConstant.getSecondaryTextColor(),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f),
                )
                // onClose is supplied by the field, which resets the query and asks the controller
                // to dismiss the results.
                IconButton(onClick = onClose) { Icon(Icons.Default.Clear, contentDescription = "关闭搜索结果") }
            }
            // Keyed only on the index; it animates to the highlighted row when that row is in
            // range and not fully inside the viewport. It shares listState with the field's own
            // jump-scroll effect.
            LaunchedEffect(highlightedIndex) {
                val info = listState.layoutInfo
                val item = info.visibleItemsInfo.firstOrNull { it.index == highlightedIndex }
                val fullyVisible = item != null && item.offset >= info.viewportStartOffset && item.offset + item.size <= info.viewportEndOffset
                if (highlightedIndex in securities.indices && !fullyVisible) listState.animateScrollToItem(highlightedIndex)
            }
            LazyColumn(state = listState) {
                // The same type-and-code key as the plain list, so the uniqueness rule applies
                // here too.
                itemsIndexed(securities, key = { _, s -> "${s.type.name}.${s.code}" }) { index, security ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.weight(1f)) {
                            SearchResultItemState(security = security, highlighted = index == highlightedIndex, onSelect = { onSelect(security) })
                        }
                        // A favorite is matched by the pair of type and code, so the same code
                        // under another type is not marked.
                        if (security.type to security.code in favoriteKeys) {
                            MobileCompatibleText("已自选", color = ColorConstant.getSecondaryTextColor(), style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(horizontal = 8.dp))
                        }
                    }
                }
            }
        }
    }
}

/** Puts the chosen security's code in the field (or clears it with [clearQueryOnSelect]) and hands it on. */
internal fun selectSecurityState(clearQueryOnSelect: Boolean, onSelect: (Security) -> Unit, queryState: MutableState<String>, security: Security) {
    // The text is written before onSelect runs, so the callback already sees the new query.
    // Example: choosing "600000" without clearQueryOnSelect sets the query to "600000"; if
    // selectedCode then becomes that code, the candidate list empties.
    queryState.value = if (clearQueryOnSelect) "" else security.code
    onSelect(security)
}

/**
 * Reads the current value of the highlight state without delegation.
 */
internal fun getHighlightIndexState(state: MutableIntState): Int = state.intValue
