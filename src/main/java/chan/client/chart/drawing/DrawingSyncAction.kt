/*
 * Syncs one source by passing its account and epoch with the scope to syncDrawing.
 */
package chan.client.chart.drawing

internal suspend fun DrawingSync.syncSource(source: DrawingIdentity, scope: DrawingScope) {
    syncDrawing(source.account, scope, source.epoch)
}
