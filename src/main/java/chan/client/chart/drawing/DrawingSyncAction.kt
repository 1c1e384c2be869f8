package chan.client.chart.drawing

/**
 * Syncs using the source's account and epoch; scope passes through unchanged.
 */
private suspend fun DrawingSync.syncSource(source: DrawingIdentity, scope: DrawingScope) {
    syncThroughMutex(source.account, scope, source.epoch)
}
