/*
 * Holds fixed Compose content lambdas with Chinese labels for the feedback dialog. Each one is
 * created once when the object initializes, so callers get the same lambda instance on every
 * recomposition. Button slots use a RowScope receiver, which suits button content. Titles and the
 * input hint take no receiver, and the empty-list hint takes LazyItemScope. Every lambda only
 * renders text through MobileCompatibleText, except emptyContent.
 */
package dzx.chan.client.feedback

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.chan.client.mobile.MobileCompatibleText

/**
 * 反馈对话框中复用的 Composable 文案槽位。
 */
internal object FeedbackDialogSingletons {

    val backToListButton: @Composable RowScope.() -> Unit = {
        MobileCompatibleText("返回反馈列表")
    }

    val refreshButton: @Composable RowScope.() -> Unit = {
        MobileCompatibleText("刷新")
    }

    /**
     * The labelMedium style is read from the current MaterialTheme when composed, so it follows
     * theme changes.
     */
    val myFeedbackTitle: @Composable () -> Unit = {
        MobileCompatibleText("我的反馈", style = MaterialTheme.typography.labelMedium)
    }

    val submitFeedbackLabel: @Composable () -> Unit = {
        MobileCompatibleText("提交反馈", style = MaterialTheme.typography.labelMedium)
    }

    /**
     * The LazyItemScope receiver lets this be used as a lazy list item's content; padding is 16.dp
     * on all sides.
     */
    val emptyFeedbackHint: @Composable LazyItemScope.() -> Unit = {
        MobileCompatibleText(
            "暂无反馈，欢迎提交使用问题或产品建议。",
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * Renders nothing, so it serves as a no-op slot.
     */
    val emptyContent: @Composable () -> Unit = {}

    val prevPageButton: @Composable RowScope.() -> Unit = {
        MobileCompatibleText("上一页")
    }

    val nextPageButton: @Composable RowScope.() -> Unit = {
        MobileCompatibleText("下一页")
    }

    /**
     * Shows the same label as backToListButton but is a separate instance.
     */
    val backToListFooterButton: @Composable RowScope.() -> Unit = {
        MobileCompatibleText("返回反馈列表")
    }

    val reloadButton: @Composable RowScope.() -> Unit = {
        MobileCompatibleText("重新加载")
    }

    val retrySyncButton: @Composable RowScope.() -> Unit = {
        MobileCompatibleText("重试同步已读")
    }

    val feedbackInputHint: @Composable () -> Unit = {
        MobileCompatibleText("请输入反馈内容")
    }

    val viewButton: @Composable RowScope.() -> Unit = {
        MobileCompatibleText("查看")
    }

    val closeButton: @Composable RowScope.() -> Unit = {
        MobileCompatibleText("关闭")
    }
}
