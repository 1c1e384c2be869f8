package chan.client.chart.drawing

import chan.client.api.apiCall

/** 画线 HTTP 调用封装。除取消外不抛出异常，失败一律返回 null。请求体为 JSON，应答为 {code,msg,data}，5 秒超时。 */
object DrawingApi : DrawingRepository {

    /** 拉远端版本号。 */
    override suspend fun fetchVersion(account: String, scope: String): DrawingVersionResponse? =
        apiCall<DrawingVersionResponse>("/drawing/version", DrawingListRequest(account, scope), timeoutMs = 5000L).getOrNull()

    /** 拉远端画线列表。 */
    override suspend fun fetchDrawings(account: String, scope: String): DrawingListResponse? =
        apiCall<DrawingListResponse>("/drawing/list", DrawingListRequest(account, scope), timeoutMs = 5000L).getOrNull()

    /** 提交一条变更。 */
    override suspend fun submitMutation(account: String, mutation: DrawingMutation): DrawingMutationResponse? =
        apiCall<DrawingMutationResponse>("/drawing/mutate", DrawingMutationRequest(account, mutation), timeoutMs = 5000L).getOrNull()
}
