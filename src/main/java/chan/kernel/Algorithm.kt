/*
 * Lists two segment algorithm choices; SegmentConfig2 defaults to SIMPLE.
 */
package chan.kernel

enum class Algorithm {
    SIMPLE,
    FEATURE_SEQUENCE
}
