package chan.client.chart.drawing

/**
 * Every call takes the access token; both reads are keyed by scopeKey.
 */
internal interface DrawingRepository {
    suspend fun fetchVersion(accessToken: String, scopeKey: String): DrawingVersionResponse
    suspend fun fetchList(accessToken: String, scopeKey: String): DrawingListResponse
    suspend fun applyMutation(accessToken: String, payload: DrawingMutation): DrawingMutationResponse
}
