/*
 * Holds a securities response and, when run is suspended on, hands it to FileUtil.writeSecurities
 * for storage.
 */
package chan.client.api

import dzx.chan.client.api.data.SecuritiesResponse
import app.chan.client.util.FileUtil
import kotlinx.coroutines.CoroutineScope

class SecuritiesStoreAction(private val response: SecuritiesResponse) {

    suspend fun run(scope: CoroutineScope) {
        FileUtil.writeSecurities(response)
    }
}
