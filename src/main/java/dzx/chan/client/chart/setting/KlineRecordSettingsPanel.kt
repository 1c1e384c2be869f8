/*
 * Renders a settings section where the user picks, for each client platform, one tier of how many
 * K-line records to load. The public panel loops over every ClientPlatform entry and builds one
 * row per platform, reading that platform's tier from settings and marking the row whose platform
 * equals currentPlatform. Each row lays out a platform label and a tier selector, stacked or side
 * by side depending on the width available. Tier taps flow back up as onTierChange(platform,
 * tier), and the button at the bottom calls onRestore. The panel keeps no state of its own, so a
 * new selection only shows once the caller passes updated settings.
 */
package dzx.chan.client.chart.setting

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.DesktopWindows
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.chan.client.mobile.MobileCompatibleText
import chan.client.api.ClientPlatform
import chan.client.api.KlineRecordSettings
import chan.client.api.KlineRecordTier

/**
 * currentPlatform may be null, and then no row gets the current badge. Neither callback changes
 * anything here; the caller must apply the change and recompose with new settings.
 */
@Composable
fun KlineRecordSettingsPanel(
    settings: KlineRecordSettings,
    currentPlatform: ClientPlatform?,
    onTierChange: (ClientPlatform, KlineRecordTier) -> Unit,
    onRestore: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth()
    ) {
        MobileCompatibleText(
            text = "K 线数量",
            style = MaterialTheme.typography.titleLarge
        )
        Spacer(Modifier.height(8.dp))
        MobileCompatibleText(
            text = "低档更流畅，高档历史更多、占用更高。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(16.dp))

        // Each row's onChange lambda captures its platform, so the selector only reports the tier
        // and the panel adds the platform before calling onTierChange.
        ClientPlatform.entries.forEachIndexed { index, platform ->
            KlineRecordPlatformRow(
                platform = platform,
                selected = settings.tier(platform),
                current = platform == currentPlatform,
                onChange = { onTierChange(platform, it) }
            )
            // The when in KlineRecordPlatformLabel covers exactly three platforms, so dividers go
            // after indices 0 and 1 only. Skipping the last one avoids a double line next to the
            // closing divider below.
            if (index < ClientPlatform.entries.lastIndex) {
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f))
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f))

        // The button is pushed to the right edge by align(Alignment.End) within the Column and
        // simply forwards clicks to onRestore. Its content lambda is taken from
        // KlineRecordSettingsLambdas instead of being written inline.
        TextButton(
            onClick = onRestore,
            modifier = Modifier
                .align(Alignment.End)
                .padding(top = 12.dp),
            content = KlineRecordSettingsLambdas.getCachedRowLambda()
        )
    }
}

@Composable
private fun KlineRecordPlatformRow(
    platform: ClientPlatform,
    selected: KlineRecordTier,
    current: Boolean,
    onChange: (KlineRecordTier) -> Unit
) {
    // The padding is vertical only, so maxWidth is the full width given to the row.
    BoxWithConstraints(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
        // Below 560 dp, for example on a 400 dp wide screen, the label sits above the selector. At
        // 560 dp or more they share one line.
        if (maxWidth < 560.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                KlineRecordPlatformLabel(platform = platform, current = current)
                KlineRecordTierSelector(
                    selected = selected,
                    platform = platform,
                    onChange = onChange
                )
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weights 0.9 and 1.8 split the width left after the 20 dp gap one third to two
                // thirds. At 620 dp that is 600 dp to share, giving 200 dp for the label and 400
                // dp for the selector.
                Box(Modifier.weight(0.9f)) {
                    KlineRecordPlatformLabel(platform = platform, current = current)
                }
                Box(Modifier.weight(1.8f)) {
                    KlineRecordTierSelector(
                        selected = selected,
                        platform = platform,
                        onChange = onChange
                    )
                }
            }
        }
    }
}

@Composable
private fun KlineRecordPlatformLabel(
    platform: ClientPlatform,
    current: Boolean
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This when has no else branch, so adding a ClientPlatform entry stops compilation until
        // an icon is chosen here. The icon has a null description because the label text next to
        // it already names the platform.
        Icon(
            imageVector = when (platform) {
                ClientPlatform.DESKTOP -> Icons.Outlined.DesktopWindows
                ClientPlatform.MOBILE -> Icons.Outlined.PhoneAndroid
                ClientPlatform.WEB -> Icons.Outlined.Language
            },
            contentDescription = null,
            modifier = Modifier.size(24.dp)
        )
        Column {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                MobileCompatibleText(
                    text = platform.label,
                    fontWeight = FontWeight.SemiBold
                )
                // The badge appears only on the row whose platform equals currentPlatform. Its
                // content comes from KlineRecordSettingsLambdas.
                if (current) {
                    Surface(
                        shape = RoundedCornerShape(4.dp),
                        color = MaterialTheme.colorScheme.primaryContainer,
                        content = KlineRecordSettingsLambdas.getCachedLambda()
                    )
                }
            }
            MobileCompatibleText(
                text = platform.description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
private fun KlineRecordTierSelector(
    selected: KlineRecordTier,
    platform: ClientPlatform,
    onChange: (KlineRecordTier) -> Unit
) {
    // selectableGroup, together with Role.RadioButton on each tile, lets accessibility services
    // treat the tiles as one single-choice group.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top
    ) {
        KlineRecordTier.entries.forEach { tier ->
            val isSelected = tier == selected
            // The count is derived from each platform's timeoutMillis, so the same tier can show
            // different counts on different rows.
            val records = tier.records(platform.timeoutMillis)
            // Group the digits in threes with commas, e.g. 12345 -> "12,345".
            val formattedRecords = records.toString().reversed().chunked(3).joinToString(",").reversed()
            // With weight(1f), every tile gets an equal share of the row minus the 2 dp gaps.
            // Background and border come before padding so they cover the whole tile, and heightIn
            // keeps each tile at least 48 dp tall. The selectable onClick ignores taps on the tile
            // that is already selected, so onChange fires only when the choice actually changes.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .background(
                        color = if (isSelected) {
                            MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.55f)
                        } else {
                            Color.Transparent
                        },
                        shape = RoundedCornerShape(3.dp)
                    )
                    .border(
                        width = if (isSelected) 1.5.dp else 1.dp,
                        color = if (isSelected) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.outlineVariant
                        },
                        shape = RoundedCornerShape(3.dp)
                    )
                    .selectable(
                        selected = isSelected,
                        role = Role.RadioButton,
                        onClick = { if (!isSelected) onChange(tier) }
                    )
                    .semantics {
                        // Screen readers get the plain count, not the comma-grouped text. With
                        // 12345 records, for example, the description holds "12345" while the tile
                        // shows "12,345".
                        contentDescription =
                            "${platform.label} ${tier.title}档 $records 根"
                    }
                    .heightIn(min = 48.dp)
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A selected tile's title switches to the primary color and semibold weight. This
                // matches its 1.5 dp primary border, so the choice stands out even where the
                // translucent background is faint.
                MobileCompatibleText(
                    text = tier.title,
                    color = if (isSelected) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    },
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                    style = MaterialTheme.typography.bodyMedium
                )
                MobileCompatibleText(
                    text = "$formattedRecords 根",
                    color = if (isSelected) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    },
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
