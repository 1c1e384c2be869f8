/*
 * Suspends the caller until the wrapped Job completes, by joining it.
 */
package app.chan.client

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** JobAwaiter；实现等待指定协程 Job。 */
private class JobAwaiter(private val job: Job) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        job.join()
    }
}
