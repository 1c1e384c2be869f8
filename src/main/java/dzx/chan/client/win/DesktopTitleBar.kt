/*
 * Draws a custom desktop window title bar in Compose, with height, title placement, caption-button
 * style and visibility chosen by operating-system type. DesktopTitleBar takes one of two paths. On
 * Windows with the native frame enabled, it wraps the content in ProvideWindowSpotContainer and
 * tags the drag area and each caption button with a windowFrameItem key and number. Otherwise the
 * drag area is a WindowDblClickDraggableArea and the buttons are plain clickables. Every caption
 * button acts directly on the shared WindowState or on the AWT window behind the scope.
 */
package dzx.chan.client.win

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState

import pellania.composeapp.generated.resources.Res
import pellania.composeapp.generated.resources.logo_48

import dzx.chan.client.constant.ColorConstant
import dzx.chan.client.enum.DesktopOsType
import dzx.chan.client.win.icons.Copy
import dzx.chan.client.win.icons.DiagonalStrike
import dzx.chan.client.win.icons.HorizontalBar
import dzx.chan.client.win.icons.IconCatalog
import dzx.chan.client.win.icons.SquareFrame

import java.awt.event.WindowEvent

import org.jetbrains.compose.resources.painterResource

/**
 * Unknown shares the Windows layout, and because `when` is used as an expression it must cover
 * every DesktopOsType value.
 */
fun createTitleBarSpec(type: DesktopOsType): DesktopTitleBarSpec {
    return when (type) {
        DesktopOsType.Linux -> DesktopTitleBarSpec(
            height = 40.dp,
            titleAlignment = TitleAlignment.Center,
            buttonStyle = ButtonStyle.Linux,
            showTitleBar = true
        )

        // With showTitleBar false, DesktopTitleBar returns before drawing anything, so the height
        // and button style here have no effect in this file.
        DesktopOsType.MacOS -> DesktopTitleBarSpec(
            height = 0.dp,
            titleAlignment = TitleAlignment.Start,
            buttonStyle = ButtonStyle.Windows,
            showTitleBar = false
        )

        DesktopOsType.Windows, DesktopOsType.Unknown -> DesktopTitleBarSpec(
            height = 40.dp,
            titleAlignment = TitleAlignment.Start,
            buttonStyle = ButtonStyle.Windows,
            showTitleBar = true
        )
    }
}

@Composable
fun FrameWindowScope.DesktopTitleBar(
    state: WindowState,
    osType: DesktopOsType,
    title: String,
    modifier: Modifier = Modifier
) {
    // Keyed on osType, the spec is rebuilt only when the OS type changes, not on every
    // recomposition.
    val spec = remember(osType) { createTitleBarSpec(osType) }
    if (!spec.showTitleBar) {
        return
    }
    // Both conditions must hold, so Linux and Unknown take the fallback path even when the native
    // frame is enabled.
    val useNativeWindowHitSpots = osType == DesktopOsType.Windows && Platform.DrawingButtons.isNativeFrameEnabled()
    if (useNativeWindowHitSpots) {
        ProvideWindowSpotContainer(
            window = window,
            windowState = state,
            context = this
        ) {
            // The labelled receiver passes DesktopTitleBar's FrameWindowScope, whatever receiver
            // the container's lambda itself provides.
            DesktopTitleBarContent(
                scope = this@DesktopTitleBar,
                state = state,
                spec = spec,
                appTitle = title,
                useNativeWindowHitSpots = true,
                modifier = modifier
            )
        }
        // Returning here keeps the fallback call below from drawing a second title bar.
        return
    }
    DesktopTitleBarContent(
        scope = this,
        state = state,
        spec = spec,
        appTitle = title,
        useNativeWindowHitSpots = false,
        modifier = modifier
    )
}

@Composable
private fun DesktopTitleBarContent(
    scope: FrameWindowScope,
    state: WindowState,
    spec: DesktopTitleBarSpec,
    appTitle: String,
    useNativeWindowHitSpots: Boolean,
    modifier: Modifier
) {
    // Read once here, outside drawBehind, so the draw lambda only captures a plain Color value.
    val dividerColor = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f)
    val titleColor = MaterialTheme.colorScheme.onSurface
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(spec.height)
            .background(ColorConstant.getWindowTitleBarBackgroundColor())
            // 1px divider along the bottom edge
            .drawBehind {
                // The line is drawn at height minus one pixel so the 1px stroke stays inside the
                // box. For example, an 80px-tall bar gets its line at y = 79.
                drawLine(
                    color = dividerColor,
                    start = Offset(0f, size.height - 1f),
                    end = Offset(size.width, size.height - 1f),
                    strokeWidth = 1f
                )
            },
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) gives the drag region all width left after the caption buttons are
            // measured, which pins the buttons to the right edge.
            val dragModifier = Modifier
                .weight(1f)
                .fillMaxHeight()
            if (useNativeWindowHitSpots) {
                // On the native path the brand sits inside the tagged area, so the whole region,
                // logo included, is registered under one key and number.
                Box(
                    modifier = dragModifier.windowFrameItem("desktop-title-bar-drag-area", 6, scope)
                ) {
                    // The title appears next to the logo only for Start alignment. Center
                    // alignment is drawn separately after the Row.
                    DesktopBrand(
                        showTitle = spec.titleAlignment == TitleAlignment.Start,
                        appTitle = appTitle,
                        titleColor = titleColor,
                        modifier = Modifier.align(Alignment.CenterStart)
                    )
                }
            } else {
                // Without native hit spots, dragging and double-click handling come from
                // WindowDblClickDraggableArea, which is given the WindowState.
                scope.WindowDblClickDraggableArea(
                    state = state,
                    modifier = dragModifier,
                    content = {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            DesktopBrand(
                                showTitle = spec.titleAlignment == TitleAlignment.Start,
                                appTitle = appTitle,
                                titleColor = titleColor
                            )
                        }
                    }
                )
            }

            DesktopCaptionButtons(
                scope = scope,
                state = state,
                buttonStyle = spec.buttonStyle,
                useNativeWindowHitSpots = useNativeWindowHitSpots
            )
        }

        // The centered title is a child of the outer Box, not the Row, so it is centered on the
        // full bar width, button area included. Because it is composed after the Row, it draws on
        // top of it.
        if (spec.titleAlignment == TitleAlignment.Center) {
            Text(
                modifier = Modifier.align(Alignment.Center),
                text = appTitle,
                color = titleColor,
                style = MaterialTheme.typography.labelMedium.copy(
                    fontWeight = FontWeight.SemiBold
                )
            )
        }
    }
}

@Composable
private fun DesktopBrand(
    showTitle: Boolean,
    appTitle: String,
    titleColor: Color,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The logo is a fixed 22dp, so it fits the 40dp bar with room to spare.
        Image(
            painter = painterResource(Res.drawable.logo_48),
            contentDescription = "缠论智解 LOGO",
            modifier = Modifier.size(22.dp)
        )
        // The spacer exists only alongside the title, so a logo-only brand has no trailing gap.
        if (showTitle) {
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = appTitle,
                color = titleColor,
                style = MaterialTheme.typography.labelMedium.copy(
                    fontWeight = FontWeight.SemiBold
                )
            )
        }
    }
}

@Composable
private fun DesktopCaptionButtons(
    scope: FrameWindowScope,
    state: WindowState,
    buttonStyle: ButtonStyle,
    useNativeWindowHitSpots: Boolean
) {
    Row(
        modifier = Modifier.fillMaxHeight(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Buttons are laid out left to right as minimize, maximize or restore, then close, each
        // with its own key and number for windowFrameItem.
        DesktopCaptionButton(
            scope = scope,
            key = "desktop-window-minimize",
            hitSpot = 2,
            icon = IconCatalog.HorizontalBar,
            contentDescription = "最小化窗口",
            buttonStyle = buttonStyle,
            useNativeWindowHitSpots = useNativeWindowHitSpots,
            onClick = { state.isMinimized = true }
        )
        // Both the icon and the description read state.placement, so they switch between the
        // restore and maximize forms on the next recomposition after the placement changes.
        DesktopCaptionButton(
            scope = scope,
            key = "desktop-window-maximize",
            hitSpot = 3,
            icon = if (state.placement == WindowPlacement.Maximized) {
                IconCatalog.Copy
            } else {
                IconCatalog.SquareFrame
            },
            contentDescription = if (state.placement == WindowPlacement.Maximized) "恢复窗口" else "最大化窗口",
            buttonStyle = buttonStyle,
            useNativeWindowHitSpots = useNativeWindowHitSpots,
            onClick = {
                state.placement = if (state.placement == WindowPlacement.Maximized) {
                    // Only Maximized goes back to Floating. Every other placement, including
                    // Fullscreen, becomes Maximized.
                    WindowPlacement.Floating
                } else {
                    WindowPlacement.Maximized
                }
            }
        )
        // Close dispatches WINDOW_CLOSING instead of disposing the window, so whatever handles a
        // close request on that window decides the outcome.
        DesktopCaptionButton(
            scope = scope,
            key = "desktop-window-close",
            hitSpot = 4,
            icon = IconCatalog.DiagonalStrike,
            contentDescription = "关闭窗口",
            buttonStyle = buttonStyle,
            isCloseButton = true,
            useNativeWindowHitSpots = useNativeWindowHitSpots,
            onClick = { scope.window.dispatchEvent(WindowEvent(scope.window, WindowEvent.WINDOW_CLOSING)) }
        )
        // The Linux style adds a 6dp gap so the last round button does not touch the window edge.
        if (buttonStyle == ButtonStyle.Linux) {
            Spacer(modifier = Modifier.width(6.dp))
        }
    }
}

@Composable
private fun DesktopCaptionButton(
    scope: FrameWindowScope,
    key: String,
    hitSpot: Int,
    icon: ImageVector,
    contentDescription: String,
    buttonStyle: ButtonStyle,
    isCloseButton: Boolean = false,
    useNativeWindowHitSpots: Boolean,
    onClick: () -> Unit
) {
    // Hover is tracked per button from the pointer Enter and Exit events below and is kept across
    // recompositions.
    var isHovered by remember { mutableStateOf(false) }
    val isWindowFocused = isWindowFocused()
    // Windows-style buttons are wide rectangles filling the bar height. Linux-style buttons are
    // 36dp cells holding a smaller circle.
    val buttonWidth = if (buttonStyle == ButtonStyle.Windows) 46.dp else 36.dp
    val shape: Shape = if (buttonStyle == ButtonStyle.Windows) {
        RectangleShape
    } else {
        CircleShape
    }
    // Windows buttons are invisible until hovered, while Linux circles always show a translucent
    // fill.
    val idleBackgroundColor = if (buttonStyle == ButtonStyle.Windows) {
        Color.Transparent
    } else {
        MaterialTheme.colorScheme.surfaceContainerHighest.copy(alpha = 0.72f)
    }
    // The close check comes first, so the close button gets the same fixed hover color in both
    // styles, independent of the theme.
    val hoverBackgroundColor = when {
        isCloseButton -> Color(0xFFC42B1C)
        buttonStyle == ButtonStyle.Windows -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.09f)
        else -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.14f)
    }
    // Hover changes animate instead of jumping, and backgroundColor.value is read below so the box
    // redraws as the color moves.
    val backgroundColor = animateColorAsState(
        targetValue = if (isHovered) hoverBackgroundColor else idleBackgroundColor,
        label = "desktop-caption-background"
    )
    val iconTint = animateColorAsState(
        targetValue = when {
            isCloseButton && isHovered -> Color.White
            else -> {
                // An unfocused window dims its icons to 55% alpha, but hovering restores full
                // alpha. So unfocused and idle gives 0.55, and unfocused and hovered gives 1.
                val unfocusAlpha = if (!isWindowFocused && !isHovered) {
                    0.55f
                } else {
                    1f
                }
                MaterialTheme.colorScheme.onSurface.copy(alpha = unfocusAlpha)
            }
        },
        label = "desktop-caption-icon"
    )
    // windowFrameItem is chained only on the native path, after the hover and click handlers. On
    // the fallback path, `then(Modifier)` adds nothing.
    val buttonModifier = Modifier
        .width(buttonWidth)
        .fillMaxHeight()
        .onPointerEvent(PointerEventType.Enter) { isHovered = true }
        .onPointerEvent(PointerEventType.Exit) { isHovered = false }
        .clickable(role = Role.Button, onClick = onClick)
        .then(
            if (useNativeWindowHitSpots) {
                Modifier.windowFrameItem(key, hitSpot, scope)
            } else {
                Modifier
            }
        )
    Box(
        modifier = buttonModifier,
        contentAlignment = Alignment.Center
    ) {
        // The Windows style fills the whole cell with the hover color. The Linux style draws a
        // 28dp clipped circle centered in its 36dp cell, leaving 4dp on each side.
        Box(
            modifier = if (buttonStyle == ButtonStyle.Windows) {
                Modifier
                    .fillMaxSize()
                    .background(backgroundColor.value)
            } else {
                Modifier
                    .size(28.dp)
                    .clip(shape)
                    .background(backgroundColor.value)
            },
            contentAlignment = Alignment.Center
        ) {
            // The close glyph is drawn 1dp larger than the others.
            Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                modifier = Modifier.size(if (isCloseButton) 11.dp else 10.dp),
                tint = iconTint.value
            )
        }
    }
}
