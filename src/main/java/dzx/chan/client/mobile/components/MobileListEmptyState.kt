/*
 * Renders a centred, scrollable placeholder for an empty list. It shows a semibold title, a muted
 * description and, when both a label and a handler are given, an action button. While loading is
 * true the column has no children and shows only the padded empty area.
 */
package dzx.chan.client.mobile.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.chan.client.mobile.MobileCompatibleText
import app.chan.client.mobile.ThemeColor

@Composable
internal fun MobileListEmptyState(
    title: String,
    description: String,
    loading: Boolean = false,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // verticalScroll keeps the content reachable on short screens where the 40 dp padding plus the
    // text overflows; centring only takes effect when everything fits.
    Column(
        modifier =
            Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(40.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Nothing is shown while loading.
        if (!loading) {
            MobileCompatibleText(
                text = title,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.height(8.dp))
            // Unlike the title, no textAlign is passed for the description.
            MobileCompatibleText(
                text = description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Both values must be non-null for a button to appear; a label without a handler, or a
            // handler without a label, shows nothing.
            if (actionLabel != null && onAction != null) {
                Spacer(Modifier.height(16.dp))
                // onAction is smart-cast to non-null by the check above.
                TextButton(onClick = onAction) {
                    // The label colour comes from ThemeColor.instance.
                    MobileCompatibleText(
                        text = actionLabel,
                        color = ThemeColor.instance.color,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        }
    }
}
