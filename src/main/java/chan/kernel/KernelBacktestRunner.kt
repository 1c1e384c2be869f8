package chan.kernel

object KernelBacktestRunner {
    /**
     * onProgress is handed straight to the chosen engine; the runner reports no progress itself.
     */
    fun run(
        levels: List<KernelBacktestLevel>,
        primaryConfig: PrimaryChartConfig,
        secondaryConfig: SecondaryChartConfig,
        primaryScope: LevelScope,
        secondaryScope: LevelScope,
        config: KernelBacktestConfig,
        onProgress: (Double) -> Unit,
        mode: ChanEngineMode
    ): KernelBacktestResult {
        // FULL mode has its own engine; every other mode is passed on to the general engine.
        return if (mode == ChanEngineMode.FULL) {
            BacktestEngine2.runBacktest(levels, primaryConfig, secondaryConfig, primaryScope, secondaryScope, config, onProgress)
        } else {
            // Only this branch forwards mode; the FULL engine's call takes no mode argument.
            BacktestEngine.runBacktest(levels, primaryConfig, secondaryConfig, primaryScope, secondaryScope, config, onProgress, mode)
        }
    }
}
