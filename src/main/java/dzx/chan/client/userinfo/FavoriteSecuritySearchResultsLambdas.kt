/*
 * Keeps one close icon for dismissing security search results, fixed at 18 dp, with a content
 * description naming what it closes for accessibility services.
 */
package dzx.chan.client.userinfo

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.ui.unit.dp

/**
 * FavoriteSecuritySearchResults 的 Composable lambda 类
 */
object FavoriteSecuritySearchResultsLambdas {
    val closeIconLambda: @androidx.compose.runtime.Composable () -> Unit = {
        androidx.compose.material3.Icon(
            Icons.Outlined.Close,
            contentDescription = "关闭证券搜索结果",
            modifier = androidx.compose.ui.Modifier.size(18.dp)
        )
    }
}
