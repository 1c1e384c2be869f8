/*
 * Holds composable lambdas built once and reused as content slots. Most of them show a fixed label
 * through MobileCompatibleText. The lambdas with a RowScope receiver fit row-style content slots
 * such as button bodies. emptyMessagesText needs a LazyItemScope, so it can only be placed as an
 * item of a lazy list.
 */
package dzx.chan.client.message

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import app.chan.client.mobile.MobileCompatibleText

internal object ComposableSingletons {
    /**
     * Because this is a val on an object, every caller gets the same lambda instance instead of
     * building a new one.
     */
    val refreshText: @Composable (RowScope.() -> Unit) = @Composable {
        MobileCompatibleText(
            text = "\u5237\u65b0"
        )
    }

    /**
     * This is the only slot that sets its own padding and colour. The 16.dp padding and the
     * onSurfaceVariant theme colour style it as a placeholder line.
     */
    val emptyMessagesText: @Composable (LazyItemScope.() -> Unit) = @Composable {
        MobileCompatibleText(
            text = "\u6682\u65e0\u6d88\u606f",
            modifier = androidx.compose.ui.Modifier.padding(
                16.dp
            ),
            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Draws nothing; use it where a slot must be filled but should stay blank.
     */
    val emptyContent: @Composable (() -> Unit) = @Composable { }

    val previousPageText: @Composable (RowScope.() -> Unit) = @Composable {
        MobileCompatibleText(
            text = "\u4e0a\u4e00\u9875"
        )
    }

    val nextPageText: @Composable (RowScope.() -> Unit) = @Composable {
        MobileCompatibleText(
            text = "\u4e0b\u4e00\u9875"
        )
    }

    val backToListText: @Composable (RowScope.() -> Unit) = @Composable {
        MobileCompatibleText(
            text = "\u8fd4\u56de\u6d88\u606f\u5217\u8868"
        )
    }

    val reloadText: @Composable (RowScope.() -> Unit) = @Composable {
        MobileCompatibleText(
            text = "\u91cd\u65b0\u52a0\u8f7d"
        )
    }

    val retryReadSyncText: @Composable (RowScope.() -> Unit) = @Composable {
        MobileCompatibleText(
            text = "\u91cd\u8bd5\u540c\u6b65\u5df2\u8bfb"
        )
    }

    val closeText: @Composable (RowScope.() -> Unit) = @Composable {
        MobileCompatibleText(
            text = "\u5173\u95ed"
        )
    }

    val closeImageText: @Composable (RowScope.() -> Unit) = @Composable {
        MobileCompatibleText(
            text = "\u5173\u95ed\u5927\u56fe"
        )
    }

    val imageLoadFailedText: @Composable (RowScope.() -> Unit) = @Composable {
        MobileCompatibleText(
            text = "\u56fe\u7247\u52a0\u8f7d\u5931\u8d25\uff0c\u70b9\u51fb\u91cd\u8bd5"
        )
    }
}
