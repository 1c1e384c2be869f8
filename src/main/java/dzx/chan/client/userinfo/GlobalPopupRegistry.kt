/*
 * Collects named composable popups in registration order, each with a flag for dismissing on back.
 */
package dzx.chan.client.userinfo

import androidx.compose.runtime.Composable

class GlobalPopupRegistry {
    class PopupEntry(
        val name: String,
        val dismissOnBack: Boolean,
        val content: @Composable () -> Unit
    )

    private val entries = ArrayList<PopupEntry>()

    /**
     * Returns the backing list itself, so later registrations show up in it.
     */
    fun getEntries(): List<PopupEntry> = entries

    fun register(name: String, dismissOnBack: Boolean, content: @Composable () -> Unit) {
        // A duplicate name throws IllegalArgumentException, so each name maps to at most one
        // entry.
        require(entries.none { it.name == name }) { "全局弹窗注册名称重复：$name" }
        entries.add(PopupEntry(name, dismissOnBack, content))
    }
}
