/*
 * Describes the selectable pane layouts: each entry pairs its pane count with a split direction
 * and a drawable icon from the generated compose resources, and the enum is serializable.
 */
package dzx.chan.client.chart.enum

import pellania.composeapp.generated.resources.Res
import pellania.composeapp.generated.resources.layout_h1_48
import pellania.composeapp.generated.resources.layout_h2_48
import pellania.composeapp.generated.resources.layout_v2_48
import pellania.composeapp.generated.resources.layout_t1b2_48
import pellania.composeapp.generated.resources.layout_t2b1_48
import pellania.composeapp.generated.resources.layout_l1r2_48
import pellania.composeapp.generated.resources.layout_l2r1_48
import pellania.composeapp.generated.resources.layout_t2b2_48
import pellania.composeapp.generated.resources.layout_t3b3_48

import kotlinx.serialization.Serializable
import org.jetbrains.compose.resources.DrawableResource

@Serializable
enum class LayoutWindowType(
    val paneNum: Int,
    val splitDirection: Orientation2,
    val resource: DrawableResource,
) {

    H1(1, Orientation2.Horizontal, Res.drawable.layout_h1_48),

    H2(2, Orientation2.Horizontal, Res.drawable.layout_h2_48),
    V2(2, Orientation2.Vertical, Res.drawable.layout_v2_48),

    /**
     * Among the three-pane layouts, the T-prefixed entries split Vertical and the L-prefixed ones
     * Horizontal.
     */
    T1B2(3, Orientation2.Vertical, Res.drawable.layout_t1b2_48),

    T2B1(3, Orientation2.Vertical, Res.drawable.layout_t2b1_48),

    L1R2(3, Orientation2.Horizontal, Res.drawable.layout_l1r2_48),

    L2R1(3, Orientation2.Horizontal, Res.drawable.layout_l2r1_48),

    T2B2(4, Orientation2.Vertical, Res.drawable.layout_t2b2_48),

    /**
     * This is the only six-pane entry, and like T2B2 it splits vertically.
     */
    T3B3(6, Orientation2.Vertical, Res.drawable.layout_t3b3_48),
    ;
}
