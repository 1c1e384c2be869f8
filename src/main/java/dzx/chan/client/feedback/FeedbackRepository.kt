/*
 * Wraps the feedback endpoints as suspend calls that keep no state. Each call passes the caller's
 * token to apiCall and unwraps the result with getOrThrow, so a failed request surfaces as an
 * exception in the calling coroutine.
 */
package dzx.chan.client.feedback

import chan.client.api.ApiPaths
import chan.client.api.apiCall
import dzx.chan.client.api.data.FeedbackDetail
import dzx.chan.client.api.data.FeedbackPage
import dzx.chan.client.api.data.FeedbackReadRequest
import dzx.chan.client.api.data.FeedbackSummary
import dzx.chan.client.api.data.UserFeedbackCommitRequest

/** Who the feedback calls are made for. */
data class FeedbackSession(val account: String, val accessToken: String)

/**
 * The feedback calls (api-surface.md §2.11), each with the session's token; a failure throws with
 * the server's message.
 */
class FeedbackRepository {
    suspend fun getSummary(token: String): FeedbackSummary = apiCall<FeedbackSummary>(ApiPaths.FEEDBACK_SUMMARY, token = token).getOrThrow()

    /**
     * The page size is fixed at PAGE_SIZE, so page 3 becomes ?page=3&size=20.
     */
    suspend fun getPage(token: String, page: Int): FeedbackPage =
        apiCall<FeedbackPage>("${ApiPaths.FEEDBACK_PAGE}?page=$page&size=$PAGE_SIZE", token = token).getOrThrow()

    /**
     * The id replaces the {id} placeholder in the path exactly as given.
     */
    suspend fun getDetail(token: String, id: String): FeedbackDetail =
        apiCall<FeedbackDetail>(ApiPaths.FEEDBACK_DETAIL.replace("{id}", id), token = token).getOrThrow()

    /**
     * Sends the reply sequence to mark read through, and returns the summary the server answers
     * with.
     */
    suspend fun markRead(token: String, id: String, throughReplySeq: Long): FeedbackSummary =
        apiCall<FeedbackSummary>(ApiPaths.FEEDBACK_READ.replace("{id}", id), FeedbackReadRequest(throughReplySeq), token = token).getOrThrow()

    /**
     * The result is Unit, so only a thrown failure reaches the caller.
     */
    suspend fun submitCommit(token: String, content: String) {
        apiCall<Unit>(ApiPaths.FEEDBACK_COMMIT, UserFeedbackCommitRequest(content), token = token).getOrThrow()
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}
