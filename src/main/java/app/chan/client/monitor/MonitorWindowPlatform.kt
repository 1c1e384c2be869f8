/*
 * Tracks monitor windows by selection key. Open state lives in MonitorSelection's selected items,
 * while openWindows maps keys to existing AWT windows so reopening a key brings its window
 * forward. showWindow moves itself onto the AWT event thread, restores iconified frames, and then
 * revalidates and repaints.
 */
package app.chan.client.monitor

import androidx.compose.runtime.Composable
import java.awt.EventQueue
import java.awt.Frame
import java.awt.Window
import javax.swing.RootPaneContainer

/**
 * An already-existing window is shown before the key is added; the function always returns true.
 */
internal fun openWindow(selectionKey: String): Boolean {
	openWindows[selectionKey]?.let(::showWindow)
	MonitorSelection.addSelectedItem(selectionKey)
	return true
}

internal fun closeWindow(selectionKey: String): Boolean {
	MonitorSelection.removeSelectedItem(selectionKey)
	return true
}

internal fun isWindowOpen(selectionKey: String): Boolean =
	MonitorSelection.selectedItems.value.contains(selectionKey)

internal fun onWindowClosed(selectionKey: String) = Unit

internal fun release() = Unit

@Composable
internal fun PlatformMonitorBackHandler(enabled: Boolean, onBack: () -> Unit) = Unit

internal val openWindows: MutableMap<String, Window> = mutableMapOf()

internal fun showWindow(window: Window) {
	// Swing and AWT components should be touched only on the event dispatch thread, so other
	// callers re-post the call there.
	if (!EventQueue.isDispatchThread()) {
		EventQueue.invokeLater { showWindow(window) }
		return
	}
	if (!window.isDisplayable) return
	window.isVisible = true
	(window as? Frame)?.let { frame ->
		if (frame.extendedState and Frame.ICONIFIED != 0) {
			// Clears only the ICONIFIED bit, so ICONIFIED plus MAXIMIZED_BOTH becomes
			// MAXIMIZED_BOTH.
			frame.extendedState = frame.extendedState and Frame.ICONIFIED.inv()
		}
	}
	window.toFront()
	window.requestFocus()
	window.validate()
	(window as? RootPaneContainer)?.contentPane?.let { contentPane ->
		contentPane.invalidate()
		contentPane.validate()
		contentPane.repaint()
	}
	window.repaint()
}
