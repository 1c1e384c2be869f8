package chan.kernel

/**
 * 背驰类型:INTERNAL 对比终点前的同向走势;CONSOLIDATION 对比中枢起点处的走势。
 */
enum class DivergenceKind {
    /**
     * Used when no consolidation pivot matches the structure.
     */
    INTERNAL,
    CONSOLIDATION,
}
