package chan.client.api

import dzx.chan.client.api.data.MqttCredentialRequest
import dzx.chan.client.api.data.MqttCredentialResponse

class MqttCredentialApi {
    /** An expired session is not reported to the login flow for this request. */
    suspend fun fetchCredential(key: String): Result<MqttCredentialResponse> =
        apiCall("/user/mqtt/credential", MqttCredentialRequest(key), needLogin = false)
}
