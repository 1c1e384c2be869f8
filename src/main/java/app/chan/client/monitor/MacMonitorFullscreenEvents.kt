/*
 * Hooks macOS native fullscreen notifications through reflection on the com.apple.eawt classes and
 * tracks the current and in-flight placement. A dynamic proxy serves as the listener. Its entering
 * and exiting callbacks record a pending placement, and its entered and exited callbacks clear it,
 * store the new placement, complete the deferred when it matches the target, and emit on
 * placements. Callers set a target before awaiting completion, and close removes the listener.
 */
package app.chan.client.monitor

import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.WindowPlacement
import java.awt.Window
import java.lang.reflect.Proxy
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableSharedFlow

class MacMonitorFullscreenEvents(
	private val window: ComposeWindow,
) : AutoCloseable {
	/**
	 * Class.forName throws where these classes are absent, so construction then fails.
	 */
	private val fullScreenUtilsClass = Class.forName("com.apple.eawt.FullScreenUtilities")
	private val fullScreenListenerClass = Class.forName("com.apple.eawt.FullScreenListener")
	private var placement = window.placement
	private var pendingPlacement: WindowPlacement? = null
	private var targetPlacement: WindowPlacement? = null
	private var completion = CompletableDeferred<Unit>()
	/**
	 * The extra buffer lets tryEmit from the listener succeed without suspending until subscribers
	 * fall four values behind.
	 */
	val placements = MutableSharedFlow<WindowPlacement>(extraBufferCapacity = 4)
	/**
	 * equals, hashCode and toString are answered by identity, so the proxy can be matched for
	 * removal; every other call returns null.
	 */
	private val listenerProxy =
		Proxy.newProxyInstance(
			fullScreenListenerClass.classLoader,
			arrayOf(fullScreenListenerClass),
		) { proxy, method, args ->
			when (method.name) {
				"windowEnteringFullScreen" -> pendingPlacement = WindowPlacement.Fullscreen
				"windowEnteredFullScreen" -> onFullscreenChanged(WindowPlacement.Fullscreen)
				"windowExitingFullScreen" -> pendingPlacement = WindowPlacement.Floating
				"windowExitedFullScreen" -> onFullscreenChanged(WindowPlacement.Floating)
				"equals" -> return@newProxyInstance proxy === args?.firstOrNull()
				"hashCode" -> return@newProxyInstance System.identityHashCode(proxy)
				"toString" -> return@newProxyInstance "MonitorFullscreenListener"
			}
			null
		}

	/**
	 * Both utility methods are static, hence the null receiver.
	 */
	init {
		fullScreenUtilsClass
			.getMethod(
				"setWindowCanFullScreen",
				Window::class.java,
				Boolean::class.javaPrimitiveType,
			).invoke(null, window, true)
		fullScreenUtilsClass
			.getMethod(
				"addFullScreenListenerTo",
				Window::class.java,
				fullScreenListenerClass,
			).invoke(null, window, listenerProxy)
	}

	/**
	 * True for the whole of any transition, whether entering or exiting.
	 */
	fun isFullscreen(): Boolean = pendingPlacement != null || placement == WindowPlacement.Fullscreen

	fun setTargetPlacement(target: WindowPlacement) {
		targetPlacement = target
		// A fresh deferred per call stops an earlier completion from satisfying a new target.
		completion = CompletableDeferred()
		if (
			pendingPlacement == null &&
			placement == target &&
			window.placement == target
		) {
			// For example, Floating to Floating with nothing pending completes at once, since no
			// native event will come.
			completion.complete(Unit)
		}
	}

	fun isTransitionPending(target: WindowPlacement): Boolean = pendingPlacement != target && !completion.isCompleted

	suspend fun awaitCompletion() {
		completion.await()
	}

	private fun onFullscreenChanged(
		newPlacement: WindowPlacement,
	) {
		pendingPlacement = null
		placement = newPlacement
		// An exit seen while the target is Fullscreen leaves awaitCompletion suspended until the
		// caller's timeout.
		if (targetPlacement == newPlacement) {
			completion.complete(Unit)
		}
		placements.tryEmit(newPlacement)
	}

	override fun close() {
		fullScreenUtilsClass
			.getMethod(
				"removeFullScreenListenerFrom",
				Window::class.java,
				fullScreenListenerClass,
			).invoke(null, window, listenerProxy)
	}
}
