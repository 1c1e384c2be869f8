/*
 * Supplies the fixed labels and icons of the favorite list screen as composable slot lambdas. Each
 * public property's getter wraps one private composable, so a caller passes the property where a
 * content slot is expected and the private function draws the text or icon. The two row actions
 * take a RowScope receiver; the rest take none. No state is held or shared.
 */
package dzx.chan.client.screen.favorite

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.VerticalAlignBottom
import androidx.compose.material.icons.outlined.VerticalAlignTop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.chan.client.mobile.MobileCompatibleText

/** Shared composable content used by the favorite list screen. */
internal object FavoriteListComposables {
    /**
     * Typed with a RowScope receiver so it fits a row content slot, and the lambda hands its
     * receiver to the helper as the argument.
     */
    val rowDeleteLambda: @Composable RowScope.() -> Unit
        get() = { rowDeleteContent(this) }

    val rowCancelLambda: @Composable RowScope.() -> Unit
        get() = { rowCancelContent(this) }

    val deleteSelectedLambda: @Composable () -> Unit
        get() = { deleteSelectedContent() }

    val setGroupLambda: @Composable () -> Unit
        get() = { setGroupContent() }

    val iconLambda: @Composable () -> Unit
        get() = { iconContent() }

    val filledIconLambda: @Composable () -> Unit
        get() = { filledIconContent() }

    val moveToTopLambda: @Composable () -> Unit
        get() = { moveToTopContent() }

    /**
     * Paired with moveToTopLambda: that one gives the text label and this one gives the icon for
     * the same action.
     */
    val moveToTopIconLambda: @Composable () -> Unit
        get() = { moveToTopIconContent() }

    val moveToBottomLambda: @Composable () -> Unit
        get() = { moveToBottomContent() }

    val moveToBottomIconLambda: @Composable () -> Unit
        get() = { moveToBottomIconContent() }

    val removeSelectedLambda: @Composable () -> Unit
        get() = { removeSelectedContent() }

    val removeSelectedIconLambda: @Composable () -> Unit
        get() = { removeSelectedIconContent() }

    @Composable
    private fun rowDeleteContent(scope: RowScope) {
        // The theme's error colour marks this as the destructive row action, unlike the plain
        // cancel label below.
        MobileCompatibleText(
            text = "删除",
            color = MaterialTheme.colorScheme.error,
        )
    }

    @Composable
    private fun rowCancelContent(scope: RowScope) {
        MobileCompatibleText(text = "取消")
    }

    @Composable
    private fun deleteSelectedContent() {
        MobileCompatibleText(text = "删除自选")
    }

    @Composable
    private fun setGroupContent() {
        Text(text = "设置分组")
    }

    @Composable
    private fun iconContent() {
        // A null content description gives the folder icon no spoken text, so nearby text must
        // carry its meaning; the filled variant below does the same.
        Icon(Icons.Outlined.Folder, contentDescription = null)
    }

    @Composable
    private fun filledIconContent() {
        Icon(Icons.Filled.Folder, contentDescription = null)
    }

    @Composable
    private fun moveToTopContent() {
        Text(text = "移到最前")
    }

    @Composable
    private fun moveToTopIconContent() {
        // The content description repeats the label drawn by moveToTopContent, so the icon-only
        // form still has spoken text; the bottom and remove icons follow this pattern.
        Icon(Icons.Outlined.VerticalAlignTop, "移到最前")
    }

    @Composable
    private fun moveToBottomContent() {
        Text(text = "移到最后")
    }

    @Composable
    private fun moveToBottomIconContent() {
        Icon(Icons.Outlined.VerticalAlignBottom, "移到最后")
    }

    @Composable
    private fun removeSelectedContent() {
        Text(text = "移出自选")
    }

    @Composable
    private fun removeSelectedIconContent() {
        Icon(Icons.Outlined.Delete, "移出自选")
    }
}
