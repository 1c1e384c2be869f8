/*
 * Draws the monitor window's chrome around the given content. Outside fullscreen it adds 8dp
 * rounded corners, a 2dp border, 2dp inner padding and a title bar surface above a 1dp divider.
 * Fullscreen drops all of these so content fills the whole area. Dark themes take colors from the
 * scheme, light themes use fixed shades.
 */
package app.chan.client.monitor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp

@Composable
internal fun MonitorWindowFrame(
	fullscreen: Boolean,
	titleBar: @Composable () -> Unit,
	content: @Composable ColumnScope.() -> Unit
) {
	val colors = MaterialTheme.colorScheme
	// Dark mode is inferred from background luminance rather than passed in; for example, 0.3
	// counts as dark, while exactly 0.5 counts as light.
	val dark = colors.background.luminance() < 0.5f
	val titleBackground = if (dark) colors.surfaceContainerHigh else Color(0xFFE3E9F2)
	val border = if (dark) colors.outline else Color(0xFF9AAABD)
	val shape = if (fullscreen) RectangleShape else RoundedCornerShape(8.dp)
	Column(
		modifier = Modifier
			.fillMaxSize()
			.clip(shape)
			.background(colors.background)
			.then(if (fullscreen) Modifier else Modifier.border(2.dp, border, shape))
			.padding(if (fullscreen) 0.dp else 2.dp)
	) {
		if (!fullscreen) {
			Surface(
				modifier = Modifier.fillMaxWidth(),
				color = titleBackground
			) {
				titleBar()
			}
			HorizontalDivider(
				thickness = 1.dp,
				color = border
			)
		}
		// Content runs in the Column's scope, so it stacks below the divider, or starts at the top
		// when fullscreen.
		content()
	}
}
