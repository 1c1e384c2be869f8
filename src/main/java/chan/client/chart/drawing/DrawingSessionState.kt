/*
 * Session snapshot: account, its epoch, and each scope's state keyed by string.
 */
package chan.client.chart.drawing

data class DrawingSessionState(
    val account: String = "",
    val accountEpoch: Long = -1L,
    val scopes: Map<String, DrawingScopeState> = emptyMap(),
)
