package dzx.chan.client.ui.widget

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/** A vertical gap of this height. */
@Composable
fun Dp.space() = Spacer(Modifier.height(this))

/** A horizontal gap of this width. */
@Composable
fun Dp.widthSpace() = Spacer(Modifier.width(this))
