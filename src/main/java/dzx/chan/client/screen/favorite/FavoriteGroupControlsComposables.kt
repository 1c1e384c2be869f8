/*
 * Builds and caches the composable button and icon contents used by the favorite-group controls.
 * Each getter creates its lambda the first time it is called, stores it in a private field of this
 * singleton object, and returns that same lambda on every later call. Each lambda only forwards to
 * a private composable that draws one icon or one Chinese text label. Most getters return lambdas
 * with a RowScope receiver, which suits row-style slots such as a Material 3 Button's content. The
 * rest take no receiver, for slots outside a row.
 */
package dzx.chan.client.screen.favorite

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.chan.client.mobile.MobileCompatibleText

/**
 * 收藏夹分组控制 composable 工厂对象。
 * 提供各种按钮、图标等可复用 composable lambda 的缓存实例。
 */
object FavoriteGroupControlsComposables {

    /**
     * Each field stays null until its getter runs once; after that it keeps the same lambda for as
     * long as the object lives, and nothing resets it.
     */
    private var iconLambda: (@Composable RowScope.() -> Unit)? = null
    private var manageGroupLambda: (@Composable () -> Unit)? = null
    private var outlinedIconLambda: (@Composable () -> Unit)? = null
    private var clearFilterLambda: (@Composable RowScope.() -> Unit)? = null
    private var applyLambda: (@Composable RowScope.() -> Unit)? = null
    private var selectAllLambda: (@Composable RowScope.() -> Unit)? = null
    private var adjustGroupLambda: (@Composable RowScope.() -> Unit)? = null
    private var renameLambda: (@Composable RowScope.() -> Unit)? = null
    private var deleteLambda: (@Composable RowScope.() -> Unit)? = null
    private var cancelLambda: (@Composable RowScope.() -> Unit)? = null
    private var confirmLambda: (@Composable RowScope.() -> Unit)? = null
    /**
     * This is kept apart from cancelLambda even though both show the same label, so the two
     * getters return different lambda objects.
     */
    private var cancelDialogLambda: (@Composable RowScope.() -> Unit)? = null
    /**
     * This has no RowScope receiver, like manageGroupLambda and outlinedIconLambda, so it can go
     * into slots that do not provide a row scope.
     */
    private var batchAdjustLambda: (@Composable () -> Unit)? = null

    /**
     * Every getter follows the same steps: check the field, create and store the lambda if it is
     * null, then return the field. Returning one reference each time lets Compose see an identical
     * parameter from one recomposition to the next.
     */
    fun getIconLambda(): @Composable RowScope.() -> Unit {
        if (iconLambda == null) {
            iconLambda = { iconContent() }
        }
        return iconLambda!!
    }

    /**
     * The return type has no receiver, so this content can be passed where a plain composable is
     * expected rather than row content.
     */
    fun getManageGroupLambda(): @Composable () -> Unit {
        if (manageGroupLambda == null) {
            manageGroupLambda = { manageGroupContent() }
        }
        return manageGroupLambda!!
    }

    fun getOutlinedIconLambda(): @Composable () -> Unit {
        if (outlinedIconLambda == null) {
            outlinedIconLambda = { outlinedIconContent() }
        }
        return outlinedIconLambda!!
    }

    fun getClearFilterLambda(): @Composable RowScope.() -> Unit {
        if (clearFilterLambda == null) {
            clearFilterLambda = { clearFilterContent() }
        }
        return clearFilterLambda!!
    }

    fun getApplyLambda(): @Composable RowScope.() -> Unit {
        if (applyLambda == null) {
            applyLambda = { applyContent() }
        }
        return applyLambda!!
    }

    fun getSelectAllLambda(): @Composable RowScope.() -> Unit {
        if (selectAllLambda == null) {
            selectAllLambda = { selectAllContent() }
        }
        return selectAllLambda!!
    }

    fun getAdjustGroupLambda(): @Composable RowScope.() -> Unit {
        if (adjustGroupLambda == null) {
            adjustGroupLambda = { adjustGroupContent() }
        }
        return adjustGroupLambda!!
    }

    fun getRenameLambda(): @Composable RowScope.() -> Unit {
        if (renameLambda == null) {
            renameLambda = { renameContent() }
        }
        return renameLambda!!
    }

    fun getDeleteLambda(): @Composable RowScope.() -> Unit {
        if (deleteLambda == null) {
            deleteLambda = { deleteContent() }
        }
        return deleteLambda!!
    }

    fun getCancelLambda(): @Composable RowScope.() -> Unit {
        if (cancelLambda == null) {
            cancelLambda = { cancelContent() }
        }
        return cancelLambda!!
    }

    fun getConfirmLambda(): @Composable RowScope.() -> Unit {
        if (confirmLambda == null) {
            confirmLambda = { confirmContent() }
        }
        return confirmLambda!!
    }

    /**
     * This returns its own cached lambda, separate from getCancelLambda, though both render the
     * same text.
     */
    fun getCancelDialogLambda(): @Composable RowScope.() -> Unit {
        if (cancelDialogLambda == null) {
            cancelDialogLambda = { cancelDialogContent() }
        }
        return cancelDialogLambda!!
    }

    fun getBatchAdjustLambda(): @Composable () -> Unit {
        if (batchAdjustLambda == null) {
            batchAdjustLambda = { batchAdjustContent() }
        }
        return batchAdjustLambda!!
    }

    /**
     * The check mark is fixed at 18 dp. Its null contentDescription means accessibility services
     * treat it as decorative.
     */
    @Composable
    private fun RowScope.iconContent() {
        androidx.compose.material3.Icon(
            androidx.compose.material.icons.Icons.Filled.Check,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }

    @Composable
    private fun manageGroupContent() {
        // The label means "Manage groups".
        MobileCompatibleText("管理分组")
    }

    /**
     * No size modifier is set, so the folder icon uses Icon's default size, unlike the 18 dp check
     * mark above.
     */
    @Composable
    private fun outlinedIconContent() {
        androidx.compose.material3.Icon(
            androidx.compose.material.icons.Icons.Outlined.Folder,
            contentDescription = null,
        )
    }

    @Composable
    private fun RowScope.clearFilterContent() {
        MobileCompatibleText("清除筛选")
    }

    @Composable
    private fun RowScope.applyContent() {
        MobileCompatibleText("应用")
    }

    @Composable
    private fun RowScope.selectAllContent() {
        // The label reads "Select all current", i.e. select everything that is currently shown.
        MobileCompatibleText("全选当前")
    }

    @Composable
    private fun RowScope.adjustGroupContent() {
        MobileCompatibleText("调整分组")
    }

    @Composable
    private fun RowScope.renameContent() {
        MobileCompatibleText("改名")
    }

    @Composable
    private fun RowScope.deleteContent() {
        MobileCompatibleText("删除")
    }

    @Composable
    private fun RowScope.cancelContent() {
        MobileCompatibleText("取消")
    }

    @Composable
    private fun RowScope.confirmContent() {
        MobileCompatibleText("确认")
    }

    /**
     * Same "Cancel" text as cancelContent, reached through a separate function and lambda.
     */
    @Composable
    private fun RowScope.cancelDialogContent() {
        MobileCompatibleText("取消")
    }

    /**
     * The label means "Batch adjust groups". There is no RowScope receiver, matching
     * batchAdjustLambda's type.
     */
    @Composable
    private fun batchAdjustContent() {
        MobileCompatibleText("批量调整分组")
    }
}
