/*
 * Groups a desktop title bar's height, title alignment, button style and visibility flag.
 */
package dzx.chan.client.win

import androidx.compose.ui.unit.Dp

data class DesktopTitleBarSpec(
  val height: Dp,
  val titleAlignment: TitleAlignment,
  val buttonStyle: ButtonStyle,
  val showTitleBar: Boolean,
)
