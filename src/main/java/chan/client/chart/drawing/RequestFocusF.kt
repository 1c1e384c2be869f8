/*
 * Lets coroutine code request focus on this FocusRequester, visible within this file.
 */
package chan.client.chart.drawing

import androidx.compose.ui.focus.FocusRequester

private suspend fun FocusRequester.runSuspend() {
    requestFocus()
}
