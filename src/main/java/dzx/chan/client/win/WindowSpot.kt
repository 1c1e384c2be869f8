/*
 * Gathers the window-relative rectangles of composables marked with windowFrameItem and passes
 * them to the native window as hit spots. ProvideWindowSpotContainer owns a state map, exposes it
 * through a composition local and measures its content height. Each windowFrameItem measures its
 * composable's position and registers it in that map under its key until disposed. When the map,
 * content height, window or sizes change, an effect shifts every rectangle horizontally and hands
 * the result, with the content height, to Platform.DrawingButtons if that reports support. Any
 * windowFrameItem must sit inside the container, or reading the local throws.
 */
package dzx.chan.client.win

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import java.awt.Rectangle
import java.awt.Shape

/**
 * Maps each registered key to its rectangle in dp units and its integer spot id; there is no
 * default, so reading it outside ProvideWindowSpotContainer fails.
 */
private val LocalWindowHitSpots =
  compositionLocalOf<MutableMap<Any, Pair<Rectangle, Int>>> {
    error("LocalWindowHitSpots not provided")
  }

/**
 * Only a ComposeWindow is changed; any other window type is left as it is.
 */
private fun java.awt.Window.applyPlacement(p: WindowPlacement) {
  (this as? ComposeWindow)?.placement = p
}

@Composable
private fun FrameWindowScope.getCurrentWindowSize(): DpSize {
  // Seeded from the window's pixel width and height taken as dp values, then refreshed by the
  // resize listener below.
  var size by remember { mutableStateOf(DpSize(window.width.dp, window.height.dp)) }
  DisposableEffect(window) {
    val listener =
      object : java.awt.event.ComponentAdapter() {
        override fun componentResized(e: java.awt.event.ComponentEvent?) {
          size = DpSize(window.width.dp, window.height.dp)
        }
      }
    window.addComponentListener(listener)
    // Removing the listener on dispose or when the window changes stops a previous window from
    // writing into this state.
    onDispose { window.removeComponentListener(listener) }
  }
  return size
}

@Composable
private fun Modifier.onPositionInRect(context: FrameWindowScope, onChange: (Rectangle) -> Unit) =
  composed {
    val density = LocalDensity.current
    onGloballyPositioned { coordinates ->
      val position = coordinates.positionInWindow()
      val size = coordinates.size
      // Coordinates arrive in pixels; toRectangle converts them to dp and truncates, so x of 301
      // px at density 2 becomes 150.
      val rect = position.toRectangle(size.width, size.height, density)
      onChange(rect)
    }
  }

private fun Offset.toRectangle(width: Int, height: Int, density: Density) =
  with(density) {
    Rectangle(
      x.toDp().value.toInt(),
      y.toDp().value.toInt(),
      width.toDp().value.toInt(),
      height.toDp().value.toInt(),
    )
  }

private fun java.awt.Window.applyHitSpots(hitSpots: Map<Shape, Int>, i: Int) {
  Platform.DrawingButtons.setFlag(this, true)
  Platform.DrawingButtons.setInt(this, i)
  Platform.DrawingButtons.setHitSpots(this, hitSpots)
}

@Composable
fun ProvideWindowSpotContainer(
  window: java.awt.Window,
  windowState: WindowState,
  context: FrameWindowScope,
  content: @Composable () -> Unit,
) {
  val density = LocalDensity.current
  val currentWindowSize = context.getCurrentWindowSize()
  val windowInfo = LocalWindowInfo.current
  val containerSizeDp =
    with(density) {
      DpSize(windowInfo.containerSize.width.toDp(), windowInfo.containerSize.height.toDp())
    }

  val hitSpots = remember { mutableStateMapOf<Any, Pair<Rectangle, Int>>() }
  // A plain copy, so the effect key compares map contents and the effect restarts whenever any
  // entry is added, changed or removed.
  val currentHitSpots = hitSpots.toMap()
  var contentHeight by remember { mutableStateOf(0) }
  // Resets to true whenever the window changes, so the placement step below runs once per window.
  var firstUpdate by remember(window) { mutableStateOf(true) }

  LaunchedEffect(currentHitSpots, contentHeight, window, currentWindowSize, containerSizeDp) {
    if (Platform.DrawingButtons.isSupported()) {
      // Shift the hit spots horizontally by half the difference between window and container width.
      val xShift = ((currentWindowSize - containerSizeDp) / 2).width.value.toInt()
      val shifted: Map<Shape, Int> =
        currentHitSpots.values.associate { (rect, id) ->
          Rectangle(rect.x + xShift, rect.y, rect.width, rect.height) to id
        }
      // On the first pass the current placement is read before the hit spots are applied and set
      // again afterwards.
      if (firstUpdate) {
        val placement = windowState.placement
        window.applyHitSpots(shifted, contentHeight)
        window.applyPlacement(placement)
        firstUpdate = false
      } else {
        window.applyHitSpots(shifted, contentHeight)
      }
    }
  }

  CompositionLocalProvider(LocalWindowHitSpots provides hitSpots) {
    Box(
      modifier =
        Modifier.onGloballyPositioned { coordinates ->
          contentHeight = with(density) { coordinates.size.height.toDp().value.toInt() }
        }
    ) {
      content()
    }
  }
}

@Composable
fun Modifier.windowFrameItem(key: Any, spot: Int, context: FrameWindowScope) = composed {
  // Keyed on key, so a new key starts with no rectangle and nothing registered.
  var rect by remember(key) { mutableStateOf<Rectangle?>(null) }
  val hitSpots = LocalWindowHitSpots.current
  DisposableEffect(rect, key) {
    val rect = rect
    if (rect != null) {
      // A later item using the same key overwrites this entry, and disposing either one removes
      // the key.
      hitSpots[key] = rect to spot
      onDispose { hitSpots.remove(key) }
    } else {
      // Nothing has been measured yet, so there is nothing to register or remove.
      onDispose {}
    }
  }
  // Each new position replaces rect, which restarts the effect above and registers the entry
  // again.
  onPositionInRect(context) { r -> rect = r }
}
