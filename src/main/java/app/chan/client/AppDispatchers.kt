package app.chan.client

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * 应用统一的协程调度器集合。
 * 使用 object 单例模式，在整个应用生命周期内全局唯一。
 */
object AppDispatchers {

    /** IO 调度器 */
    val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

    /** 默认（CPU 密集型）调度器 */
    val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default

    /** 主线程调度器 */
    val mainDispatcher: CoroutineDispatcher = Dispatchers.Main
}
