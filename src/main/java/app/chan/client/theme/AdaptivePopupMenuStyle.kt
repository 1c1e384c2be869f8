/*
 * Resolves popup menu styling during composition. Every getter reads
 * AdaptiveWindowLocals.LocalShortHeight and returns either the AppPopupStyle value or the Material
 * MenuDefaults counterpart. Each read consults the local again, so all five properties switch
 * together when it changes.
 */
package app.chan.client.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.MenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import dzx.chan.client.window.AdaptiveWindowLocals

// Uses the app popup styling when the window local is set, otherwise the Material menu defaults.
object AdaptivePopupMenuStyle {
    val shape: Shape
        @Composable get() = if (AdaptiveWindowLocals.LocalShortHeight.current) {
            AppPopupStyle.shape
        } else {
            MenuDefaults.shape
        }

    val containerColor: Color
        @Composable get() = if (AdaptiveWindowLocals.LocalShortHeight.current) {
            AppPopupStyle.containerColor
        } else {
            MenuDefaults.containerColor
        }

    /**
     * Only short-height windows get an outline. The other branch returns null rather than a
     * Material default.
     */
    val border: BorderStroke?
        @Composable get() = if (AdaptiveWindowLocals.LocalShortHeight.current) {
            AppPopupStyle.border
        } else {
            null
        }

    /**
     * In short-height windows this reuses the spacing values: 10.dp here and 20.dp for
     * shadowElevation below.
     */
    val tonalElevation: Dp
        @Composable get() = if (AdaptiveWindowLocals.LocalShortHeight.current) {
            AppPopupStyle.smallSpacing
        } else {
            MenuDefaults.TonalElevation
        }

    val shadowElevation: Dp
        @Composable get() = if (AdaptiveWindowLocals.LocalShortHeight.current) {
            AppPopupStyle.largeSpacing
        } else {
            MenuDefaults.ShadowElevation
        }
}
