/*
 * Enumerates two overlay placement options, each named by corner and visibility condition.
 */
package chan.client.chart

enum class OverlayPlacement {
    TopEndAlways,
    BottomStartOnHover
}
