package chan.client.chart.drawing

/**
 * Every call is made for the account; both reads are keyed by the scope's wire key. A null result
 * is a transport or server failure.
 */
interface DrawingRepository {
    suspend fun fetchVersion(account: String, scope: String): DrawingVersionResponse?
    suspend fun fetchDrawings(account: String, scope: String): DrawingListResponse?
    suspend fun submitMutation(account: String, mutation: DrawingMutation): DrawingMutationResponse?
}

/** The name DrawingSync reads the repository under. */
typealias AccessChecker = DrawingRepository
