/*
 * Immutable state for one drawing scope: its document, a loading flag, four error flags, sync
 * check, guest count and prompt dismissal.
 */
package chan.client.chart.drawing

data class DrawingScopeState(
    val document: DrawingDocument = DrawingDocument(),
    val loading: Boolean = true,
    val localError: Boolean = false,
    val readError: Boolean = false,
    val networkError: Boolean = false,
    val dataError: Boolean = false,
    val syncChecked: Boolean = false,
    val guestCount: Int = 0,
    val guestPromptDismissed: Boolean = false,
)
