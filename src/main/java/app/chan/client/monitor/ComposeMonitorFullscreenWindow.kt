/*
 * Implements FullscreenHost on a Compose AWT window. The bounds and placement setters write
 * straight to the window, while switchPlacement and animateBounds poll every 16ms, within an 8s
 * timeout, until the window settles. On macOS, onPlacementChanging has to run before a placement
 * switch: it creates the MacMonitorFullscreenEvents helper and gives it the target. The placement
 * setter then skips redundant writes during a native transition, and switchPlacement waits for
 * that transition to finish. collectPlacements forwards native transitions to a callback once the
 * helper exists, and releaseTransitionEvents detaches it.
 */
package app.chan.client.monitor

import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.WindowPlacement
import java.awt.Canvas
import java.awt.Component
import java.awt.Container
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.event.ComponentEvent
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import org.jetbrains.skiko.GraphicsApi
import org.jetbrains.skiko.SkiaLayer

// FullscreenHost backed by a Compose window; on macOS, native fullscreen transitions are
// tracked through MacMonitorFullscreenEvents.
class ComposeMonitorFullscreenWindow(
	private val window: ComposeWindow,
) : FullscreenHost {
	/**
	 * Decides isPinned and turns all native fullscreen tracking on or off.
	 */
	private val mac = System.getProperty("os.name").startsWith("Mac")
	private var fullscreenEvents: MacMonitorFullscreenEvents? = null
	/**
	 * Set only by onPlacementChanging; it can be true only on macOS.
	 */
	private var fullscreenActive = false

	/**
	 * Both directions copy the Rectangle, so callers never share the window's instance.
	 */
	override var windowBounds: Rectangle
		get() = Rectangle(window.bounds)
		set(bounds) {
			window.bounds = Rectangle(bounds)
		}

	/**
	 * Bounds of the whole screen device the window currently sits on.
	 */
	override val restoreBounds: Rectangle get() = Rectangle(window.graphicsConfiguration.bounds)

	override val isPinned: Boolean get() = mac

	override var placement: WindowPlacement
		get() = window.placement
		set(placement) {
		val events = fullscreenEvents
		// Writes when there is no native transition to respect, or when one is unresolved and not
		// already heading to this placement; validate still runs either way.
		if (!fullscreenActive || events == null || events.isTransitionPending(placement)) {
			window.placement = placement
		}
		window.validate()
	}

	override val currentPlacement: WindowPlacement get() = window.placement

	override fun onPlacementApplied() {
		window.dispatchEvent(ComponentEvent(window, ComponentEvent.COMPONENT_RESIZED))
	}

	override fun onPlacementChanging(
		target: WindowPlacement,
	) {
		// For example, on macOS a target of Floating while the window is Fullscreen gives true, a
		// target of Maximized gives false, and any other OS always gives false.
		fullscreenActive =
			mac &&
			(
				target == WindowPlacement.Fullscreen ||
					target != WindowPlacement.Maximized &&
					(window.placement == WindowPlacement.Fullscreen || fullscreenEvents?.isFullscreen() == true)
			)
		if (fullscreenActive) {
			// The helper is created lazily and registers the native listener when it is
			// constructed.
			val events = fullscreenEvents ?: MacMonitorFullscreenEvents(window).also { fullscreenEvents = it }
			events.setTargetPlacement(target)
		}
	}

	suspend fun collectPlacements(
		onPlacement: (WindowPlacement) -> Unit,
	) {
		if (!mac) return
		// Polls every 50ms until onPlacementChanging has made the helper; collecting a shared flow
		// then suspends until the coroutine is cancelled.
		while (fullscreenEvents == null) delay(50)
		fullscreenEvents!!.placements.collect(PlacementCollector(onPlacement))
	}

	override suspend fun switchPlacement(
		target: WindowPlacement,
	) {
		// Throws TimeoutCancellationException if the window has not settled within 8 seconds.
		withTimeout(8_000) {
			if (fullscreenActive) fullscreenEvents?.awaitCompletion()
			var lastBounds = window.bounds
			var stable = System.nanoTime()
			while (true) {
				val bounds = window.bounds
				// Any bounds change or off-target placement resets the clock, so the loop exits
				// only after 300ms of unchanged bounds at the target placement.
				if (placement != target || bounds != lastBounds) {
					stable = System.nanoTime()
				}
				lastBounds = bounds
				if (placement == target && System.nanoTime() - stable >= 300_000_000) break
				delay(16)
			}
		}
	}

	fun releaseTransitionEvents() {
		fullscreenEvents?.let { events ->
			events.close()
		}
		// The next fullscreen change builds a fresh helper and listener.
		fullscreenEvents = null
	}

	override fun onBoundsApplied() {
		window.validate()
	}

	// Reapplies `bounds` and relayouts until the window and its content fill them exactly; once
	// that has held for 100ms, notifies listeners and on macOS forces Metal Skia layers to render.
	override suspend fun animateBounds(
		bounds: Rectangle,
	) {
		withTimeout(8_000) {
			var stable = System.nanoTime()
			if (mac) {
				Toolkit.getDefaultToolkit().sync()
			}
			while (true) {
				// Counts as applied only when the outer bounds match exactly and every pane and
				// visible canvas fills the window.
				val applied = window.bounds == bounds && isContentFullSize()
				if (!applied) {
					stable = System.nanoTime()
					if (window.bounds != bounds) window.bounds = Rectangle(bounds)
					window.invalidate()
					window.rootPane.invalidate()
					window.contentPane.invalidate()
					window.validate()
					if (mac) {
						Toolkit.getDefaultToolkit().sync()
					}
				} else if (System.nanoTime() - stable >= 100_000_000) {
					// Reached after the window has held for 100ms, about seven 16ms ticks without
					// change.
					onPlacementApplied()
					window.dispatchEvent(ComponentEvent(window, ComponentEvent.COMPONENT_MOVED))
					if (mac) {
						Toolkit.getDefaultToolkit().sync()
						renderSkiaLayers(window.contentPane)
					}
					break
				}
				delay(16)
			}
		}
	}

	private fun renderSkiaLayers(
		component: Component?,
	) {
		// Recursion stops at a matching layer; layers that are hidden or not Metal fall through to
		// the Container branch.
		if (component is SkiaLayer && component.renderApi == GraphicsApi.METAL && component.isShowing) {
			component.doLayout()
			component.needRender()
		} else if (component is Container) {
			for (child in component.components) renderSkiaLayers(child)
		}
	}

	private fun isContentFullSize(): Boolean {
		// Uses origin 0,0 because the pane bounds are relative to their parents, not to the
		// screen.
		val bounds = Rectangle(0, 0, window.width, window.height)
		return window.rootPane.bounds == bounds &&
			window.contentPane.bounds == bounds &&
			isFilledBy(bounds, window.contentPane)
	}

	override fun onExitFullscreen() {
		window.toFront()
	}

	private fun isFilledBy(
		bounds: Rectangle,
		component: Component?,
	): Boolean {
		// Only visible Canvas components are checked; for example, a 1920x1050 canvas inside a
		// 1920x1080 window fails.
		if (component is Canvas && component.isVisible && component.bounds != bounds) return false
		if (component is Container) {
			for (child in component.components) if (!isFilledBy(bounds, child)) return false
		}
		return true
	}
}
