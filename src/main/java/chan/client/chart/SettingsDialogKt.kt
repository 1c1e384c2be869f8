package chan.client.chart

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.IconButton
import androidx.compose.material3.SecondaryTabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dzx.chan.client.chart.enum.PrimaryChartIndicatorType
import dzx.chan.client.chart.enum.SecondaryChartIndicatorType
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.PrimaryChartViewModel
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartViewModel
import dzx.chan.client.cmn.cmp.ScrollEdgeNavigationColumn

// Body of the settings dialog: the tab row, the close button and the scrollable
// content of the selected tab. A fixed tab index hides the tab row.
@Composable
fun SettingsDialogContent(
    primaryChartConfig: PrimaryChartConfig,
    primaryChartViewModel: PrimaryChartViewModel,
    secondaryChartConfig: SecondaryChartConfig,
    secondaryChartViewModel: SecondaryChartViewModel,
    onDismiss: () -> Unit,
    onSettingClickPrimaryChartIndicator: (PrimaryChartIndicatorType) -> Unit,
    onSettingClickSecondaryChartIndicator: (SecondaryChartIndicatorType) -> Unit,
    onChangePrimaryChartConfig: (PrimaryChartConfig) -> Unit,
    onChangeSecondaryChartConfig: (SecondaryChartConfig) -> Unit,
    fixedSelectedTabIndex: Int? = null,
    initialSelectedTabIndex: Int = fixedSelectedTabIndex ?: 0,
    onSelectedTabIndexChange: (Int) -> Unit = {},
    closeable: Boolean = true,
    vipFeatureEnabled: Boolean = true,
    onVipFeatureBlocked: () -> Unit = {},
    onOpenPresets: (() -> Unit)? = null
) {
    // Keyed on both indices, so a new initial or fixed index resets the selection to the initial
    // index. Otherwise the user's tab choice survives recomposition.
    val selectedTabIndexState = remember(initialSelectedTabIndex, fixedSelectedTabIndex) {
        mutableIntStateOf(initialSelectedTabIndex)
    }
    // A fixed index always wins over the stored selection, so the stored selection only takes
    // effect while the tab row is shown.
    val selectedTabIndex = fixedSelectedTabIndex ?: readTabState(selectedTabIndexState)
    val mainChartContentScrollState = rememberScrollState()
    val wholeChartContentScrollState = rememberScrollState()
    // Each tab has its own scroll state, so switching tabs keeps each tab's position. Index 0 is
    // the main chart and any other index uses the second state.
    val activeScrollState =
        if (selectedTabIndex == 0) mainChartContentScrollState else wholeChartContentScrollState

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier
                    .width(160.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The tab row appears only when no tab is fixed. The 160dp row still keeps its
                // width, so the close button stays at the far end.
                if (fixedSelectedTabIndex == null) {
                    SecondaryTabRow(
                        selectedTabIndex = readTabState(selectedTabIndexState),
                        modifier = Modifier
                            .padding(8.dp)
                            .background(Color.Transparent),
                        containerColor = Color.Transparent
                    ) {
                        SettingsTabs(
                            onSelectedTabIndexChange = onSelectedTabIndexChange,
                            selectedTabIndexState = selectedTabIndexState
                        )
                    }
                }
            }
            // With closeable false there is no close button, so onDismiss is never called from
            // this composable.
            if (closeable) {
                IconButton(
                    onClick = onDismiss,
                    content = SettingsDialogComposables.closeIcon
                ) // Enable: 使用 bar 中的按钮关闭
            }
        }

        ScrollEdgeNavigationColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            scrollState = activeScrollState,
            contentPadding = PaddingValues(4.dp, 4.dp, 4.dp, 4.dp),
            topContentDescription = if (selectedTabIndex == 0) "滚动到主图配置顶部" else "滚动到副图配置顶部",
            bottomContentDescription = if (selectedTabIndex == 0) "滚动到主图配置底部" else "滚动到副图配置底部"
        ) {
            SettingsDialogTabContent(
                selectedTabIndex = selectedTabIndex,
                mainChartConfig = primaryChartConfig,
                primaryChartViewModel = primaryChartViewModel,
                onSettingClickPrimaryChartIndicator = onSettingClickPrimaryChartIndicator,
                vipFeatureEnabled = vipFeatureEnabled,
                onVipFeatureBlocked = onVipFeatureBlocked,
                onChangeMainChartConfig = onChangePrimaryChartConfig,
                onOpenPresetsRequest = onOpenPresets,
                wholeChartConfig = secondaryChartConfig,
                secondaryChartViewModel = secondaryChartViewModel,
                onSettingClickSecondaryChartIndicator = onSettingClickSecondaryChartIndicator,
                onChangeSecondaryChartConfig = onChangeSecondaryChartConfig
            )
        }
    }
}
