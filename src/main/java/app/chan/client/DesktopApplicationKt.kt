/*
 * Starts the desktop client: main sets rendering properties, handles the probe and smoke-test
 * flags, sets the calculation override and menu name, then runDesktopApplication starts Koin
 * before launching the Compose application.
 */
package app.chan.client

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.window.application
import dzx.chan.client.chart.enum.EngineOverride
import dzx.chan.client.enum.DesktopOsType
import kotlin.system.exitProcess
import org.koin.core.context.startKoin

fun main(args: Array<String>) {
    // The Skiko live-resize property is chosen per OS; other systems get null and nothing is set.
    val systemSuppliedRenderingProperty = when (DesktopOsType.current) {
        DesktopOsType.MacOS -> "skiko.rendering.macos.metalSynchronousLiveResize" to "false"
        DesktopOsType.Windows -> "skiko.rendering.windows.direct3DSynchronousLiveResize" to "true"
        else -> null
    }
    systemSuppliedRenderingProperty?.let { (name, value) ->
        if (System.getProperty(name) == null) {
            System.setProperty(name, value)
        }
    }
    if (args.firstOrNull() == "--desktop-render-probe") {
        DesktopRenderProbe.runProbe(args)
    }
    // Only an argument list of exactly this flag runs the smoke test; exit code is 0 on success,
    // or 1 after printing the stack trace.
    if (args.contentEquals(arrayOf("--desktop-package-smoke-test"))) {
        exitProcess(runCatching { DesktopPackageSmoke.run() }.onFailure { it.printStackTrace() }.isSuccess.let { if (it) 0 else 1 })
    }
    RendererSelector.configureRenderer(args)
    // Either source set to true, in any letter case, enables the override; absent values count as
    // false.
    val forceFull = System.getProperty("chan.calculation.forceFull")?.equals("true", ignoreCase = true) == true ||
        System.getenv("CHAN_FORCE_FULL_CALCULATION")?.equals("true", ignoreCase = true) == true
    EngineOverride.forceFull = forceFull
    applyAppleMenuName()
    runDesktopApplication {
        application {
            DesktopApplicationComposables.lambda(this)
        }
    }
}

internal fun runDesktopApplication(
    startDependencies: () -> Unit = {
        startKoin {
            modules(desktopModules())
        }
    },
    launchApplication: () -> Unit,
) {
    // Dependencies start first so the Koin context exists when the application composes.
    startDependencies()
    launchApplication()
}

@Composable
internal fun DesktopWindowPlatformInitialization(
    windowIdentity: Any,
    initialize: () -> Unit,
) {
    // Runs the initialization once per window identity.
    remember(windowIdentity) {
        initialize()
    }
}

internal fun applyAppleMenuName(
    setProperty: (String, String) -> Unit = { key, value -> System.setProperty(key, value) },
) {
    setProperty("apple.awt.application.name", "缠论智解")
}
