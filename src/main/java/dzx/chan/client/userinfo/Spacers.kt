/*
 * Composable spacers sized only by padding on both sides of one axis, so the gap is twice the
 * given value.
 */
package dzx.chan.client.userinfo

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

@Composable
fun HSpacer(horizontal: Dp) {
    // Horizontal padding applies to start and end, so HSpacer(4.dp) takes 8dp of width.
    Spacer(
        modifier = Modifier.padding(horizontal = horizontal),
    )
}

@Composable
fun VSpacer(vertical: Dp) {
    Spacer(
        modifier = Modifier.padding(vertical = vertical),
    )
}
