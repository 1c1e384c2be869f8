package dzx.chan.client.win.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/** Receiver of the caption-button glyphs, read as IconCatalog.HorizontalBar and so on. */
object IconCatalog

/** Minimise: one horizontal stroke. */
val IconCatalog.HorizontalBar: ImageVector by lazy {
    captionIcon("HorizontalBar") {
        moveTo(0f, 5f); lineTo(10f, 5f)
    }
}

/** Maximise: a square outline. */
val IconCatalog.SquareFrame: ImageVector by lazy {
    captionIcon("SquareFrame") {
        moveTo(0.5f, 0.5f); lineTo(9.5f, 0.5f); lineTo(9.5f, 9.5f); lineTo(0.5f, 9.5f); close()
    }
}

/** Restore: a front square with a second one showing behind its top-right corner. */
val IconCatalog.Copy: ImageVector by lazy {
    captionIcon("Copy") {
        moveTo(0.5f, 2.5f); lineTo(7.5f, 2.5f); lineTo(7.5f, 9.5f); lineTo(0.5f, 9.5f); close()
        moveTo(2.5f, 2.5f); lineTo(2.5f, 0.5f); lineTo(9.5f, 0.5f); lineTo(9.5f, 7.5f); lineTo(7.5f, 7.5f)
    }
}

/** Close: two crossing diagonals. */
val IconCatalog.DiagonalStrike: ImageVector by lazy {
    captionIcon("DiagonalStrike") {
        moveTo(0f, 0f); lineTo(10f, 10f)
        moveTo(10f, 0f); lineTo(0f, 10f)
    }
}

// 10x10 stroke glyphs; Icon tints them, so the stroke colour only needs to be opaque.
private fun captionIcon(name: String, pathBuilder: PathBuilder.() -> Unit): ImageVector =
    ImageVector.Builder(name, 10.dp, 10.dp, 10f, 10f)
        .path(stroke = SolidColor(Color.Black), strokeLineWidth = 1f, pathBuilder = pathBuilder)
        .build()
