/*
 * Adapts a plain callback to FlowCollector, passing each emitted placement to it unchanged.
 */
package app.chan.client.monitor

import androidx.compose.ui.window.WindowPlacement
import kotlinx.coroutines.flow.FlowCollector

internal class PlacementCollector(
	private val onPlacement: (WindowPlacement) -> Unit,
) : FlowCollector<WindowPlacement> {
	override suspend fun emit(value: WindowPlacement) {
		onPlacement(value)
	}
}
