package dzx.chan.client.chart.enum

/**
 * 引擎覆盖单例对象，用于全局控制是否强制使用 FULL 计算引擎。
 *
 * 设置为 true 时，始终使用 FULL 模式。
 */
object EngineOverride {
    /**
     * Read on every call, including as the default forceFull argument of resolveEngine.
     */
    var forceFull: Boolean = false

    fun resolveEngine(engine: ChanCalculationEngine): ChanCalculationEngine {
        return if (forceFull) ChanCalculationEngine.FULL else engine
    }
}
